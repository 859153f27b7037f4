package de.brametor.mailarchive.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for the address lists of the mail meta data and for maps of repeated names.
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

    /**
     * Puts the value under the name; a name given again holds the list of its values, in order.
     */
    @SuppressWarnings("unchecked")
    public static void putRepeatable(Map<String, Object> map, String name, String value) {
        Object present = map.get(name);
        if (present == null) {
            map.put(name, value);
        } else if (present instanceof List) {
            ((List<String>) present).add(value);
        } else {
            List<String> values = new ArrayList<>();
            values.add((String) present);
            values.add(value);
            map.put(name, values);
        }
    }
}
