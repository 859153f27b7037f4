/*
 * Fills the container-to-boxes map only with containers whose box template uses the s3 storage
 * driver, listing every box that the container's box generator state knows about.
 */
package de.brametor.mailarchive.s3tool.Benno.Box;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class S3Boxes extends BennoBoxes {
    public S3Boxes(Benno benno) {
        super(benno);
    }

    public S3Boxes(Benno benno, String container) throws ArchiveNotFoundException, ContainerNotFoundException {
        super(benno, container);
    }

    @Override
    public void setContainerBoxMap(IContainer container) {
        // Containers with any other driver are skipped and get no map entry. putAll of a one-entry
        // map replaces any earlier list stored for the same container.
        if (isS3Box(container))
            super.getContainerBoxMap().putAll(Map.of(container, container.getBoxGenerator().getState().getBoxes().keySet().stream().map(boxState -> {
                try {
                    return container.getBox(boxState);
                } catch (ArchiveException e) {
                    // A box that fails to open aborts the whole fill with an unchecked exception,
                    // which can escape from the BennoBoxes constructor.
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList())));
    }

    public boolean isS3Box(IContainer container) {
        return container.getBoxGenerator().getBoxGeneratorConfig().getBoxConfigTemplate().getBoxStorageConfig().getDriver().equalsIgnoreCase("s3");
    }
}
