package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

/**
 * Interface defining the service operations for working with objects in S3 storage.
 * Handles operations like retrieving objects, uploading temporary objects, and printing objects.
 *
 * <p>Provides methods to interact with mail objects within S3 storage, including retrieval,
 * uploading, and display of those objects.</p>
 */
public interface ObjectService {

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
    ByteArrayOutputStream getObject(String bennoId, BennoContainer bennoContainer, String container) throws
        ContainerNotFoundException, ArchiveException;

    /**
     * Retrieves a raw mail object from the specified container in its original form.
     *
     * @param bennoId the unique identifier of the mail object
     * @param bennoContainer the Benno container from which the object is retrieved
     * @param container the identifier of the container from which the object is retrieved
     * @return the raw mail object in a BufferedOutputStream
     * @throws ContainerNotFoundException if the container is not found
     * @throws ArchiveException if an archive-related error occurs
     */
    BufferedOutputStream getRawObject(String bennoId, BennoContainer bennoContainer, String container) throws
        ContainerNotFoundException, ArchiveException;

    /**
     * Uploads temporary objects from Benno container to the S3 storage.
     *
     * @param bennoContainer the Benno container from which the temporary objects are uploaded
     */
    void uploadTempObjects(BennoContainer bennoContainer);

    /**
     * Prints the list of objects in a Benno container.
     *
     * @param bennoContainer the Benno container whose objects are printed
     */
    void printObjects(BennoContainer bennoContainer);

}
