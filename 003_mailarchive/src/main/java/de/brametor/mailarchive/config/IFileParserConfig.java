/*
 * Describes a file parser through sender, recipient, secret and custom hash parameter lists plus a
 * type, MAILFILE or BENNO.
 */
package de.brametor.mailarchive.config;

import java.util.List;

public interface IFileParserConfig {

	List<String> getSenders();

	List<String> getRecipients();

	List<String> getSecrets();

	FileParserType getType();

	public List<String> getCustomHashParameters();

	public enum FileParserType {

		MAILFILE, BENNO
	}
}
