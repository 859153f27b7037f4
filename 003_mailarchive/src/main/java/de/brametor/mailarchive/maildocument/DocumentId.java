/*
 * Builds the identifier of a mail document from an optional internal id, the hash from the
 * document's metadata and a duplicate counter, the last two in hex. The hash is fetched from the
 * document on every request and is not cached here.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.utils.ConversionUtil;

public class DocumentId {
    private final IBoxHolder boxHolder;
    private final MailDocument document;
    /**
     * Stays 0 unless the three- or four-argument constructor sets it.
     */
    private int duplicateId = 0;
    private String internalId = null;

    public String getDuplicateIdHex() {
        return ConversionUtil.fromIntToHex(duplicateId);
    }

    public DocumentId(final IBoxHolder boxHolder, final MailDocument document) {
        this.boxHolder = boxHolder;
        this.document = document;
    }

    public DocumentId(final IBoxHolder boxHolder, final MailDocument document, final int duplicateId) {
        this(boxHolder, document);
        this.duplicateId = duplicateId;
    }

    public DocumentId(final IBoxHolder boxHolder, final MailDocument document, final int duplicateId, final String id) {
        this(boxHolder, document, duplicateId);
        internalId = id;
    }

    public MailDocument getDocument() {
        return document;
    }

    public String getFullDocumentId() {
        // With internal id "abc" the result is "abc:" followed by the hash hex and then the
        // duplicate hex. A null or empty internal id drops both the prefix and the colon.
        return ((internalId != null && internalId.length() > 0) ? internalId + ":" : "") + getHashHex() + getDuplicateIdHex();
    }

    public void setInternalId(final String id) {
        internalId = id;
    }

    public String getHashHex() {
        return getDocument().getMetaData().getHashHex();
    }

}
