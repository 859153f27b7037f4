/*
 * Uploads the mail files held on local disk for S3-backed boxes into their buckets. uploadObjects
 * walks every container and box of a BennoContainer and passes on only boxes whose reader reports
 * S3. For each file from FS.getFileStream, a temp copy is made, its bytes are read into a
 * MailDocument, and the document is written back into the temp file through the box's compression
 * stream wrapped by encryption. That temp file is then streamed to the S3 storage for the
 * container and box, and both files are removed. Failures are printed per box or file and never
 * stop the loop.
 */
package de.brametor.mailarchive.s3tool.Bucket.Upload;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.s3tool.Benno.Box.BennoBoxReader;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainerStorage;
import de.brametor.mailarchive.s3tool.Benno.Encryption.EncryptionMessage;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.s3tool.Utils.FS;
import de.brametor.mailarchive.s3tool.Utils.MailDocumentUtils;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class UploadObject {

    /**
     * Supplies the S3 storage per container and box identifier for each upload.
     */
    private BennoContainerStorage bennoContainerStorage;

    public UploadObject(BennoContainerStorage bennoContainerStorage) {
        this.bennoContainerStorage = bennoContainerStorage;
    }

    /**
     * An ArchiveException while reading one box is printed, and the loop moves on to the next box.
     */
    public void uploadObjects(BennoContainer bennoContainer) {
        bennoContainer.getBennoBoxes().getContainerBoxMap().forEach((container , boxes) -> {
            boxes.forEach((box) -> {
                try {
                    BennoBoxReader bennoBoxReader = new BennoBoxReader(box, false);
                    if (bennoBoxReader.isBoxS3()) {
                        uploadObject(box, container.getIdentifier());
                    }
                } catch (ArchiveException e) {
                    Output.printError("Could not read box " + e.getMessage());
                }
            });
        });
    }

    /**
     * Each file is handled on its own, so one failed file does not stop the rest of the box.
     */
    private void uploadObject(IBox box, String container) {
        FS.getFileStream(box, box.getIdentifier()).forEach(f -> {
            try {
                if (!uploadObject(f, box, container)) {
                    Output.printError("Could not upload file "  + f.getAbsolutePath());
                }
            } catch (ContainerNotFoundException e) {
                Output.printError(e.getMessage());
            }
        });
    }

    /**
     * Returns false when any step inside the try throws. The ContainerNotFoundException that
     * reaches the caller can come only from building the document id, since that call sits outside
     * the try.
     */
    private boolean uploadObject(File sourceFile, IBox iBox, String container) throws ContainerNotFoundException {
        MailDocumentId mailDocumentId = MailDocumentUtils.createMailDocumentId(sourceFile, iBox);
        try {
            File tempFile = FS.createDuplicateFile(sourceFile, iBox);
            // The mail bytes are read into memory before an output stream over the same temp file
            // is opened, so the original content is held before the file is rewritten.
            MailDocument mailDocument = new MailDocument(Files.readAllBytes(tempFile.toPath()), null);
            OutputStream mailOutputStream = CompressionUtil.getOutStream(tempFile, iBox.getBoxConfig().getCompression());
            EncryptionMessage encryptionMessage = new EncryptionMessage(iBox);
            // Encryption wraps the compression stream, so written data is encrypted first and then
            // compressed.
            mailOutputStream = encryptionMessage.encryptMessage(mailOutputStream);
            FS.writeToFile(mailOutputStream, mailDocument);
            uploadObjectToBucket(container, iBox, mailDocumentId                                                                                                                        , tempFile);
            Output.printUploadedMail(sourceFile.getAbsolutePath(), ((S3BoxStorageConfig) iBox.getBoxConfig().getBoxStorageConfig()).getBucket());
            // The files are removed only after the upload and the print return, so a failed upload
            // leaves the source file in place.
            FS.removeFiles(tempFile, sourceFile);
        } catch (Exception e) {
            Output.printError(e.getMessage());
            return false;
        }
        return true;
    }

    private void uploadObjectToBucket(String container, IBox iBox, MailDocumentId mailDocumentId, File tempFile) throws Exception {
        // try-with-resources closes the input stream after the upload, even when the upload
        // throws.
        try (InputStream inputStream = new FileInputStream(tempFile)) {
            S3BoxStorage storage = bennoContainerStorage.getStorage(container, iBox.getIdentifier());
            storage.uploadObject(mailDocumentId, iBox.getBoxConfig().getCompression(), inputStream);
        }
    }
}
