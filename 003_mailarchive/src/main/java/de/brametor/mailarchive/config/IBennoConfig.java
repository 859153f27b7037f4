/*
 * Top-level settings: archive generator, management address and port, REST, logging and OCR
 * configs.
 */
package de.brametor.mailarchive.config;

public interface IBennoConfig {

	IArchiveGeneratorConfig getArchiveGenerator();

	String getManagementAddress();

	int getManagementPort();

	AbstractBennoRestConfig getBennoRestConfig();

	String getLogConfig();

	OcrConfig getOcrConfig();
}
