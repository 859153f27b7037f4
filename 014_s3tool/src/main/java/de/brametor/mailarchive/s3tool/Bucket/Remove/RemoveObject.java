/*
 * Deletes a single stored mail document from S3 storage once RemoveRequest.removeRequest approves
 * the container and document id, passing the fixed compression type along with the id.
 */
package de.brametor.mailarchive.s3tool.Bucket.Remove;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.s3tool.Utils.RemoveRequest;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;

public class RemoveObject {

    private S3BoxStorage storage;
    private IBox.CompressionType compressionType;

    public RemoveObject(S3BoxStorage storage, IBox.CompressionType compressionType) {
        this.storage = storage;
        this.compressionType = compressionType;
    }

    public boolean removeObject(MailDocumentId documentId, String bennoContainer) {
        try {
            if (!RemoveRequest.removeRequest(bennoContainer, documentId.toString())) {
                return false;
            }
            storage.deleteObject(documentId, compressionType);
            return true;
        } catch (Exception e) {
            // A refusal and any exception, including one from the delete itself, both return
            // false, so callers cannot tell them apart.
            return false;
        }


    }
}
