/*
 * XML-bound OCR settings: Tesseract path, a language defaulting to "de", and file size limits kept
 * as strings and parsed by their users.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ocr")
public class OcrConfig {

	@Element(name="tesseractPath")
	public String tesseractPath;

	@Element(name = "language")
	public String language = "de";

	@Element(name = "maxFileSizeToOcr")
	public String maxFileSizeToOcr;

	@Element(name = "minFileSizeToOcr")
	public String minFileSizeToOcr;

}
