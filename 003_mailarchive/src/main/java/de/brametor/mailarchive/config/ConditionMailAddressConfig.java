/*
 * Condition on one mail address, given as the element text. Its attributes set five role flags and
 * a regex flag, which evaluating code reads through the getters for ConditionType.MAILADDRESS.
 */
package de.brametor.mailarchive.config;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "address")
public class ConditionMailAddressConfig implements IConditionConfig {

    /**
     * Only sender and recipient default to true, while from, to, cc and regex default to false. A
     * bare address element therefore sets two of the five role flags.
     */
    @Attribute(name = "sender", required = false)
    public boolean matchSender = true;

    @Attribute(name = "recipient", required = false)
    public boolean matchRecipient = true;

    @Attribute(name = "from", required = false)
    public boolean matchFrom = false;

    @Attribute(name = "to", required = false)
    public boolean matchTo = false;

    @Attribute(name = "cc", required = false)
    public boolean matchCc = false;

    @Attribute(name = "regex", required = false)
    public boolean regex = false;

    @Text
    public String mailAddress;

    /**
     * Default constructor
     */
    public ConditionMailAddressConfig() {
    }

    public boolean isMatchSender() {
        return matchSender;
    }

    public boolean isMatchRecipient() {
        return matchRecipient;
    }

    public boolean isMatchFrom() {
        return matchFrom;
    }

    public boolean isMatchTo() {
        return matchTo;
    }

    public boolean isMatchCc() {
        return matchCc;
    }

    public boolean isMatchRegex() {
        return regex;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    @Override
    public ConditionType getType() {
        return ConditionType.MAILADDRESS;
    }

}
