/*
 * Builds S3-backed box storage. getType reports the "s3" key and getStorageDriver the config
 * class. getStorage wraps an existing config in an S3BoxStorage. createStorage derives a fresh
 * per-box config from a template, makes sure its bucket exists, and then returns the config.
 */
package de.brametor.mailarchive.storage.s3;

import de.brametor.mailarchive.archive.storage.IBennoStorage;
import de.brametor.mailarchive.archive.storage.IBennoStorageFactory;
import de.brametor.mailarchive.config.BoxConfig;

import java.io.File;
import java.util.UUID;

public class S3BennoStorageFactory implements IBennoStorageFactory<S3BoxStorageConfig> {

    @Override
    public Class<S3BoxStorageConfig> getStorageDriver() {
        return S3BoxStorageConfig.class;
    }

    @Override
    public String getType() {
        return "s3";
    }

    @Override
    public IBennoStorage getStorage(BoxConfig boxConfig, S3BoxStorageConfig s3BoxStorageConfig, File boxRepositoryDirectory, String identifier) {
        return new S3BoxStorage(s3BoxStorageConfig);
    }

    @Override
    public S3BoxStorageConfig createStorage(S3BoxStorageConfig templateBoxStorageConfig, String groupname,
                                            String boxname) {

        S3BoxStorageConfig s3BoxStorageConfig = new S3BoxStorageConfig();

        s3BoxStorageConfig.setEndpoint(templateBoxStorageConfig.getEndpoint());
        s3BoxStorageConfig.setAuthentication(templateBoxStorageConfig.getAuthentication());
        s3BoxStorageConfig.setMinioBackend(templateBoxStorageConfig.isMinioBackend());
        s3BoxStorageConfig.setBoxName(groupname);

        // An empty template identifier gets a random UUID string as bucket name. Otherwise the
        // identifier is lowercased, so "Archive01" becomes bucket "archive01".
        if (templateBoxStorageConfig.getIdentifier().length() < 1) {
            s3BoxStorageConfig.setBucket(String.valueOf(UUID.randomUUID()));
        } else {
            s3BoxStorageConfig.setBucket(templateBoxStorageConfig.getIdentifier().toLowerCase());
        }

        // Only the first character is checked, and it is dropped when it is not a letter or digit:
        // "/box1" becomes "box1", but "//box1" becomes "/box1". An empty box name falls back to
        // the bucket name.
        if (boxname.length() > 0) {
            s3BoxStorageConfig.setBennoPath(
                    Character.isLetterOrDigit(boxname.charAt(0)) ? boxname : boxname.substring(1));
        } else {
            s3BoxStorageConfig.setBennoPath(s3BoxStorageConfig.getBucket());
        }
        // The template identifier has already been used as the bucket name, so the new config
        // carries none.
        s3BoxStorageConfig.setIdentifier(null);
        s3BoxStorageConfig.setRegion(templateBoxStorageConfig.getRegion());
        // Creating the bucket here means a bucket that cannot be made turns into a
        // RuntimeArchiveException from createStorage, and no config is returned.
        new S3BoxStorage(s3BoxStorageConfig).createBucket();
        return s3BoxStorageConfig;
    }
}
