/*
 * Contract shared by the AWS and MinIO calculators: whole-bucket or prefix-limited stats, returned
 * as BucketStats.
 */
package de.brametor.mailarchive.storage.s3.clientCreator.bucketStats;

import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public interface S3BucketStatsCalculator {
	
	/**
	 * The MinIO checked exceptions are declared here so the MinIO implementation can propagate
	 * them; the AWS implementation throws none, but callers holding this type must still handle
	 * them.
	 */
	public BucketStats getBucketStats(String bucketName, String prefix) throws ServerException, InsufficientDataException,
	ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException,
	InvalidResponseException, XmlParserException, InternalException;
	
	/**
	 * Whole-bucket variant; both implementations return a BucketStats whose prefix is null.
	 */
	public BucketStats getBucketStats(String bucketName) throws ServerException, InsufficientDataException,
	ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException,
	InvalidResponseException, XmlParserException, InternalException;

}
