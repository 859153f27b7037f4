/*
 * Builds the configuration of an extra container named SYSDATA and registers it in the first
 * archive of the given configuration, ahead of that archive's existing containers.
 * addSystemContainer puts together a Lucene index and a box generator whose boxes are stored on
 * the file system and keep yearly journals, both under one base directory. createDomainCondition
 * supplies the rule that routes mail into this container. The method also puts a recipient header
 * name at the front of the parser settings of every service of that first archive.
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

import org.apache.log4j.Logger;

/**
 * create a System container holding system messages.
 * 
 */
public class SystemContainer {

	private static final Logger LOGGER = Logger.getLogger(SystemContainer.class);


	/**
	 * Changes the passed configuration in place. The archive list must hold at least one entry, or
	 * iterator().next() throws NoSuchElementException.
	 */
	public static void addSystemContainer(BennoConfig bennoconfig) {
		ContainerConfig containerconfig = new ContainerConfig();
		containerconfig.condition = createDomainCondition();
		containerconfig.identifier = "SYSDATA";
		String baseDir = "/srv/benno/system/SYSDATA";
		// When the environment variable is set it replaces the default base directory; for a value
		// D the index goes to D/index and the boxes to D/repo.
		if (System.getenv("BENNO_SYSTEM_ARCHIVE_DIR") != null) {
			baseDir = System.getenv("BENNO_SYSTEM_ARCHIVE_DIR");
		}
		
		LuceneIndexConfig indexConfig = new LuceneIndexConfig();
		indexConfig.directory = baseDir + File.separator + "index";
		
		BoxGeneratorConfig boxGenerator = new BoxGeneratorConfig();
		boxGenerator.setRotation(RotationInterval.YEARLY);
		
		BoxConfig bc = new BoxConfig();
		FSBoxStorageConfig boxStorageConfig = new FSBoxStorageConfig();
		boxStorageConfig.setDriver("fs");
		boxStorageConfig.setDirLength(2);
		boxStorageConfig.setSubdirs(3);
		bc.setBoxStorageConfig(boxStorageConfig); 
	
		FSJournalConfig journalConfig = new FSJournalConfig(RotationInterval.YEARLY);
		bc.setJournalConfig(journalConfig);
		boxGenerator.boxConfigTemplate = bc;
		boxGenerator.setDirectory(baseDir + File.separator + "repo");
		containerconfig.boxGenerator = boxGenerator;
		containerconfig.index = indexConfig;
		List<ContainerArchiveConfig> archiveConfigs = bennoconfig.archiveGenerator.archives;
		// Index 0 places this container before all containers already configured for the first
		// archive.
		archiveConfigs.iterator().next().containergenerator.containers.add(0, containerconfig);

		// add system recipient header to all services of the first archive
		for (DirectoryWatchConfig service : archiveConfigs.iterator().next().services) {
			service.parser.recipients.add(0, "X-BENNO-System-Recipient");
		}
	}
	
	private static ConditionOrConfig createDomainCondition() {
		// match mails of the system domain in any address field
		ConditionMailDomainConfig conditionMail = new ConditionMailDomainConfig();
		conditionMail.domain = "system.records.example";
		conditionMail.matchCc = true;
		conditionMail.matchFrom = true;
		conditionMail.matchSender = true;
		conditionMail.matchRecipient = true;
		conditionMail.matchTo = true;
		
		ConditionOrConfig condition = new ConditionOrConfig();
		// The single domain condition, which checks the From, Sender, To, Cc and recipient fields,
		// is wrapped in an OR condition, the type assigned to the container's condition field.
		condition.conditions = Lists.newArrayList(((IConditionConfig)conditionMail));
		return condition;
	}
	
}
