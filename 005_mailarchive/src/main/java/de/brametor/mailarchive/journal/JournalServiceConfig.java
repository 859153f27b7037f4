/*
 * Immutable settings read by JournalChecksumService, created only through Builder because the
 * constructor is private. Each Builder setter rejects a non-positive size or a null value when it
 * is called, so build() copies values that were already checked. In the service, maxResponseSize
 * serves as the limit for the unpaged lookup and as the cap checked after collection. maxPageSize
 * bounds the limit of a paged request. timeout and threadPoolSize appear in the service's startup
 * log.
 */
package de.brametor.mailarchive.journal;

import java.time.Duration;
import java.util.Objects;

/**
 * Configuration class for JournalChecksumService operations.
 * Contains settings for resource limits, timeouts, pagination, and security.
 *
 */
public class JournalServiceConfig {

    private final int maxResponseSize;
    private final Duration timeout;
    private final int defaultPageSize;
    private final int maxPageSize;
    private final int threadPoolSize;
    private final String allowedBasePath;

    private JournalServiceConfig(Builder builder) {
        // The values are copied out of the builder, so changing the builder afterwards does not
        // affect a config that was already built.
        this.maxResponseSize = builder.maxResponseSize;
        this.timeout = builder.timeout;
        this.defaultPageSize = builder.defaultPageSize;
        this.maxPageSize = builder.maxPageSize;
        this.threadPoolSize = builder.threadPoolSize;
        this.allowedBasePath = builder.allowedBasePath;
    }

    /**
     * Creates a new builder for JournalServiceConfig.
     */
    public static Builder builder() {
        return new Builder();
    }

    public int getMaxResponseSize() {
        return maxResponseSize;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public int getDefaultPageSize() {
        return defaultPageSize;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public String getAllowedBasePath() {
        return allowedBasePath;
    }

    /**
     * Builder for JournalServiceConfig with sensible defaults.
     */
    public static class Builder {
        /**
         * The defaults for maxResponseSize and maxPageSize are both 10000, so a full page never
         * exceeds the cap. If maxPageSize were set to 20000 with the cap left at 10000, a request
         * with limit 15000 and 15000 matches would throw ResponseTooLargeException.
         */
        private int maxResponseSize = 10000;
        private Duration timeout = Duration.ofSeconds(30);
        private int defaultPageSize = 1000;
        private int maxPageSize = 10000;
        /**
         * This default is read from the runtime each time a Builder is created, not once per
         * class.
         */
        private int threadPoolSize = Runtime.getRuntime().availableProcessors();
        /**
         * The user.home system property is read when the Builder is created; the setter below
         * rejects null only when it is called explicitly.
         */
        private String allowedBasePath = System.getProperty("user.home");

        public Builder maxResponseSize(int maxResponseSize) {
            if (maxResponseSize <= 0) {
                throw new IllegalArgumentException("Max response size must be positive");
            }
            this.maxResponseSize = maxResponseSize;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = Objects.requireNonNull(timeout, "Timeout cannot be null");
            return this;
        }

        public Builder defaultPageSize(int defaultPageSize) {
            if (defaultPageSize <= 0) {
                throw new IllegalArgumentException("Page size must be positive");
            }
            this.defaultPageSize = defaultPageSize;
            return this;
        }

        public Builder maxPageSize(int maxPageSize) {
            // Zero is rejected here too, so the service's check limit <= maxPageSize always leaves
            // at least limit 1 valid.
            if (maxPageSize <= 0) {
                throw new IllegalArgumentException("Max page size must be positive");
            }
            this.maxPageSize = maxPageSize;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            if (threadPoolSize <= 0) {
                throw new IllegalArgumentException("Thread pool size must be positive");
            }
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder allowedBasePath(String allowedBasePath) {
            this.allowedBasePath = Objects.requireNonNull(allowedBasePath, "Allowed base path cannot be null");
            return this;
        }

        public JournalServiceConfig build() {
            return new JournalServiceConfig(this);
        }
    }
}
