/*
 * Turns a condition configuration tree into objects that are evaluated against a mail's metadata
 * through matches. createCondition dispatches on the configured type and recurses for AND, OR and
 * NOT, so the result mirrors the configuration's nesting. ALL and NONE become fixed answers, while
 * the address and domain conditions keep their configuration and read it on every match.
 */
package de.brametor.mailarchive.condition;

import de.brametor.mailarchive.config.ConditionMailAddressConfig;
import de.brametor.mailarchive.config.ConditionNotConfig;
import de.brametor.mailarchive.config.IConditionConfig;
import de.brametor.mailarchive.config.IMailDomainConditionConfig;
import de.brametor.mailarchive.maildocument.MailMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the condition tree of a <conditions> configuration.
 */
public class ConditionFactory {

    /**
     * A missing configuration takes every mail.
     */
    public static AbstractCondition createCondition(IConditionConfig config) {
        if (config == null) {
            return new ConstantCondition(true);
        }
        // Each case casts to the configuration type that belongs to it, so an object whose type
        // value does not fit its class fails with ClassCastException.
        switch (config.getType()) {
            case ALL:
                return new ConstantCondition(true);
            case NONE:
                return new ConstantCondition(false);
            case AND:
                return new AndCondition(createConditions((IContainerConditionConfig) config));
            case OR:
                return new OrCondition(createConditions((IContainerConditionConfig) config));
            case NOT:
                // A NOT without an inner condition wraps the always-true constant and therefore
                // never matches.
                return new NotCondition(createCondition(((ConditionNotConfig) config).getCondition()));
            case MAILADDRESS:
                return new MailAddressCondition((ConditionMailAddressConfig) config);
            case MAILDOMAIN:
                return new MailDomainCondition((IMailDomainConditionConfig) config);
            default:
                throw new IllegalArgumentException("Unknown condition type " + config.getType());
        }
    }

    private static List<AbstractCondition> createConditions(IContainerConditionConfig config) {
        List<AbstractCondition> conditions = new ArrayList<>();
        // A missing child list yields an empty list, so an AND over it matches every mail and an
        // OR none.
        if (config.getConditions() != null) {
            for (IConditionConfig child : config.getConditions()) {
                conditions.add(createCondition(child));
            }
        }
        return conditions;
    }

    private static class ConstantCondition extends AbstractCondition {
        private final boolean result;

        ConstantCondition(boolean result) {
            this.result = result;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            return result;
        }
    }

    /**
     * True when every child matches (also when there is none).
     */
    private static class AndCondition extends AbstractCondition {
        private final List<AbstractCondition> conditions;

        AndCondition(List<AbstractCondition> conditions) {
            this.conditions = conditions;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            // Children are checked in configuration order, and the first false one ends the check.
            return conditions.stream().allMatch(condition -> condition.matches(metaData));
        }
    }

    /**
     * True when at least one child matches.
     */
    private static class OrCondition extends AbstractCondition {
        private final List<AbstractCondition> conditions;

        OrCondition(List<AbstractCondition> conditions) {
            this.conditions = conditions;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            // The first true child ends the check; with no children the result is false.
            return conditions.stream().anyMatch(condition -> condition.matches(metaData));
        }
    }

    private static class NotCondition extends AbstractCondition {
        private final AbstractCondition condition;

        NotCondition(AbstractCondition condition) {
            this.condition = condition;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            return !condition.matches(metaData);
        }
    }

    /**
     * True when the address stands in one of the address fields that the configuration switches
     * on.
     */
    private static class MailAddressCondition extends AbstractCondition {
        private final ConditionMailAddressConfig config;

        MailAddressCondition(ConditionMailAddressConfig config) {
            this.config = config;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            String address = config.getMailAddress();
            boolean regex = config.isMatchRegex();
            // && binds tighter than ||, so each line covers one field: its switch, a non-null
            // list, then the match. A field whose list is null is skipped. For example, with only
            // matchTo on, the address in To gives true, while the same address only in Cc gives
            // false.
            return config.isMatchSender() && metaData.getSenders() != null && metaData.matchSender(address, regex)
                    || config.isMatchRecipient() && metaData.getRecipients() != null && metaData.matchRecipient(address, regex)
                    || config.isMatchFrom() && metaData.getFroms() != null && metaData.matchFrom(address, regex)
                    || config.isMatchTo() && metaData.getTos() != null && metaData.matchTo(address, regex)
                    || config.isMatchCc() && metaData.getCcs() != null && metaData.matchCc(address, regex);
        }
    }

    /**
     * True when the domain stands in one of the address fields that the configuration switches on.
     */
    private static class MailDomainCondition extends AbstractCondition {
        private final IMailDomainConditionConfig config;

        MailDomainCondition(IMailDomainConditionConfig config) {
            this.config = config;
        }

        @Override
        public boolean matches(MailMetaData metaData) {
            String domain = config.getDomain();
            boolean regex = config.isMatchRegex();
            // Each line pairs one field switch with its domain match; the first switched-on field
            // that matches ends the check, and with every switch off the result is false.
            return config.isMatchSender() && metaData.matchSenderDomain(domain, regex)
                    || config.isMatchRecipient() && metaData.matchRecipientDomain(domain, regex)
                    || config.isMatchFrom() && metaData.matchFromDomain(domain, regex)
                    || config.isMatchTo() && metaData.matchToDomain(domain, regex)
                    || config.isMatchCc() && metaData.matchCcDomain(domain, regex);
        }
    }
}
