package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;

/**
 * Helpers shared by the servlets.
 */
public class ServletTools {

	private ServletTools() {
	}

	/**
	 * Returns the container with this identifier from the first archive that holds it.
	 */
	public static IContainer getContainer(String containerName, Benno benno) throws ContainerNotFoundException {
		if (containerName != null && benno != null) {
			for (IArchive archive : benno.getArchives()) {
				try {
					return archive.getContainerGenerator().getContainer(containerName);
				} catch (ArchiveNotFoundException ex) {
					// try the next archive
				}
			}
		}
		throw new ContainerNotFoundException(containerName);
	}
}
