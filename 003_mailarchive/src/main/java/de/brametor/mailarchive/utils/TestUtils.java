/*
 * Test helpers that build fixtures for the mail archive: a temporary directory with an "inbox"
 * subfolder, fixed-value implementations of the box holder, license and clock interfaces, and
 * helpers that parse a mail stream or file into an archived document. The parse helpers run
 * MailfileParser and wrap the parsed result in an id built from the message hash. Tests can then
 * work with documents without a real box. The clock provider moves the current time by a fixed
 * offset, so date-dependent code can run as if in the past or future.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.MailfileParser;
import de.brametor.mailarchive.parser.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.lucene.store.Directory;
import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.junit.rules.TemporaryFolder;

/**
 * Manages different testing utilities.
 */
public class TestUtils {

    /**
     * Creates the temporary root on disk and an "inbox" directory inside it. The folder is not
     * used as a JUnit rule here, so the caller must call delete() on the returned folder to remove
     * it.
     */
    public static TemporaryFolder createBennoTestFolder() throws IOException {
        TemporaryFolder testFolder = new TemporaryFolder();
        testFolder.create();
        File root = testFolder.getRoot();
        File inbox = new File(root.getAbsolutePath() + File.separator
                + "inbox");
        inbox.mkdir();
        return testFolder;
    }

    /**
     * Box holder with identifier "test" that is writable but has no archive and no index
     * directory; close does nothing.
     */
    public static class TestBoxHolder implements IBoxHolder {
        @Override
        public String getIdentifier() {
            return "test";
        }

        @Override
        public IArchive getArchive() {
            return null;
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public Directory getIndexPath() {
            return null;
        }

        @Override
        public String getIndexPathString() {
            return "";
        }

        @Override
        public void close() {

        }
    }

    public static ArchivedMailDocument parseStream(InputStream inputStream) throws ParserException {
        MailfileParser parser = new MailfileParser();
        MailDocument doc = parser.parseStream(inputStream);
        // The id takes only the hex hash from the parsed metadata; its other fields are left empty
        // or zero.
        ArchivedMailDocument docId = new ArchivedMailDocument(doc, new MailDocumentId("",doc.getMetaData().getHashHex(),0,""));
        return docId;
    }

    public static ArchivedMailDocument parseFile(URI uri) throws IOException, ParserException {
        MailfileParser parser = new MailfileParser();
        // Paths.get needs a URI whose scheme has an installed file system provider, such as file:,
        // and throws otherwise.
        Path file = Paths.get(uri);
        MailDocument doc = parser.parseFile(file);
        ArchivedMailDocument docId = new ArchivedMailDocument(doc, new MailDocumentId("",doc.getMetaData().getHashHex(),0,""));
        return docId;
    }

    public static String stackTraceToString(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Every JVM must support UTF-8 and the same charset encodes and decodes, so this
            // cannot fail and the catch only satisfies the compiler.
            PrintStream ps = new PrintStream(baos, false, "UTF-8");
            e.printStackTrace(ps);
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * License that passes every check: both checkValid overloads return true, checkExpire and
     * checkBuild return false, and setExpires ignores its argument.
     */
    public static class TestLicense implements ILicense {
        @Override
        public String getType() {
            return "Evaluation";
        }

        @Override
        public String getPlugin() {
            return "plugin";
        }

        @Override
        public Integer getContainerLimit() {
            return 0;
        }

        @Override
        public String getHostInfo() throws UnknownHostException {
            return "test";
        }

        @Override
        public String getInstanceId() {
            return null;
        }

        @Override
        public String getFile() {
            return "license.txt";
        }

        @Override
        public boolean checkValid(String instanceId, String currentHostInfo, String address) throws LicenseException {
            return true;
        }

        @Override
        public boolean checkValid(String currentHostInfo, String address) throws LicenseException {
            return true;
        }

        @Override
        public boolean checkExpire() throws LicenseException {
            return false;
        }

        @Override
        public boolean checkBuild() throws LicenseException {
            return false;
        }

        @Override
        public String getExpires() {
            return null;
        }

        @Override
        public String getHostLicenseInfo() {
            return null;
        }

        @Override
        public String getMaildomain() {
            return null;
        }

        @Override
        public void setExpires(String expireDate) {
        }
    }

    /**
     * Clock that returns the current time moved by offsetMultiplier units of offsetType. For
     * example, DurationFieldType.days() with -3 yields the moment three days ago. Each call reads
     * the system time anew.
     */
    public static class TestClockProvider implements Clock.Provider {

        private final DurationFieldType offsetType;
        private final int offsetMultiplier;

        public TestClockProvider(DurationFieldType offsetType,
                                 int offsetMultiplier) {
            this.offsetType = offsetType;
            this.offsetMultiplier = offsetMultiplier;
        }

        @Override
        public Date newDate() {
            DateTime date = new DateTime();
            return addOffset(date).toDate();
        }

        /**
         * A multiplier of zero returns the time unchanged, and a negative one moves it backwards.
         */
        private DateTime addOffset(DateTime date) {
            return date.withFieldAdded(offsetType, offsetMultiplier);
        }

        @Override
        public Calendar getCalendarInstance() {
            // Uses the default locale for the FORMAT category, which can differ from the display
            // locale.
            return getCalendarInstance(Locale.getDefault(Locale.Category.FORMAT));
        }

        @Override
        public Calendar getCalendarInstance(Locale locale) {
            return newJodaDateTime().toCalendar(locale);
        }

        @Override
        public DateTime newJodaDateTime() {
            return addOffset(new DateTime());
        }

        @Override
        public LocalDate newLocalDate() {
            // Joda's LocalDate has no time fields, so an offsetType such as hours makes this call
            // throw IllegalArgumentException, while the other methods accept it.
            return new LocalDate(new LocalDate()).withFieldAdded(offsetType, offsetMultiplier);
        }
    }
}
