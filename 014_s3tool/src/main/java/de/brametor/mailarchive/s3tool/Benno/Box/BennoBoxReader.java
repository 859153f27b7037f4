/*
 * Reopens an existing box as a BennoBox built from that box's holder, config and repository path,
 * then reports its storage and encryption settings; every getter reads the reopened box's config
 * rather than the box passed in.
 */
package de.brametor.mailarchive.s3tool.Benno.Box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.BennoBox;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.BoxEncryption;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

public class BennoBoxReader {
    private final BennoBox bennoBox;

    public BennoBoxReader(IBox box, boolean readOnly) throws ArchiveException {
        this.bennoBox = new BennoBox(box.getBoxHolder(), box.getBoxConfig(), box.getRepoPath(), readOnly);
    }

    public S3BoxStorageConfig getS3BoxStorageConfig() {
        // This is a plain cast, so a storage config of any other type fails here with
        // ClassCastException.
        return (S3BoxStorageConfig) bennoBox.getBoxConfig().getBoxStorageConfig();
    }

    public boolean isBoxS3() {
        // The driver name is compared without regard to case, so "S3" and "s3" both count as S3.
        return bennoBox.getBoxConfig().getBoxStorageConfig().getDriver().equalsIgnoreCase("s3");
    }

    public BoxEncryption getBoxEncryption() {
        return bennoBox.getBoxConfig().getEncryption();
    }
}
