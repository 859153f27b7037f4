/*
 * Implements the client operations with the AWS SDK's AmazonS3 client, built once in the
 * constructor from the box config's endpoint, credentials and region. Most methods are thin calls
 * on that client that leave SdkClientException to the caller. deleteObjectsInBucket is the
 * exception, since it pages through the bucket listing.
 */
package de.brametor.mailarchive.storage.s3.clientCreator;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

import java.io.InputStream;
import java.util.Iterator;

public class AwsS3Client implements S3ClientCreator {
    private AmazonS3 awsClient;

    public AwsS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        createS3Client(s3BoxStorageConfig);
    }

    @Override
    public void createS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        // Path-style access addresses the bucket in the URL path instead of a bucket host name.
        // This lets a custom endpoint serve buckets without per-bucket DNS names.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true);
        if(s3BoxStorageConfig.getEndpoint()!=null) {
            // A custom endpoint is given the configured region, or else "us-west-2", as its signing region.
            String signingRegion = s3BoxStorageConfig.getRegion()!=null ? s3BoxStorageConfig.getRegion() : "us-west-2";
            AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(s3BoxStorageConfig.getEndpoint(), signingRegion);
            builder.withEndpointConfiguration(endpoint);
        }
        //if no auth key, use anonymous auth
        S3BoxStorageConfig.S3Authentication authentication = s3BoxStorageConfig.getAuthentication();
        // Whether the authentication object is null, not whether its keys are empty, decides
        // between static keys and anonymous access.
        if(authentication!=null) {
            BasicAWSCredentials credentials = new BasicAWSCredentials(
                    authentication.getAuthKeyId(),
                    authentication.getAuthKey());
            builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
        }
        else {
            builder.withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
        }
        // The region is set on its own only without a custom endpoint, because the SDK builder
        // refuses both an endpoint configuration and a region. With an endpoint, the region was
        // already used as signing region. An unknown region name makes Regions.fromName throw
        // IllegalArgumentException.
        if(s3BoxStorageConfig.getEndpoint()==null && s3BoxStorageConfig.getRegion()!=null) {
            builder.withRegion(Regions.fromName(s3BoxStorageConfig.getRegion()));
        }
        this.awsClient = builder.build();
    }

    @Override
    public InputStream getObject(String bucketName, String objectName) throws SdkClientException {
        // Returns the live content stream of the object; the caller must read and close it.
        return awsClient.getObject(bucketName, objectName).getObjectContent();
    }

    @Override
    public void putObject(String bucketName, String objectName, InputStream objectInputStream) throws SdkClientException{
        // Empty metadata gives no content length, so the SDK buffers the whole piped stream in
        // memory before sending.
        ObjectMetadata metadata = new ObjectMetadata();
        awsClient.putObject(bucketName, objectName, objectInputStream, metadata);
    }

    private ObjectListing getObjects(String bucketName) throws SdkClientException{
        return awsClient.listObjects(bucketName);
    }

    @Override
    public void deleteObjectsInBucket(String bucketName) throws SdkClientException{
        // Deletes keys one request at a time, page by page. An empty bucket yields one empty,
        // non-truncated page and the loop ends.
        ObjectListing objectListing = getObjects(bucketName);
        while (true) {
            Iterator<S3ObjectSummary> objIter = objectListing.getObjectSummaries().iterator();
            while (objIter.hasNext()) {
                awsClient.deleteObject(bucketName, objIter.next().getKey());
            }

            // If the bucket contains many objects, the listObjects() call
            // might not return all of the objects in the first listing. Check to
            // see whether the listing was truncated. If so, retrieve the next page of objects
            // and delete them.
            if (objectListing.isTruncated()) {
                objectListing = awsClient.listNextBatchOfObjects(objectListing);
            } else {
                break;
            }
        }
    }

    @Override
    public boolean doesObjectExist(String bucketName, String objectName) throws SdkClientException{
        return awsClient.doesObjectExist(bucketName, objectName);
    }

    @Override
    public void createBucket(String bucketName) throws SdkClientException{
        awsClient.createBucket(bucketName);
    }

    @Override
    public boolean doesBucketExists(String bucketName) throws SdkClientException{
        return awsClient.doesBucketExistV2(bucketName);
    }

    @Override
    public void deleteBucket(String bucketName) throws SdkClientException{
        awsClient.deleteBucket(bucketName);
    }
}
