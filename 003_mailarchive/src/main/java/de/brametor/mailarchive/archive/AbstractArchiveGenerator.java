/*
 * Shared base for archive generators that holds the Benno instance given at construction and
 * exposes it through a getter subclasses cannot override.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;

public abstract class AbstractArchiveGenerator implements IArchiveGenerator {

  private final Benno benno;

  public AbstractArchiveGenerator(Benno benno)
  {
    this.benno = benno;
  }
  
  @Override
  public final Benno getBenno()
  {
    return benno;
  }

}
