/*
 * Computes the same bucket statistics as the AWS variant, but through the MinIO client. Each
 * public method builds ListObjectsArgs, obtains the listing as an Iterable of Result items, and
 * walks it once. For every entry it adds one to the count and the item's size in megabytes to the
 * total. Paging is left to the client's iterator, and an error carried by an item surfaces when
 * its Result is unwrapped, aborting the whole calculation.
 */
package de.brametor.mailarchive.storage.s3.clientCreator.bucketStats;

import de.brametor.mailarchive.utils.ByteConverter;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.messages.Item;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class MinioBucketStatsCalculator implements S3BucketStatsCalculator {
	
	private MinioClient minioClient;
	
	public MinioBucketStatsCalculator(MinioClient minioClient) {
		this.minioClient = minioClient;
	}

	@Override
	public BucketStats getBucketStats(String bucketName, String prefix) throws ServerException, InsufficientDataException,
			ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidResponseException, XmlParserException, InternalException {
		
		int totalObjects = 0;
		// Sums the sizes in megabytes, as the AWS calculator does.
		double totalSize = 0;

		ListObjectsArgs listArgs = createListObjectsArgs(bucketName, prefix);
		Iterable<Result<Item>> objects = minioClient.listObjects(listArgs);
		
		// Iterating drives the remote listing; an empty listing leaves the loop body unrun and
		// returns 0 objects with size 0.0.
		for (Result<Item> result : objects) {
			totalSize += updateTotalSize(result);
			totalObjects = incrementObjectCount(totalObjects);
		}
		
		return new BucketStats(bucketName, prefix, totalSize, totalObjects);
	}

	@Override
	public BucketStats getBucketStats(String bucketName) throws ServerException, InsufficientDataException,
			ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidResponseException, XmlParserException, InternalException {
		
		int totalObjects = 0;
		double totalSize = 0;

		ListObjectsArgs listArgs = createListObjectsArgs(bucketName);
		Iterable<Result<Item>> objects = minioClient.listObjects(listArgs);

		for (Result<Item> result : objects) {
			totalSize += updateTotalSize(result);
			totalObjects = incrementObjectCount(totalObjects);
		}

		return new BucketStats(bucketName, totalSize, totalObjects);
	}

	private ListObjectsArgs createListObjectsArgs(String bucketName, String prefix) {
		// recursive(true) lists every object beneath the prefix instead of grouping deeper keys
		// into common prefixes, so nested keys are counted; maxKeys(1000) limits each underlying
		// page request, not the total.
		return new ListObjectsArgs.Builder()
				.bucket(bucketName)
				.prefix(prefix)
				.recursive(true)
				.maxKeys(1000)
				.build();
	}
	
	/**
	 * Same settings as the prefixed variant but with no prefix, so the entire bucket is walked.
	 */
	private ListObjectsArgs createListObjectsArgs(String bucketName) {
		return new ListObjectsArgs.Builder()
				.bucket(bucketName)
				.recursive(true)
				.maxKeys(1000)
				.build();
	}

	private double updateTotalSize(Result<Item> result) throws ErrorResponseException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, XmlParserException, InternalException, ServerException,
			InsufficientDataException, InvalidResponseException {
		// Result.get() either returns the item or throws the exception recorded for it, which
		// propagates out of getBucketStats and discards the partial totals.
		return ByteConverter.bytesToMegabytes(result.get().size());
	}

	private int incrementObjectCount(int totalObjects) {
		return totalObjects + 1;
	}

}
