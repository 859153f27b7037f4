package de.brametor.mailarchive.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for the address lists of the mail meta data.
 */
public class ListUtil {

    /**
     * The domains of the addresses (the part after the last @, lower case), each once. A null list
     * gives an empty array.
     */
    public static String[] extractDomains(String[] addresses) {
        Set<String> domains = new LinkedHashSet<>();
        if (addresses != null) {
            for (String address : addresses) {
                int at = address.lastIndexOf('@');
                if (at >= 0 && at < address.length() - 1) {
                    domains.add(address.substring(at + 1).toLowerCase(Locale.ROOT));
                }
            }
        }
        return domains.toArray(new String[0]);
    }

    /**
     * Adds the value unless it is empty or already in the list.
     */
    public static void addStringToStringList(String value, List<String> list) {
        if (value != null && !value.isEmpty() && !list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * Parses an address header value (one or several addresses) and adds each bare address, lower
     * case, that is not yet in the list.
     */
    public static void addAddressesToStringList(String addresses, List<String> list) throws AddressException {
        if (addresses == null || addresses.trim().isEmpty()) {
            return;
        }
        for (InternetAddress address : InternetAddress.parseHeader(addresses, false)) {
            if (address.getAddress() != null) {
                addStringToStringList(address.getAddress().toLowerCase(Locale.ROOT), list);
            }
        }
    }
}
