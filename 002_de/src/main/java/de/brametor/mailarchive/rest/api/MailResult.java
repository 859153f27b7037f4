package de.brametor.mailarchive.rest.api;

import java.util.List;
import java.util.Map;

/**
 * The full JSON view of one mail: its headers, its bodies and its attachments.
 */
public class MailResult {

	private Map<String, Object> header;
	private List<MultipartItem> body;
	private List<MultipartItem> attachments;

	public Map<String, Object> getHeader() {
		return header;
	}

	public void setHeader(Map<String, Object> header) {
		this.header = header;
	}

	public List<MultipartItem> getBody() {
		return body;
	}

	public void setBody(List<MultipartItem> body) {
		this.body = body;
	}

	public List<MultipartItem> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MultipartItem> attachments) {
		this.attachments = attachments;
	}
}
