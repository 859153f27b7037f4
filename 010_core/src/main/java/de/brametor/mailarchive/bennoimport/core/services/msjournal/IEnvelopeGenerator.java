/*
 * Contract for turning parsed journal addresses into envelope header text.
 */
package de.brametor.mailarchive.bennoimport.core.services.msjournal;

import de.brametor.mailarchive.bennoimport.core.models.MicrosoftJournalingMail;

public interface IEnvelopeGenerator {
    String generateEnvelope(MicrosoftJournalingMail mailData);
}
