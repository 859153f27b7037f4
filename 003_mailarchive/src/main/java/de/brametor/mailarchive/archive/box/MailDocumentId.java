/*
 * Identifies a stored mail by box identifier, content hash in hex and a counter for mails with the
 * same hash. It also holds a separate scid that is not part of the string form.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.utils.ConversionUtil;

public class MailDocumentId {
	private final String internalBoxIndentifier;
	private final String hashHex;
	private final String scid;
	private final int sameHashDuplicateNumber;

	public MailDocumentId(String internalBoxIndentifier, String hashHex, int sameHashDuplicateNumber, String scid) {
		this.internalBoxIndentifier = internalBoxIndentifier;
		this.hashHex = hashHex;
		this.sameHashDuplicateNumber = sameHashDuplicateNumber;
		this.scid = scid;
	}
	/**
	 * Everything before the first colon is the box; of the rest, the last two characters are the
	 * duplicate number. For "b1:abc01" the box is "b1", the hash is "abc" and the number is parsed
	 * by ConversionUtil from "01". A string without a colon makes substring throw.
	 */
	public MailDocumentId(String completeId, String scid) {
		int separatorIndex = completeId.indexOf(":");
		String boxInternalIdentifier = completeId.substring(0, separatorIndex);
		String fullId = completeId.substring(separatorIndex + 1);
		this.internalBoxIndentifier = boxInternalIdentifier;
		this.hashHex = fullId.substring(0, fullId.length() - 2);
		this.sameHashDuplicateNumber = ConversionUtil.fromHexToInt(fullId.substring(fullId.length() - 2));
		this.scid = scid;
	}
	/**
	 * Produces the composite docid in the format box:hex-hash directly
	 * followed by the hexadecimal duplicate number.
	 * <br>
	 * If the internalBoxIndentifier is null or empty, the box part and its
	 * separator are dropped.
	 */
	@Override
	public String toString() {
		return (internalBoxIndentifier != null && internalBoxIndentifier.length() > 0 ? internalBoxIndentifier + ":" : "") + hashHex
				+ getDuplicateIdHex();
	}

	/**
	 * The hex form comes from ConversionUtil; the parsing constructor reads back exactly two
	 * characters.
	 */
	public String getDuplicateIdHex() {
		return ConversionUtil.fromIntToHex(sameHashDuplicateNumber);
	}
	public String getHashHex() {
		return hashHex;
	}
	public String getInternalBoxIndentifier() {
		return internalBoxIndentifier;
	}
	public String getScid() {
		return scid;
	}
}
