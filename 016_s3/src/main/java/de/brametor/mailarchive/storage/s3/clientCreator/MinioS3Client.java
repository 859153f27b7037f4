/*
 * Implements the client operations with the MinIO Java client, built once in the constructor from
 * the box config's endpoint, credentials and region. getObject, doesObjectExist and
 * deleteObjectsInBucket wrap checked client errors in RuntimeArchiveException. putObject,
 * createBucket, doesBucketExists and deleteBucket pass them on to S3BoxStorage, which catches them
 * itself.
 */
package de.brametor.mailarchive.storage.s3.clientCreator;

import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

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
import io.minio.messages.Item;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class MinioS3Client implements S3ClientCreator {

    private MinioClient minioClient;

    public MinioS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        createS3Client(s3BoxStorageConfig);
    }

    @Override
    public void createS3Client(S3BoxStorageConfig s3BoxStorageConfig) {
        // Requires an authentication object: with none, the getter calls throw
        // NullPointerException, since this client has no anonymous fallback.
        this.minioClient = MinioClient.builder()
                .endpoint(s3BoxStorageConfig.getEndpoint())
                .credentials(s3BoxStorageConfig.getAuthentication().getAuthKeyId(),
                        s3BoxStorageConfig.getAuthentication().getAuthKey())
                .region(s3BoxStorageConfig.getRegion())
                .build();
    }

    @Override
    public InputStream getObject(String bucketName, String objectName) {
        try {
            // The returned stream keeps the HTTP response open until the caller closes it.
            return minioClient.getObject(GetObjectArgs.builder().bucket(bucketName)
                    .object(objectName).build());
        } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                 XmlParserException | InvalidResponseException | ErrorResponseException |
                 InternalException | ServerException ex) {
            throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be loaded.", ex);
        }
    }

    @Override
    public void putObject(String bucketName, String objectName, InputStream objectInputStream) throws
            IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // Size -1 marks the length as unknown, so the client uploads in parts of 10485760 bytes
        // (10 MiB), buffering one part at a time. It stops only at end of stream, which is why the
        // pipe's writing end must be closed.
        minioClient.putObject(PutObjectArgs.builder().bucket(bucketName).object(objectName).stream(
                objectInputStream,-1, 10485760).build());
    }

    private Iterable<Result<Item>> getObjects(String bucketName) {
        // Recursive listing yields every key under nested prefixes, not only the top level, so
        // removing them all empties the bucket.
        return minioClient.listObjects(ListObjectsArgs.builder().bucket(bucketName).recursive(true).build());
    }

    @Override
    public void deleteObjectsInBucket(String bucketName) {
        Iterable<Result<Item>> results = getObjects(bucketName);
        MinioClient finalMinioClient = minioClient;
        // Removes one object per request. object.get() can throw the same checked errors as the
        // removal, and the same catch clause handles them. The first failure ends the loop with
        // RuntimeArchiveException, and later objects remain.
        results.forEach(object -> {
            try {
                finalMinioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketName)
                        .object(object.get().objectName()).build());
            } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                     XmlParserException | InvalidResponseException | ErrorResponseException |
                     InternalException | ServerException ex) {
                throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be deleted.", ex);
            }
        });
    }

    @Override
    public boolean doesObjectExist(String bucketName, String objectName) {
        try {
            // statObject throws ErrorResponseException for any error response from the server, a
            // missing object among them, and that counts as not existing. Transport and other
            // failures become RuntimeArchiveException.
            minioClient.statObject(StatObjectArgs.builder().bucket(bucketName).object(objectName).build());
            return true;
        } catch (NoSuchAlgorithmException | InsufficientDataException | IOException | InvalidKeyException |
                 XmlParserException | InvalidResponseException | InternalException | ServerException ex) {
            throw new RuntimeArchiveException("Object \"" + bucketName + "\" cannot be loaded.", ex);
        } catch (ErrorResponseException ex) {
            return false;
        }
    }

    @Override
    public void createBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException,
            IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException,
            InternalException {
        minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
    }

    @Override
    public boolean doesBucketExists(String bucketName) throws ServerException, InsufficientDataException,
            ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException,
            XmlParserException, InternalException {
        return minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
    }

    @Override
    public void deleteBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException,
            IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException,
            InternalException {
        // Removal fails on a non-empty bucket, so S3BoxStorage.deleteBucket empties it first.
        minioClient.removeBucket(RemoveBucketArgs.builder().bucket(bucketName).build());
    }
}
