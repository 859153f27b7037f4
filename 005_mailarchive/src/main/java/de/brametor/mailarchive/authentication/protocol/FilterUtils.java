/*
 * Builds a filter string with one parenthesized group per email, each group pairing that email
 * with the From, To, Recipient and Sender attributes.
 */
package de.brametor.mailarchive.authentication.protocol;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FilterUtils {

    public static final List<String> FILTER_ATTRIBUTES = Arrays.asList("From", "To", "Recipient", "Sender");

    private FilterUtils() {}

    /**
     * Groups are joined by spaces, so [a@x] gives "(From:a@x To:a@x Recipient:a@x Sender:a@x)"; an
     * empty list gives an empty string.
     */
    public static String createFilter(List<String> emails) {
        return emails.stream()
                .map(email -> "(" + FILTER_ATTRIBUTES.stream()
                        .map(attr -> attr + ":" + email)
                        .collect(Collectors.joining(" ")) + ")")
                .collect(Collectors.joining(" "));
    }
}
