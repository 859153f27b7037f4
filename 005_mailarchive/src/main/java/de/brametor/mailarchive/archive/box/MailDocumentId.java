package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.utils.ConversionUtil;

/**
 * The text form is "box:" + hash hex + two hex characters for the duplicate counter. For example,
 * "b1:3fa901" parses to box "b1", hash "3fa9" and counter 1.
 */
public class MailDocumentId {

	/**
	 * From which box does this document come?
	 */
	private final String internalBoxIndentifier;

	/**
	 * The Hex String of the hash
	 */
	private final String hashHex;

	/**
	 * The Content ID, if we have one.
	 */
	private final String scid;

	/**
	 * Documents with same hash have a counter.
	 */
	private final int sameHashDuplicateNumber;

	/**
	 * build an identfier 
	 * @param internalBoxIdentifier
	 * @param hashHex
	 * @param sameHashDuplicateNumber
	 * @param SCID
	 */
	public MailDocumentId(String internalBoxIdentifier, String hashHex, int sameHashDuplicateNumber, String SCID) {
		super();
		this.internalBoxIndentifier = internalBoxIdentifier;
		this.hashHex = hashHex;
		this.sameHashDuplicateNumber = sameHashDuplicateNumber;
		this.scid = SCID;
	}

	public MailDocumentId(String completeId, String SCID) {
		String boxInternalIdentifier = getBoxIdentifier(completeId);
		String fullId = getFullId(completeId);

		this.internalBoxIndentifier = boxInternalIdentifier;
		// The last two characters are always taken as the counter. A full id shorter than two
		// characters throws StringIndexOutOfBoundsException.
		this.hashHex = fullId.substring(0, fullId.length() - 2);
		this.sameHashDuplicateNumber = ConversionUtil.fromHexToInt(fullId.substring(
				fullId.length() - 2));
		this.scid = SCID;
	}

	public MailDocumentId(String completeId) {
		String boxInternalIdentifier = getBoxIdentifier(completeId);
		String fullId = getFullId(completeId);

		this.internalBoxIndentifier = boxInternalIdentifier;
		this.hashHex = fullId.substring(0, fullId.length() - 2);
		this.sameHashDuplicateNumber = ConversionUtil.fromHexToInt(fullId.substring(
				fullId.length() - 2));
		this.scid = "";
	}
	
	private String getFullId(String completeId) {
		// Splits at the first colon, so a box identifier cannot contain ':'. Without any colon the
		// box part is cut at index -1 and throws StringIndexOutOfBoundsException.
		return completeId.substring(completeId.indexOf(":") + 1);
	}

	private String getBoxIdentifier(String completeId) {
		return completeId.substring(0, completeId.indexOf(":"));
	}
	
	/**
	 * get the unique ID for this document
	 * 
	 * @return get an identifier from box which File is an output of a hash
	 *         generator like MD5, SHA or other. The last two characters are an
	 *         hex representation of an integer number which is incremented
	 *         every time a file with the same hash will be saved in a box.
	 */

	@Override
	public String toString() {
		// A null or empty box identifier drops both the prefix and the colon, and the result then
		// no longer parses with the String constructors. Round trips also require
		// getDuplicateIdHex to give exactly two characters.
		return (getInternalBoxIndentifier() != null
				&& getInternalBoxIndentifier().length() > 0 ? getInternalBoxIndentifier() + ":"
				: "")
				+ getHashHex() + getDuplicateIdHex();
	}

	public String getDuplicateIdHex() {
		return ConversionUtil.fromIntToHex((sameHashDuplicateNumber));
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
