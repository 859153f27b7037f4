/*
 * Contract for one archive: a mail listener and box holder that stores and removes documents and
 * decides from metadata whether a mail belongs to it. It reports its identifier, read-only flag
 * and state. It can be reconfigured in place, optimise its index, resolve users for a
 * caller-supplied postfix, expose its container generator and be closed.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;
import java.util.Collection;

public interface IArchive extends IMailListener, IBoxHolder {

	enum ArchiveResult {
		SUCCESS, FAILURE, DUPLICATE, NO_MATCH
	}

	@Override
	String getIdentifier();

	@Override
	boolean isReadOnly();

	@Override
	ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

	@Override
	RemovedMailDocument removeDocument(MailDocument bennoMessage) throws ArchiveException, IOException, FailedArchivingException,
			NonFailingArchivingException;

	boolean doesMatch(MailMetaData metaData);

	boolean optimizeIndex();

	@Override
	void close();

	String getState();

	void configure(ContainerArchiveConfig config) throws ConfigurationException;

	IBennoUserIdentity loadUser(IBennoUserIdentityService identityService, String postfix, String username);

	Collection<IBennoUserIdentity> loadUsers(IBennoUserIdentityService identityService, String postfix);

	IContainerGenerator getContainerGenerator();

}
