/*
 * Collects a mail's metadata while the mail is parsed, in mutable fields and lists: hashes,
 * address lists, headers, earlier-archive records, date, timezone, size and flags. getMailMetaData
 * then copies everything into a MailMetaData. Address adders parse through ListUtil and may throw
 * AddressException. The previous-name and previous-date setters modify the archive record added
 * last, so addPreviousHash must come before the name and date that belong to it.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ListUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.internet.AddressException;

public class TempMailMetaData
{
	/**
	 * Parses the strings given to setDate(String), using pattern "yyyy-MM-dd HH:mm:ss z" in the
	 * root locale with UTC as default zone; SimpleDateFormat keeps state, so each instance has its
	 * own.
	 */
	private final DateFormat dateFormat;

	private String hash;

	private final ArrayList<String> customHashHeaders;

	private boolean customHash;

	private String standardChecksum;

	private String bennohash;

	private String scid;

	private final ArrayList<String> senderList;

	private final ArrayList<String> recipientList;

	private final ArrayList<String> fromList;

	private final ArrayList<String> toList;

	private final ArrayList<String> ccList;

	private final ArrayList<Header> headers;

	private final ArrayList<PreviousArchive> archives;

	private final ArrayList<Header> secretHeaders;

	private boolean defective;

	private Date date;

	private String timezone;

	private boolean attached;

	private int size;

	public TempMailMetaData()
	{
		hash = null;
		customHashHeaders = new ArrayList<String>();
		customHash = false;
		standardChecksum = null;
		bennohash = null;
		senderList = new ArrayList<String>();
		recipientList = new ArrayList<String>();
		fromList = new ArrayList<String>();
		toList = new ArrayList<String>();
		ccList = new ArrayList<String>();
		headers = new ArrayList<Header>();
		secretHeaders = new ArrayList<Header>();
		archives = new ArrayList<PreviousArchive>();
		defective = false;
		// Defaults to the clock provider's current time, which stays unless a later setDate
		// succeeds.
		date = Clock.getProvider().newDate();
		attached = false;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public void setBennoHash(String hash)
	{
		this.bennohash = hash;
	}

	public void setStandardChecksum(String standardChecksum)
	{
		this.standardChecksum = standardChecksum;
	}

	public void addCustomHashParameter(String customHash)
	{
		ListUtil.addStringToStringList(customHash, customHashHeaders);
	}

	public boolean isCustomHashActive()
	{
		return customHash;
	}

	/**
	 * Sticky flag: once set true, a later call with false leaves it true.
	 */
	public void setCustomHashActive(boolean customHash)
	{
		this.customHash = customHash || this.customHash;
	}

	public void addSender(String sender) throws AddressException
	{
		ListUtil.addAddressesToStringList(sender, senderList);
	}

	public void addRecipient(String recipient) throws AddressException
	{
		ListUtil.addAddressesToStringList(recipient, recipientList);
	}

	public void addFrom(String sender) throws AddressException
	{
		ListUtil.addAddressesToStringList(sender, fromList);
	}

	public void addTo(String toRecipient) throws AddressException
	{
		ListUtil.addAddressesToStringList(toRecipient, toList);
	}

	public void addCc(String ccRecipient) throws AddressException
	{
		ListUtil.addAddressesToStringList(ccRecipient, ccList);
	}

	/**
	 * Headers already present by equals are skipped, whereas addSecretHeader appends without such
	 * a check.
	 */
	public void addHeader(Header header)
	{
		if(!headers.contains(header))
			headers.add(header);
	}

	/**
	 * Each list becomes a new array, so headers or addresses added afterwards do not appear in the
	 * returned object.
	 */
	public MailMetaData getMailMetaData()
	{
		return new MailMetaData(
				hash,
				bennohash,
				senderList.toArray(new String[senderList.size()]),
				recipientList.toArray(new String[recipientList.size()]),
				fromList.toArray(new String[fromList.size()]),
				toList.toArray(new String[toList.size()]),
				ccList.toArray(new String[ccList.size()]),
				getDate(),
				isAttached(),
				getSize(),
				headers.toArray(new Header[headers.size()]),
				secretHeaders.toArray(new Header[secretHeaders.size()]),
				archives.toArray(new PreviousArchive[archives.size()]),
				defective,
				customHashHeaders.toArray(new String[customHashHeaders.size()]),
				standardChecksum,
				customHash,
				timezone
		);
	}

	public String getHash()
	{
		return hash;
	}

	public String getBennoHash() {
		return bennohash;
	}

	public String getStandardChecksum()
	{
		return standardChecksum;
	}

	public void addPreviousHash(String hash)
	{
		archives.add(new PreviousArchive(hash));
	}

	/**
	 * With no archive yet, a placeholder whose hash is "Unknown" is created to carry the date;
	 * otherwise the last archive added receives it.
	 */
	public void setPreviousDate(String date)
	{
		if( 0 == archives.size() )
			archives.add(new PreviousArchive("Unknown"));
		archives.get(archives.size()-1).setDate(date);
	}

	public void setPreviousName(String name)
	{
		if( 0 == archives.size() )
			archives.add(new PreviousArchive("Unknown"));
		archives.get(archives.size()-1).setName(name);
	}

	public boolean isDefective()
	{
		return defective;
	}

	public void setDefective(boolean defective)
	{
		this.defective = defective;
	}

	public Date getDate()
	{
		return date;
	}

	/**
	 * A null date is ignored, keeping the previous or default value.
	 */
	public void setDate(Date date)
	{
		if (date != null)
			this.date = date;
	}

	public boolean isAttached()
	{
		return attached;
	}

	/**
	 * Like the custom-hash flag, this only ever switches on.
	 */
	public void setAttached(boolean attached)
	{
		this.attached = attached || this.attached;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Any failure leaves date and timezone unchanged; the timezone is derived only after the date
	 * parsed.
	 */
	public void setDate(String date)
	{
		try
		{
			setDate(dateFormat.parse(date));
			setTimezone(date);
		}
		catch (Throwable e) {/* ignore, don't set date*/ }
	}

	/**
	 * Tries "EEE, d MMM yyyy HH:mm:ss Z", then the same with an optional "(zone)" suffix, then
	 * takes the five characters starting at the first "+". If that fails too, the result is
	 * "MALFORMED DATE". An offset of +0100 yields "+0100". An offset of +0000 parses to zone "Z",
	 * which does not start with a sign and so also ends as "+0000".
	 */
	public void setTimezone(String mailDate) {
		ZonedDateTime mailTimeZone;
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		try {
			mailTimeZone = ZonedDateTime.parse(mailDate, formatter);
		} catch (DateTimeParseException ex) {
			try {
				formatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z [(z)]", Locale.US);
				mailTimeZone = ZonedDateTime.parse(mailDate, formatter);
			} catch (DateTimeParseException dtpe) {
				try {
					String mailTimezone = mailDate.substring(mailDate.indexOf("+"),mailDate.indexOf("+")+5);
					timezone = mailTimezone;
					return;
				} catch (Exception e) {
					timezone = "MALFORMED DATE";
					return;
				}
			}
		}

		if (mailTimeZone.getZone().toString().startsWith("+") || mailTimeZone.getZone().toString().startsWith("-")) {
			// Drops the colon ZoneOffset prints, so "+01:00" becomes "+0100".
			timezone = mailTimeZone.getZone().toString().replace(":", "");
		} else {
			timezone = "+0000";
		}
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Null or non-numeric input is ignored, keeping the previous size (0 if never set).
	 */
	public void setSize(String size)
	{
		try
		{
			setSize(Integer.parseInt(size));
		}
		catch (Throwable e) {/* ignore, don't set size */}
	}

	public void addSecretHeader(Header header)
	{
		secretHeaders.add(header);
	}

	public void setScid(String scid) {
		this.scid = scid;
	}

	public String getScid() {
		return scid;
	}
}
