package de.syrivo.mailarchive.rest.tools;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import de.brametor.mailarchive.rest.api.MultipartItem;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.io.WriterOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class {@code MimePartResolver} resolve the MultipartItems and gathers the
 * supported Mailbody if MultiPart containers are detected. <br><br>
 *
 *
 */
public class MimePartResolver {

    private static final Logger LOGGER = Logger.getLogger(MimePartResolver.class);
    /**
     * Class-wide numbering state shared by every caller. Each call of the five-argument
     * resolveMimeParts overwrites it with its start value.
     */
    private static int attachmentCounter = 0;

    /**
     * The method {@code resolveMimeParts()} call the method with multiple
     * formal parameters and add other values to them.
     *
     * @param mm The MimeMultipart container for MultipartItems
     * @param attachments This is a List of MultipartItems which represents the
     * attachments
     * @param bodies This is a List of MultipartItems which represents the Mail
     * Body as Text or HTML
     * @param attachmentCounter A counter
     * @throws MessagingException Throws a MessagingException object
     * @throws IOException Throws an IO Exception
     */
    public static void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments,
            List<MultipartItem> bodies, int attachmentCounter) throws MessagingException, IOException {
        // Index 0 counts text/plain parts and index 1 counts text/html parts.
        int[] bodyPartCount = new int[]{0, 0};

        resolveMimeParts(mm, attachments, bodies, bodyPartCount, attachmentCounter);
    }

    /**
     * The method {@code resolveMimeParts()} run trough all BodyParts of the
     * MimeMultipart object and add them either to the attachments or the bodies
     * list. To set the "filename" for MultipartItems the method
     * {@code resolveMimeParts()} use the name of the attachment or the value of
     * the "MIME-Part Header: Content-ID" or if both values are not set he set a
     * name which depend on the type of the MultipartItem.
     *
     * @param mm The MimeMultipart container for MultipartItems
     * @param attachments This is a List of MultipartItems which represents the
     * attachments
     * @param bodies This is a List of MultipartItems which represents the Mail
     * Body as Text or HTML
     * @param bodyPartCounter Counter array for additional Mail Body Parts
     * @param aCounter Start value for the shared attachment counter
     * @throws MessagingException Throws a MessagingException object
     * @throws IOException Throws an IO Exception
     */
    public static void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments,
            List<MultipartItem> bodies, int[] bodyPartCounter,
            int aCounter) throws MessagingException, IOException {
        attachmentCounter = aCounter;

        for (int i = 0; i < mm.getCount(); i++) {
            BodyPart bp = mm.getBodyPart(i);
            boolean isMultiPart = false;

            try {
                // This is an exact class comparison, so only MimeMultipart itself counts as a
                // container, not a subclass.
                if (bp.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                // The part is kept as a leaf under the Content-Type returned by
                // ContentType.bareType. Later reads of the part use the rewritten header.
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Detected unsupported charset in Content-Type-Header. "
                        + "Force Content-Type to: " + ContentType.bareType(bp));
            } catch (MessagingException ex) {
                // A part whose multipart content cannot be parsed is handled the same way, as a
                // leaf.
                isMultiPart = false;
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Missing start boundary in mailfile");
            }

            if (isMultiPart) {
                // Nested containers go through the four-argument overload with the current number.
                // Numbering therefore continues through nested parts, and the outer loop resumes
                // with the advanced value. That overload starts new body counters, so the first
                // text/plain and text/html part of each nested multipart can also become bodies.
                resolveMimeParts((MimeMultipart) bp.getContent(), attachments,
                        bodies, attachmentCounter);
            } else {
                MultipartItem file = new MultipartItem();
                String fileName = null;

                try {
                    fileName = bp.getFileName();
                } catch (ParseException exception) {
                    // An unparsable filename becomes "". This skips name derivation and routes the
                    // part through the content-type branch below.
                    fileName = "";
                }

                String inlineName;

                // getHeader returns null when the header is absent, so indexing throws the
                // NullPointerException caught here. The second lookup tries the other spelling.
                try {
                    inlineName = setNameToUnknownFile(bp, attachmentCounter,
                            bp.getHeader("Content-ID")[0]);
                } catch (NullPointerException e) {
                    try {
                        inlineName = setNameToUnknownFile(bp, attachmentCounter,
                                bp.getHeader("Content-Id")[0]);
                    } catch (NullPointerException ex) {
                        inlineName = "";
                    }
                }

                if (fileName == null) {
                    try {
                        // For example, Content-ID "<img1>" on an image/png part gives inlineName
                        // "img1.png". That name matches the name pattern and is returned unchanged
                        // here. An empty inlineName on an image/png part yields ".png".
                        fileName = setNameToUnknownFile(bp, attachmentCounter, inlineName);
                    } catch (Exception e) {
                        // Any failure retries with the "empty" placeholder, which gives numbered
                        // image names such as "image_3.png".
                        fileName = setNameToUnknownFile(bp, attachmentCounter, "empty");
                    }
                }

                // An empty name marks inline content. It comes from an unlisted type without a
                // usable Content-ID, or from an unparsable filename. No name, size or attachment
                // id is set for it.
                if (fileName == null || fileName.equals("")) {
                    file.setContentType(ContentType.bareType(bp));

                    try {
                        if (bp.getDisposition() != null) {
                            file.setContentDisposition(bp.getDisposition());
                        }
                    } catch (ParseException ex) {
                        // An unparsable disposition defaults to "attachment".
                        file.setContentDisposition("attachment");
                    }

                    file.setData(decodeContent(bp));

                    // only the first text and the first html part become bodies
                    switch (ContentType.bareType(bp).toLowerCase()) {
                        case "text/plain":
                            // Post-increment means only the part that reads 0 becomes a body.
                            // Later parts of the same type become attachments.
                            if (bodyPartCounter[0]++ < 1) {
                                bodies.add(file);
                            } else {
                                attachments.add(file);
                            }
                            break;

                        case "text/html":
                            if (bodyPartCounter[1]++ < 1) {
                                bodies.add(file);
                            } else {
                                attachments.add(file);
                            }
                            break;

                        default:
                            attachments.add(file);
                            break;
                    }
                } else {
                    MailAttachment tmpAttachment = new MailAttachment(bp);
                    file.setContentType(tmpAttachment.getContentType());

                    if (tmpAttachment.getFilename() == null) {
                        file.setName(fileName);
                    } else {
                        file.setName(tmpAttachment.getFilename());
                    }

                    // This overwrites the type taken from MailAttachment, so the item carries the
                    // bare type.
                    file.setContentType(ContentType.bareType(bp));

                    if (bp.getDisposition() != null) {
                        file.setContentDisposition(bp.getDisposition());
                    }

                    file.setSize(tmpAttachment.getSize());
                    // The id is assigned before the increment, so named attachments get
                    // consecutive ids from aCounter in traversal order.
                    file.setAttachmentId(attachmentCounter);
                    attachments.add(file);
                    attachmentCounter++;
                }
            }
        }
    }

    /**
     * Method {@code decodeContent()} returns the BodyPart content as a string.
     * Content delivered as a Base64 decoder stream is returned Base64 encoded.
     * If the content cannot be read, the method returns an empty string
     *
     * @param bp Emailtext Body
     * @return Content of the Emailtext Body
     */
    public static String decodeContent(BodyPart bp) {
        String returnContent;

        try {
            Object content = bp.getContent();

            // Non-text base64 parts arrive as a decoder stream. Re-encoding returns Base64 text
            // instead of raw bytes. The encoder output is broken into CRLF lines, which
            // getInlineAttachment strips.
            if (content instanceof BASE64DecoderStream) {
                BASE64DecoderStream stream = (BASE64DecoderStream) content;
                StringWriter writer = new StringWriter();

                BASE64EncoderStream base64Stream = new BASE64EncoderStream(
                        new WriterOutputStream(writer));

                IOUtils.copy(stream, base64Stream);
                // write out the bytes still buffered by the encoder
                base64Stream.flush();
                returnContent = writer.getBuffer().toString();
            } else {
                // Strings are returned as they are. Any other content object yields its toString.
                returnContent = content.toString();
            }
        } catch (Exception ex) {
            // Any read failure gives an empty string instead of an exception.
            LOGGER.fatal("Error decode body content: ", ex);
            returnContent = "";
        }

        return returnContent;
    }

    /**
     * The method {@code getInlineAttachment()} collects the Base64 content of
     * all parts with a Content-ID into a Hashmap.
     *
     * @param mm This is a MimeMultipart container for MultipartItems
     * @param base64Value This is a HashMap which receives the image data of the
     * inline attachments, keyed by their Content-ID.
     * @throws MessagingException Throws a MessagingException object
     * @throws IOException Throws an IO Exception
     */
    public static void getInlineAttachment(MimeMultipart mm, HashMap<String, String> base64Value)
            throws MessagingException, IOException {
        boolean isMultiPart = false;

        for (int i = 0; i < mm.getCount(); i++) {
            BodyPart bp = mm.getBodyPart(i);

            try {
                // Get the content of the body part.
                if (bp.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Detected unsupported charset in Content-Type-Header. "
                        + "Force Content-Type to: " + ContentType.bareType(bp));
            }

            // isMultiPart is declared outside the loop and is not reset on success. After a
            // container, a following leaf fails the cast below. The catch then clears the flag and
            // the leaf is handled in the next block.
            if (isMultiPart) {
                try {
                    getInlineAttachment((MimeMultipart) bp.getContent(), base64Value);
                } catch (Exception e) {
                    isMultiPart = false;
                }
            }

            if (!isMultiPart) {
                // Identification of the attachment
                String fileName;

                try {
                    fileName = bp.getHeader("Content-ID")[0];
                } catch (NullPointerException es) {
                    try {
                        fileName = bp.getHeader("Content-Id")[0];
                    } catch (NullPointerException ex) {
                        fileName = "empty";
                    }
                }

                // Any Content-ID containing "empty" is skipped, not only the placeholder.
                if (!fileName.contains("empty")) {
                    // Angle brackets are removed so the key equals the cid reference. For example,
                    // "<img1>" is stored as "img1".
                    fileName = fileName.replaceAll("[<>]", "");
                    // store the Base64 value under its key = Content-ID
                    base64Value.put(fileName, decodeContent(bp).replaceAll("\\r\\n", ""));
                }
            }
        }
    }

    /**
     * The method {@code convertInlineImageToBase64()} search for the inline
     * attachment and referred it by embed the Base64 conversion.
     *
     * @param mimePart This is a MimeMultipart container for MultipartItems
     * @param body This is a List containing MulitpartItems
     * @return List The method returns a list with MultipartItems
     * @throws MessagingException Throws a MessagingException object
     * @throws IOException Throws an IO Exception
     */
    public static List<MultipartItem> convertInlineImageToBase64(MimeMultipart mimePart,
            List<MultipartItem> body) throws MessagingException, IOException {
        /*
         extract "cid" from img tag and search for inline attachment
         if found, converts the inline attachment to Base64 and replace its reference
         */
        Integer counter = 0;

        for (MultipartItem bodyPart : body) {
            // regex to get "cid"
            Pattern pattern = Pattern.compile("<img\\b[^>]*src\\s*=\\s*\"(cid[^\"]*)\"[^>]*>");

            // get text body without new line
            String bodyData = bodyPart.getData().replaceAll("\r?\n", "");
            Matcher matcher = pattern.matcher(bodyData);
            // get attachment
            HashMap<String, String> base64Value = new HashMap<>();
            // The inline map is rebuilt from the whole message for every body item.
            getInlineAttachment(mimePart, base64Value);

            matcher.matches();

            while (matcher.find()) {
                // matcher.group(1) is the "cid:00000"
                if (matcher.group(1).contains("cid:")) {
                    try {
                        // substring(4) drops the "cid:" prefix, so "cid:img1" looks up "img1".
                        if (base64Value.containsKey(matcher.group(1).substring(4))) {
                            // construct base64 data as data uri
                            String base64Data = "data:image/png;base64,"
                                    + base64Value.get(matcher.group(1).substring(4));
                            // replace cid with base64 data
                            bodyData = bodyData.replace(matcher.group(1), base64Data);

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Convert inline image "
                                        + "\"" + matcher.group(1).substring(4) + "\"");
                            }

                            // counter is the index of bodyPart in body. The stored text is the
                            // copy without line breaks, and it is written only when a reference
                            // was resolved.
                            body.get(counter).setData(bodyData);
                        }
                    } catch (Exception e) {
                        // A failing match is logged, and the remaining matches are still
                        // processed.
                        LOGGER.error(e.getMessage());
                    }
                }

            }

            counter++;
        }

        return body;
    }

    /**
     * The method {@code putAttribute()} set the Attributes to the JSON Object
     * with the parameter Attribute and its value.
     *
     * @param json JSON Object
     * @param attr Attribute
     * @param value Value
     */
    public static void putAttribute(JSONObject json, String attr, String value) {
        // A JSONException is logged and not rethrown.
        try {
            json.put(attr, value);
        } catch (JSONException ex) {
            LOGGER.warn("Cannot set string attribute " + attr + " to "
                    + value + ": ", ex);
        }
    }

    /**
     * The method {@code putAttribute()} set the Attributes to the JSON Object
     * with the parameter Attribute and its value.
     *
     * @param json JSON Objekt
     * @param attr Attribute
     * @param value Value
     */
    public static void putAttribute(JSONObject json, String attr, int value) {
        // A JSONException is logged and not rethrown.
        try {
            json.put(attr, value);
        } catch (JSONException ex) {
            LOGGER.warn("Cannot set integer attribute " + attr + " to "
                    + value + ": ", ex);
        }
    }

    /**
     * This method {@code setNameToUnknownFile()} derives a filename for a
     * Multipart Attachment from its Content-ID and its content type.
     *
     * @param bp BodyPart
     * @param fileNumber Attachment Number
     * @param contentId Content-ID from Multipart Attachment
     * @return String containing the filename
     */
    public static String setNameToUnknownFile(BodyPart bp, Integer fileNumber, String contentId) {
        contentId = contentId.replaceAll("[<>]", "");
        // A name is returned unchanged only if it has a dot and a letter extension of three or
        // more letters, as in "logo.png". "a.b.png" and "img1" do not match, because the stem
        // allows only word characters, commas, whitespace and hyphens.
        if (contentId.matches("[\\w,\\s-]+\\.[A-Za-z]{3,}")) {
            return contentId;
        } else if (ContentType.bareType(bp).toString().equals("message/rfc822")) {
            return "ForwardedMail_" + fileNumber + ".eml";
        } else if (ContentType.bareType(bp).toString().equals("image/png")) {

            // "empty" is the placeholder passed from resolveMimeParts when no name could be
            // derived.
            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".png";
            } else {
                return contentId + ".png";
            }

        } else if (ContentType.bareType(bp).toString().equals("image/jpeg")) {

            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".jpeg";
            } else {
                return contentId + ".jpeg";
            }

        } else if (ContentType.bareType(bp).toString().equals("image/jpg")) {

            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".jpeg";
            } else {
                return contentId + ".jpeg";
            }

        } else if (ContentType.bareType(bp).toString().equals("image/tiff")) {

            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".tiff";
            } else {
                return contentId + ".tiff";
            }

        } else if (ContentType.bareType(bp).toString().equals("image/gif")) {

            if (contentId.equals("empty")) {
                return "image_" + fileNumber + ".gif";
            } else {
                return contentId + ".gif";
            }

        } else if (ContentType.bareType(bp).toString().equals("text/calendar")) {
                MailAttachment mailAttachment = new MailAttachment();

                return mailAttachment.identifyFilename(contentId);
        }

        // Other types give an empty name, which resolveMimeParts treats as inline content.
        return "";
    }

    /**
     * The method {@code getBodyPartList()} runs recursively through the
     * MimeMultipart and collects all BodyParts that are no multipart containers
     *
     * @param mm This is a MimeMultipart container for MultipartItems
     * @param bodyParts ArrayList<BodyPart> this arraylist contain the mailbody
     * objects as BodyPart entity
     * @throws MessagingException Throws a MessagingException object
     * @throws IOException Throws an IOException object
     */
    public static void getBodyPartList(MimeMultipart mm, ArrayList<BodyPart> bodyParts)
            throws MessagingException, IOException {
        ArrayList<MimeMultipart> multiParts = new ArrayList<>();

        for (int i = 0; i < mm.getCount(); i++) {
            BodyPart bp = mm.getBodyPart(i);

            boolean isMultiPart = false;

            try {
                // Get the content of the body part.
                if (bp.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Detected unsupported charset in Content-Type-Header. "
                        + "Force Content-Type to: " + bp.getContentType());
            }

            if (isMultiPart) {
                try {
                    getBodyPartList((MimeMultipart) bp.getContent(), bodyParts);
                } catch (MessagingException ex) {
                    // A nested container that fails to parse is dropped. Parts it added before the
                    // failure stay in the list.
                    isMultiPart = false;
                }
            } else {
                bodyParts.add(bp);
            }
        }
    }
}
