/*
 * Finds journal files under a repository directory and opens them for reading. Both lookup methods
 * walk the whole tree with searchJournalFileInPath, sort the hits oldest-first by modification
 * time in getJournalFilesInStream, and then take either the first path or all of them. An existing
 * tree with no match gives FileNotFoundException, and a missing path gives NotDirectoryException.
 * Opening goes through createBufferedReaderFromPath, which wraps the stream that
 * CompressionUtil.getInStream returns.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FSJournalReader extends JournalReader
{
    /**
     * Orders paths by File.lastModified ascending, so the earliest-modified journal comes first; a
     * file whose time cannot be read reports 0 and sorts to the front.
     */
    private final Comparator<? super Path> lastModifiedComparator = (first, second) ->
            Long.compare(first.toFile().lastModified(), second.toFile().lastModified());

    public FSJournalReader()
    {
    }

    @Override
    public BufferedReader getJournalFile(String container, String boxYear)
    {
        return null;
    }

    @Override
    public BufferedReader getOldestJournalFile(Path repoPath) throws IOException
    {
        if(Files.exists(repoPath))
        {
            // The stream from Files.find holds open directory handles, so it is closed here; the
            // result list is fully collected before the block ends.
            try(Stream<Path> journalFiles = searchJournalFileInPath(repoPath))
            {
                // A limit of 1 keeps only the oldest regular file after sorting.
                Optional<List<Path>> oldestJournalFile = getJournalFilesInStream(journalFiles, 1);
                if(!oldestJournalFile.isPresent())
                {
                    throw new FileNotFoundException();
                }

                Path journalFile = oldestJournalFile.get().get(0);
                return createBufferedReaderFromPath(journalFile);
            }
        }
        else
        {
            throw new NotDirectoryException(repoPath + " is not a directory");
        }

    }



    @Override
    public BufferedReader createBufferedReaderFromPath(Path journalFile) throws IOException
    {
        // Decodes with the platform default charset; the caller owns the returned reader and must
        // close it.
        return new BufferedReader(new InputStreamReader(generateInputStreamFromJournalFile(journalFile.toFile())));
    }


    private Optional<List<Path>> getJournalFilesInStream(Stream<Path> journalFiles, int limit){
        // Sorting comes before the regular-file filter and the limit, so the limit counts only
        // regular files and takes them in age order. Example: files modified at times 30, 10 and
        // 20 with limit 1 yield the one at 10.
        List<Path> oldestJournalFiles = journalFiles.sorted(lastModifiedComparator)
                .filter(path -> Files.isRegularFile(path))
                .limit(limit)
                .collect(Collectors.toList());

        if(oldestJournalFiles.isEmpty())
        {
            return Optional.empty();
        }
        return Optional.ofNullable(oldestJournalFiles);
    }

    @Override
    public List<Path> getAllJournalFiles(Path repoPath) throws IOException
    {
        if(Files.exists(repoPath))
        {
            try(Stream<Path> journalFiles = searchJournalFileInPath(repoPath))
            {
                // Integer.MAX_VALUE effectively removes the limit, so every match is returned in
                // oldest-first order.
                Optional<List<Path>> oldestJournalFile = getJournalFilesInStream(journalFiles, Integer.MAX_VALUE);
                if(!oldestJournalFile.isPresent())
                {
                    throw new FileNotFoundException();
                }

                List<Path> journalPathList = oldestJournalFile.get();
                return journalPathList;
            }
        }
        else
        {
            throw new NotDirectoryException(repoPath + " is not a directory");
        }
    }

    private InputStream generateInputStreamFromJournalFile(File journalFile) throws IOException
    {
        return CompressionUtil.getInStream(journalFile);
    }

    private Stream<Path> searchJournalFileInPath(Path repoPath) throws IOException
    {
        // Unlimited depth searches every subdirectory; a match needs the case-sensitive text
        // "journal" anywhere in the file name, so "journal.gz" and "oldjournal1" both qualify.
        return Files.find(repoPath, Integer.MAX_VALUE, (path, basicFileAttributes) -> {
            File file = path.toFile();
            return file.getName().contains("journal") && file.isFile();
        });
    }

}
