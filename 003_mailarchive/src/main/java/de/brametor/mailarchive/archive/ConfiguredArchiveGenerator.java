/*
 * Generator that turns a configuration's list of container archive configs into live archives held
 * in the inherited map. Construction and configure both call updateArchives, which reconfigures
 * archives whose identifier is already known, creates the ones that are new, and closes and
 * removes those no longer listed. The read-only flag given at construction is applied to every
 * archive it creates.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerArchive;
import de.brametor.mailarchive.config.ConfiguredArchiveGeneratorConfig;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class ConfiguredArchiveGenerator extends AbstractMapArchiveGenerator
{
  private static final Logger LOGGER = Logger.getLogger(ConfiguredArchiveGenerator.class);
  
  private final boolean readOnly;
  
  
  public ConfiguredArchiveGenerator(Benno benno, ConfiguredArchiveGeneratorConfig config, boolean readOnly)
  {
    super(benno);
    this.readOnly = readOnly;
    // The map starts empty, so on this first call every configured archive is created.
    updateArchives(config, readOnly);
  }

  /**
   * Example: held {a, b}, configured [b, c]: b is reconfigured, c is created, a is closed and
   * removed. Leftovers are collected in a separate set first, so removing them from the map does
   * not disturb the loop over that set.
   */
  private void updateArchives(ConfiguredArchiveGeneratorConfig config, boolean readOnly)
  {
    Set<String> unconfiguredArchives = new HashSet<>();
    unconfiguredArchives.addAll(getArchiveMap().keySet());
    for ( ContainerArchiveConfig archiveConfig : config.getArchives() ) {
      try {
        String identifier = archiveConfig.getIdentifier();
        if (getArchiveMap().containsKey(identifier)) {
          // An archive listed in the config is never closed, even if reconfiguring it fails.
          unconfiguredArchives.remove(identifier);
          IArchive archive = getArchiveMap().get(identifier);
          archive.configure(archiveConfig);
        } else {
          addArchive(identifier, getArchive(archiveConfig, getBenno(), readOnly));
        }
      } catch (ArchiveException ex) {
        // The failed archive is skipped and the remaining configs are still processed; for a new
        // identifier nothing is added.
        LOGGER.error(ex);
      } catch (IOException ex) {
        LOGGER.error(ex);
        // An IOException ends the whole update, so archives after it are not processed and
        // leftovers are not removed.
        throw new RuntimeException(ex);
      }
    }
    for ( String identifier : unconfiguredArchives ) {
      IArchive archive = getArchiveMap().get(identifier);
      archive.close();
      removeArchive(identifier);
    }
  }

  private IArchive getArchive(ContainerArchiveConfig archiveConfig, Benno benno, boolean readOnly) throws ArchiveException, IOException {
    if ( archiveConfig instanceof ContainerArchiveConfig ) {
      ContainerArchiveConfig containerArchiveConfig = (ContainerArchiveConfig)archiveConfig;
      // Every archive built here is a ContainerArchive.
      return new ContainerArchive(benno, containerArchiveConfig, readOnly);
    }
    throw new RuntimeException("bad configuration");
  }

  @Override
  public boolean doesMatch(MailDocument document)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void addDocument(MailDocument document) throws FailedArchivingException, NonFailingArchivingException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean updateIndex()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean rebuildIndex()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean checkIntegrity()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean checkConsistency()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean optimizeIndex()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean optimizeRepository()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void close()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void configure(ConfiguredArchiveGeneratorConfig config)
  {
    // Reuses the read-only flag from construction, not a new one.
    updateArchives(config, readOnly);
  }
}
