/*
 * Deletes the bucket behind one S3 storage, but only after RemoveRequest.removeRequest approves
 * the container name.
 */
package de.brametor.mailarchive.s3tool.Bucket.Remove;

import de.brametor.mailarchive.s3tool.Utils.RemoveRequest;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;

public class RemoveBucket {
    private S3BoxStorage storage;

    public RemoveBucket(S3BoxStorage storage) {
        this.storage = storage;
    }

    public boolean removeStorage(String bennoContainer) {
        if (RemoveRequest.removeRequest(bennoContainer)) {
            storage.deleteBucket();
            // True means the delete was issued; a refusal returns false without touching storage.
            return true;
        }
        return false;
    }
}
