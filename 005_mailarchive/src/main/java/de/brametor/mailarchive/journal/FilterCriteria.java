/*
 * Holds an optional checksum range, a set of checksums to skip and an offset/limit page window,
 * created directly or through the nested Builder. The range getters wrap null in Optional, so
 * callers test for presence instead of null. The exclusion set is never null once constructed. A
 * Builder whose offset and limit setters are not called yields offset 0 and limit 1000.
 */
package de.brametor.mailarchive.journal;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Filter and pagination criteria for checksum retrieval.
 *
 * Used to specify filtering and pagination parameters when
 * streaming checksums from journals.
 *
 */
public class FilterCriteria {

    private final String startChecksum;
    private final String endChecksum;
    private final Set<String> excludedChecksums;
    private final int offset;
    private final int limit;

    public FilterCriteria(String startChecksum, String endChecksum,
                          Set<String> excludedChecksums, int offset, int limit) {
        this.startChecksum = startChecksum;
        this.endChecksum = endChecksum;
        // A null set becomes the immutable empty set, so getExcludedChecksums can be used with
        // contains right away. A non-null set is stored as the same reference, not copied, so
        // later changes by the caller show through.
        this.excludedChecksums = excludedChecksums != null ? excludedChecksums : Collections.emptySet();
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * Creates a new builder for FilterCriteria.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Optional<String> getStartChecksum() {
        // Only null gives an empty Optional; a blank string such as "  " is returned as present.
        return Optional.ofNullable(startChecksum);
    }

    public Optional<String> getEndChecksum() {
        return Optional.ofNullable(endChecksum);
    }

    public Set<String> getExcludedChecksums() {
        return excludedChecksums;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Builder for FilterCriteria.
     */
    public static class Builder {
        private String startChecksum;
        private String endChecksum;
        private Set<String> excludedChecksums;
        /**
         * The offset and limit setters accept any int without a range check, so zero or negative
         * values reach FilterCriteria unchanged.
         */
        private int offset = 0;
        private int limit = 1000;

        public Builder startChecksum(String checksum) {
            this.startChecksum = checksum;
            return this;
        }

        public Builder endChecksum(String checksum) {
            this.endChecksum = checksum;
            return this;
        }

        public Builder excludedChecksums(Set<String> checksums) {
            this.excludedChecksums = checksums;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public FilterCriteria build() {
            // Each call creates a new FilterCriteria from the builder's current fields, so one
            // builder can produce several variants.
            return new FilterCriteria(startChecksum, endChecksum, excludedChecksums, offset, limit);
        }
    }
}
