/*
 * Represents one mail header as a name and body, parsed from raw bytes or a text line and
 * serialized to XML as a name attribute with the body as CDATA text. CR and LF are stripped and
 * both parts trimmed, so a folded header ends up on one line.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.parser.ParserException;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="header")
public class Header {
	@Attribute(name="name")
	private final String name;
	@Text(data=true)
	private final String body;
	
	public Header(byte[] inBytes) throws ParserException, UnsupportedEncodingException {
		// Decodes the bytes as UTF-8, then MIME encoded words via MimeUtility, before splitting at
		// the colon; the charset overload below skips the MIME decoding.
		this(MimeUtility.decodeText(new String(inBytes, "UTF-8")));
	}
	
	public Header(byte[] inBytes,String encodingname) throws ParserException, UnsupportedEncodingException {
		this(new String(inBytes,encodingname));
	}
	
	public Header(String name, String body) {
		this.name=name.replaceAll("\n", "").replaceAll("\r", "").trim();
		this.body=body.replaceAll("\n", "").replaceAll("\r", "").trim();
	}
	
	public Header(String headerline) throws ParserException {
		// Splits at the first colon, so 'Subject: a: b' gives name 'Subject' and body 'a: b', and
		// 'Subject: a\r\n b' unfolds to body 'a b'.
		int splitPos = headerline.indexOf(":");
		if (splitPos < 0) {
			throw new ParserException("No \":\" in header \"" + headerline);
		}
		name=headerline.substring(0,splitPos).replaceAll("\n", "").replaceAll("\r", "").trim();
		body=headerline.substring(splitPos+1).replaceAll("\n", "").replaceAll("\r", "").trim();
	}

	public String getHeaderline() {
		return name + ": " + body;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}
	
	@Override
	public String toString() {
		return getHeaderline();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equality=false;
		if (obj!=null && obj instanceof Header) {
			equality=getName().equals(((Header)obj).getName()) && getBody().equals(((Header)obj).getBody());
		}
		return equality;
	}

	@Override
	public int hashCode() {
		int hash = 7;
        hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 17 * hash + (this.body != null ? this.body.hashCode() : 0);
        return hash;
	}
}
