/*
 * Injects a built-in system container into an already loaded configuration. It assembles a
 * container config with a fixed identifier, a domain-based OR condition, an index directory and a
 * file-system repository with yearly rotation, all under one base directory. addSystemContainer
 * then places it first in the first archive's container list and adds a system recipient header
 * name to that archive's parsers. The configuration must hold at least one archive.
 */
package de.brametor.mailarchive.archive.container;

import com.google.common.collect.Lists;

import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.config.BoxGeneratorConfig;
import de.brametor.mailarchive.config.ConditionMailDomainConfig;
import de.brametor.mailarchive.config.ConditionOrConfig;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.config.ContainerConfig;
import de.brametor.mailarchive.config.DirectoryWatchConfig;
import de.brametor.mailarchive.config.FSBoxStorageConfig;
import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.config.IConditionConfig;
import de.brametor.mailarchive.config.LuceneIndexConfig;
import de.brametor.mailarchive.config.RotationInterval;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemContainer {
    private static final Logger LOGGER = LogManager.getLogger( SystemContainer.class );

    public static void addSystemContainer( BennoConfig config ) {
        ContainerConfig containerConfig = new ContainerConfig();
        containerConfig.condition = createDomainCondition();
        containerConfig.identifier = "SYSDATA";
        // Default base directory, replaced by an environment variable when set. Both the index and
        // repo directories are placed beneath it.
        String systemContainerBaseDir = "/srv/benno/system/SYSDATA";
        if( System.getenv( "BENNO_SYSTEM_ARCHIVE_DIR" ) != null ) {
            systemContainerBaseDir = System.getenv( "BENNO_SYSTEM_ARCHIVE_DIR" );
        }
        LuceneIndexConfig indexConfig = new LuceneIndexConfig();
        indexConfig.directory = systemContainerBaseDir + File.separator + "index";
        indexConfig.indexCommitTimeout = 30;
        indexConfig.indexTimeout = 30;
        BoxGeneratorConfig boxGenerator = new BoxGeneratorConfig();
        // Boxes and their journals both rotate yearly.
        boxGenerator.setRotation( RotationInterval.YEARLY );
        BoxConfig boxConfig = new BoxConfig();
        FSBoxStorageConfig storageConfig = new FSBoxStorageConfig();
        storageConfig.setDriver( "fs" );
        storageConfig.setDirLength( 2 );
        storageConfig.setSubdirs( 3 );

        boxConfig.setBoxStorageConfig( storageConfig );
        boxConfig.setJournalConfig( new FSJournalConfig( RotationInterval.YEARLY ) );
        boxGenerator.boxConfigTemplate = boxConfig;
        boxGenerator.setDirectory( systemContainerBaseDir + File.separator + "repo" );
        containerConfig.boxGenerator = boxGenerator;
        containerConfig.index = indexConfig;

        List<ContainerArchiveConfig> archives = config.archiveGenerator.archives;
        // Inserted at position 0, ahead of the containers from the configuration. An empty
        // archives list makes next() throw NoSuchElementException.
        archives.iterator().next().containergenerator.containers.add( 0, containerConfig );

        for( DirectoryWatchConfig watchConfig : archives.iterator().next().services ) {
            // The header name goes to the front of the recipient list of every service parser in
            // the first archive.
            watchConfig.parser.recipients.add( 0, "X-BENNO-System-Recipient" );
        }
    }

    private static ConditionOrConfig createDomainCondition() {
        ConditionMailDomainConfig mailDomainConfig = new ConditionMailDomainConfig();
        mailDomainConfig.domain = "sys.vendor.example";
        mailDomainConfig.matchCc = true;
        mailDomainConfig.matchFrom = true;
        mailDomainConfig.matchSender = true;
        mailDomainConfig.matchRecipient = true;
        mailDomainConfig.matchTo = true;
        // A single mail-domain condition wrapped in an OR. It matches addresses of that domain in
        // From, Sender, To, Cc or the recipients.
        ConditionOrConfig condition = new ConditionOrConfig();
        condition.conditions = Lists.newArrayList( new IConditionConfig[]{ mailDomainConfig } );
        return condition;
    }
}
