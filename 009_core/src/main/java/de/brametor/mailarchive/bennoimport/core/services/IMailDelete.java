/*
 * Deletes a mail file by path; MailDelete throws NullPointerException for a null path.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import java.nio.file.Path;

public interface IMailDelete {

    void deleteMailFile(Path mailPath) throws NullPointerException;
}
