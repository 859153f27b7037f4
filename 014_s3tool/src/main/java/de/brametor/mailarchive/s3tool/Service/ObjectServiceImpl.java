package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainerStorage;
import de.brametor.mailarchive.s3tool.Bucket.Upload.UploadObject;
import de.brametor.mailarchive.s3tool.Mail.Mail;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.s3tool.Utils.BennoIBoxReaderUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/**
 * Service class implementing the ObjectService interface.
 * Provides the logic for interacting with objects in S3 storage, including retrieval, uploading,
 * and displaying objects within Benno containers.
 *
 * <p>Handles operations for retrieving mail objects from S3 buckets, uploading temporary objects,
 * and printing object details in a structured format.</p>
 */
public class ObjectServiceImpl implements ObjectService {

    /**
     * This is built once from the constructor's container. uploadTempObjects and printObjects use
     * it even when they are given a different container.
     */
    private final BennoContainerStorage bennoContainerStorage;

    private final Benno benno;

    /**
     * Constructs an ObjectServiceImpl with the given Benno container and Benno instance.
     *
     * @param bennoContainer the Benno container to be used for storage operations
     * @param benno the Benno instance for the application
     */
    public ObjectServiceImpl(BennoContainer bennoContainer, Benno benno) {
        this.benno = benno;
        bennoContainerStorage = new BennoContainerStorage(bennoContainer, benno);
    }

    /**
     * Retrieves a mail object from the specified container based on the BennoId.
     *
     * @param bennoId the unique identifier of the mail object
     * @param bennoContainer the Benno container from which the object is retrieved
     * @param container the identifier of the container from which the object is retrieved
     * @return the mail object in a ByteArrayOutputStream
     * @throws ContainerNotFoundException if the container is not found
     * @throws ArchiveException if an archive-related error occurs
     */
    @Override
    public ByteArrayOutputStream getObject(String bennoId, BennoContainer bennoContainer, String container)
        throws ContainerNotFoundException, ArchiveException {

        // The box comes from the mail id itself. bennoContainer is not used here; only the
        // container name chooses the container.
        String boxIndentifier = new MailDocumentId(bennoId).getInternalBoxIndentifier();

        // A container name that does not resolve throws ContainerNotFoundException. Errors from
        // the box lookup propagate to the caller as ArchiveException.
        Mail mail = new Mail(bennoId, BennoIBoxReaderUtils.getBennoIBox(benno, container, boxIndentifier));
        return mail.getMailByteArrayOutputStream();
    }

    /**
     * Retrieves a raw mail object from the specified container in its original format.
     *
     * @param bennoId the unique identifier of the mail object
     * @param bennoContainer the Benno container from which the object is retrieved
     * @param container the identifier of the container from which the object is retrieved
     * @return the raw mail object in a BufferedOutputStream
     * @throws ContainerNotFoundException if the container is not found
     * @throws ArchiveException if an archive-related error occurs
     */
    @Override
    public BufferedOutputStream getRawObject(String bennoId, BennoContainer bennoContainer, String container)
        throws ContainerNotFoundException, ArchiveException {

        // The lookup matches getObject exactly; only the form of the returned stream differs.
        String boxIndentifier = new MailDocumentId(bennoId).getInternalBoxIndentifier();

        Mail mail = new Mail(bennoId, BennoIBoxReaderUtils.getBennoIBox(benno, container, boxIndentifier));
        return mail.getMailBufferedOutputStream();
    }

    /**
     * Uploads temporary objects from the Benno container to the S3 storage.
     *
     * @param bennoContainer the Benno container from which the temporary objects are uploaded
     */
    @Override
    public void uploadTempObjects(BennoContainer bennoContainer) {
        UploadObject uploadObject = new UploadObject(bennoContainerStorage);
        uploadObject.uploadObjects(bennoContainer);
    }

    /**
     * Prints the list of objects from the specified Benno container.
     *
     * @param bennoContainer the Benno container whose objects are printed
     */
    @Override
    public void printObjects(BennoContainer bennoContainer) {
        // Containers are handled one at a time. A lookup error is printed and the loop goes on
        // with the next container, so a single bad container does not stop the listing.
        bennoContainer.getBennoBoxes().getContainerBoxMap().forEach((container, box) -> {
            try {
                Output.printContainerHeadline(container.getIdentifier());
                // Only the first box of each container resolves the storage. An empty box list
                // throws IndexOutOfBoundsException, which the catch below does not cover.
                bennoContainerStorage
                    .getStorage(container.getIdentifier(), box.get(0).getIdentifier())
                    .printBucketObjects();
            } catch (ContainerNotFoundException | ArchiveException e) {
                Output.printError(e.getMessage());
            }
        });
    }

}
