/*
 * Stores archived mails as objects in one S3 bucket named by the config, through a client built
 * lazily for either a MinIO backend or the AWS SDK. Writes are asynchronous: getOutStream hands
 * the caller the writing end of a pipe while a background thread streams the reading end into
 * putObject. The shared S3Upload record and the pendingUploads counter carry the outcome of that
 * upload. startJournalThread waits on that record until no upload is pending, then journals a
 * failure. Reads, existence checks and bucket creation or deletion go straight to the client on
 * the caller's thread.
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
import de.brametor.mailarchive.storage.s3.journal.S3FailJournalEntry;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class S3BoxStorage implements IS3BennoStorage {

    private static final Logger LOGGER = Logger.getLogger(S3BoxStorage.class);
    private final S3BoxStorageConfig s3BoxStorageConfig;
    /**
     * Built on first use by getS3Client and reused afterwards. createBucket and deleteBucket read
     * this field directly, so they rely on bucketExists having filled it just before.
     */
    private S3ClientCreator client;
    /**
     * Serves both as the monitor that upload and journal threads synchronize on and as the holder
     * of the outcome of whichever upload finished last. Each upload overwrites it.
     */
    private S3Upload s3Upload;
    /**
     * Counts uploads whose thread is started but not finished. It is raised before the thread
     * starts, so a journal thread started right after getOutStream already sees the upload as
     * pending.
     */
    private final AtomicInteger pendingUploads = new AtomicInteger();

    S3BoxStorage(S3BoxStorageConfig s3BoxStorageConfig) {
        this.s3BoxStorageConfig = s3BoxStorageConfig;
        s3Upload = new S3Upload();
    }

    @Override
    public boolean exists() {
        return doesBucketExist(getS3Client());
    }

    @Override
    public void ensureReadyFor(MailDocument document, String groupname) throws FailedArchivingException {
        createBucket();
    }

    @Override
    public OutputStream getOutStream(MailDocumentId id, IBox.CompressionType compType) throws IOException, FailedArchivingException {

        int duplicateId = 0;
        String objectName = getObjectName(id, compType);
        // The first probe uses the full object name. Each later probe is the hash hex followed by
        // fromIntToHex of the counter (1, 2, …), without the path prefix or compression suffix.
        while (getS3Client().doesObjectExist(getBucketName(), objectName)) {
            duplicateId++;
            objectName = id.getHashHex() + ConversionUtil.fromIntToHex(duplicateId);
        }
        // the upload goes to the free name, so an existing object is never overwritten
        final String freeObjectName = objectName;

        // The pipe is connected before returning, so bytes the caller writes flow to the upload
        // thread. Once the pipe's buffer is full, the writer blocks until putObject reads.
        PipedInputStream objectInputStream = new PipedInputStream();
        S3ClientCreator s3Client = getS3Client();
        OutputStream objectOutputStream = new PipedOutputStream(objectInputStream);
        // Handle to the local copy of the same mail, deleted only after the upload succeeds.
        IMailFile s3LocalFile = new FSMailFile(id);

        pendingUploads.incrementAndGet();
        //Runnable for async S3 upload
        new Thread(() -> {
            // Holding the monitor for the whole upload runs uploads from this storage one at a
            // time. It also keeps a journal thread from entering while an outcome is being
            // written.
            synchronized (s3Upload) {
                try {
                    s3Client.putObject(getBucketName(), freeObjectName,
                            objectInputStream);
                    s3LocalFile.deleteMailFile(s3BoxStorageConfig.getBennoPath());
                    LOGGER.info("Mail " + id + " was added to the S3 storage " + getBucketName());
                    s3Upload.setFileUploaded(true);
                } catch (IOException | ServerException | InsufficientDataException | ErrorResponseException |
                        NoSuchAlgorithmException | InvalidKeyException | InvalidResponseException |
                        XmlParserException | InternalException | SdkClientException | InvalidPathException ex) {
                    LOGGER.error("Mail " + id + " can't upload to S3 storage " + getBucketName(), ex);
                    s3Upload.setFileUploaded(false);
                    s3Upload.setFileUploadedException(ex);
                } catch (Exception ex) {
                    LOGGER.error("Unknown exception " + getBucketName(), ex);
                    s3Upload.setFileUploaded(false);
                    s3Upload.setFileUploadedException(ex);
                }
                // The counter is lowered and waiters are woken both after success and after either
                // catch, so a waiting journal thread gets to re-check.
                pendingUploads.decrementAndGet();
                s3Upload.notifyAll();
            }
        }).start();

        return objectOutputStream;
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
            s3ClientObject = s3Client.getObject(bucketName, getObjectNameFallback(id));
        }
        return s3ClientObject;
    }

    @Override
    public boolean hasDocument(MailDocumentId mailDocumentId, IBox.CompressionType compType) {
        String objectName = getObjectName(mailDocumentId, compType);
        String bucketName = getBucketName();
        boolean hasDocument = getS3Client().doesObjectExist(bucketName, objectName);
        if (hasDocument) {
            LOGGER.debug(objectName + " in " + bucketName +
                    " was not loaded into S3 because this mail already exists in bucket.");
        }
        return hasDocument;
    }

    /**
     * With path "box", scid "s1" and box identifier "b", the name is "box/s1/b:" followed by hash
     * hex, duplicate hex and compression suffix. An empty scid leaves out the "s1/" segment.
     */
    private String getObjectName(MailDocumentId id, IBox.CompressionType compType) {
        //check if scid exists
        if (!id.getScid().equals("")) {
            return s3BoxStorageConfig.getBennoPath() + "/" + id.getScid() + "/" + id.getInternalBoxIndentifier() + ":" + id.getHashHex() + id.getDuplicateIdHex()
                    + CompressionUtil.getCompressionSuffix(compType);
        }
        return s3BoxStorageConfig.getBennoPath() + "/" + id.getInternalBoxIndentifier() + ":" + id.getHashHex() + id.getDuplicateIdHex()
                + CompressionUtil.getCompressionSuffix(compType);
    }

    private String getObjectNameFallback(MailDocumentId id) {
        return id.getHashHex() + id.getDuplicateIdHex();
    }

    /**
     * The config's backend flag picks the implementation on the first call. The client is then
     * cached in the client field.
     */
    private S3ClientCreator getS3Client() {
        if (client != null) {
            return client;
        }
        S3ClientCreator s3Client;
        if (s3BoxStorageConfig.isMinioBackend()) {
            s3Client = new MinioS3Client(s3BoxStorageConfig);
        } else {
            s3Client = new AwsS3Client(s3BoxStorageConfig);
        }
        client = s3Client;
        return s3Client;
    }

    private String getBucketName() {
        return s3BoxStorageConfig.getBucket();
    }

    private boolean bucketExists() {
        S3ClientCreator client = getS3Client();
        return doesBucketExist(client);
    }

    /**
     * Removes every object through the client. deleteBucket calls this first because S3 only
     * deletes empty buckets.
     */
    void deleteObjectsInBucket() throws XmlPullParserException {
        getS3Client().deleteObjectsInBucket(getBucketName());
    }

    void createBucket() {
        // An existing bucket is left as it is. Client failures while creating become
        // RuntimeArchiveException.
        if (!bucketExists()) {
            try {
                client.createBucket(getBucketName());
            } catch (ServerException | InsufficientDataException | ErrorResponseException | IOException |
                    NoSuchAlgorithmException | InvalidKeyException | InvalidResponseException | XmlParserException |
                    InternalException | SdkClientException ex) {
                throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" can't be created.", ex);
            }
            LOGGER.info("Created bucket " + getBucketName());
        }
    }

    void deleteBucket() {
        // Objects are removed before the bucket itself. Any client failure in either step becomes
        // RuntimeArchiveException.
        if (bucketExists()) {
            try {
                deleteObjectsInBucket();
                client.deleteBucket(getBucketName());
            } catch (SdkClientException | XmlPullParserException | ServerException | InsufficientDataException |
                     ErrorResponseException | IOException | NoSuchAlgorithmException | InvalidKeyException |
                     InvalidResponseException | XmlParserException | InternalException ex) {
                throw new RuntimeArchiveException("Bucket \"" + getBucketName() + "\" can't be deleted.", ex);
            }
        }
        LOGGER.info("Deleted bucket " + getBucketName());
    }

    /**
     * Checked client errors are rethrown unchecked, so exists, createBucket and deleteBucket
     * surface them as RuntimeException.
     */
    private boolean doesBucketExist(S3ClientCreator client) {
        try {
            return client.doesBucketExists(getBucketName());
        } catch (MinioException | NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startJournalThread(IJournal journal, MailDocument document) {
        new Thread(() -> {
            synchronized (s3Upload) {
                try {
                    // The count is re-checked after every wakeup, because notifyAll wakes all
                    // waiters and new uploads may have started meanwhile.
                    while (pendingUploads.get() > 0) {
                        s3Upload.wait();
                    }
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and nothing is journaled.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!s3Upload.isFileUploaded() && s3Upload.getFileUploadedException() != null) {
                    journal.addEntry(new S3FailJournalEntry(document, s3Upload.getFileUploadedException()));
                }
            }
        }).start();
    }
}
