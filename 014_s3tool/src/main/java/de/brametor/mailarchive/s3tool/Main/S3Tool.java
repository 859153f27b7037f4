/*
 * Runs exactly one command per invocation, picked from the parsed options. start first builds a
 * BennoContainer of S3 boxes, limited to the -C container when one is given, and exits with status
 * 1 when there are none. The -C value, -id value and quiet flag are read once in the constructor
 * and shared by all handlers. Handlers that need a container or id print an error and exit with
 * status 1 when it is missing. Service exceptions are printed rather than rethrown.
 */
package de.brametor.mailarchive.s3tool.Main;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.s3tool.Benno.Box.S3Boxes;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainer;
import de.brametor.mailarchive.s3tool.Benno.Container.BennoContainerStorage;
import de.brametor.mailarchive.s3tool.Config.Configuration;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.s3tool.Service.BucketService;
import de.brametor.mailarchive.s3tool.Service.BucketStatsService;
import de.brametor.mailarchive.s3tool.Service.ContainerService;
import de.brametor.mailarchive.s3tool.Service.ObjectService;
import de.brametor.mailarchive.s3tool.Service.ObjectServiceImpl;
import de.brametor.mailarchive.s3tool.Service.RepoMailService;
import de.brametor.mailarchive.s3tool.Utils.BennoIBoxReaderUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

public class S3Tool {

    private final CommandLine cmdl;
    private final String container;
    private final String bennoId;
    private final Configuration configuration;
    private final boolean quiteMode;

    public S3Tool(CommandLine cmdl, Configuration configuration) {
        this.configuration = configuration;
        this.cmdl = cmdl;
        // getOptionValue gives null when the option is absent, which the handlers test before use.
        container = cmdl.getOptionValue("C");
        bennoId = cmdl.getOptionValue("id");
        quiteMode = cmdl.hasOption("q");
    }

    public void start() throws Exception {
        BennoContainer bennoContainer = createBennoContainer(configuration.getBenno());
        if (isContainerEmpty(bennoContainer)) {
            Output.printError("No S3 containers found in benno.xml");
            System.exit(1);
        }
        // The first matching option wins, so order matters: -s with -id prints stats, and -id
        // together with -rm skips the fetch branch. For example, "-rm -C x" removes the bucket of
        // x, while "-rm -C x -id y" removes only object y.
        if (cmdl.hasOption("s")) {
            handleStatsOption(bennoContainer);
        } else if (cmdl.hasOption("id") && !cmdl.hasOption("rm")) {
            handleIdOption(bennoContainer);
        } else if (cmdl.hasOption("u")) {
            handleUploadOption(bennoContainer);
        } else if (cmdl.hasOption("lo")) {
            handleListObjectsOption(bennoContainer);
        } else if (cmdl.hasOption("rm")) {
            if (!cmdl.hasOption("id")) {
                handleRemoveOption(bennoContainer);
            } else {
                handleRemoveObjectFromBucketOption(bennoContainer);
            }
        } else if (cmdl.hasOption("lm")) {
            handleListRepoMailsOption(bennoContainer);
        } else if (cmdl.hasOption("bc")) {
            handleBucketContainerOption(bennoContainer);
        } else {
            Output.printError("No command given");
        }
    }

    /**
     * The stats map is keyed by container name, and each entry is printed under its own headline.
     */
    private void handleStatsOption(BennoContainer bennoContainer) {
        BucketStatsService bucketStatsService = new BucketStatsService();
        Map<String, Map<String, Object>> containerBucketStats = bucketStatsService.getContainerBucketStats(new BennoContainerStorage(bennoContainer, configuration.getBenno()), bennoContainer);
        containerBucketStats.forEach((name, bucketStats) -> {
            Output.printContainerHeadline(name);
            Output.printMap(containerBucketStats.get(name));
        });
    }

    /**
     * Needs both -C and -id. In quiet mode the headline is left out, so only the mail itself is
     * printed.
     */
    private void handleIdOption(BennoContainer bennoContainer) {
        if (container != null && bennoId != null) {
                ObjectService objectService = new ObjectServiceImpl(bennoContainer, configuration.getBenno());
                if (!quiteMode) {
                    Output.printMailHeadline(container, bennoId);
                }
            // try-with-resources closes the returned stream after printing, also when printing
            // throws.
            try (BufferedOutputStream mailOutput = objectService.getRawObject(bennoId, bennoContainer, container)) {
                Output.printReader(mailOutput);
            } catch (ContainerNotFoundException | ArchiveException | IOException e) {
                Output.printError(e.getMessage());
            }
        } else {
            Output.printError("Missing id or container for getting mail from S3");
            Runtime.getRuntime().exit(1);
        }
    }

    /**
     * The compression of the named container's box is looked up and passed along with the id,
     * together with the storage for that container.
     */
    private void handleRemoveObjectFromBucketOption(BennoContainer bennoContainer) {
        BucketService bucketService = new BucketService();
        BennoContainerStorage bennoContainerStorage = new BennoContainerStorage(bennoContainer, configuration.getBenno());
        if (this.container != null && this.bennoId != null) {
            try {
                Output.printContainerHeadline(container);
                // The id is built from the -id value alone, without a scid.
                MailDocumentId documentId = new MailDocumentId(bennoId);
                if (bucketService.removeObject(documentId, container,
                        bennoContainerStorage.getStorage(container),
                        BennoIBoxReaderUtils.getActualBox(this.configuration.getBenno(),
                                this.container).getBoxConfig().getCompression())) {
                    Output.printSuccess("Removed object " + bennoId + " from container: " + container);
                } else {
                    Output.printError("Could not remove object from container: " + container);
                }
            } catch (ContainerNotFoundException | ArchiveException e) {
                Output.printError(e.getMessage());
            }
        } else {
            Output.printError("No container given");
            Runtime.getRuntime().exit(1);
        }
    }

    /**
     * Needs only -C and removes the whole bucket of that container.
     */
    private void handleRemoveOption(BennoContainer bennoContainer) {
        BucketService bucketService = new BucketService();
        BennoContainerStorage bennoContainerStorage = new BennoContainerStorage(bennoContainer, configuration.getBenno());
        if (this.container != null) {
            try {
                Output.printContainerHeadline(container);
                if (bucketService.removeBucket(this.container, bennoContainerStorage.getStorage(this.container))) {
                    Output.printSuccess("Removed bucket from container: " + container);
                } else {
                    Output.printError("Could not remove bucket from container: " + container);
                }
            } catch (ContainerNotFoundException | ArchiveException e) {
                Output.printError(e.getMessage());
            }
        } else {
            Output.printError("No container given");
            Runtime.getRuntime().exit(1);
        }
    }

    /**
     * Goes over every container in the map, not just the -C one, unless the map was already
     * limited to it.
     */
    private void handleBucketContainerOption(BennoContainer bennoContainer) {
        ContainerService containerService = new ContainerService();
        for (Map.Entry<IContainer, List<IBox>> containerMap : bennoContainer.getBennoBoxes().getContainerBoxMap().entrySet()) {
            Output.printContainerHeadline(containerMap.getKey().getIdentifier());
            Output.printContainerBucketConfiguration(containerService.getContainerList(containerMap.getKey()));
        }
    }

    private void handleListRepoMailsOption(BennoContainer bennoContainer) {
        RepoMailService repoMailService = new RepoMailService();
        repoMailService.listOpenRepoMails(bennoContainer);
    }

    private void handleListObjectsOption(BennoContainer bennoContainer) {
        ObjectService objectService = new ObjectServiceImpl(bennoContainer, configuration.getBenno());
        objectService.printObjects(bennoContainer);
    }

    private void handleUploadOption(BennoContainer bennoContainer) {
        ObjectService objectService = new ObjectServiceImpl(bennoContainer, configuration.getBenno());
        objectService.uploadTempObjects(bennoContainer);
    }

    /**
     * A null map and an empty map both count as empty, which makes start exit.
     */
    private boolean isContainerEmpty(BennoContainer bennoContainer) {
        return bennoContainer.getBennoBoxes().getContainerBoxMap() == null || bennoContainer.getBennoBoxes().getContainerBoxMap().isEmpty();
    }

    private BennoContainer createBennoContainer(Benno benno) throws ArchiveNotFoundException, ContainerNotFoundException {
        // An empty -C value is treated like no -C, so all S3 boxes are loaded.
        if (this.container != null && !this.container.isEmpty()) {
            return new BennoContainer(new S3Boxes(benno, this.container));
        } else {
            return new BennoContainer(new S3Boxes(benno));
        }
    }
}
