package de.brametor.mailarchive.importrest.config.authorization;

/**
 * Result of one mail upload: status code, message and, once it is known, the mail checksum.
 * The checksum is empty when the upload failed before it was calculated.
 */
public class UploadResponse
{
	private final String checksum;
	private final String message;
	private final int status;
	private final String fileName;

	public UploadResponse(String message, int status)
	{
		this("", message, status, "");
	}

	public UploadResponse(String checksum, String message, int status, String fileName)
	{
		this.checksum = checksum;
		this.message = message;
		this.status = status;
		this.fileName = fileName;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public String getMessage()
	{
		return message;
	}

	public int getStatus()
	{
		return status;
	}
}
