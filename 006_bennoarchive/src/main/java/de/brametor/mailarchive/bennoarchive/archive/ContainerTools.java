/*
 * Finds mail-archive containers across the archives configured for a Benno instance, opened
 * read-only. getContainer searches the archives in order and returns the first container found for
 * an identifier; getContainerList collects all containers except SYSDATA, resolving each again
 * through getContainer.
 */
package de.brametor.mailarchive.bennoarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;

import java.util.HashMap;
import java.util.Map;

public class ContainerTools {
	
	final static boolean readOnly = true;
	
	public static IContainer getContainer(String searchContainer, Benno benno) throws ContainerNotFoundException {
		BennoConfig config = benno.getConfig();
		IContainer myContainer = null;;
		
		for(IArchive aktArchive : new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), readOnly).getArchives()) {
			IContainerGenerator containerGen = aktArchive.getContainerGenerator();
			
			try {
				myContainer = containerGen.getContainer(searchContainer);
			} catch (Exception searchEx) {
				continue;
			}
			// Stops at the first generator that returns; a null result then raises
			// ContainerNotFoundException.
			break;
		}
		if (myContainer == null )
			throw new ContainerNotFoundException(searchContainer);
		
		return myContainer;
	}

	public static Map<String, IContainer> getContainerList(Benno benno) throws Exception {
		Map<String, IContainer> containerList = new HashMap<String, IContainer>();
		BennoConfig config = benno.getConfig();
		
		for(IArchive aktArchive : new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), readOnly).getArchives()) {
			IContainerGenerator containerGen = aktArchive.getContainerGenerator();
			
			try {
				for (IContainer container : containerGen.getContainers()) {
					if(container.getIdentifier().equals("SYSDATA")) continue;
					// Re-resolving by identifier maps duplicate identifiers to the first archive's
					// container.
					containerList.put(container.getIdentifier(), ContainerTools.getContainer(container.getIdentifier(), benno));
				}
			} catch (Exception ex) {
				// Any failure, including a missing container, surfaces as this plain Exception.
				throw new Exception("Unexcpeted excpetion: ");
			}

		}
		return containerList;
	}
}
