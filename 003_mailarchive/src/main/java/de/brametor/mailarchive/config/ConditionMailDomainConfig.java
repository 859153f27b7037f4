/*
 * Condition on a mail domain, given as the element text. It implements IMailDomainConditionConfig,
 * so evaluating code reads the flags through that interface, and getType reports
 * ConditionType.MAILDOMAIN.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "domain")
public class ConditionMailDomainConfig implements IMailDomainConditionConfig {

    /**
     * Unlike ConditionMailAddressConfig, all five role flags default to true here, so a bare
     * domain element sets every role and only regex stays false. An attribute such as cc="false"
     * turns off one role.
     */
    @Attribute(name = "sender", required = false)
    public boolean matchSender = true;

    @Attribute(name = "recipient", required = false)
    public boolean matchRecipient = true;

    @Attribute(name = "from", required = false)
    public boolean matchFrom = true;

    @Attribute(name = "to", required = false)
    public boolean matchTo = true;

    @Attribute(name = "cc", required = false)
    public boolean matchCc = true;

    @Attribute(name = "regex", required = false)
    public boolean regex = false;

    @Text
    public String domain;

    /**
     * Default constructor
     */
    public ConditionMailDomainConfig() {
    }

    @Override
    public ConditionType getType() {
        return ConditionType.MAILDOMAIN;
    }

    @Override
    public boolean isMatchSender() {
        return matchSender;
    }

    @Override
    public boolean isMatchRecipient() {
        return matchRecipient;
    }

    @Override
    public boolean isMatchFrom() {
        return matchFrom;
    }

    @Override
    public boolean isMatchTo() {
        return matchTo;
    }

    @Override
    public boolean isMatchCc() {
        return matchCc;
    }

    @Override
    public boolean isMatchRegex() {
        return regex;
    }

    @Override
    public String getDomain() {
        return domain;
    }
}
