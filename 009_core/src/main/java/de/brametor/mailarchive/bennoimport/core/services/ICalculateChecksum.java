/*
 * Computes a checksum string for a Mail; CalculateChecksumService derives it from the raw mail.
 */
package de.brametor.mailarchive.bennoimport.core.services;

import de.brametor.mailarchive.bennoimport.core.models.Mail;

public interface ICalculateChecksum {

    String calculateMailChecksum(Mail mail);
}
