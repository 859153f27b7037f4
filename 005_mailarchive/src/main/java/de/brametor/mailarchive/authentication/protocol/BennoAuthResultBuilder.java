/*
 * Fluent collector for the parts of one authentication answer: every with method stores its
 * argument and returns the same builder, so calls chain in any order.
 */
package de.brametor.mailarchive.authentication.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what the authentication program answers for one login.
 */
public class BennoAuthResultBuilder {

    /**
     * List values accumulate in call order and keep duplicates, so two withRole calls with the
     * same name give two entries.
     */
    private final List<String> archives = new ArrayList<>();
    private final List<String> roles = new ArrayList<>();
    private final List<String> emails = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<BennoAuthError> errors = new ArrayList<>();
    /**
     * Single values are overwritten, so the last call wins; strings that are never set stay null.
     */
    private String displayName;
    private String userId;
    /**
     * Both flags start false until withValid or withBroken sets them.
     */
    private boolean valid;
    private boolean broken;
    private String restUser;
    private String restUrl;
    private String restPassword;

    public BennoAuthResultBuilder withArchive(String archive) {
        archives.add(archive);
        return this;
    }

    public BennoAuthResultBuilder withRole(String role) {
        roles.add(role);
        return this;
    }

    public BennoAuthResultBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public BennoAuthResultBuilder withEmail(String email) {
        emails.add(email);
        return this;
    }

    public BennoAuthResultBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public BennoAuthResultBuilder withWarning(String warning) {
        warnings.add(warning);
        return this;
    }

    public BennoAuthResultBuilder withValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public BennoAuthResultBuilder withBroken(boolean broken) {
        this.broken = broken;
        return this;
    }

    public BennoAuthResultBuilder withRestUser(String restUser) {
        this.restUser = restUser;
        return this;
    }

    public BennoAuthResultBuilder withRestUrl(String restUrl) {
        this.restUrl = restUrl;
        return this;
    }

    public BennoAuthResultBuilder withRestPassword(String restPassword) {
        this.restPassword = restPassword;
        return this;
    }

    /**
     * Errors accumulate like the other lists, each kept as the given object.
     */
    public BennoAuthResultBuilder withError(BennoAuthError error) {
        errors.add(error);
        return this;
    }
}
