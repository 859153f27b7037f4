/*
 * Shares the Lucene 3.6 version constant with the implementing mail document classes.
 */
package de.brametor.mailarchive.maildocument;

import org.apache.lucene.util.Version;

public interface MailDocument {

	public static final Version luceneVersion = Version.LUCENE_36;

}
