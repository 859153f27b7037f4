package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainerStorage;
import de.brametor.mailarchive.s3tool.Bucket.Stats.BucketStats;

import java.util.Map;

/**
 * Service class for retrieving statistics related to S3 buckets within the s3tool application.
 * Handles the retrieval of stats for container-bucket mappings in the Benno storage system.
 */
public class BucketStatsService {

    /**
     * Retrieves statistics for the container-bucket mapping.
     *
     * @param bennoContainerStorage the storage service for Benno containers
     * @param bennoContainer the Benno container
     * @return a map containing the statistics for the container-bucket mapping
     */
    public Map<String, Map<String, Object>> getContainerBucketStats(BennoContainerStorage bennoContainerStorage,
        BennoContainer bennoContainer) {
        BucketStats containerStats = new BucketStats(bennoContainerStorage);
        // The statistics cover every entry of the container's box map. The result from BucketStats
        // is returned as is, without filtering or merging.
        return containerStats.getContainerStats(bennoContainer.getBennoBoxes().getContainerBoxMap());
    }

}
