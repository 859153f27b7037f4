/*
 * Implements the same S3ClientCreator operations on the MinIO Java client. The constructor builds
 * one MinioClient from the endpoint, the credentials and the region, and all methods share it.
 * Methods whose interface signature declares no checked exceptions catch the MinIO errors and wrap
 * them in RuntimeArchiveException; the other methods let those errors propagate. Listing goes
 * through a lazy recursive listObjects iterable, and each entry is a Result that must be unwrapped
 * with get, which is where listing errors surface.
 */
package de.brametor.mailarchive.storage.s3.clientCreator;

import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.BucketStats;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.MinioBucketStatsCalculator;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.S3BucketStatsCalculator;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveBucketArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;

public class MinioS3Client implements S3ClientCreator {
    /**
     * Set only by createS3Client; the constructor calls it, so the field is never read before
     * assignment.
     */
    private MinioClient minioClient;

    public MinioS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        createS3Client(s3BoxStorageConfig);
    }

    @Override
    public void createS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        // getAuthentication is dereferenced twice, so a config without authentication throws
        // NullPointerException here; there is no anonymous fallback as in the AWS variant. The
        // builder also refuses a missing endpoint.
        minioClient = MinioClient.builder()
                .endpoint(s3BoxStorageConfig.getEndpoint())
                .credentials(s3BoxStorageConfig.getAuthentication().getAuthKeyId(), s3BoxStorageConfig.getAuthentication().getAuthKey())
                .region(s3BoxStorageConfig.getRegion())
                .build();
    }

    @Override
    public List<String> getBuckets() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
            // Reduces the bucket list to bucket names, matching the AWS variant's result shape.
            return minioClient.listBuckets()
                    .stream()
                    .map(Bucket::name)
                    .collect(Collectors.toList());
    }

    @Override
    public BucketStats getBucketStats(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
            // A new calculator is made per call on the shared client.
            S3BucketStatsCalculator minioBucketStatsCalculator = new MinioBucketStatsCalculator(minioClient);
            return minioBucketStatsCalculator.getBucketStats(bucketName);
    }

    @Override
    public BucketStats getBucketStats(String bucketName, String prefix) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        S3BucketStatsCalculator minioBucketStatsCalculator = new MinioBucketStatsCalculator(minioClient);
        return minioBucketStatsCalculator.getBucketStats(bucketName, prefix);
    }

    @Override
    public InputStream getObject(String bucketName, String objectName) {
        try {
            // The caller owns the returned stream and must close it to release the connection.
            return minioClient.getObject(GetObjectArgs.builder()
                    .bucket(bucketName)
                    .object(objectName)
                    .build());
        } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                 XmlParserException | InvalidResponseException | ErrorResponseException | InternalException |
                 ServerException ex) {
            // The message names the bucket, not the object key.
            throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be loaded.", ex);
        }
    }

    @Override
    public void putObject(String bucketName, String objectName, InputStream inputStream) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        minioClient.putObject(
                PutObjectArgs.builder()
                        .bucket(bucketName)
                        .object(objectName)
                        .stream(inputStream, -1, 10485760)
                        .build());
    }

    /**
     * Recursive listing returns every key under nested prefixes instead of stopping at "/"
     * delimiters; pages are fetched lazily as the iterable is walked.
     */
    private Iterable<Result<Item>> getObjects(String bucketName) {
        return minioClient.listObjects(
                ListObjectsArgs.builder()
                        .bucket(bucketName)
                        .recursive(true)
                        .build());
    }

    @Override
    public void printObjectsInBucket(String bucketName) {
        // The first entry whose get fails aborts the whole printout with RuntimeArchiveException.
        for (Result<Item> result : getObjects(bucketName)) {
            try {
                Item item = result.get();
                // Builds the line from the item fields by hand.
                System.out.println("Object{bucketName='" + bucketName + "', key='" + item.objectName() + "', eTag='" + item.etag()
                        + "', size=" + item.size() + ", lastModified=" + item.lastModified() + ", storageClass='" + item.storageClass() + "'}");
            } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                     XmlParserException | InvalidResponseException | ErrorResponseException | InternalException |
                     ServerException ex) {
                throw new RuntimeArchiveException("Objects of bucket \"" + bucketName + "\" cannot be listed.", ex);
            }
        }
    }

    @Override
    public void deleteObjectsInBucket(String bucketName) {
        Iterable<Result<Item>> results = getObjects(bucketName);
        // The lambda uses the client captured here, even if createS3Client replaces the field
        // while iteration is still running.
        MinioClient finalMinioClient = minioClient;
        results.forEach(object -> {
            try {
                // One remove request per listed key; object.get can also throw the listing error.
                // The first failure stops forEach, and objects already removed stay removed.
                finalMinioClient.removeObject(RemoveObjectArgs.builder()
                        .bucket(bucketName)
                        .object(object.get().objectName())
                        .build());
            } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                     XmlParserException | InvalidResponseException | ErrorResponseException | InternalException |
                     ServerException ex) {
                throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be deleted.", ex);
            }
        });

    }

    @Override
    public boolean doesObjectExist(String bucketName, String objectName) {
        try {
            // statObject returns normally only when the object exists; a missing object comes back
            // as an ErrorResponseException.
            minioClient.statObject(StatObjectArgs.builder()
                    .bucket(bucketName)
                    .object(objectName)
                    .build());

            return true;
        } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                 XmlParserException | InvalidResponseException | InternalException |
                 ServerException ex) {
            throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be loaded.", ex);
        } catch (ErrorResponseException ex) {
            if ("NoSuchKey".equals(ex.errorResponse().code())) {
                return false;
            }
            throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be loaded.", ex);
        }
    }

    @Override
    public void createBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        minioClient.makeBucket(
                MakeBucketArgs.builder()
                        .bucket(bucketName)
                        .build());
    }

    @Override
    public boolean doesBucketExists(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        return minioClient.bucketExists(
                BucketExistsArgs.builder()
                        .bucket(bucketName)
                        .build());
    }

    @Override
    public void deleteBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        minioClient.removeBucket(
                RemoveBucketArgs.builder()
                        .bucket(bucketName)
                        .build());
    }

    /**
     * The parameters come object first and bucket second, the reverse of the other methods; the
     * builder calls put each one in its proper slot.
     */
    @Override
    public void deleteObject(String objectName, String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        minioClient.removeObject(
                RemoveObjectArgs.builder()
                        .bucket(bucketName)
                        .object(objectName)
                        .build());
    }
}
