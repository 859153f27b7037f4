/*
 * Archive with exactly one index, created from the index config after the base constructor has run
 * configure. The index is built with this archive as owner and the same read-only flag, and
 * optimizeIndex delegates to it.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.IndexFactory;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.index.IIndex;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractSingleIndexArchive extends AbstractArchive {
  
  private final IIndex index;
  
  private final Logger logger = Logger.getLogger(AbstractSingleIndexArchive.class);

  public AbstractSingleIndexArchive(
      Benno benno,
      ContainerArchiveConfig config,
      IIndexConfig index,
      String identifier, 
      boolean readOnly) throws ArchiveException, IOException
  {
    super(benno, config, identifier, readOnly);

    // Runs after super, so the index does not exist while configure executes; an IOException from
    // creation aborts construction.
    this.index = IndexFactory.createIndex(benno, index, this, readOnly);
  }

  public IIndex getIndex()
  {
    return index;
  }

  @Override
  public boolean optimizeIndex()
  {
    return getIndex().optimize();
  }

}
