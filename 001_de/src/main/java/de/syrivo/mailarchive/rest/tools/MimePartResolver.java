package de.syrivo.mailarchive.rest.tools;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.FilenameSuffixChecker;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MimePartResolver {
    private static final Logger LOGGER = LogManager.getLogger(MimePartResolver.class);
    private static int attachmentCounter = 0;

	/**
	 * Split MimePart into attachments and bodies
	 * @param mm
	 * @param attachments
	 * @param bodies
	 * @param attachmentCounter
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments, List<MultipartItem> bodies, int attachmentCounter) throws MessagingException, IOException {
		// Start counting attachments
		// Each attachments get a unique id
		
		// Index 0 is plain text counter
		// index 1 is html part counter
		int[] bodyPartCount = {0, 0};
		
		// Each call starts with zero body counts, so the first text/plain and the first text/html
		// leaf become bodies.
		resolveMimeParts(mm, attachments, bodies, bodyPartCount, attachmentCounter);
	}
	
	/**
	 * Split MimePart into attachments and bodies
	 * @param mm
	 * @param attachments
	 * @param bodies
	 * @param bodyPartCount
	 * @param aCounter
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static synchronized void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments, List<MultipartItem> bodies, int[] bodyPartCount, int aCounter) throws MessagingException, IOException {
		boolean isMultiPart;

		// The static counter is reset to aCounter on every call, including the recursive ones.
		attachmentCounter = aCounter;
		
		for (int i = 0; i < mm.getCount(); i++) {
			isMultiPart = false;
			BodyPart bp = mm.getBodyPart(i);
			try {
				// A multipart/signed part is skipped together with all of its content.
				if (bp.getContentType().toLowerCase().contains("multipart/signed")) {
					// Skip signed parts
					continue;
				}

				if (bp.getContentType().toLowerCase().contains("multipart/")) {
					isMultiPart = true;
				}
			} catch (MessagingException ex) {
				isMultiPart = false;
				// force new content header
				bp.setHeader("Content-Type", ContentType.bareType(bp));
				LOGGER.info("Missing start boundary in mailfile");
			}
	
			if (isMultiPart) {
				resolveMimeParts((MimeMultipart) bp.getContent(), attachments, bodies, bodyPartCount, attachmentCounter);
			} else {
				MultipartItem file = new MultipartItem();
				String fileName = UniversalAttachmentExtractor.extractFilename(bp);
				// Parts with a filename become numbered attachments. Ids run aCounter, aCounter+1,
				// and so on.
				if(fileName != null && !fileName.isEmpty()) {
					MailAttachment tmpAttachment = new MailAttachment(bp);
					file.setContentType(tmpAttachment.getContentType());
					if (tmpAttachment.getFilename() == null) {
						file.setName(fileName);
					} else {
						// The MailAttachment filename is preferred; the extracted name is used
						// only when it is null.
						file.setName(tmpAttachment.getFilename());
					}
					// This bare type replaces the content type taken from MailAttachment above.
					file.setContentType(ContentType.bareType(bp));
					try {
						if (bp.getDisposition() != null) {
							file.setContentDisposition(bp.getDisposition());
						}
					} catch (MessagingException ex) {
						// 'Exception while reading Content-Disposition!'
						file.setContentDisposition("attachment");
					}

					file.setSize(tmpAttachment.getSize());
					file.setAttachmentId(attachmentCounter);
					attachments.add(file);
					attachmentCounter++;
				} else {
					file.setContentType(ContentType.bareType(bp));
					try {
						if (bp.getDisposition() != null) {
							file.setContentDisposition(bp.getDisposition());
						}
					} catch (MessagingException ex) {
						// 'Exception while reading Content-Disposition!'
						file.setContentDisposition("attachment");
					}
					// Data is decoded only for parts without a disposition or with an inline one;
					// others keep no data.
					if (bp.getDisposition() == null || bp.getDisposition().toLowerCase().contains("inline")) {
						// This is assumingly a mail body
						file.setData(decodeContent(bp));
					}

					switch (ContentType.bareType(bp).toLowerCase()) {
					case "text/plain":

						// Post-increment: the first text/plain leaf sees 0 and becomes a body.
						// Later ones go to attachments without an attachment id.
						if (bodyPartCount[0]++ < 1) {
							bodies.add(file);
						} else {
							attachments.add(file);
						}

						break;
					case "text/html":
						if (bodyPartCount[1]++ < 1) {
							bodies.add(file);
						} else {
							attachments.add(file);
						}
						break;
					default:
						// set the size from the decoded data
						file.setSize(file.getData().length());
						attachments.add(file);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Return body content as string
	 * @param bp
	 * @return
	 */
	public static String decodeContent(BodyPart bp) {
		// Base64 content is returned re-encoded as base64, shared byte streams are read as UTF-8,
		// and anything else uses toString. Any failure is logged and yields "".
		String returnContent;
		try {
			// Decode content by his javax.activation.DataSource
			Object content = bp.getContent();
			
			if (content instanceof BASE64DecoderStream contentBase64DecoderStream) {
				// Re-encode the decoded stream as base64
				ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
				BASE64EncoderStream base64Stream         = new BASE64EncoderStream(contentOutputStream);
                contentBase64DecoderStream.transferTo(base64Stream);
				// Pushes the encoder's buffered output into contentOutputStream before it is read.
				base64Stream.flush();
				returnContent = contentOutputStream.toString();
			} else if (content instanceof SharedByteArrayInputStream contentStream) {
				// available() is taken as the full remaining length, and at most that many bytes
				// are read.
				int contentLength = contentStream.available();
				byte[] contentBytes = new byte[contentLength];
				contentStream.read(contentBytes, 0, contentLength);
				returnContent = new String(contentBytes, StandardCharsets.UTF_8);
			} else {
				returnContent = content.toString();
			}
		} catch (Exception ex) {
			LOGGER.fatal("Error decode body content: ", ex);
			returnContent = "";
		}
		return returnContent;
	}
	
	/**
	 * Get inline images from mail bodies to concatenate it later with bodies
	 * @param mm
	 * @param base64Value
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static void getInlineAttachment(MimeMultipart mm, HashMap<String, String> base64Value) throws MessagingException, IOException {
		boolean isMultiPart = false; // we have multiparts all over the place
		
		for (int i = 0; i < mm.getCount(); i++) {
			BodyPart bp = mm.getBodyPart(i);
		
			try {
				if (bp.getContentType().toLowerCase().contains("multipart/")) {
					isMultiPart = true;
				}
			} catch (MessagingException ex) {
				isMultiPart = false;
				bp.setHeader("Content-Type", ContentType.bareType(bp));
				LOGGER.info("Detected unsupported charset in Content-Type-Header. Force Content-Type to: " + ContentType.bareType(bp));
			}
			
			if (isMultiPart) {
				try {
					getInlineAttachment((MimeMultipart) bp.getContent(), base64Value);
				} catch (Exception e) {
					// Handle multipart exception
					isMultiPart = false;
				}
			}
			
			if (!isMultiPart) {
				String contentId;
				
				// Try to receive content id
				try {
					// getHeader returns null for an absent header, so indexing it throws. The
					// lowercase-d spelling is tried next, then the sentinel "empty".
					contentId = bp.getHeader("Content-ID")[0];
				} catch (NullPointerException e) {
					try {
						contentId = bp.getHeader("Content-Id")[0];
					} catch (NullPointerException ex) {
						contentId = "empty";
					}
				}
				
				// Any id containing "empty" is skipped, not only the sentinel.
				if (!contentId.contains("empty")) {
					// clean this id from unnecessary boundaries
					contentId = contentId.replaceAll("[<>]", "");
					// Line breaks are removed so the base64 text can sit inside a data URI.
					base64Value.put(contentId, decodeContent(bp).replaceAll("\\r\\n", ""));
				}
			}		
		}
	}

    /**
     * Convert inline image inside body to base64
     * @param mimePart
     * @param body
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public static List<MultipartItem> convertInlineImageToBase64(MimeMultipart mimePart, List<MultipartItem> body) throws MessagingException, IOException {
		Integer counter = 0;

		for (MultipartItem bodyPart : body) {
			// Captures src values starting with "cid". substring(4) strips "cid:", so
			// src="cid:img1@x" looks up key "img1@x".
			Pattern pattern = Pattern.compile("<img\\b[^>]*src\\s*=\\s*\"(cid[^\"]*)\"[^>]*>");

			// Newlines are removed first, so img tags split across lines still match.
			String bodyData = bodyPart.getData().replaceAll("\\r?\\n", "");
			Matcher matcher = pattern.matcher(bodyData);
			HashMap<String, String> base64Value = new HashMap<>();

			getInlineAttachment(mimePart, base64Value);

			matcher.matches();
			while (matcher.find()) {
				if (matcher.group(1).contains("cid:")) {
					try {
						if (base64Value.containsKey(matcher.group(1).substring(4))) {
							// The data URI always declares image/png.
							String base64Data = "data:image/png;base64," + base64Value.get(matcher.group(1).substring(4));
							bodyData = bodyData.replace(matcher.group(1), base64Data);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Convert inline image \"" + matcher.group(1).substring(4) + "\"");
							}
							// counter follows the for-each position, so the updated text is
							// written back to the same item.
							body.get(counter).setData(bodyData);
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
			counter++;
		}
		return body;
	}
	
	/**
	 * Try to find missing filename from source content id header or
	 * set filename by his content type
	 * @param bp
	 * @param fileNumber
	 * @param contentId
	 * @return
	 */
	public static String setNameToUnknownFile(BodyPart bp, Integer fileNumber, String contentId) {
		
		// The sentinel "empty" means no id. A filename-like id such as "logo_1.jpeg" is returned
		// as is. The extension needs three or more letters, so "a.gz" does not match.
		contentId = contentId.replaceAll("[<>]", "");
		
		if (contentId.matches("[\\w,\\s-]+\\.[A-Za-z]{3,}")) {
			// Some mails sets contentid with filename.<filetype>
			return contentId;
		} else if (ContentType.bareType(bp).toString().equals("message/rfc822")) {
			// mails inside mails
			return "ForwardedMail_" + fileNumber + ".eml";
		} else if (ContentType.bareType(bp).toString().equals("image/png")) {
			if (contentId.equals("empty")) {
				// For example, fileNumber 3 gives "image_3.png".
				return "image_"+fileNumber + ".png";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "png");
			}
		} else if (ContentType.bareType(bp).toString().equals("image/jpeg") || ContentType.bareType(bp).toString().equals("image/jpg")) {
			if (contentId.equals("empty")) {
				return "image_"+fileNumber + ".jpeg";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "jpeg");
			}
		} else if (ContentType.bareType(bp).toString().equals("image/tiff")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".tiff";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "tiff");
			}
		} else if (ContentType.bareType(bp).toString().equals("image/gif")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".gif";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "gif");
			}
		}else if (ContentType.bareType(bp).toString().equals("text/calendar")) {

			// ical attachments
			MailAttachment mailAttachment = new MailAttachment();
			return mailAttachment.identifyFilename(contentId);
		} else {
			return contentId;
		}
	}
	
	/**
	 * Iterate through multiparts and return a list of all bodyparts
	 * @param mm
	 * @param bodyParts
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static void getBodyPartList(MimeMultipart mm, ArrayList<BodyPart> bodyParts) throws MessagingException, IOException {
		boolean isMultiPart; // we have multiparts all over the place
		ArrayList<BodyPart> base64Array = new ArrayList<>();
		
		for (int i = 0; i < mm.getCount(); i++) {
			isMultiPart = false;
			BodyPart bp = mm.getBodyPart(i);

			// Flattens leaves in document order. A nested multipart whose content throws
			// MessagingException is dropped, since only the else branch adds parts.
			if (bp.getContentType().toLowerCase().contains("multipart/")) {
				isMultiPart = true;
			}
			
			if (isMultiPart) {
				try {
					getBodyPartList((MimeMultipart) bp.getContent(), bodyParts);
				} catch (MessagingException ex) {
					// Handle unterminated multipart exception
					isMultiPart = false;
				}
			} else {
				bodyParts.add(bp);
			}
		}
	}
}
