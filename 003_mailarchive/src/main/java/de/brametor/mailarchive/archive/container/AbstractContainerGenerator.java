/*
 * Base for container generators that holds the archive they were built for; getBenno is always
 * resolved through that archive, and subclasses cannot override either accessor.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;

public abstract class AbstractContainerGenerator implements IContainerGenerator
{
    private final IArchive archive;

    public AbstractContainerGenerator(IArchive archive)
    {
        this.archive = archive;
    }

    @Override
    public final Benno getBenno()
    {
        return getArchive().getBenno();
    }

    @Override
    public final IArchive getArchive()
    {
        return archive;
    }
}
