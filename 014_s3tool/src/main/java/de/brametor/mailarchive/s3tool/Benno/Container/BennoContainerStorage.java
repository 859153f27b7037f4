/*
 * Builds a new S3BoxStorage from the S3 storage config of a box, which it reopens read-only
 * through BennoBoxReader. One overload looks up a named box in a container. The other uses
 * whatever box BennoIBoxReaderUtils.getActualBox returns for the container.
 */
package de.brametor.mailarchive.s3tool.Benno.Container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.s3tool.Benno.Box.BennoBoxReader;
import de.brametor.mailarchive.s3tool.Utils.BennoIBoxReaderUtils;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

public class BennoContainerStorage {

    BennoContainer bennoContainer;
    Benno benno;

    public BennoContainerStorage(BennoContainer bennoContainer, Benno benno) {
        this.bennoContainer = bennoContainer;
        this.benno = benno;
    }

    public S3BoxStorage getStorage(String container, String box ) throws ContainerNotFoundException, ArchiveException {
        // Each call creates a new storage object and nothing is cached. A box whose storage config
        // is not S3 fails at the cast inside getS3BoxStorageConfig.
        S3BoxStorageConfig s3BoxStorageConfig = new BennoBoxReader(BennoIBoxReaderUtils.getBennoIBox(benno, container, box), true).getS3BoxStorageConfig();
        return new S3BoxStorage(s3BoxStorageConfig);
    }

    public S3BoxStorage getStorage(String container) throws ContainerNotFoundException, ArchiveException {
        S3BoxStorageConfig s3BoxStorageConfig = new BennoBoxReader(BennoIBoxReaderUtils.getActualBox(benno, container), true).getS3BoxStorageConfig();
        return new S3BoxStorage(s3BoxStorageConfig);
    }
}
