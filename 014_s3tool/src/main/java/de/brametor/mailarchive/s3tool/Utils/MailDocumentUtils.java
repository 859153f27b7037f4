package de.brametor.mailarchive.s3tool.Utils;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;

import java.io.File;

/**
 * Utility class for handling operations related to `MailDocumentId` objects.
 * Provides methods to generate `MailDocumentId` from files and associated box identifiers.
 */
public final class MailDocumentUtils {

    /**
     * Creates a `MailDocumentId` from the box identifier and the file name.
     *
     * @param file the file from which the document ID will be derived
     * @param iBox the associated box
     * @return the created `MailDocumentId`
     */
    public static MailDocumentId createMailDocumentId(File file, IBox iBox) {
        // The id is the box identifier, a colon, then the file name; for example, box "b1" and
        // file "1a2b" give "b1:1a2b". The second constructor argument is always an empty string.
        String documentId = iBox.getIdentifier() + ":" + file.getName();
        return new MailDocumentId(documentId, "");
    }

}
