package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.storage.s3.S3BoxStorageConfig;

/**
 * Service class for managing and retrieving configuration details related to Benno containers.
 * Handles the retrieval of the S3 storage configuration for a given container.
 *
 * <p>Provides methods to access the storage configuration of a container, specifically focusing
 * on S3 box storage configuration details.</p>
 */
public class ContainerService {

    /**
     * Retrieves the S3 box storage configuration for the given container.
     *
     * @param iContainer the container whose storage configuration is to be retrieved
     * @return the S3 box storage configuration for the given container
     */
    public S3BoxStorageConfig getContainerList(IContainer iContainer) {
        // The cast requires the template's box storage config to be an S3BoxStorageConfig; any
        // other type throws ClassCastException. Despite the method name, one config is returned.
        return (S3BoxStorageConfig) iContainer.getBoxGenerator().getBoxGeneratorConfig().getBoxConfigTemplate().getBoxStorageConfig();
    }

}
