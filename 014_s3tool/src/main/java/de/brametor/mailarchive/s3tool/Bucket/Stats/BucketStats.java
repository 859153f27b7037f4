/*
 * Gathers S3 bucket statistics per container, keyed by container identifier, using the storage
 * config of each container's first listed box.
 */
package de.brametor.mailarchive.s3tool.Bucket.Stats;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainerStorage;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BucketStats {
    private final BennoContainerStorage bennoContainerStorage;

    public BucketStats(BennoContainerStorage bennoContainerStorage) {
        this.bennoContainerStorage = bennoContainerStorage;
    }

    public Map<String, Map<String, Object>> getContainerStats(Map<IContainer, List<IBox>> containerBoxMap) {
        Map<String, Map<String, Object>> bucketStats = new HashMap<>();
        for (Map.Entry<IContainer, List<IBox>> containerMap : containerBoxMap.entrySet()) {
            // A duplicate identifier overwrites the earlier entry. For {c1: [b1, b2]} the result
            // is {"c1": stats from b1's bucket}, so later boxes are never queried.
            bucketStats.put(containerMap.getKey().getIdentifier(), getBucketStats(containerMap.getKey(), containerMap.getValue()));
        }
        return bucketStats;
    }

    private Map<String, Object> getBucketStats(IContainer iContainer, List<IBox> iBoxes) {
        try {
            S3BoxStorage storage = bennoContainerStorage.getStorage(iContainer.getIdentifier(), iBoxes.get(0).getIdentifier());

            return storage.getBucketStats();

        } catch (Exception e) {
            // Any failure, including an empty box list that makes get(0) throw, is wrapped in an
            // unchecked exception and aborts the whole getContainerStats loop.
            throw new RuntimeException(e);
        }

    }
}
