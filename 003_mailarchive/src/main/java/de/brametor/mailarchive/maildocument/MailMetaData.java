/*
 * Carries the metadata extracted from one mail: hashes, address lists, headers, previous archives,
 * date, size and flags. Simple XML annotations let Serialize write it as a metadata element, while
 * getBennoHeaders renders the same data as CRLF-terminated header lines that MailDocument writes
 * in front of the raw mail. The match methods test an address or domain against one of the lists,
 * with domain lists computed once on demand and cached under the object lock.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ConversionException;
import de.brametor.mailarchive.utils.ConversionUtil;
import de.brametor.mailarchive.utils.CustomHash;
import de.brametor.mailarchive.utils.ListUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;

@Root(name="metadata")
public class MailMetaData {
	private final static Logger LOGGER=Logger.getLogger(MailMetaData.class);
	/**
	 * Has no Simple annotation, so it is not serialized; it formats the Date header line in UTC
	 * with a fixed pattern and the root locale.
	 */
	private final DateFormat dateFormat;
	
	private static Persister getPersister() {
		// TreeStrategy records class and array length in attributes named type and count.
		return new Persister(new TreeStrategy("type","count"));
	}
	
	public void Serialize(OutputStream out) throws Exception {
		getPersister().write(this, out);
	}
	
	/**
	 * Hex form of the mail hash; getHash converts it to bytes and getHashB64 to Base64.
	 */
	@Attribute(name="hash")
	private final String hash;
	/**
	 * bennohash and standardChecksum carry no annotation and are left out of the XML.
	 */
	private final String bennohash;
	private final String standardChecksum;
	
	/**
	 * Optional in XML; when present and non-empty it switches the Benno block to custom hash
	 * output.
	 */
	@ElementArray(name ="customhash", entry="custom-hash", required = false)
	private final String[] customHashList;
	
	@ElementArray(name="senders",entry="sender",data=true)
	private final String[] senderList;
	@ElementArray(name="recipients",entry="recipient",data=true)
	private final String[] recipientList;
	@ElementArray(name="from",entry="sender",data=true)
	private final String[] fromList;
	@ElementArray(name="to",entry="recipient",data=true)
	private final String[] toList;
	@ElementArray(name="cc", required=false, entry="recipient",data=true)
	private final String[] ccList;
	
	@ElementArray(name="headers",entry="header")
	private final Header[] headers;
	/**
	 * Both header arrays are required in XML; secret headers go into the Benno header block, while
	 * regular headers are only used here for the subject and SCID lookups.
	 */
	@ElementArray(name="secretheaders",entry="secret-headers")
	private final Header[] secretHeaders;
	
	@ElementArray(name="archives",entry="archive", required=false)
	private final PreviousArchive[] archives;
	@Attribute(name="date", required=false)
	private final Date date;
	@Attribute(name="timezone", required=false)
	private String timezone ="";
	@Attribute(name="hasattachment", required=false)
	private final boolean attached;
	@Attribute(name="customhashactive", required=false)
	private final boolean customHash;
	@Attribute(name="size", required=false)
	private final int size;
	@Attribute(name="defective", required=false)
	private final boolean defective;
	/**
	 * Not serialized; filled from the X-BENNO-SCID header in the constructor.
	 */
	private String scid="";

	public MailMetaData(String hash, String bennohash, String[] senders,
			String[] recipients, String[] from, String[] to, String[] cc, Date date, boolean attached, int size,
			Header[] headers, Header[] secretHeaders, PreviousArchive[] archives,
			boolean defective, String[] customHashList, String standardChecksum, boolean customHash, String timezone) {
		this.hash = hash;
		this.bennohash = bennohash;
		this.standardChecksum = standardChecksum;
		this.customHashList = customHashList;
		this.customHash = customHash;
		this.senderList=senders;
		this.recipientList=recipients;
		this.fromList=from;
		this.toList=to;
		this.ccList=cc;
		// A null date is replaced by the current time from the Clock provider.
		if (date != null)
			this.date=date;
		else
			this.date=Clock.getProvider().newDate();
		// A null timezone keeps the empty default, which later suppresses the Timezone line.
		if (timezone != null)
			this.timezone=timezone;
			this.attached=attached;
		this.size=size;
		this.headers=headers;
		this.secretHeaders=secretHeaders;
		this.archives=archives;
		// Only the regular headers are scanned for X-BENNO-SCID, by exact case-sensitive name;
		// with several matches the last body wins, and with none scid stays empty.
		for (Header secretHeader:headers){
			if (secretHeader.getName().equals("X-BENNO-SCID"))
				scid=secretHeader.getBody();
		}
		this.defective=defective;
		dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public String toString() {
		// Produces 'hash: FROM a; b: subject', appending the body of every header named subject in
		// any case, with no separator between them.
		StringBuilder message=new StringBuilder(getHashHex());
		message.append(": ");
		if (getFroms()!=null && getFroms().length>0) {
			message.append("FROM ");
			for (int i=0;i<getFroms().length;i++) {
				message.append(getFroms()[i]);
				if (i<getFroms().length-1) {
					message.append("; ");
				}
			}
		}
		message.append(": ");
		for (Header header:getHeaders()) {
			if (header.getName().equalsIgnoreCase("subject")) {
				message.append(header.getBody());
			}
		}
		return message.toString();
	}

	public byte[] getHash() {
		byte[] hashcode=null;
		try {
			// An invalid hex string yields null instead of an exception.
			hashcode=ConversionUtil.fromHexToBytes(hash);
		}
		catch (ConversionException ex) {}
		return hashcode;
	}

	public String getHashHex() {
		return hash;
	}

	public String getBennoHashHex() {
		return getBennohash();
	}
	
	public String getStandardChecksum() {
		return standardChecksum;
	}
	public String getHashB64() {
		return ConversionUtil.fromBytesToB64(getHash());
	}

	public boolean matchSender(String mailAddress, boolean matchRegex) {
		return matchList(mailAddress, getSenders(), matchRegex);
	}

	public boolean matchRecipient(String mailAddress, boolean matchRegex) {
		return matchList(mailAddress, getRecipients(), matchRegex);
	}

	public boolean matchFrom(String mailAddress, boolean matchRegex) {
		return matchList(mailAddress, getFroms(), matchRegex);
	}

	public boolean matchTo(String mailAddress, boolean matchRegex) {
		return matchList(mailAddress, getTos(), matchRegex);
	}

	public boolean matchCc(String mailAddress, boolean matchRegex) {
		return matchList(mailAddress, getCcs(), matchRegex);
	}

	public boolean matchSenderDomain(String domain, boolean matchRegex) {
		return matchList(domain, getSenderDomains(), matchRegex);
	}

	public boolean matchRecipientDomain(String domain, boolean matchRegex) {
		return matchList(domain, getRecipientDomains(), matchRegex);
	}

	public boolean matchFromDomain(String domain, boolean matchRegex) {
		return matchList(domain, getFromDomains(), matchRegex);
	}

	public boolean matchToDomain(String domain, boolean matchRegex) {
		return matchList(domain, getToDomains(), matchRegex);
	}

	public boolean matchCcDomain(String domain, boolean matchRegex) {
		return matchList(domain, getCcDomains(), matchRegex);
	}

	private boolean matchList(String single, String[] list, boolean matchRegex) {
		boolean bRet=false;
		Matcher matcher;
		Pattern pattern=Pattern.compile(single);
		for (int i=0;!bRet && i<list.length;i++) {
			matcher=pattern.matcher(list[i]);
			if (!matchRegex) {
				bRet= !bRet && list[i].equalsIgnoreCase(single);
			}
			else {
				bRet=!bRet && matcher.matches();
			}
		}
		return bRet;
	}

	private String[] senderDomains=null;
	/**
	 * Computed once and cached; the method lock keeps concurrent first calls from racing, and
	 * every caller gets the same array.
	 */
	public synchronized String[] getSenderDomains() {
		if (senderDomains==null) {
			senderDomains=ListUtil.extractDomains(getSenders());
		}
		return senderDomains;
	}

	private String[] recipientDomains=null;
	public synchronized String[] getRecipientDomains() {
		if (recipientDomains==null) {
			recipientDomains=ListUtil.extractDomains(getRecipients());
		}
		return recipientDomains;
	}

	public synchronized boolean hasAttachment(){return attached;}

	public synchronized  boolean customHashActive(){return customHash;}

	private String[] fromDomains=null;
	public synchronized String[] getFromDomains() {
		if (fromDomains==null) {
			fromDomains=ListUtil.extractDomains(getFroms());
		}
		return fromDomains;
	}

	private String[] toDomains=null;
	public synchronized String[] getToDomains() {
		if (toDomains==null) {
			toDomains=ListUtil.extractDomains(getTos());
		}
		return toDomains;
	}

	private String[] ccDomains=null;
	public synchronized String[] getCcDomains() {
		if (ccDomains==null) {
			ccDomains=ListUtil.extractDomains(getCcs());
		}
		return ccDomains;
	}

	public void appendBennoHeaders(OutputStream outStream) {
		try {
			// Headers are encoded as UTF-8; a write failure is only logged, so the caller goes on
			// to write the mail body.
			OutputStreamWriter writer=new OutputStreamWriter(outStream,"UTF-8");
			writer.write(getBennoHeaders());
			writer.flush();
		}
		catch (IOException ex) {
			MailMetaData.LOGGER.error(ex);
		}
	}

	public Header[] getHeaders() {
		return headers;
	}

	public String getBennoHeaders() {
		StringBuilder headerLines=new StringBuilder(1024);
		appendBennoHeaders(headerLines);
		return headerLines.toString();
	}

	/**
	 * Emits lines in a fixed order ending with the '===== Hash:' line: senders, recipients, secret
	 * headers and previous archives first, then Defective and Attachments only when true, Size
	 * only when positive, Date in every case, and SCID and Timezone only when non-empty.
	 */
	public void appendBennoHeaders(StringBuilder stringBuilder) {
		if (getSenders()!=null) {
			for (String sender:getSenders()) {
				stringBuilder.append("Sender: ").append(sender).append("\r\n");
			}
		}
		if (getRecipients()!=null) {
			for (String recipient:getRecipients()) {
				stringBuilder.append("Recipient: ").append(recipient).append("\r\n");
			}
		}
		if (getSecretHeaders()!=null) {
			for (Header secretHeader:getSecretHeaders()) {
				stringBuilder.append(secretHeader.getHeaderline()).append("\r\n");
			}
		}
		if (getPreviousArchives()!=null) {
			for (PreviousArchive archive:getPreviousArchives()) {
				archive.appendHeaderlines(stringBuilder);
			}
		}
		if (isDefective()) {
			stringBuilder.append("Defective: YES").append("\r\n");
		}
		if (isAttached()) {
				stringBuilder.append("Attachments: YES").append("\r\n");
		}
		if (getSize()>0) {
			stringBuilder.append("Size: ").append(getSize()).append("\r\n");
		}
		// The formatter's UTC zone and pattern yyyy-MM-dd HH:mm:ss z make the zone print as UTC
		// whatever the JVM default is.
		stringBuilder.append("Date: ").append(dateFormat.format(getDate())).append("\r\n");
		
		if (scid.length()>0)
			stringBuilder.append("SCID: ").append(getScid()).append("\r\n");
		if (timezone.length()>0)
			stringBuilder.append("Timezone: ").append(getTimezone()).append("\r\n");
		//Add the custom hash parameters if there are any
		if (getCustomHashParameterList().length > 0) {
			// With custom hash parameters, each one is listed and the standard checksum is added,
			// and the Hash line carries CustomHash.createCustomHash of the parameters and the
			// stored hash instead of the plain stored hash.
			stringBuilder.append("CustomHash: YES").append("\r\n");
			for (String customHashParameterValue: getCustomHashParameterList()){
				stringBuilder.append("CustomHashParameter: ").append(customHashParameterValue).append("\r\n");
			}
			stringBuilder.append("StandardChecksum: ").append(getStandardChecksum()).append("\r\n");
			stringBuilder.append("===== Hash: ").append(CustomHash.createCustomHash(getCustomHashParameterList(), getHashHex())).append("\r\n");
		} else {
			stringBuilder.append("===== Hash: ").append(getHashHex()).append("\r\n");
		}
	}
	
	public boolean hashesMatch(){
		try{
			// Compares case-insensitively, so 'AB12' matches 'ab12'; when standardChecksum is null
			// the call throws NullPointerException and the Benno hash is compared instead.
			return getStandardChecksum().equalsIgnoreCase(getHashHex());
		} catch (NullPointerException ex){
			return getBennohash().equalsIgnoreCase(getHashHex());
		}
	}

	public String getBennohash() {
		return bennohash;
	}

	public String getTimezone() {
		return timezone;
	}

	public String[] getCustomHashParameterList() {
		return customHashList;
	}

	public String[] getSenders() {
		return senderList;
	}

	public String[] getRecipients() {
		return recipientList;
	}

	public String[] getFroms() {
		return fromList;
	}

	public String[] getTos() {
		return toList;
	}

	public String[] getCcs() {
		return ccList;
	}

	public PreviousArchive[] getPreviousArchives() {
		return archives;
	}

	public boolean isDefective() {
		return defective;
	}

	public Date getDate() {
		return date;
	}

	public boolean isAttached() {
		return attached;
	}

	public int getSize() {
		return size;
	}

	public Header[] getSecretHeaders() {
		return secretHeaders;
	}

	public String getScid() {
		return scid;
	}


}
