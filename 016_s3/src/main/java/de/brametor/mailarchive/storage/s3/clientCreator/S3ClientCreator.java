/*
 * Common contract over the two S3 client implementations, one of which S3BoxStorage picks by the
 * config's backend flag. It covers bucket lifecycle (create, test, remove) and object access (put,
 * get, test, and deleting every object in a bucket).
 */
package de.brametor.mailarchive.storage.s3.clientCreator;

import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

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

public interface S3ClientCreator {

    /**
     * Each implementation's constructor calls this once to build its underlying client from the
     * box config.
     */
    void createS3Client(S3BoxStorageConfig s3BoxStorageConfig);

    InputStream getObject(String bucketName, String objectName);

    /**
     * The stream has unknown length and is read to its end. The checked exceptions are the MinIO
     * client's, and S3BoxStorage catches them around the background upload.
     */
    void putObject(
            String bucketName, String objectName, InputStream objectInputStream)
            throws IOException, ServerException, InsufficientDataException, ErrorResponseException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException;

    void deleteObjectsInBucket(String bucketName);

    /**
     * Both implementations return false for a missing object instead of throwing.
     */
    boolean doesObjectExist(String bucketName, String objectName);

    void createBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException,
            IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException,
            InternalException;

    /**
     * S3BoxStorage rethrows these checked errors unchecked, so callers of exists and createBucket
     * see RuntimeException.
     */
    boolean doesBucketExists(String bucketName) throws ServerException, InsufficientDataException,
            ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException,
            XmlParserException, InternalException;

    void deleteBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException,
            IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException,
            InternalException;
}
