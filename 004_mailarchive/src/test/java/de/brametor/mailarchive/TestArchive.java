/*
 * Builds small archives on disk for the admin tool tests. add writes one repo file, placed in
 * sub-folders cut from its hash, together with one Lucene document, and journal creates a box
 * journal that holds its start line. Afterwards mailFile and document let tests check whether the
 * file and the index entry still exist, and ago produces timestamps relative to now.
 */
package de.brametor.mailarchive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * An archive as the daemon leaves it: Lucene 3.6 index (id, IndexTS, Date), repo files under
 * box/sub/dirs/rest+ext and box/journal/current.journal opened by a START line.
 */
public class TestArchive {

    public final File index;
    public final File repo;

    public TestArchive(File base) {
        index = new File(base, "index");
        repo = new File(base, "repo");
        index.mkdirs();
        repo.mkdirs();
    }

    /**
     * Returns a timestamp the given years and days before now, as 17 digits of yyyyMMddHHmmssSSS;
     * a negative days value moves it forward, so ago(10, -30) is thirty days short of ten years.
     */
    public static String ago(int years, int days) {
        return LocalDateTime.now().minusYears(years).minusDays(days)
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
    }

    public static File journal(File root, String box) throws IOException {
        File journal = new File(root, box + "/journal/current.journal");
        journal.getParentFile().mkdirs();
        // Replaces any existing file with a single START line that names the box.
        Files.write(journal.toPath(), ("2026-01-01 00:00:00 UTC: (SUCCESS) START      \"" + box
                + "\": Journal startet without predecessor\n").getBytes(StandardCharsets.UTF_8));
        return journal;
    }

    /** Adds a mail; indexTs and date as yyyyMMddHHmm..., date null leaves the Date field out. */
    public String add(String box, String hash, String indexTs, String date, int subDirs, int subDirLen, String ext)
            throws IOException {
        String rest = hash;
        StringBuilder path = new StringBuilder(box);
        // Each pass cuts the next subDirLen characters off as a folder. For example, AABBCC0100
        // with three folders of two becomes AA/BB/CC with file 0100; the hash needs at least
        // subDirs times subDirLen characters.
        for (int i = 0; i < subDirs; i++) {
            path.append('/').append(rest, 0, subDirLen);
            rest = rest.substring(subDirLen);
        }
        File mail = new File(repo, path + "/" + rest + ext);
        mail.getParentFile().mkdirs();
        Files.write(mail.toPath(), "Subject: test\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII));
        String id = box + ":" + hash;
        Document document = new Document();
        // NOT_ANALYZED keeps the whole id as one term, so document can find it with an exact
        // TermQuery.
        document.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
        document.add(new Field("IndexTS", indexTs, Field.Store.YES, Field.Index.NOT_ANALYZED));
        if (date != null) {
            // Only the first 12 characters (yyyyMMddHHmm) are stored, as a long such as
            // 202401311230; a shorter string makes substring throw.
            document.add(new NumericField("Date", Field.Store.YES, true).setLongValue(Long.parseLong(date.substring(0, 12))));
        }
        // A new writer per call, closed at once, commits the document so any reader opened
        // afterwards sees it; the existing index is appended to.
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(index),
                new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)))) {
            writer.addDocument(document);
        }
        return id;
    }

    public String add(String box, String hash, String indexTs, String date) throws IOException {
        // Uses the default layout of three two-character folders and .gz, which mailFile assumes.
        return add(box, hash, indexTs, date, 3, 2, ".gz");
    }

    public File mailFile(String id) {
        // Rebuilds only the default layout's path, so it does not locate mails added with other
        // sub-folder options.
        String hash = id.substring(id.indexOf(':') + 1);
        return new File(repo, id.substring(0, id.indexOf(':')) + "/" + hash.substring(0, 2) + "/"
                + hash.substring(2, 4) + "/" + hash.substring(4, 6) + "/" + hash.substring(6) + ".gz");
    }

    /** The stored document of id, or null. */
    public Document document(String id) throws IOException {
        try (IndexReader reader = IndexReader.open(FSDirectory.open(index));
                IndexSearcher searcher = new IndexSearcher(reader)) {
            // Asks for two hits but returns the first one only.
            TopDocs hits = searcher.search(new TermQuery(new Term("id", id)), 2);
            return hits.totalHits == 0 ? null : searcher.doc(hits.scoreDocs[0].doc);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
