/*
 * Declares the storage operations that the archive needs from S3-compatible storage: client setup,
 * bucket management, object read and write, listing, deletion and statistics. AwsS3Client and
 * MinioS3Client implement it, and both build their client in the constructor through
 * createS3Client. The checked exceptions declared are MinIO's, so implementations must wrap
 * failures as unchecked exceptions in the methods that declare none.
 */
package de.brametor.mailarchive.storage.s3.clientCreator;

import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.BucketStats;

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
import java.util.List;

public interface S3ClientCreator {
    /**
     * Implementations call this from their constructors; calling it again replaces the client used
     * by all later calls.
     */
    void createS3Client(S3BoxStorageConfig s3BoxStorageConfig);

    /**
     * Returns bucket names only.
     */
    List<String> getBuckets() throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    BucketStats getBucketStats(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;
    BucketStats getBucketStats(String bucketName, String prefix) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * Declares no checked exceptions, so implementations must report failures unchecked; the
     * caller must close the returned stream.
     */
    InputStream getObject(String bucketName, String objectName);

    /**
     * The stream length is not passed, so implementations upload without knowing the size in
     * advance.
     */
    void putObject(String bucketName, String objectName, InputStream inputStream) throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    void printObjectsInBucket(String bucketName);

    /**
     * Removes every object with one request per key but leaves the bucket itself in place;
     * failures must be unchecked.
     */
    void deleteObjectsInBucket(String bucketName);

    /**
     * False means the object is missing; other failures must be thrown unchecked rather than
     * returned as false.
     */
    boolean doesObjectExist(String bucketName, String objectName);

    void createBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    boolean doesBucketExists(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * S3 refuses to delete a bucket that still holds objects, so deleteObjectsInBucket has to run
     * first.
     */
    void deleteBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    /**
     * The argument order is object, then bucket, unlike the other methods.
     */
    void deleteObject(String objectName, String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

}
