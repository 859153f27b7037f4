/*
 * Records one earlier archive a message passed through: a required hash plus optional name and
 * date. Simple XML maps it to an "archive" element, and the same values can be rendered as mail
 * header lines. Equality and hashing both compare all three fields.
 */
package de.brametor.mailarchive.maildocument;

import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="archive")
public class PreviousArchive
{
	/**
	 * Required when reading XML, whereas name and date may be absent and then stay null.
	 */
	@Attribute(name="hash")
	final private String hash;

	@Attribute(name="name", required=false)
	private String name;

	@Attribute(name="date", required=false)
	private String date;

	public PreviousArchive(String hash)
	{
		this.name = null;
		this.date = null;
		this.hash = hash;
	}

	public String getHeaderlines()
	{
		StringBuilder headerLines = new StringBuilder(1024);
		appendHeaderlines(headerLines);
		return headerLines.toString();
	}

	/**
	 * Every line ends in CRLF, including the last, and null name or date lines are left out. For
	 * example, hash "ab", no name and date "d" append "PreviousHash: ab\r\nPreviousDate: d\r\n".
	 */
	public void appendHeaderlines(StringBuilder headerLines)
	{
		headerLines.append("PreviousHash: ").append(getHash());
		if (getName() != null)
			headerLines.append("\r\nPreviousName: ").append(getName());
		if (getDate() != null)
			headerLines.append("\r\nPreviousDate: ").append(getDate());
		headerLines.append("\r\n");
	}

	public boolean equals(Object obj) {
		boolean equality = false;

		if (obj != null && obj instanceof PreviousArchive)
		{
			equality = (Objects.equals(this.getName(), ((PreviousArchive) obj).getName())) &&
					(Objects.equals(this.getDate(), ((PreviousArchive) obj).getDate())) &&
					(Objects.equals(this.getHash(), ((PreviousArchive) obj).getHash()));
		}

		return equality;
	}

	/**
	 * Folds name, date and hash in that order with multiplier 17, counting null as 0, so objects
	 * equal under equals get equal codes.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 17 * hash + (this.getName() != null ? this.getName().hashCode() : 0);
		hash = 17 * hash + (this.getDate() != null ? this.getDate().hashCode() : 0);
		hash = 17 * hash + (this.getHash() != null ? this.getHash().hashCode() : 0);
		return hash;
	}

	public String getHash()
	{
		return hash;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}
}
