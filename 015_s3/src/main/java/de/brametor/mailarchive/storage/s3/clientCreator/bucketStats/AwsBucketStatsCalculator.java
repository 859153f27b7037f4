/*
 * Computes the object count and total size of an S3 bucket, optionally limited to a key prefix,
 * using the AWS SDK's paged ListObjectsV2 call. Each public method builds one request and then
 * loops: it lists a page, folds that page's summaries into running totals, and copies the page's
 * continuation token onto the same request. The loop ends when a page reports it is not truncated.
 * Sizes are added per object in megabytes through ByteConverter, and the totals are returned in a
 * BucketStats.
 */
package de.brametor.mailarchive.storage.s3.clientCreator.bucketStats;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import de.brametor.mailarchive.utils.ByteConverter;

public class AwsBucketStatsCalculator implements S3BucketStatsCalculator {
	
	/**
	 * Injected client; every page request from both overloads goes through it via listObjects.
	 */
	private AmazonS3 awsClient;

	public AwsBucketStatsCalculator(AmazonS3 awsClient) {
		this.awsClient = awsClient;
	}

	@Override
	public BucketStats getBucketStats(String bucketName, String prefix) {
		int totalObjects = 0;
		double totalSize = 0;
		
		ListObjectsV2Request listObjectsRequest = createListObjectsRequest(bucketName, prefix);
		ListObjectsV2Result listObjectsResult;
		
		// A do-while is used so the first page is always fetched; an empty bucket or prefix gives
		// one empty page and stats of 0 objects and size 0.0.
		do {
			listObjectsResult = listObjects(listObjectsRequest);
			
			totalObjects = updateObjectCount(listObjectsResult, totalObjects);
			totalSize = updateTotalSize(listObjectsResult, totalSize);
			
			// The same request object is reused, so the next iteration resumes after this page; on
			// the last page the token set here is never sent because the loop exits first.
			listObjectsRequest.setContinuationToken(listObjectsResult.getNextContinuationToken());
		} while (listObjectsResult.isTruncated());
		
		return new BucketStats(bucketName, prefix, totalSize, totalObjects);
	}

	@Override
	public BucketStats getBucketStats(String bucketName) {
		int totalObjects = 0;
		double totalSize = 0;

		ListObjectsV2Request listObjectsRequest = createListObjectsRequest(bucketName);
		ListObjectsV2Result listObjectsResult;

		do {
			listObjectsResult = listObjects(listObjectsRequest);

			totalObjects = updateObjectCount(listObjectsResult, totalObjects);
			totalSize = updateTotalSize(listObjectsResult, totalSize);

			listObjectsRequest.setContinuationToken(listObjectsResult.getNextContinuationToken());
		} while (listObjectsResult.isTruncated());

		return new BucketStats(bucketName, totalSize, totalObjects);
	}
	
	private ListObjectsV2Request createListObjectsRequest(String bucketName, String prefix) {
		return new ListObjectsV2Request().withBucketName(bucketName).withPrefix(prefix);
	}

	/**
	 * Differs from the prefixed variant only by omitting the prefix, so the whole bucket is
	 * listed.
	 */
	private ListObjectsV2Request createListObjectsRequest(String bucketName) {
		return new ListObjectsV2Request().withBucketName(bucketName);
	}

	private ListObjectsV2Result listObjects(ListObjectsV2Request listObjectsRequest) {
		return awsClient.listObjectsV2(listObjectsRequest);
	}

	private int updateObjectCount(ListObjectsV2Result listObjectsResult, int totalObjects) {
		return totalObjects + listObjectsResult.getObjectSummaries().size();
	}

	/**
	 * Each summary's byte size is converted before adding, so the running total stays in the same
	 * unit across pages.
	 */
	private double updateTotalSize(ListObjectsV2Result listObjectsResult, double totalSize) {
		for (S3ObjectSummary objectSummary : listObjectsResult.getObjectSummaries()) {
			totalSize += ByteConverter.bytesToMegabytes(objectSummary.getSize());
		}
		return totalSize;
	}

}
