/*
 * Collects, per container, the list of boxes that a subclass chooses to record, either for every
 * container of every archive or for one named container. Both constructors fill the map during
 * construction by calling the abstract setContainerBoxMap for each container, so a subclass must
 * not rely on its own fields being set at that point. Callers then read the filled map through
 * getContainerBoxMap.
 */
package de.brametor.mailarchive.s3tool.Benno.Box;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.utils.ContainerTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BennoBoxes {
    protected final Benno benno;


    protected BennoBoxes(Benno benno) {
        this.benno = benno;
        setBoxes();
    }

    protected BennoBoxes(Benno benno, String container) throws ArchiveNotFoundException, ContainerNotFoundException {
        this.benno = benno;
        setBoxes(container);
    }

    /**
     * Field initializers run before the constructor bodies above, so this map already exists when
     * setBoxes fills it; the getter hands out this live map.
     */
    private Map<IContainer, List<IBox>> containerBoxMap = new HashMap<>();

    private void setBoxes() {
        benno.getArchives().forEach(this::getContainers);
    }

    private void setBoxes(String container) throws ContainerNotFoundException, ArchiveNotFoundException {
        try {
            IContainer bennoContainer = ContainerTools.getContainer(container, benno);
            setContainerBoxMap(bennoContainer.getArchive().getContainerGenerator().getContainer(container));
        } catch (ContainerNotFoundException e) {
            // Both catches throw new exceptions built from the container name, whichever lookup
            // step failed.
            throw new ContainerNotFoundException(container);
        } catch (ArchiveNotFoundException e) {
            throw new ArchiveNotFoundException(container);
        }
    }

    public Map<IContainer, List<IBox>> getContainerBoxMap() {
        return containerBoxMap;
    }

    private void getContainers(IArchive archive){
        archive.getContainerGenerator().getContainers().forEach(this::setContainerBoxMap);
    }

    public abstract void setContainerBoxMap(IContainer container);
}
