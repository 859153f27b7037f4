/*
 * Holds the result of one stats calculation: the bucket name, an optional prefix, the total size
 * and the object count, each with a getter and setter.
 */
package de.brametor.mailarchive.storage.s3.clientCreator.bucketStats;

public class BucketStats {
	private String bucketName;
	private String prefix;
	/**
	 * Both calculators fill this with a sum of per-object megabyte values, so fractional totals
	 * are normal.
	 */
	private double totalSize;
	private int totalObjects;

	public BucketStats(String bucketName, String prefix, double totalSize, int totalObjects) {
		super();
		this.bucketName = bucketName;
		this.prefix = prefix;
		this.totalSize = totalSize;
		this.totalObjects = totalObjects;
	}
	
	/**
	 * Used for whole-bucket stats; prefix is left null, so callers of getPrefix must expect null.
	 */
	public BucketStats(String bucketName, double totalSize, int totalObjects) {
		super();
		this.bucketName = bucketName;
		this.totalSize = totalSize;
		this.totalObjects = totalObjects;
	}
	
	public int getTotalObjects() {
		return totalObjects;
	}

	public void setTotalObjects(int totalObjects) {
		this.totalObjects = totalObjects;
	}

	public double getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}
	
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
}
