package de.brametor.mailarchive.s3tool.Utils;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.utils.ContainerTools;

/**
 * Utility class for reading and retrieving information about `IBox` objects
 * within the Benno framework. Provides methods for getting a specific box
 * from a container or retrieving the actual box.
 */
public final class BennoIBoxReaderUtils {

    /**
     * Retrieves a specific `IBox` from a container based on the provided identifiers.
     *
     * @param benno the Benno instance
     * @param container the container identifier
     * @param box the box identifier
     * @return the corresponding `IBox` from the container
     * @throws ContainerNotFoundException if the container is not found
     * @throws ArchiveException if an archive-related error occurs
     */
    public static IBox getBennoIBox(Benno benno, String container, String box)
        throws ContainerNotFoundException, ArchiveException {

        // The container is looked up by name and throws ContainerNotFoundException when absent.
        // The box is then taken from that container by its identifier.
        IContainer iContainer = ContainerTools.getContainer(container, benno);
        return iContainer.getBox(box);
    }

    /**
     * Retrieves the actual `IBox` from a container based on its identifier.
     *
     * @param benno the Benno instance
     * @param container the container identifier
     * @return the actual `IBox` from the container
     * @throws ContainerNotFoundException if the container is not found
     */
    public static IBox getActualBox(Benno benno, String container) throws ContainerNotFoundException {
        IContainer iContainer = ContainerTools.getContainer(container, benno);
        // This returns the box that the container's generator state currently reports as actual,
        // with no lookup by box identifier. That is why only ContainerNotFoundException can arise
        // here.
        return iContainer.getBoxGenerator().getState().getActualBox();
    }

}
