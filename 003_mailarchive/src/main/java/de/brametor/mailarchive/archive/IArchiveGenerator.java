/*
 * Contract for a named collection of archives: lookup by name, document handling and maintenance
 * over all of them, user lookups for logins, and run-time reconfiguration.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;
import de.brametor.mailarchive.config.ConfiguredArchiveGeneratorConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.util.Collection;
import java.util.Map;

public interface IArchiveGenerator {

  /**
   * Throws ArchiveNotFoundException for an unknown name rather than returning null.
   */
  IArchive getArchive(String name) throws ArchiveNotFoundException;

  Benno getBenno();

  void addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException;

  boolean doesMatch(MailDocument document);

  boolean updateIndex();

  boolean rebuildIndex();

  boolean checkIntegrity();

  boolean checkConsistency();

  boolean optimizeIndex();

  boolean optimizeRepository();

  void close();

  Iterable<IArchive> getArchives();

  String getIdentifier();

  /**
   * Takes the full login name; in AbstractMapArchiveGenerator the archive part after '@' is split
   * off here before reaching an archive.
   */
  IBennoUserIdentity loadUser(
      IBennoUserIdentityService identityService, 
      String username);

  Collection<IBennoUserIdentity> loadUsers(
      IBennoUserIdentityService identityService);

  /**
   * In AbstractMapArchiveGenerator this is the live map itself.
   */
  Map<String, IArchive> getArchiveMapFK();

  void configure(ConfiguredArchiveGeneratorConfig config);

}
