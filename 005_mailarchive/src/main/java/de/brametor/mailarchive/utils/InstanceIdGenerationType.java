/*
 * Two selectable constants, INDEX and JOURNAL, with no fields or methods of their own.
 */
package de.brametor.mailarchive.utils;

public enum InstanceIdGenerationType {

    INDEX,
    JOURNAL;

}
