/*
 * Holds the envelope addresses read from a journal report in two insertion-ordered sets. An exact,
 * case-sensitive duplicate is stored once, and output follows first-seen order.
 */
package de.brametor.mailarchive.bennoimport.core.models;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class MicrosoftJournalingMail {
    private Set<String> senders = new LinkedHashSet<>();
    private Set<String> recipients = new LinkedHashSet<>();

    public Set<String> getRecipients() {
        return recipients;
    }

    public void addRecipient(String recipient){
        recipients.add(recipient);
    }

    public Set<String> getSenders() {
        return senders;
    }

    /**
     * Adds to the sender set rather than replacing it, so several matching sender lines all end up
     * in the envelope.
     */
    public void setSender(String sender) {
        senders.add(sender);
    }

    public void clear() {
        senders.clear();
        recipients.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        MicrosoftJournalingMail that = (MicrosoftJournalingMail) o;
        // Set equality ignores order, so the same addresses in a different order compare equal.
        return Objects.equals(senders, that.senders) && Objects.equals(recipients, that.recipients);
    }

    @Override
    public int hashCode() {
        return Objects.hash(senders, recipients);
    }

    @Override
    public String toString() {
        return "MicrosoftJournalingMail{" +
                "senders=" + senders +
                ", recipients=" + recipients +
                '}';
    }
}
