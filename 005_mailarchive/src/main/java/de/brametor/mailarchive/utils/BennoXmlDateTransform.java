/*
 * Converts dates to and from the text form used in the XML files, always formatted in the UTC
 * zone.
 */
package de.brametor.mailarchive.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.transform.Transform;

/**
 * Writes dates in the configuration and state files as UTC timestamps, e.g.
 * "2024-05-01 13:45:00 UTC".
 */
public class BennoXmlDateTransform implements Transform<Date> {

    /**
     * A new format is built per call because SimpleDateFormat is not thread-safe; its pattern
     * letter z writes the zone name, so parsing honours a zone written in the text.
     */
    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public Date read(String value) throws Exception {
        return createFormat().parse(value);
    }

    @Override
    public String write(Date value) throws Exception {
        return createFormat().format(value);
    }
}
