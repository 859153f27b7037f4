/*
 * Stores archived mail documents as objects in one S3 bucket, through a MinIO-backed or an
 * AWS-backed client that the config selects and that is built on first use. getOutStream returns
 * the writing end of a pipe while a background thread streams the reading end into putObject and
 * records the outcome in a fresh S3Upload. startJournalThread has to follow it, since it waits on
 * that same S3Upload and adds a journal entry only on failure. Reads fall back to a short object
 * name when the full name cannot be fetched. Bucket creation, deletion and existence checks wrap
 * the client calls and rethrow checked client exceptions as runtime exceptions.
 */
package de.brametor.mailarchive.storage.s3;

import com.amazonaws.SdkClientException;

import de.brametor.mailarchive.archive.RuntimeArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.archive.storage.IS3BennoStorage;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.mailfile.FSMailFile;
import de.brametor.mailarchive.mailfile.IMailFile;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.storage.s3.clientCreator.AwsS3Client;
import de.brametor.mailarchive.storage.s3.clientCreator.MinioS3Client;
import de.brametor.mailarchive.storage.s3.clientCreator.S3ClientCreator;
import de.brametor.mailarchive.storage.s3.clientCreator.bucketStats.BucketStats;
import de.brametor.mailarchive.storage.s3.journal.S3FailJournalEntry;
import de.brametor.mailarchive.utils.ByteConverter;
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.ConversionUtil;

import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.MinioException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.InvalidPathException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class S3BoxStorage implements IS3BennoStorage {
    private static final Logger LOGGER = LogManager.getLogger(S3BoxStorage.class);

    private final S3BoxStorageConfig s3BoxStorageConfig;

    /**
     * Null until getS3Client() builds it. createBucket, deleteBucket and deleteObject use this
     * field directly, relying on bucketExists() having called getS3Client() just before.
     */
    private S3ClientCreator client;

    /**
     * Replaced by a new instance for each upload in getOutStream(). The upload thread holds its
     * lock for the whole upload, and the journal thread checks the result under the same lock.
     */
    private S3Upload s3Upload;


    public S3BoxStorage(S3BoxStorageConfig s3BoxStorageConfig) {
        this.s3BoxStorageConfig = s3BoxStorageConfig;
        // Starts with an empty S3Upload so the field is never null before the first upload.
        this.s3Upload = new S3Upload();
    }

    @Override
    public boolean exists() {
        return doesBucketExist(getS3Client());
    }


    @Override
    public void ensureReadyFor(MailDocument document, String identifier) throws FailedArchivingException {
        // Ensure bucket exists for storage.
        createBucket();
    }

    @Override
    public OutputStream getOutStream(MailDocumentId id, IBox.CompressionType compType) throws IOException, FailedArchivingException {
        // Starts from the regular object name and bumps the counter for every name already taken.
        // From the second try on, the candidate is the hash hex followed by fromIntToHex(counter),
        // with no path, box or suffix, e.g. counter 1 gives hash + fromIntToHex(1).
        int duplicateId = 0;
        String objectName = getObjectName(id, compType);
        while (getS3Client().doesObjectExist(getBucketName(), objectName)) {
            duplicateId++;
            objectName = id.getHashHex() + (ConversionUtil.fromIntToHex(duplicateId));
        }
        // the upload goes to the free name, so an existing object is never overwritten
        final String freeObjectName = objectName;

        // The caller writes into outputStream on its own thread while the upload thread reads
        // inputStream; piped streams must be used from two threads. Only when the caller closes
        // the returned stream does the pipe report end of stream, so putObject can finish.
        PipedInputStream inputStream = new PipedInputStream();
        S3ClientCreator s3Client = this.getS3Client();
        final PipedOutputStream outputStream = new PipedOutputStream(inputStream);

        // local mail file, removed after a successful upload
        IMailFile s3LocalFile = new FSMailFile(id);

        // Each upload records its outcome in its own S3Upload.
        final S3Upload upload = new S3Upload();
        // Set before the thread starts, so a following startJournalThread call waits on this
        // upload's outcome.
        s3Upload = upload;

        Thread uploadToS3 = new Thread(() -> {
            // Record the upload result and wake up threads waiting on it
            synchronized (upload) {
                try {
                    s3Client.putObject(getBucketName(), freeObjectName, inputStream);
                    // Successful upload delete file
                    s3LocalFile.deleteMailFile(s3BoxStorageConfig.getBennoPath());
                    LOGGER.info("Mail " + id + " was added to the S3 storage " + getBucketName());
                    upload.setFileUploaded(true);
                } catch (IOException | ServerException | InsufficientDataException | ErrorResponseException | NoSuchAlgorithmException | InvalidKeyException | InvalidResponseException | XmlParserException | InternalException | SdkClientException | InvalidPathException ex) {
                    LOGGER.error("Mail " + id + " can't upload to S3 storage " + getBucketName(), ex);
                    upload.setFileUploadedException(ex);
                } catch (Exception ex) {
                    LOGGER.error("Unknown exception " + getBucketName(), ex);
                    upload.setFileUploadedException(ex);
                }
                // Runs after either branch, so waiters wake once the success flag or the exception
                // is set.
                upload.notifyAll();
            }
        });
        uploadToS3.start();
        // Returns at once; the upload runs concurrently and ends after the caller closes the
        // stream.
        return outputStream;
    }

    @Override
    public boolean uploadObject(MailDocumentId id, IBox.CompressionType compType, InputStream file) throws Exception {
        S3ClientCreator s3Client = getS3Client();
        try {
            // Writes under the regular object name, without the free-name search done in
            // getOutStream.
            s3Client.putObject(getBucketName(), getObjectName(id, compType), file);
            return true;
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public InputStream getInStream(MailDocumentId id, IBox.CompressionType compType) {
        S3ClientCreator s3Client = getS3Client();
        String bucketName = getBucketName();
        String objectName = getObjectName(id, compType);
        InputStream s3ClientObject;
        try {
            s3ClientObject = s3Client.getObject(bucketName, objectName);
        } catch (Exception ex) {
            // Second try with only hash hex and duplicate id, without path, box or compression
            // suffix. An exception from this call leaves the method.
            s3ClientObject = s3Client.getObject(bucketName, getObjectNameFallback(id));
        }
        return s3ClientObject;
    }


    @Override
    public boolean hasDocument(MailDocumentId id, IBox.CompressionType compType) {
        String objectName = getObjectName(id, compType);
        String bucketName = getBucketName();
        // Checks only the regular name, not the counter-suffixed names getOutStream may pick.
        boolean hasDocument = getS3Client().doesObjectExist(bucketName, objectName);
        if (hasDocument) {
            LOGGER.debug(objectName + " in " + bucketName + " was not loaded into S3 because this mail already exists in bucket.");
        }
        return hasDocument;
    }

    private String getObjectName(MailDocumentId id, IBox.CompressionType compType) {
        // getScid() must not be null. With bennoPath p, scid s, box b, hash h and duplicate d, the
        // name is p/s/b:hd plus the compression suffix, and p/b:hd plus the suffix when scid is
        // empty.
        if (!id.getScid().equals("")) {
            // bennoPath/scid/boxID:hashDupeID<compressionSuffix>
            return s3BoxStorageConfig.getBennoPath() + "/" + id.getScid() + "/" + id.getInternalBoxIndentifier() + ":" + id.getHashHex() + id.getDuplicateIdHex() + CompressionUtil.getCompressionSuffix(compType);
        } else {
            // bennoPath/boxID:hashDupeID<compressionSuffix>
            return s3BoxStorageConfig.getBennoPath() + "/" + id.getInternalBoxIndentifier() + ":" + id.getHashHex() + id.getDuplicateIdHex() + CompressionUtil.getCompressionSuffix(compType);
        }
    }

    private String getObjectNameFallback(MailDocumentId id) {
        // hashDupeID
        return id.getHashHex() + id.getDuplicateIdHex();
    }


    private S3ClientCreator getS3Client() {
        // Lazy and unsynchronized; the backend flag is read only on first use. A null flag throws
        // when Java unboxes it.
        if (client == null) {
            S3ClientCreator clientCreator;
            if (s3BoxStorageConfig.isMinioBackend()) {
                clientCreator = new MinioS3Client(s3BoxStorageConfig);
            } else {
                clientCreator = new AwsS3Client(s3BoxStorageConfig);
            }
            this.client = clientCreator;
        }
        return client;
    }

    private String getBucketName() {
        return s3BoxStorageConfig.getBucket();
    }

    private boolean bucketExists() {
        // Calls getS3Client(), so the client field is set before callers use it.
        S3ClientCreator client = getS3Client();
        return doesBucketExist(client);
    }

    void deleteObjectsInBucket() throws XmlPullParserException {
        getS3Client().deleteObjectsInBucket(getBucketName());
    }

    /**
     * Create s3 bucket. Specific for each client
     */
    @Override
    public void createBucket() {
        // Does nothing when the bucket already exists.
        if (!bucketExists()) {
            try {
                this.client.createBucket(getBucketName());
            } catch (ServerException | InsufficientDataException | ErrorResponseException | IOException |
                     NoSuchAlgorithmException | InvalidKeyException | InvalidResponseException | XmlParserException |
                     InternalException | SdkClientException ex) {
                throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" can't be created.", ex);
            }
            LOGGER.info("Created bucket " + getBucketName());
        }
    }

    /**
     * Delete s3 bucket. Specific for each client.
     */
    @Override
    public void deleteBucket() {
        if (bucketExists()) {
            try {
                // S3 refuses to delete a non-empty bucket, so its objects are removed first.
                deleteObjectsInBucket();
                this.client.deleteBucket(getBucketName());
            } catch (SdkClientException | XmlPullParserException | ServerException | InsufficientDataException |
                     ErrorResponseException | IOException | NoSuchAlgorithmException | InvalidKeyException |
                     InvalidResponseException | XmlParserException | InternalException ex) {
                throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" can't be deleted.", ex);
            }
        }
        LOGGER.info("Deleted bucket " + getBucketName());
    }


    /**
     * Delete s3 object. Specific for each client.
     */
    @Override
    public void deleteObject(MailDocumentId id, IBox.CompressionType compType) {
        String objectName = getObjectName(id, compType);
        // Deletes only when both the bucket and the object exist; otherwise it logs an error and
        // returns without throwing.
        if (bucketExists() && getS3Client().doesObjectExist(getBucketName(), objectName)) {
            try {
                this.client.deleteObject(objectName, getBucketName());
            } catch (SdkClientException | ServerException | InsufficientDataException | ErrorResponseException |
                     IOException | NoSuchAlgorithmException | InvalidKeyException | InvalidResponseException |
                     XmlParserException | InternalException ex) {
                throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" can't be deleted.", ex);
            }
            LOGGER.info("Deleted bucket " + getBucketName());
        } else {
            LOGGER.error("Object " + objectName + " does not exist in bucket " + getBucketName());
        }
    }


    private boolean doesBucketExist(S3ClientCreator client) {
        try {
            return client.doesBucketExists(getBucketName());
        } catch (MinioException | NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            // Checked client exceptions become unchecked, so exists() and bucketExists() declare
            // none.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void startJournalThread(IJournal journal, MailDocument document) {
        // It waits for the outcome of the latest upload. An entry is added only when the upload did
        // not succeed and an exception was recorded. A success adds nothing.
        S3Upload upload = s3Upload;
        Thread journalThread = new Thread(() -> {
            synchronized (upload) {
                try {
                    // Returns at once if the outcome was recorded before the lock was taken, and
                    // loops again after a spurious wakeup.
                    while (!upload.isFileUploaded() && upload.getFileUploadedException() == null) {
                        upload.wait();
                    }
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and exits without adding a journal entry.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!upload.isFileUploaded() && upload.getFileUploadedException() != null) {
                    journal.addEntry(new S3FailJournalEntry(document, upload.getFileUploadedException()));
                }
            }
        });
        journalThread.start();
    }

    @Override
    public List<String> getBucketList() throws Exception {
        return getS3Client().getBuckets();
    }

    @Override
    public Map<String, Object> getBucketStats() throws Exception {
        BucketStats bucketStats = getS3Client().getBucketStats(getBucketName());
        // LinkedHashMap keeps the keys in insertion order for display, and "Size GB" is converted
        // from the same total.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("Name", bucketStats.getBucketName());
        stats.put("Objects", bucketStats.getTotalObjects());
        stats.put("Size MB", bucketStats.getTotalSize());
        stats.put("Size GB", ByteConverter.megabytesToGigabytes(bucketStats.getTotalSize()));
        return stats;
    }

    /**
     * Same as getBucketStats() but limited to objects under the given prefix, with a "Prefix"
     * entry after "Name".
     */
    public Map<String, Object> getBucketStats(String Prefix) throws Exception {
        BucketStats bucketStats = getS3Client().getBucketStats(getBucketName(), Prefix);
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("Name", bucketStats.getBucketName());
        stats.put("Prefix", bucketStats.getPrefix());
        stats.put("Objects", bucketStats.getTotalObjects());
        stats.put("Size MB", bucketStats.getTotalSize());
        stats.put("Size GB", ByteConverter.megabytesToGigabytes(bucketStats.getTotalSize()));
        return stats;
    }

    public void printBucketObjects(){
        getS3Client().printObjectsInBucket(getBucketName());
    }
}
