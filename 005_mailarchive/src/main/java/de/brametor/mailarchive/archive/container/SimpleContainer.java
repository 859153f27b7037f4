/*
 * Archives mail into one container. A condition built from configuration decides whether a
 * document belongs here, a box generator stores matching documents, and an optional index receives
 * each stored document. The nested Builder creates the box generator and the condition at once,
 * records index settings only when activateIndex is called, and build hands everything to the
 * private constructor. Adding and removing both check the condition first, then call the box
 * generator, then update the index with the generator's result. Documents that do not match are
 * rejected with NonFailingArchivingException rather than stored.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.BoxGeneratorFactory;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxGenerator;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.condition.AbstractCondition;
import de.brametor.mailarchive.condition.ConditionFactory;
import de.brametor.mailarchive.config.BoxGeneratorConfig;
import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.config.ISimpleContainerConfig;
import de.brametor.mailarchive.index.IIndex;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

public class SimpleContainer implements IBoxHolder, IContainer {
    private final Logger LOGGER = LogManager.getLogger(SimpleContainer.class);

    private final IBoxGenerator boxGenerator;

    private final IIndex index;

    private final String identifier;

    private final IArchive archive;

    private AbstractCondition condition;

    private final boolean readOnly;

    private final boolean isScidActive;

    /**
     * Copies the builder's values before the index is created, so IndexFactory, which receives
     * this container while it is still being constructed, already sees identifier, archive and the
     * other fields set.
     */
    private SimpleContainer(Builder simpleContainerBuilder) throws IOException, ArchiveException {
        this.readOnly = simpleContainerBuilder.readOnly;
        this.boxGenerator = simpleContainerBuilder.boxGenerator;
        this.archive = simpleContainerBuilder.archive;
        this.condition = simpleContainerBuilder.condition;
        this.identifier = simpleContainerBuilder.identifier;
        this.isScidActive = simpleContainerBuilder.isScidActive;
        // Without activateIndex on the builder the index stays null, and addDocument then skips
        // indexing.
        if( simpleContainerBuilder.containerWithIndex ) {
            this.index = IndexFactory.createIndex(simpleContainerBuilder.benno, simpleContainerBuilder.indexConfig, this, readOnly);
        } else {
            this.index = null;
        }
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public IBoxGenerator getBoxGenerator() {
        return boxGenerator;
    }

    @Override
    public final boolean doesMatch( MailMetaData metaData ) {
        return condition.matches( metaData );
    }

    @Override
    public final boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String getState() {
        // Returns a suffix meant to be appended to a status text, and an empty string for a
        // writable container.
        return isReadOnly() ? ", readonly" : "";
    }

    @Override
    public final IArchive getArchive() {
        return archive;
    }

    public final IContainer getContainer() {
        return this;
    }

    public IIndex getIndex() {
        return index;
    }

    @Override
    public boolean optimizeIndex() {
        return getIndex().optimize();
    }

    @Override
    public void configure( ContainerConfig container ) throws ConfigurationException {
        // Only a simple-container configuration is accepted. It reconfigures the box generator
        // first and then the index; any other ContainerConfig subtype raises
        // ConfigurationException naming this container.
        if( container instanceof ISimpleContainerConfig ) {
            ISimpleContainerConfig containerConfig = (ISimpleContainerConfig) container;
            boxGenerator.configure( containerConfig.getBoxGenerator() );
            index.configure( containerConfig.getIndex() );
        } else {
            throw new ConfigurationException( this, "wrong type of configuration for container " + getIdentifier() );
        }
    }

    @Override
    public boolean addRemoveRepoJournalEntry( RemovedMailDocument document ) throws FailedArchivingException {
        // Only documents matching this container's condition get a journal entry, yet the method
        // returns true whether or not they matched.
        if( doesMatch( document.getDocument().getMetaData() ) ) {
            boxGenerator.addRemoveRepoJournalEntry( document );
        }
        return true;
    }

    @Override
    public Directory getIndexPath() {
        return getIndex().getDirectory();
    }

    @Override
    public String getIndexPathString() {
        return getIndex().getIndexPathString();
    }

    @Override
    public ArchivedMailDocument addDocument( MailDocument document ) throws FailedArchivingException, NonFailingArchivingException {
        // A matching document goes to the box generator first, and only the ArchivedMailDocument
        // it returns is indexed, so storage precedes indexing. A null result means the generator
        // could not archive it; this is logged by hash and null is returned to the caller.
        if( doesMatch( document.getMetaData() ) ) {
            ArchivedMailDocument archivedMailDocument = boxGenerator.addDocument( document );
            if( getIndex() != null ) {
                if( archivedMailDocument != null ) {
                    getIndex().addDocument( archivedMailDocument );
                } else {
                    LOGGER.error( "Document not (re-added) to index, please see preceeding errors for cause: " + document.getMetaData().getHashHex() );
                }
            }
            return archivedMailDocument;
        }
        // Documents outside this container's condition end here, reported as a non-failing case
        // rather than as an archiving error.
        throw new NonFailingArchivingException( document, "Document does not match archiving criteria" );
    }

    @Override
    public RemovedMailDocument removeDocument( MailDocument document ) throws ArchiveException, FailedArchivingException, IOException, NonFailingArchivingException {
        RemovedMailDocument removedMailDocument = null;
        // Follows the same order as adding: the box generator removes the stored mail, and the
        // RemovedMailDocument it returns is what the index deletes. A null result is logged and
        // returned as null.
        if( doesMatch( document.getMetaData() ) ) {
            removedMailDocument = boxGenerator.removeDocument( document );
            if( removedMailDocument != null ) {
                getIndex().removeDocument( removedMailDocument );
            } else {
                LOGGER.error( "Document not removed from index, please see preceeding errors for cause: " + document.getMetaData().getHashHex() );
            }
            return removedMailDocument;
        }
        throw new NonFailingArchivingException( document, "Document does not match archiving criteria" );
    }

    @Override
    public void close() {
        getIndex().close();
    }

    @Override
    public String toString() {
        return this.getIdentifier() + " SimpleContainer";
    }

    @Override
    public IBox getBox( String boxName ) throws ArchiveException {
        return boxGenerator.getBox( boxName );
    }

    @Override
    public Version getIndexVersion() {
        return getIndex().getVersion();
    }

    @Override
    public boolean isScidActive() {
        return isScidActive;
    }

    /**
     * Collects container settings. Its constructor resolves the box generator and condition
     * immediately, so a box generator that cannot be created fails with ArchiveException before
     * build is ever called.
     */
    public static class Builder{
        private IBoxGenerator boxGenerator;
        private IIndex index;
        private String identifier;
        private IArchive archive;
        private AbstractCondition condition;
        private boolean readOnly;
        private boolean isScidActive;
        /**
         * Stays false unless activateIndex is called, in which case build creates an index from
         * benno and indexConfig.
         */
        private boolean containerWithIndex = false;
        private Benno benno;
        private IIndexConfig indexConfig;

        public Builder(IArchive archive, BoxGeneratorConfig boxGeneratorConfig,
                ConditionOrConfig condition, String identifier, boolean readOnly,
                boolean scidActive ) throws ArchiveException {
            this.archive = archive;
            this.boxGenerator = getBoxGenerator(archive, boxGeneratorConfig, readOnly);
            this.condition = getCondition( condition );
            this.identifier = identifier;
            this.readOnly = readOnly;
            this.isScidActive = scidActive;
        }

        /**
         * Enables indexing for the container about to be built and returns this builder for
         * chaining.
         */
        public Builder activateIndex( Benno benno, IIndexConfig config ) {
            this.containerWithIndex = true;
            this.indexConfig = config;
            this.benno = benno;
            return this;
        }

        /**
         * Each call creates a new container and, when indexing was activated, a new index through
         * IndexFactory.
         */
        public SimpleContainer build() throws IOException, ArchiveException {
            return new SimpleContainer(this);
        }

        private AbstractCondition getCondition(  ConditionOrConfig config ) {
            return ConditionFactory.createCondition( config );
        }

        private IBoxGenerator getBoxGenerator( IArchive archive, BoxGeneratorConfig iBoxGeneratorConfig, boolean readOnly ) throws ArchiveException {
            return BoxGeneratorFactory.createBoxGenerator( archive, iBoxGeneratorConfig, readOnly );
        }
    }



}
