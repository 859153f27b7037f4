/*
 * Wraps an AWS SDK v1 AmazonS3 client so that it serves the S3ClientCreator operations. The
 * constructor builds the client from the storage config and stores it in awsClient. Every other
 * method then delegates to that client, so the constructor must succeed before any call. Bucket
 * statistics go to a new AwsBucketStatsCalculator built on the same client. SDK failures arrive as
 * unchecked SdkClientException; the MinIO exception types in some signatures only mirror the
 * interface.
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
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.AwsBucketStatsCalculator;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.BucketStats;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.S3BucketStatsCalculator;

import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class AwsS3Client implements S3ClientCreator {
    /**
     * Built by createS3Client; a later call to createS3Client replaces it for all following calls.
     */
    private AmazonS3 awsClient;

    public AwsS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        createS3Client(s3BoxStorageConfig);
    }

    @Override
    public void createS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        // Path-style access addresses buckets as endpoint/bucket, which keeps the bucket name out
        // of the host name.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withPathStyleAccessEnabled(true);

        // An explicit endpoint wins, and the region then travels only inside the endpoint
        // configuration, because the builder rejects having both an endpoint configuration and a
        // region set.
        if (s3BoxStorageConfig.getEndpoint() != null) {
            AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(s3BoxStorageConfig.getEndpoint(), s3BoxStorageConfig.getRegion());
            builder.withEndpointConfiguration(endpoint);
        } else if (s3BoxStorageConfig.getRegion() != null) {
            // Regions.fromName throws IllegalArgumentException for an unknown name; if neither
            // endpoint nor region is given, the builder falls back to its own default region
            // lookup.
            builder.withRegion(Regions.fromName(s3BoxStorageConfig.getRegion()));
        }

        S3BoxStorageConfig.S3Authentication authentication = s3BoxStorageConfig.getAuthentication();
        // Without authentication, the anonymous credentials make the client send unsigned
        // requests.
        if (authentication != null) {
            BasicAWSCredentials credentials = new BasicAWSCredentials(authentication.getAuthKeyId(), authentication.getAuthKey());
            builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
        } else {
            builder.withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
        }

        awsClient = builder.build();
    }

    @Override
    public List<String> getBuckets() {
        return awsClient.listBuckets()
                .stream()
                .map(Bucket::getName)
                .collect(Collectors.toList());
    }

    @Override
    public BucketStats getBucketStats(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // A new calculator is made per call; it holds no state across calls beyond the shared
        // client.
        S3BucketStatsCalculator awsBucketStatsCalculator = new AwsBucketStatsCalculator(awsClient);
        return awsBucketStatsCalculator.getBucketStats(bucketName);
    }

    @Override
    public BucketStats getBucketStats(String bucketName, String prefix) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        S3BucketStatsCalculator awsBucketStatsCalculator = new AwsBucketStatsCalculator(awsClient);
        return awsBucketStatsCalculator.getBucketStats(bucketName, prefix);
    }

    @Override
    public InputStream getObject(String bucketName, String objectName) throws SdkClientException {
        // The returned stream keeps the HTTP connection open until the caller closes it.
        return awsClient.getObject(bucketName, objectName).getObjectContent();
    }

    @Override
    public void putObject(String bucketName, String objectName, InputStream inputStream) throws SdkClientException {
        // The metadata is empty, so no content length is set; the SDK then buffers the whole
        // stream in memory before uploading.
        ObjectMetadata metadata = new ObjectMetadata();
        awsClient.putObject(bucketName, objectName, inputStream, metadata);
    }

    @Override
    public void printObjectsInBucket(String bucketName) {
        // V2 listing is paged: each response carries a continuation token that goes into the next
        // request until isTruncated is false, so 2500 keys at 1000 per page take three requests
        // (1000, 1000, 500).
        ListObjectsV2Request listObjectsV2Request = new ListObjectsV2Request().withBucketName(bucketName);
        ListObjectsV2Result result;
        do {
            result = awsClient.listObjectsV2(listObjectsV2Request);

            for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                // Prints S3ObjectSummary.toString for each key.
                System.out.println(objectSummary);
            }

            listObjectsV2Request.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
    }

    /**
     * Uses V1 listing, which returns only the first page; callers must follow isTruncated
     * themselves.
     */
    private ObjectListing getObjects(String bucketName) throws SdkClientException {
        return awsClient.listObjects(bucketName);
    }

    @Override
    public void deleteObjectsInBucket(String bucketName) throws SdkClientException {
        ObjectListing objectListing = getObjects(bucketName);
        // Deletes page by page, one deleteObject request per key; listNextBatchOfObjects continues
        // after the marker of the previous page, so deleting keys already listed does not skip
        // later ones.
        while(true) {
            for (Iterator<S3ObjectSummary> objIter = objectListing.getObjectSummaries().iterator(); objIter.hasNext();) {
                awsClient.deleteObject(bucketName, objIter.next().getKey());
            }

            if (objectListing.isTruncated()) {
                objectListing = awsClient.listNextBatchOfObjects(objectListing);
            } else {
                break;
            }
        }
    }

    @Override
    public boolean doesObjectExist(String bucketName, String objectName) throws SdkClientException {
        return awsClient.doesObjectExist(bucketName, objectName);
    }

    @Override
    public void createBucket(String bucketName) throws SdkClientException {
        awsClient.createBucket(bucketName);
    }

    @Override
    public boolean doesBucketExists(String bucketName) throws SdkClientException {
        return awsClient.doesBucketExistV2(bucketName);
    }

    @Override
    public void deleteBucket(String bucketName) throws SdkClientException {
        awsClient.deleteBucket(bucketName);
    }

    /**
     * The parameters come object first and bucket second, the reverse of the other methods; the
     * call puts them back into SDK order.
     */
    @Override
    public void deleteObject(String objectName, String bucketName) {
        awsClient.deleteObject(bucketName, objectName);
    }
}
