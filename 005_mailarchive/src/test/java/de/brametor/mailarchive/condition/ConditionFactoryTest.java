/*
 * Parses one fixed mail whose envelope sender and recipient come from X- headers. Each test then
 * reads a condition XML snippet through the same persister the configuration uses and checks
 * whether ConditionFactory's condition accepts that mail. The assertions pin how several top-level
 * conditions combine and which header fields domain and address conditions consult by default.
 * They also pin case handling and regex matching against the whole value.
 */
package de.brametor.mailarchive.condition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.parser.MailfileParser;
import de.brametor.mailarchive.config.MailfileParserConfig;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The <conditions> of archives and containers, read as the configuration reads them and applied
 * to a parsed mail.
 */
public class ConditionFactoryTest {

    /**
     * The envelope sender is written in mixed case while the address test uses another case, so a
     * passing match shows the comparison ignores case.
     */
    private static final MailMetaData MAIL = parse("X-REAL-MAILFROM: alice@Sales.Example.com\r\n"
            + "X-REAL-RCPTTO: bob@example.org\r\nFrom: alice@sales.example.com\r\nTo: bob@example.org\r\n"
            + "Cc: carol@partner.example\r\nSubject: offer\r\n\r\nbody\r\n");

    /**
     * The parser takes envelope sender and recipient from the named X- headers; a parse failure
     * becomes an unchecked exception so the call can sit in a static field initializer.
     */
    private static MailMetaData parse(String mail) {
        MailfileParserConfig config = new MailfileParserConfig();
        config.senders = Arrays.asList("X-REAL-MAILFROM");
        config.recipients = Arrays.asList("X-REAL-RCPTTO");
        config.secrets = Arrays.asList("X-BENNO-GW");
        try {
            return new MailfileParser(config).parseStream(new ByteArrayInputStream(mail.getBytes(StandardCharsets.UTF_8)))
                    .getMetaData();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Wraps the snippet in a conditions element, so several children form one top-level list as
     * they would in an archive's configuration.
     */
    private static boolean matches(String conditions) throws Exception {
        ConditionOrConfig config = PersistenceUtil.createPersister().read(ConditionOrConfig.class,
                "<conditions>" + conditions + "</conditions>");
        return ConditionFactory.createCondition(config).matches(MAIL);
    }

    @Test
    public void missingConditionsTakeEveryMail() {
        assertTrue(ConditionFactory.createCondition(null).matches(MAIL));
    }

    @Test
    public void logicalConditions() throws Exception {
        assertTrue(matches("<all/>"));
        assertFalse(matches("<none/>"));
        // Several top-level conditions pass when any of them passes: none followed by all still
        // matches.
        assertTrue(matches("<none/><all/>"));
        assertFalse(matches("<and><all/><none/></and>"));
        assertTrue(matches("<not><none/></not>"));
        assertTrue(matches("<or><none/><and><all/><not><none/></not></and></or>"));
    }

    @Test
    public void domainConditionChecksTheSwitchedOnFields() throws Exception {
        assertTrue(matches("<domain>example.org</domain>"));
        assertTrue(matches("<domain>sales.example.com</domain>"));
        assertTrue(matches("<domain>partner.example</domain>"));
        // With cc turned off, only fields that do not hold the partner domain are left, so the
        // match fails.
        assertFalse(matches("<domain cc=\"false\">partner.example</domain>"));
        assertFalse(matches("<domain>other.example</domain>"));
        assertTrue(matches("<domain regex=\"true\">.*\\.example\\.com</domain>"));
        // The regex must match the whole domain: a bare example\.com misses sales.example.com,
        // which the pattern above accepts.
        assertFalse(matches("<domain regex=\"true\">example\\.com</domain>"));
    }

    @Test
    public void addressConditionChecksEnvelopeByDefault() throws Exception {
        assertTrue(matches("<address>ALICE@sales.example.com</address>"));
        assertTrue(matches("<address>bob@example.org</address>"));
        // The Cc address is skipped by default and counts only once cc is switched on.
        assertFalse(matches("<address>carol@partner.example</address>"));
        assertTrue(matches("<address cc=\"true\">carol@partner.example</address>"));
        // With both sender and recipient off no default field is left, so even the sender's own
        // address fails.
        assertFalse(matches("<address sender=\"false\" recipient=\"false\">alice@sales.example.com</address>"));
        assertTrue(matches("<address regex=\"true\">[a-z]+@example\\.org</address>"));
    }
}
