/*
 * Archive generator that keeps its archives in a map keyed by identifier and routes user logins to
 * them. getArchive turns a missing key into ArchiveNotFoundException. The accessors return the
 * live map, so subclass changes through addArchive and removeArchive are visible to callers at
 * once. With an auth archive set, each login goes to that archive; otherwise the username must
 * read user@archive and is sent to the named archive.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractMapArchiveGenerator extends AbstractArchiveGenerator {

	private static final Logger LOGGER = LogManager.getLogger(AbstractMapArchiveGenerator.class);

	/**
	 * The second constructor stores the caller's map itself, so both share one map.
	 */
	private final transient Map<String, IArchive> archives;
	private String authArchive = null;

	protected final Map<String, IArchive> getArchiveMap() {
		return archives;
	}

	@Override
	public final Map<String, IArchive> getArchiveMapFK() {
		return archives;
	}

	@Override
	public final Iterable<IArchive> getArchives() {
		return archives.values();
	}

	public AbstractMapArchiveGenerator(final Benno benno) {
		super(benno);
		archives = new HashMap<>();
	}

	public AbstractMapArchiveGenerator(final Benno benno, final Map<String, IArchive> map, final String authArchive) {
		super(benno);
		archives = map;
		// Kept only if the map already holds that key; otherwise it stays null and logins use
		// user@archive routing. setAuthArchive does no such check.
		if(authArchive != null && archives.containsKey(authArchive))
			this.authArchive = authArchive;
	}

	@Override
	public final IArchive getArchive(final String name) throws ArchiveNotFoundException {
		final IArchive archive = archives.get(name);
		if(archive == null)
			throw new ArchiveNotFoundException(name);
		return archive;
	}

	protected final void addArchive(final String identifier, final IArchive archive) {
		archives.put(identifier, archive);
	}

	protected final void removeArchive(final String identifier) {
		archives.remove(identifier);
	}

	@Override
	public String getIdentifier() {
		// Example: archives a and b give "a, b" in HashMap iteration order, which is unspecified;
		// an empty map gives "no archive".
		StringBuilder archives = null;
		for(final IArchive archive : getArchives()) {
			if(archives == null)
				archives = new StringBuilder(32);
			else
				archives.append(", ");
			archives.append(archive.getIdentifier());
		}
		return archives == null ? "no archive" : archives.toString();
	}

	public String getAuthArchive() {
		return authArchive;
	}

	public void setAuthArchive(final String authArchive) {
		this.authArchive = authArchive;
	}

	@Override
	public IBennoUserIdentity loadUser(final IBennoUserIdentityService identityService, final String username) {
		IBennoUserIdentity userIdentity = null;
		if(authArchive != null) {
			IArchive archive = null;
			// A missing archive is caught here and only logged below, so the method returns null.
			try {
				archive = getArchive(authArchive);
			}
			catch(final ArchiveNotFoundException e) {
			}
			if(archive == null)
				LOGGER.info("Archive \"" + authArchive + "\" not found for authenitfication.");
			else
				userIdentity = archive.loadUser(identityService, "", username);
		}
		else {
			final int atPos = username.indexOf("@");
			if(atPos < 0) {
				LOGGER.info("No archive divider \"@\" found in username, username \"" + username + "\" invalid");
			}
			else {
				// The split is at the first "@": "alice@sales" gives archive "sales", user "alice"
				// and postfix "@sales", while "a@b@c" gives archive "b@c".
				final String archiveName = username.substring(atPos + 1);
				final String archiveUsername = username.substring(0, atPos);

				IArchive archive = null;
				try {
					archive = getArchive(archiveName);
				}
				catch(final ArchiveNotFoundException e) {
				}
				if(archive == null)
					LOGGER.info("Archive \"" + archiveName + "\" not found for authenitfication.");
				else
					userIdentity = archive.loadUser(identityService, "@" + archiveName, archiveUsername);
			}
		}
		return userIdentity;
	}

	@Override
	public Collection<IBennoUserIdentity> loadUsers(final IBennoUserIdentityService identityService) {
		final ArrayList<IBennoUserIdentity> useridentities = new ArrayList<>();
		for(final String archiveName : getArchiveMap().keySet()) {
			IArchive archive = null;
			try {
				archive = getArchive(archiveName);
			}
			catch(final ArchiveNotFoundException e) {
			}
			if(archive != null) {
				// authArchive, possibly null, is the postfix for every archive; null results are
				// skipped, so the returned list is never null but may be empty.
				final Collection<IBennoUserIdentity> archiveUsers = archive.loadUsers(identityService, authArchive);
				if(archiveUsers != null)
					useridentities.addAll(archiveUsers);
			}
		}
		return useridentities;
	}

	public Map<String, IArchive> getArchives_FK() {
		return archives;
	}

}
