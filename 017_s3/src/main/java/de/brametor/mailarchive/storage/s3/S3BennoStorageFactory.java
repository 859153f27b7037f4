/*
 * Builds S3 storage for an archive box. getStorage wraps an existing config in an S3BoxStorage,
 * while createStorage derives a new per-box config from a template config and creates its bucket
 * at once. The template supplies the endpoint, credentials, backend flag and region, and the
 * caller supplies the box name and path.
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
    public IBennoStorage getStorage(BoxConfig box, S3BoxStorageConfig bennoStorageConfig, File boxRepositoryDirectory, String bennoPath) {
        return new S3BoxStorage(bennoStorageConfig);
    }

    @Override
    public S3BoxStorageConfig createStorage(S3BoxStorageConfig boxStorageConfig, String boxName, String bennoPath) {
        S3BoxStorageConfig storageConfig = new S3BoxStorageConfig();
        storageConfig.setEndpoint(boxStorageConfig.getEndpoint());
        storageConfig.setAuthentication(boxStorageConfig.getAuthentication());
        storageConfig.setMinioBackend(boxStorageConfig.isMinioBackend());
        storageConfig.setBoxName(boxName);
        // An empty identifier yields a random UUID as bucket name; otherwise the identifier is
        // lowercased, so "MyBox" becomes bucket "mybox". Identifier and bennoPath must be
        // non-null, since length() is called on both.
        if(boxStorageConfig.getIdentifier().length() <1){
            storageConfig.setBucket(String.valueOf(UUID.randomUUID()));
        }
        else{
            storageConfig.setBucket(boxStorageConfig.getIdentifier().toLowerCase());
        }
        if(bennoPath.length() > 0){
            // Only one leading non-alphanumeric character is dropped: "/Mail" gives "mail", but
            // "//Mail" gives "/mail".
            if(!Character.isLetterOrDigit(bennoPath.charAt(0))) {
                storageConfig.setBennoPath(bennoPath.substring(1).toLowerCase());
            }else{
                storageConfig.setBennoPath(bennoPath.toLowerCase());
            }
        }else{
            // An empty path falls back to the bucket name as object-name prefix.
            storageConfig.setBennoPath(storageConfig.getBucket());
        }
        storageConfig.setIdentifier(null);
        storageConfig.setRegion(boxStorageConfig.getRegion());

        S3BoxStorage s3BoxStorage = new S3BoxStorage(storageConfig);
        s3BoxStorage.createBucket();
        return storageConfig;
    }
}
