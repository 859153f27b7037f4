/*
 * Authenticates users from an XML file that the Simple XML Persister parses into an AuthXml. The
 * constructor only checks the file; parsing waits until the first lookup. loadUser and loadUsers
 * reparse the file on each call, while getUser reuses the cached AuthXml, which loadAuthXml
 * replaces only after a successful read. Each user found becomes an identity built by the given
 * IBennoUserIdentityService from its name, password and roles.
 */
package de.brametor.mailarchive.authentication;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;

/**
 * this authenticator reads a file with a given syntax ({@link AuthXml}) into memory an keep it there
 *
 */
public class FSXmlAuthenticator extends AbstractAuthenticator {

    private static final Logger LOGGER = LogManager.getLogger(FSXmlAuthenticator.class);
    private final IArchive archive;
    private final File file;
    /**
     * Last successfully parsed file contents; null until a read succeeds, and a failed reread
     * keeps the previous value.
     */
    private AuthXml authXml = null;

    /**
     * Loads only while nothing is cached, so after one successful read later edits to the file are
     * not seen here.
     */
    private AuthXml getAuthXml() {
        if (authXml == null) {
            loadAuthXml();
        }
        return authXml;
    }

    /**
     * Throws ArchiveException when the file is null, missing or unreadable; the contents are not
     * parsed yet.
     */
    public FSXmlAuthenticator(final IArchive archive, final File file) throws ArchiveException {
        this.archive = archive;
        this.file = file;
        if (this.file == null) {
            throw new ArchiveException(this.archive, "Authentication file must not be null");
        }
        if (!this.file.exists()) {
            throw new ArchiveException(this.archive,
                    "Authentication file \"" + this.file.getAbsolutePath() + "\" does not exist");
        }
        if (!this.file.canRead()) {
            throw new ArchiveException(this.archive,
                    "Authentication file \"" + this.file.getAbsolutePath() + "\" is not readable");
        }
    }

    /**
     * A new Persister per call; TreeStrategy reads class names from the "type" attribute and array
     * lengths from the "count" attribute.
     */
    private static Persister getPersister() {
        return new Persister(new TreeStrategy("type", "count"));
    }

    /**
     * Rereads the whole file; parse errors are logged, not thrown, and the result is then the
     * older cached AuthXml, or null if no read ever succeeded.
     */
    private AuthXml loadAuthXml() {
        if (file == null) {
            LOGGER.error("Authenticationfile must not be null");
        } else {
            try {
                authXml = getPersister().read(AuthXml.class, this.file);
            } catch (Exception ex) {
                LOGGER.error("Error reading Authenticationfile \"" + this.file.getAbsolutePath() + "\"", ex);
            }
        }
        return authXml;
    }

    private void saveAuthXml() {
        if (file == null) {
            LOGGER.error("Authenticationfile must not be null");
        } else {
            try {
                getPersister().write(authXml, this.file);
            } catch (Exception ex) {
                LOGGER.error("Error writing Authenticationfile \"" + this.file.getAbsolutePath() + "\"", ex);
            }

        }
    }

    /**
     * Rereads the file on each call so edits apply at once; returns null when the user is unknown
     * or inactive, or when no read has ever succeeded.
     */
    @Override
    public IBennoUserIdentity loadUser(final IArchive archive, final IBennoUserIdentityService identityService,
            final String postfix,
            final String username) {
        IBennoUserIdentity userIdentity = null;
        final AuthXml xml = loadAuthXml();
        final AuthXmlUser user = xml == null ? null : xml.getUser(username);
        // A user marked active="false" cannot log in.
        if (user != null && user.active) {
            String fullUsername = username;
            if (postfix != null) {
                fullUsername = username + "@" + postfix;
            }
            Collection<String> roleCollection = new ArrayList<>();
            user.addRoles(roleCollection);
            final String[] roles = roleCollection.toArray(new String[roleCollection.size()]);
            userIdentity = identityService.newUserIdentity(archive, fullUsername, user.password, roles);
        }
        return userIdentity;
    }

    /**
     * Builds the identity the same way as loadUser, but from the cached AuthXml and without the
     * active check, so inactive users are returned too.
     */
    public IBennoUserIdentity getUser(final IArchive archive, final IBennoUserIdentityService identityService,
            final String postfix,
            final String username) {
        IBennoUserIdentity userIdentity = null;
        final AuthXml xml = getAuthXml();
        final AuthXmlUser user = xml == null ? null : xml.getUser(username);
        if (user != null) {
            String fullUsername = username;
            if (postfix != null) {
                fullUsername = username + "@" + postfix;
            }
            Collection<String> roleCollection = new ArrayList<>();
            user.addRoles(roleCollection);
            final String[] roles = roleCollection.toArray(new String[roleCollection.size()]);
            userIdentity = identityService.newUserIdentity(archive, fullUsername, user.password, roles);
        }
        return userIdentity;
    }

    /**
     * The loadAuthXml call refreshes the cache, so each getUser below reads the same freshly
     * parsed contents; if no read ever succeeded the list is empty.
     */
    @Override
    public Collection<IBennoUserIdentity> loadUsers(final IArchive archive,
            final IBennoUserIdentityService identityService, final String postix) {
        final Collection<IBennoUserIdentity> userIdentities = new ArrayList<>();
        final AuthXml xml = loadAuthXml();
        if (xml == null) {
            return userIdentities;
        }
        Set<String> users = xml.getUsers();
        for (String user : users) {
            userIdentities.add(getUser(archive, identityService, postix, user));
        }
        return userIdentities;
    }
}
