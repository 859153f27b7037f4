/*
 * Base class for archives. It holds the identifier, the owning Benno, the read-only flag, a match
 * condition built from configuration, an optional authenticator and the mail services that feed
 * the archive. configure runs from the constructor and again on reload. It rebuilds the condition
 * and, for writable archives only, recreates directory-watch services through the Spring context
 * and registers this archive as their listener. doesMatch asks the condition, user lookups go to
 * the authenticator, and close destroys the services.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.authentication.IAuthenticator;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;
import de.brametor.mailarchive.condition.AbstractCondition;
import de.brametor.mailarchive.condition.ConditionFactory;
import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.config.DirectoryWatchConfig;
import de.brametor.mailarchive.config.IDirectoryWatchConfig;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.mailservice.DirectoryWatchService;
import de.brametor.mailarchive.mailservice.IMailService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractArchive implements IArchive {

	private final Logger LOGGER = LogManager.getLogger(AbstractArchive.class);

	private final String identifier;
	private final Benno benno;
	private AbstractCondition condition;
	private final boolean readOnly;
	private boolean running = false;
	private IAuthenticator authenticator = null;
	/**
	 * Owned by this archive: the services are stopped and replaced in addMailServices when their
	 * count changes, and destroyed in close.
	 */
	protected List<IMailService> services = new ArrayList<>();

	public AbstractArchive(final Benno benno, final ContainerArchiveConfig config, final String identifier, final boolean readOnly) throws ArchiveException {
		this.benno = benno;
		this.identifier = identifier;
		this.readOnly = readOnly;
		// configure runs here, before any subclass constructor assigns its own fields, so an
		// override of configure sees those fields unset during construction.
		running = true;
		configure(config);
	}

	/**
	 * A read-only archive gets a new condition on each call but never starts services.
	 */
	@Override
	public void configure(final ContainerArchiveConfig config) throws ConfigurationException {
		condition = getCondition(config.getCondition());
		if(!readOnly) {
			// Only services created in this call get the listener. When the count is unchanged the
			// returned list is empty and the old services keep running with their old settings.
			// For example, two watched directories replaced by two others leave the old pair
			// running, while going from two to three stops both and builds three.
			final List<IMailService> mailServices = addMailServices(config.getServices());
			for(final IMailService iMailService : mailServices)
				iMailService.addMailListener(this);
		}
	}

	private List<IMailService> addMailServices(final List<DirectoryWatchConfig> services) {
		final List<IMailService> newServices = new ArrayList<>();
		// Change is detected by list size alone.
		if(services.size() != this.services.size()) {
			LOGGER.info("reloading services (number of services changed)");
			final Iterator<IMailService> serviceIterator = this.services.iterator();
			while(serviceIterator.hasNext()) {
				serviceIterator.next().stop();
				// Removing through the iterator clears the list while iterating without a
				// ConcurrentModificationException.
				serviceIterator.remove();
			}
			for(final IDirectoryWatchConfig serviceConfig : services) {
				// getBean with an explicit argument hands serviceConfig to the bean's
				// construction; the host registration result is not kept.
				final IMailService service = benno.getContext().getBean(DirectoryWatchService.class, serviceConfig);
				this.services.add(service);
				benno.registerService(service);
				newServices.add(service);
			}
		}
		return newServices;
	}

	private AbstractCondition getCondition(final ConditionOrConfig config) {
		return ConditionFactory.createCondition(config);
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public final boolean doesMatch(final MailMetaData metaData) {
		return condition.matches(metaData);
	}

	@Override
	public final boolean isReadOnly() {
		return readOnly;
	}

	public final boolean isRunning() {
		return running;
	}

	@Override
	public String getState() {
		// Example: a running read-only archive reports "running, readonly", a writable one just
		// "running".
		return (isRunning() ? "running" : "not running") + (isReadOnly() ? ", readonly" : "");
	}

	public final Benno getBenno() {
		return benno;
	}

	@Override
	public final IArchive getArchive() {
		return this;
	}

	public final IContainer getContainer() {
		return null;
	}

	@Override
	public IBennoUserIdentity loadUser(final IBennoUserIdentityService identityService, final String postfix, final String username) {
		IBennoUserIdentity userIdentity = null;
		if(authenticator != null)
			userIdentity = authenticator.loadUser(this, identityService, postfix, username);
		return userIdentity;
	}

	@Override
	public Collection<IBennoUserIdentity> loadUsers(final IBennoUserIdentityService identityService, final String postfix) {
		Collection<IBennoUserIdentity> userIdentities = null;
		if(authenticator != null)
			userIdentities = authenticator.loadUsers(this, identityService, postfix);
		return userIdentities;
	}

	public IAuthenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(final IAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override
	public IContainerGenerator getContainerGenerator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		for(final IMailService service : services)
			service.destroy();
	}

}
