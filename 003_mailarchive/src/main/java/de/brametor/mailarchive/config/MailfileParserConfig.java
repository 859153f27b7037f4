/*
 * Parser element configuration whose settings come from AbstractParserConfig and whose type is
 * always MAILFILE.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Root;

@Root(name="parser")
public class MailfileParserConfig extends AbstractParserConfig implements IFileParserConfig {

	@Override
	public FileParserType getType() {
		return FileParserType.MAILFILE;
	}
}
