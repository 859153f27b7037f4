/*
 * Scans a journal text stream line by line and returns the first run of 60 to 70 characters drawn
 * from digits, uppercase A to F and underscore.
 */
package de.brametor.mailarchive.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JournalReaderTools {

    /**
     * A null reader gives an empty Optional. Otherwise the reader is consumed up to and including
     * the matching line and is left open.
     */
    public static Optional<String> getFirstBennoIdInJournal(final BufferedReader journal) throws IOException {
        
        if (journal!=null){
            return findBennoIdInBufferedReader(journal);
        } 
        return Optional.empty();
        
        }
    
        
       private static Optional<String> findBennoIdInBufferedReader(final BufferedReader journal) throws IOException {

        // Any line that matches this year form also matches the bare form. The bare pattern
        // therefore decides, and the returned text never includes the year prefix.
        final String bennoYearIdRegex = "\\d{4}:[0-9_A-F]{60,70}";
        // The quantifier is greedy, so a longer run yields its first 70 characters.
        final String bennoIdRegex = "[0-9_A-F]{60,70}";
        final Pattern bennoIdPattern = Pattern.compile(bennoIdRegex);
        final Pattern bennoYearIdPattern = Pattern.compile(bennoYearIdRegex);
        String journalLine = null;
        while ((journalLine = journal.readLine()) != null) {
            final Matcher bennoIdMatches = bennoIdPattern.matcher(journalLine);
            final Matcher bennoYearIdMatches = bennoYearIdPattern.matcher(journalLine);
            if (bennoIdMatches.find() || bennoYearIdMatches.find()) {
                return Optional.ofNullable(bennoIdMatches.group());
            }
        }
       return Optional.empty();
    }
    
}
