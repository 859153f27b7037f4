/*
 * Stores archived mail documents as objects in a single bucket, using the AWS SDK client and, when
 * the config's minioBackend flag is set, a MinIO client for bucket existence, creation and
 * emptying. The AWS client is built lazily and reused, while a MinIO client is made fresh for each
 * use. Writes go through a pipe: the caller writes into the returned stream, and a background
 * thread uploads what it reads. Reads open the object under its full computed name and retry once
 * under a shorter fallback name. Full names combine the config's bennoPath, the document's scid,
 * box identifier, hash, duplicate id and compression suffix.
 */
package de.brametor.mailarchive.storage.s3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.storage.IBennoStorage;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.ConversionUtil;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidArgumentException;
import io.minio.errors.InvalidBucketNameException;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;
import io.minio.errors.MinioException;
import io.minio.errors.NoResponseException;
import io.minio.messages.Item;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class S3BoxStorage implements IBennoStorage {

    private static final Logger LOGGER = Logger.getLogger(S3BoxStorage.class);
    private final S3BoxStorageConfig s3BoxStorageConfig;
    /**
     * Built on first use by getS3Client. deleteObjectsInBucket and createBucket read this field
     * directly, so getS3Client must have run first, which bucketExists ensures in createBucket and
     * deleteBucket.
     */
    private AmazonS3 client;

    S3BoxStorage(S3BoxStorageConfig s3BoxStorageConfig){
        this.s3BoxStorageConfig = s3BoxStorageConfig;
    }

    @Override
    public boolean exists(){
        return doesBucketExist(getS3Client());
    }

    @Override
    public void ensureReadyFor(MailDocument mailDocument, String boxName) throws FailedArchivingException {
        // Both arguments are ignored; this only makes sure the bucket exists, creating it if not.
        createBucket();
    }

    @Override
    public OutputStream getOutStream(MailDocumentId documentId, IBox.CompressionType compType)
            throws IOException, FailedArchivingException{
        int duplicateId = 0;

        String name = getObjectName(documentId, compType);;
        // Probes the full name first. On a clash the candidate becomes hashHex plus
        // ConversionUtil.fromIntToHex of the counter, so with the first two candidates taken the
        // counter reaches 2 before a free name is found.
        while (getS3Client().doesObjectExist(getBucketName(), name)) {
            duplicateId++;
            name = documentId.getHashHex()+ ConversionUtil.fromIntToHex(duplicateId);
        }
        // the upload goes to the free name, so an existing object is never overwritten
        final String freeName = name;
        // The caller writes into the connected PipedOutputStream while putObject reads this end on
        // another thread; the pipe has a fixed buffer, so writes block until the upload consumes
        // data.
        PipedInputStream in = new PipedInputStream();
        final AmazonS3 s3Client = getS3Client();
        final ObjectMetadata objectMetadata = new ObjectMetadata();
        // This one-slot array lets the upload thread hand its failure to close(). The join() in
        // close() makes the stored value visible there.
        final RuntimeException[] uploadError = new RuntimeException[1];
        // The upload runs in the background and is fed through the returned stream
        Thread amazonS3Thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // putObject returns only after the reader sees end of stream, which happens
                    // when the caller closes the returned stream.
                    s3Client.putObject(getBucketName(), freeName, in, objectMetadata);
                } catch (RuntimeException e) {
                    uploadError[0] = e;
                }
            }
        });
        PipedOutputStream out = new PipedOutputStream(in) {

            @Override
            public void close() throws IOException {
                // Closing the pipe first signals the end of data. Joining before that would wait
                // forever, because the upload thread keeps reading until the pipe is closed.
                super.close();
                try {
                    amazonS3Thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before reporting, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for upload", e);
                }
                // Runtime failures from putObject reach the caller only here, as an IOException
                // from close().
                if (uploadError[0] != null) {
                    throw new IOException("Upload to bucket \"" + getBucketName() + "\" failed", uploadError[0]);
                }
            }
        };
        amazonS3Thread.start();
        return out;
    }

    @Override
    public InputStream getInStream(MailDocumentId id, IBox.CompressionType compType) throws IOException{
        AmazonS3 s3 = getS3Client();
        String bucketName = getBucketName();
        String objectName = getObjectName(id, compType);
        S3Object object;
        try {
            // Any exception on the full name, including a missing object, triggers one retry under
            // the fallback name; if that also fails, its exception propagates. The caller must
            // close the returned content stream.
            object = s3.getObject(bucketName, objectName);
        } catch (Exception ex) {
            object = s3.getObject(bucketName, getObjectNameFallback(id));
        }
        return object.getObjectContent();
    }

    @Override
    public boolean hasDocument(MailDocumentId documentId, IBox.CompressionType compType) {
        // Only the full name is checked, not the fallback name that getInStream also accepts.
        return getS3Client().doesObjectExist(getBucketName(), getObjectName(documentId, compType));
    }

    private String getObjectName(MailDocumentId documentId, IBox.CompressionType compType) {
        // With bennoPath "archive", scid "s1" and box identifier "box", the name is
        // "archive/s1/box:" followed by hash, duplicate id and suffix; an empty scid drops the
        // "s1/" segment.
        if (!documentId.getScid().equals(""))
            return s3BoxStorageConfig.getBennoPath() + "/" + documentId.getScid() + "/" + documentId.getInternalBoxIndentifier() + ":" + documentId.getHashHex()+documentId.getDuplicateIdHex()+ CompressionUtil.getCompressionSuffix(compType);
        else
            return s3BoxStorageConfig.getBennoPath() + "/" + documentId.getInternalBoxIndentifier() + ":" + documentId.getHashHex()+documentId.getDuplicateIdHex()+ CompressionUtil.getCompressionSuffix(compType);
    }

    private String getObjectNameFallback(MailDocumentId documentId) {
        // Bare hash plus duplicate id, without path prefix or compression suffix; used only for
        // reads.
        return documentId.getHashHex()+documentId.getDuplicateIdHex();
    }

    private AmazonS3 getS3Client() {

        if (client != null) {
            return client;
        }

        // Path-style access puts the bucket in the URL path rather than in the host name.
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true);

        if(s3BoxStorageConfig.isMinioBackend()) {
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            // For MinIO the client is forced to sign requests with SigV4.
            clientConfiguration.setSignerOverride("AWSS3V4SignerType");
            builder.withClientConfiguration(clientConfiguration);
        }

        if (s3BoxStorageConfig.getEndpoint() != null) {
            // With an endpoint, the region serves as signing region and falls back to "us-west-2"
            // when none is configured.
            AwsClientBuilder.EndpointConfiguration endpointConfig =
                    new AwsClientBuilder.EndpointConfiguration(s3BoxStorageConfig.getEndpoint(),
                            s3BoxStorageConfig.getRegion() != null ? s3BoxStorageConfig.getRegion() : "us-west-2");
            builder.withEndpointConfiguration(endpointConfig);
        }

        S3BoxStorageConfig.S3Authentication s3Auth = s3BoxStorageConfig.getAuthentication();
        if (s3Auth != null) {
            BasicAWSCredentials credentials = new BasicAWSCredentials(s3Auth.getAuthKeyId(), s3Auth.getAuthKey());
            builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
        } else {
            // Without authentication the AWS client sends anonymous requests.
            builder.withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials()));
        }

        // The region is applied by name only when no endpoint is set, since the builder rejects
        // having both an endpoint configuration and a region.
        if (s3BoxStorageConfig.getRegion() != null && s3BoxStorageConfig.getEndpoint() == null)
            builder.withRegion(Regions.fromName(s3BoxStorageConfig.getRegion()));

        client = builder.build();
        return client;
    }

    private String getBucketName(){
        return s3BoxStorageConfig.getBucket();
    }

    private boolean bucketExists() {
        AmazonS3 s3Client = getS3Client();
        return doesBucketExist(s3Client);
    }

    /**
     * Empties the bucket. The MinIO branch walks the listObjects iterable once, removing each
     * object, then stops. The AWS branch deletes every summary on the current listing page and
     * fetches the next page while the listing reports truncation. The AWS branch reads the client
     * field directly, so the client must already be built.
     */
    void deleteObjectsInBucket() throws XmlPullParserException {
        ObjectListing object_listing = new ObjectListing();
        MinioClient minioClient = null;
        Iterable<Result<Item>> results = null;
        if(s3BoxStorageConfig.isMinioBackend()) {

            minioClient = getMinioClient();
            results = minioClient.listObjects(getBucketName());

        } else {
            object_listing = client.listObjects(getBucketName());
        }

        while(true) {
            if(s3BoxStorageConfig.isMinioBackend()) {
                MinioClient finalMinioClient = minioClient;
                results.forEach(result ->
                    {
                        try {
                            finalMinioClient.removeObject(getBucketName(), result.get().objectName());
                        } catch (InvalidBucketNameException | NoSuchAlgorithmException | InsufficientDataException |
                                 IOException | InvalidKeyException | NoResponseException | XmlPullParserException |
                                 ErrorResponseException | InternalException | InvalidArgumentException e) {
                            // Checked MinIO exceptions cannot leave the lambda, so they are
                            // wrapped in RuntimeArchiveException, which also stops the remaining
                            // deletions.
                            throw new RuntimeArchiveException("Objects \"" + getBucketName() + "\" canot be deleted.", e);
                        }
                    });
                break;
            } else {
                for (Iterator<?> iterator = object_listing.getObjectSummaries().iterator(); iterator.hasNext(); ) {
                    S3ObjectSummary summary = (S3ObjectSummary) iterator.next();
                    client.deleteObject(getBucketName(), summary.getKey());
                }
                if (object_listing.isTruncated()) {
                    object_listing = client.listNextBatchOfObjects(object_listing);
                } else {
                    break;
                }
            }
        }
    }

    void createBucket() {
        // Creation happens only when the bucket is missing, so repeated calls are harmless. The
        // existence check also builds the AWS client that the non-MinIO branch reads from the
        // field. A log line is written only when a bucket was actually created.
        if(!bucketExists()) {
            if(s3BoxStorageConfig.isMinioBackend()) {
                try {
                    MinioClient minioClient = getMinioClient();
                    minioClient.makeBucket(getBucketName());
                } catch (InvalidKeyException | MinioException | IOException | NoSuchAlgorithmException |
                         XmlPullParserException e) {
                    throw new RuntimeException(e);
                }

            } else {
                try {
                    client.createBucket(getBucketName());
                } catch (AmazonServiceException ex) {
                    throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" canot be created.", ex);
                }
            }
            LOGGER.info("Created bucket " + getBucketName());
        }
    }

    void deleteBucket() {
        if(bucketExists()){
            if(s3BoxStorageConfig.isMinioBackend()) {
                try {
                    MinioClient minioClient = getMinioClient();
                    // Objects are removed first because S3 and MinIO refuse to delete a non-empty
                    // bucket.
                    deleteObjectsInBucket();
                    minioClient.removeBucket(getBucketName());
                } catch (InvalidKeyException | MinioException | IOException | NoSuchAlgorithmException |
                         XmlPullParserException e) {
                    throw new RuntimeException(e);
                }
            } else {
                try {
                    deleteObjectsInBucket();
                    client.deleteBucket(getBucketName());
                } catch (AmazonServiceException | XmlPullParserException ex) {
                    throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" canot be deleted.", ex);
                }
            }
            LOGGER.info("Deleted bucket " + getBucketName());
        }
    }

    private MinioClient getMinioClient() {
        try {
            // A new client is made on every call from the endpoint and credentials. Authentication
            // must be set, since both keys are read from it.
            return new MinioClient(s3BoxStorageConfig.getEndpoint(),
                    s3BoxStorageConfig.getAuthentication().getAuthKeyId(),
                    s3BoxStorageConfig.getAuthentication().getAuthKey());
        } catch (InvalidEndpointException | InvalidPortException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean doesBucketExist(AmazonS3 s3Client) {
        // With the MinIO flag, the passed AWS client is not consulted and the MinIO client answers
        // instead; otherwise doesBucketExistV2 decides.
        if(s3BoxStorageConfig.isMinioBackend()) {
            try {
                return getMinioClient().bucketExists(getBucketName());
            } catch (MinioException | NoSuchAlgorithmException | InvalidKeyException | IOException |
                     XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        }
        return s3Client.doesBucketExistV2(getBucketName());

    }
}
