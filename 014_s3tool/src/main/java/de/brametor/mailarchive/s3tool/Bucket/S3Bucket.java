/*
 * Declares an empty class with no fields or methods.
 */
package de.brametor.mailarchive.s3tool.Bucket;

public class S3Bucket {
}
