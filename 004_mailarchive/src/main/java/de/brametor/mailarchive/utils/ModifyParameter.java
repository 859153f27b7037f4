/*
 * Splits a document id of the form "box:id" into a map with the keys "box" and "id".
 */
package de.brametor.mailarchive.utils;

import java.util.HashMap;

public class ModifyParameter {

    public static HashMap<String, String> splitDocumentId (String documentId) {

        HashMap<String, String> documentBoxAndId = new HashMap<>();

        // The split happens at the first colon only, so "inbox:12:a" yields box "inbox" and id
        // "12:a"; an id without a colon gives -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int separatorIndex = documentId.indexOf(":");

        String boxInternalIdentifier = documentId.substring(0, separatorIndex);
        String fullDocumentId = documentId.substring(separatorIndex + 1);

        documentBoxAndId.put("box", boxInternalIdentifier);
        documentBoxAndId.put("id", fullDocumentId);

        return documentBoxAndId;

    }
}
