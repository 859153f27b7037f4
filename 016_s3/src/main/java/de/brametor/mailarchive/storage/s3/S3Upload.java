/*
 * Mutable holder for one upload outcome: a success flag plus the exception of a failure.
 * S3BoxStorage shares one instance between threads and touches it only while synchronized on it.
 */
package de.brametor.mailarchive.storage.s3;

public class S3Upload {
    private Boolean fileUploaded;
    private Throwable fileUploadedException;

    public S3Upload() {
        // Starts as not uploaded with no exception, which the journal check treats as nothing to
        // report.
        this.fileUploaded = false;
        this.fileUploadedException = null;
    }

    public S3Upload(Boolean fileUploaded, Throwable fileUploadedException) {
        this.fileUploaded = fileUploaded;
        this.fileUploadedException = fileUploadedException;
    }

    public Boolean isFileUploaded() {
        return fileUploaded;
    }

    public void setFileUploaded(Boolean fileUploaded) {
        this.fileUploaded = fileUploaded;
    }

    public Throwable getFileUploadedException() {
        return fileUploadedException;
    }

    public void setFileUploadedException(Throwable fileUploadedException) {
        this.fileUploadedException = fileUploadedException;
    }
}
