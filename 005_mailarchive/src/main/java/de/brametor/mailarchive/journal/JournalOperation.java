package de.brametor.mailarchive.journal;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Journal operation types representing different status values in journal entries.
 */
public enum JournalOperation {
    ARCHIVED("archived"),
    REPO_DELETE("repodelete"),
    DUPLICATE("duplicate"),
    INDEX_DELETE("indexdelete"),
    START("start"),
    BOX_CLOSED("box closed"),
    UNKNOWN("unknown");

    private final String keyword;
    /**
     * Lines are lowercased before matching, so only lowercase hex is needed. The pattern finds any
     * run of 66 hex characters, including one inside a longer run.
     */
    private static final Pattern CHECKSUM_PATTERN = Pattern.compile("[0-9a-f]{66}");
    private static final String SUCCESS_TOKEN = "(success)";

    JournalOperation(String keyword) {
        // Keywords are stored lowercased so they can be compared directly with the lowercased
        // line. Locale.ROOT avoids locale-specific case mapping.
        this.keyword = keyword.toLowerCase(Locale.ROOT);
    }

    /**
     * Determines the operation type from a journal line using boundary checking.
     *
     * When the line contains "(success)", it is only treated as ARCHIVED if the
     * "archived" keyword appears between "(success)" and the next checksum/quote boundary.
     *
     * @param line the journal line to analyze
     * @return the corresponding JournalOperation, or UNKNOWN if no operation found
     */
    public static JournalOperation fromLine(String line) {
        if (line == null) {
            return UNKNOWN;
        }

        String lowerLine = line.toLowerCase(Locale.ROOT);

        // "archived" present without "(success)"
        if (lowerLine.contains(ARCHIVED.keyword) && !lowerLine.contains(SUCCESS_TOKEN)) {
            return ARCHIVED;
        }

        // If "(success)" is present, only treat as ARCHIVED when "archived" appears between "(success)" and the next checksum/quote
        if (lowerLine.contains(ARCHIVED.keyword) && lowerLine.contains(SUCCESS_TOKEN) && archivedBetweenSuccessAndChecksum(lowerLine)) {
            return ARCHIVED;
        }

        // Check other operations (excluding ARCHIVED which was handled above)
        for (JournalOperation op : values()) {
            if (op != ARCHIVED && lowerLine.contains(op.keyword)) {
                return op;
            }
        }

        return UNKNOWN;
    }

    private static boolean archivedBetweenSuccessAndChecksum(String lowerLine) {
        int successIdx = lowerLine.indexOf(SUCCESS_TOKEN);
        if (successIdx < 0) {
            return false;
        }
        int boundaryIdx = findBoundaryIndex(lowerLine, successIdx + SUCCESS_TOKEN.length());
        // With no checksum or quote after "(success)", there is no closed span, so the line is
        // never treated as ARCHIVED this way.
        if (boundaryIdx < 0) {
            return false;
        }
        int searchIdx = successIdx + SUCCESS_TOKEN.length();
        while (true) {
            int archivedIdx = lowerLine.indexOf(ARCHIVED.keyword, searchIdx);
            if (archivedIdx < 0) {
                return false;
            }
            if (archivedIdx >= boundaryIdx) {
                return false;
            }
            if (isWholeWord(lowerLine, archivedIdx, ARCHIVED.keyword.length())) {
                return true;
            }
            // The search goes on past a partial-word hit, because a later whole-word "archived"
            // may still come before the boundary.
            searchIdx = archivedIdx + ARCHIVED.keyword.length();
        }
    }

    /**
     * The boundary is whichever comes first after fromIndex: a checksum run or a double quote. It
     * is -1 when neither is found.
     */
    private static int findBoundaryIndex(String lowerLine, int fromIndex) {
        int checksumIdx = findFirstChecksumIndex(lowerLine, fromIndex);
        int quoteIdx = lowerLine.indexOf('"', fromIndex);
        if (checksumIdx >= 0 && quoteIdx >= 0) {
            return Math.min(checksumIdx, quoteIdx);
        }
        if (checksumIdx >= 0) {
            return checksumIdx;
        }
        return quoteIdx;
    }

    private static int findFirstChecksumIndex(String lowerLine, int fromIndex) {
        Matcher matcher = CHECKSUM_PATTERN.matcher(lowerLine);
        if (matcher.find(fromIndex)) {
            return matcher.start();
        }
        return -1;
    }

    private static boolean isWholeWord(String lowerLine, int start, int length) {
        int beforeIdx = start - 1;
        int afterIdx = start + length;
        // Only letters end a word, so "archived:" or "1archived" match while "unarchived" does
        // not.
        boolean beforeOk = beforeIdx < 0 || !Character.isLetter(lowerLine.charAt(beforeIdx));
        boolean afterOk = afterIdx >= lowerLine.length() || !Character.isLetter(lowerLine.charAt(afterIdx));
        return beforeOk && afterOk;
    }

    /**
     * Converts a status string to the corresponding operation type.
     *
     * @param status the status string
     * @return the corresponding JournalOperation, or UNKNOWN if not recognized
     */
    public static JournalOperation fromStatus(String status) {
        if (status == null) {
            return UNKNOWN;
        }

        // Spaces become underscores, so "box closed" maps to BOX_CLOSED. Only the joined spellings
        // "repodelete" and "indexdelete" are recognised for those two.
        return switch (status.toUpperCase(Locale.ROOT).replace(" ", "_")) {
        case "ARCHIVED" -> ARCHIVED;
        case "REPODELETE" -> REPO_DELETE;
        case "DUPLICATE" -> DUPLICATE;
        case "INDEXDELETE" -> INDEX_DELETE;
        case "START" -> START;
        case "BOX_CLOSED" -> BOX_CLOSED;
        default -> UNKNOWN;
        };
    }

    public String getKeyword() {
        return keyword;
    }
}
