/*
 * Looks up storage containers by identifier across archives. getContainer asks each archive's
 * container generator in turn and stops at the first that answers without throwing.
 * getContainerList lists container identifiers from archives built fresh from the configuration
 * and resolves each one through getContainer.
 */
package de.brametor.mailarchive.utils;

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
        IContainer myContainer = null;

        // Archives are tried in the order the generator returns them, so when two archives hold
        // the same identifier the earlier one wins.
        for (IArchive aktArchive : benno.getArchiveGenerator().getArchives()) {
            IContainerGenerator containerGen = aktArchive.getContainerGenerator();
            try {
                myContainer = containerGen.getContainer(searchContainer);
            } catch (Exception searchEx) {
                // Container not available in this archive, try the next one
                continue;
            }
            // Reached after any lookup that did not throw, even one that returned null; that null
            // then raises ContainerNotFoundException below.
            break;
            
        }
        if (myContainer == null) {
            throw new ContainerNotFoundException(searchContainer);
        }

        return myContainer;
    }

    public static Map<String, IContainer> getContainerList(Benno benno) throws Exception {
        Map <String, IContainer> containerList;
        containerList = new HashMap<String, IContainer>();
        
        BennoConfig config = benno.getConfig();
        // The generator built here serves only to list identifiers; the map's values come from the
        // application's running generator through getContainer. Exceptions from building it
        // propagate unchanged, because it sits outside the try.
        for (IArchive aktArchive : new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true).getArchives()) {
            IContainerGenerator containerGen = aktArchive.getContainerGenerator();
            try {
                for (IContainer container : containerGen.getContainers()) {
                    // Skip the SYSDATA container
                    if ( container.getIdentifier().equals("SYSDATA")){
                        continue;
                    }
                    containerList.put(container.getIdentifier(), ContainerTools.getContainer(container.getIdentifier(), benno));
                }
            } catch (Exception ex) {
                // Any failure while listing or resolving, including ContainerNotFoundException,
                // leaves as a plain Exception with this fixed message.
                throw new Exception ("Unexcpeted excpetion: ");
            }
        }
      
        return containerList;
    }

}
