/*
 * Contract for one archive: a mail listener and box holder that decides by mail metadata whether a
 * mail belongs to it, stores and removes documents, and can be reconfigured at run time. It also
 * loads user identities for logins, where the postfix given by the generator is "" for a fixed
 * authentication archive or "@" plus the archive name. ArchiveResult lists the outcomes of handing
 * a mail to an archive.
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

  @Override
  String getIdentifier();

  @Override
  boolean isReadOnly();

  @Override
  ArchivedMailDocument addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

  @Override
  RemovedMailDocument removeDocument(MailDocument document, String reason) throws ArchiveException, IOException, FailedArchivingException, NonFailingArchivingException;

  /**
   * True when the mail's metadata fits this archive's condition.
   */
  boolean doesMatch(MailMetaData metaData);

  boolean optimizeIndex();

  @Override
  void close();

  /**
   * Short human-readable status text, such as "running, readonly" in AbstractArchive.
   */
  String getState();

  /**
   * Applies a new config to a live archive without recreating it.
   */
  void configure(ContainerArchiveConfig config) throws ConfigurationException;

  /**
   * Returns the identity for username, or null when it cannot be loaded; postfix is the suffix the
   * generator stripped from the login name.
   */
  IBennoUserIdentity loadUser(
      IBennoUserIdentityService identityService, 
      String postfix,
      String username);

  Collection<IBennoUserIdentity> loadUsers(
      IBennoUserIdentityService identityService, 
      String postfix);

  IContainerGenerator getContainerGenerator();

  /**
   * Possible outcomes when a mail is offered to an archive: stored, failed, already present, or
   * not selected by the condition.
   */
  public static enum ArchiveResult {

    SUCCESS,
    FAILURE,
    DUPLICATE,
    NO_MATCH
  }
}
