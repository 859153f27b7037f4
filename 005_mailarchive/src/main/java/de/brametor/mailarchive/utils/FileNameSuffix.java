/*
 * File-name endings, each a dot plus three letters, so callers can replace a name's last four
 * characters with one of them.
 */
package de.brametor.mailarchive.utils;

public enum FileNameSuffix {

    ERROR_SUFFIX(".err"),
    PROCESSING_SUFFIX(".prc"),
    EML_SUFFIX(".eml"),
    KEP_SUFFIX(".kep");

    private final String value;

    FileNameSuffix(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
