/*
 * Extends the library's basic listener with access to the reply text returned to SMTP clients.
 */
package de.brametor.mailarchive.bennoimport.smtp.listeners;

import org.subethamail.smtp.helper.BasicMessageListener;

public interface IBennoMessageListener extends BasicMessageListener {
    String getResponseMessage();

    void setResponseMessage(String response);
}
