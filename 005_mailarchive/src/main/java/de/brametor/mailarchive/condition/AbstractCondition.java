package de.brametor.mailarchive.condition;

import de.brametor.mailarchive.maildocument.MailMetaData;

/**
 * Decides whether an archive or container takes a mail.
 */
public abstract class AbstractCondition {

    public abstract boolean matches(MailMetaData metaData);
}
