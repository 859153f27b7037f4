/*
 * Tests two parts of ReadMailDocument, using parameters from a CommandLineReader left at its
 * defaults: the age check of existsMail against a small TestArchive, and the paths that
 * loadPathinfo derives from a mail id.
 */
package de.brametor.mailarchive.maildocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.TestArchive;
import de.brametor.mailarchive.commandline.CommandLineParameters;
import de.brametor.mailarchive.commandline.CommandLineReader;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadMailDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ReadMailDocument read = new ReadMailDocument();

    @Test
    public void retentionIsTenFullYearsOfTheChosenDateField() throws IOException {
        TestArchive archive = new TestArchive(tmp.getRoot());
        // almostTen was indexed thirty days short of ten years ago but carries a Date eleven years
        // back, while overTen was indexed ten years and a day ago and has no Date.
        String almostTen = archive.add("2016", "01020304", TestArchive.ago(10, -30), TestArchive.ago(11, 0));
        String overTen = archive.add("2016", "05060708", TestArchive.ago(10, 1), null);
        CommandLineParameters clp = new CommandLineReader().getCommandLineParameters();
        clp.setIndexPath(archive.index);

        // Judged by IndexTS only overTen passes, unless the third argument is true; an unknown id
        // gives false either way.
        assertFalse(read.existsMail("id", almostTen, false, clp));
        assertTrue(read.existsMail("id", almostTen, true, clp));
        assertTrue(read.existsMail("id", overTen, false, clp));
        assertFalse(read.existsMail("id", "2016:unknown", true, clp));

        clp.setIndexOrMailDate("Date");
        assertTrue(read.existsMail("id", almostTen, false, clp));
        // no Date field: the mail counts as dated today
        assertFalse(read.existsMail("id", overTen, false, clp));
    }

    @Test
    public void loadPathinfoFollowsTheRepoLayoutOfTheArchive() {
        CommandLineReader reader = new CommandLineReader();
        CommandLineParameters clp = reader.getCommandLineParameters();
        clp.setRepoPath(tmp.getRoot());
        String repo = tmp.getRoot().getPath();

        // The default layout splits the hash after the box into three two-character folders,
        // AB/CD/EF, and the file 0123456700.gz.
        read.loadPathinfo("2024:ABCDEF0123456700", clp);
        assertEquals(repo + "/2024/AB/CD/EF/", read.getMailPath());
        assertEquals("0123456700.gz", read.getFileToDelete());
        assertEquals(repo + "/2024/AB/CD/EF/0123456700.gz", read.getBennofilePath());
        assertEquals("2024", read.getBoxYear());

        clp.setSubDirs(2);
        clp.setSubDirLen(3);
        clp.setFileExtension(".eml");
        // With two three-character folders and .eml, ABCDEF0123 splits into ABC/DEF and 0123.eml.
        read.loadPathinfo("2024:ABCDEF0123", clp);
        assertEquals(repo + "/2024/ABC/DEF/", read.getMailPath());
        assertEquals(repo + "/2024/ABC/DEF/0123.eml", read.getBennofilePath());
    }
}
