/*
 * Serves one management connection over a line-based text protocol. run reads one line at a time,
 * and handleManagementCommand answers on the same socket until the session ends. Plain commands
 * query or control the BennoArchive host: info, archives, services, inbox file counts and stop.
 * The delindex and logdelete commands start a dialogue held in the fields: the next line is
 * checked as a password, then a mail id is read, then a container name, after which the mail is
 * reserved for removal and the session closes. stop, quit, errors and end of input all clear
 * running, which ends the loop and closes the socket.
 */
package de.brametor.mailarchive.bennoarchive;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.bennoarchive.exception.NoPermissionToDeleteException;
import de.brametor.mailarchive.bennoarchive.exception.PasswordFileNotFoundException;
import de.brametor.mailarchive.bennoarchive.exception.PasswordNotMatchException;
import de.brametor.mailarchive.bennoarchive.removedocument.RemoveAuthorization;
import de.brametor.mailarchive.bennoarchive.removedocument.RemoveDocumentIndex;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.ContainerArchiveConfig;
import de.brametor.mailarchive.log.LogClass;
import de.brametor.mailarchive.log.RemoveLogClass;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.remove.RemoveDocument;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.BennoVersion;
import de.brametor.mailarchive.utils.ContainerTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The management interface. 
 *
 */
public class ManagementClient implements Runnable {

    private static final Logger LOGGER =
            LogManager.getLogger(ManagementClient.class);
    private final BennoArchive archive;
    private final Socket client;
    /**
     * volatile because stop may be called from another thread while run is looping.
     */
    private volatile boolean running = false;
    /**
     * Instance chosen by the delindex or logdelete command. Used later in this session to reserve
     * mails.
     */
    private RemoveDocument removeDocument;
    /**
     * Set by delindex and logdelete. If both were sent, the logdelete branch is checked first and
     * wins.
     */
    private boolean isRemoveIndexActive = false;
    private boolean isRemoveLogActive = false;
    /**
     * Becomes true only after a password line passes RemoveAuthorization. Until then, every line
     * in a remove mode is treated as a password.
     */
    private boolean authenticatedForRemove = false;
    /**
     * Holds the uppercased mail id between the id line and the container line. It is emptied again
     * after a reservation.
     */
    private Optional<String> bennoMailId = Optional.empty();

    protected ManagementClient(BennoArchive archive, Socket client) {
        this.archive = archive;
        this.client = client;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            // The writer is created with autoflush, so each println reaches the client at once.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    this.client.getInputStream()));
            PrintWriter out = new PrintWriter(this.client.getOutputStream(),
                    true);
            String hostname = "Unknown";
            String ip = "Unknown";
            try {
                InetAddress local = InetAddress.getLocalHost();
                ip = local.getHostAddress();
                hostname = local.getHostName();
            } catch (UnknownHostException e) {
            }

            this.running = true;
            // Each pass handles one line. When a command clears running, the socket is closed
            // right here.
            while (this.running) {
                try {
                    handleManagementCommand(in, out);
                    if (!this.running) {
                        this.client.close();
                    }
                } catch (IOException e) {
                    this.running = false;
                    this.client.close();
                }
            }
        } catch (IOException ex) {
            // Reached when the socket streams cannot be obtained. The session never starts.
            LOGGER.warn("Initialization of management client failed", ex);
        }
    }

    private void printManagementHelp(PrintWriter out)
    {
        out.println("quit                            End this management session");
        out.println("stop                            Stop this mailarchive server");
        out.println("show info                       Show information about this installation");
        out.println("list archives                   List archives");
        out.println("list files                      List files in inbox");
        out.println("list services                   List services");
        out.println("start services                  Start services");
        out.println("stop services                   Stop services");
    }

    /**
     * Handles exactly one line from the given reader and replies through a new autoflush writer
     * over the client's output stream.
     */
    public void initiateRemoveMailFromIndex(BufferedReader in) throws IOException {
        handleManagementCommand(in, new PrintWriter(this.client.getOutputStream(),
                true));
    }

    /**
     * Dispatches one line. Exact, case-sensitive command matches are tried first. Otherwise the
     * line feeds the active remove dialogue, or it gets the unknown-command reply followed by the
     * help text.
     */
    private void handleManagementCommand(BufferedReader in, PrintWriter out) {
        try {
            BennoConfig bennoConfig = this.archive.getBenno().getConfig();
            StringBuilder buffer = new StringBuilder();

            // Read String from client
            String command = in.readLine();
            
            if (command.equals("stop")) {
                out.println("Goodbye!");
                this.running = false;
                // shutDown closes the server socket and stops all services, and this session ends
                // as well.
                this.archive.shutDown();
            } else if (command.equals("quit")) {
                this.running = false;
            } else if (command.equals("help")) {
                printManagementHelp(out);
            } else if (command.equals("show info")) {
                out.println(
                        "bennoarchive: "+BennoVersion.archiveVersion()+" ("+BennoBuildTime.archiveBuildTime()+")");
                out.println(
                        "bennocore: "+BennoVersion.coreVersion()+" ("+BennoBuildTime.coreBuildTime()+")");
                out.println(this.archive.getConfigString());
            } else if (command.equals("list archives"))
            {
                this.archive.listArchives(out);
            } else if (command.equals("list services")) {
                this.archive.listServices(out);
            } else if (command.equals("start services")) {
                out.println("Starting services...");
                this.archive.startServices();
                this.archive.listServices(out);
            } else if (command.equals("stop services")) {
                out.println("Stopping services...");
                this.archive.stopServices();
                this.archive.listServices(out);
            } else if (command.equals("list files")) {
                // Counts the entries of each watched inbox directory once. Example: two watchers
                // on /var/inbox holding 3 files print "/var/inbox : 3" only once.
                List<ContainerArchiveConfig> archiveConfigs = bennoConfig.
                        getArchiveGenerator().getArchives();
                List<String> checkedInboxes = new ArrayList<>();
                archiveConfigs.forEach((archiver) -> {
                    archiver.getServices().forEach((watcher) -> {
                        try {
                            if (!checkedInboxes.contains(watcher.getDirectory())) {
                                try (Stream<Path> inbox = Files.list(
                                        Paths.get(watcher.getDirectory()))) {
                                    out.println(watcher.getDirectory() + " : " +
                                            inbox.count());
                                }
                                checkedInboxes.add(watcher.getDirectory());
                            }
                        } catch (IOException e1) {
                            // Wrapped because the lambda cannot throw IOException. The outer catch
                            // prints its message and ends the session.
                            throw new RuntimeException(e1);
                        }
                    });
                });
            } else if (command.equals("logdelete")) {
                isRemoveLogActive = true;
                removeDocument = RemoveDocument.getInstance("logdelete");
                // logdelete only selects the mode. Nothing is checked until the following lines
                // arrive.
                removeDocument.activateLogDelete();
            } else if (command.equals("delindex")) {
                isRemoveIndexActive = true;
                removeDocument = RemoveDocument.getInstance("delindex");
            } else if (isRemoveLogActive) {
                if (authenticatedForRemove) {
                    if (!bennoMailId.isPresent()) {
                        // The first line after authentication is the mail id, uppercased. For
                        // example, "abc123" becomes "ABC123".
                        bennoMailId = Optional.of(command.toUpperCase());
                    } else {
                        String mailId = bennoMailId.get();
                        // The next line names the container, which ContainerTools resolves against
                        // the core.
                        IContainer myContainer = ContainerTools.getContainer(
                                command, archive.getBenno());
                        RemovedMailDocument myDoc;
                        try (RemoveDocumentIndex removeDocumentIndex =
                                new RemoveDocumentIndex(myContainer, bennoMailId)) {
                            // Log-delete mode looks the mail up in the repository only, without an
                            // index check.
                            myDoc = removeDocumentIndex.getMailFromRepo();
                        }
                        if (myDoc != null) {
                            out.println("OK: Mail reserved for delete from repo: " +
                                    myContainer.getIdentifier() + "/" + mailId);
                            removeDocument.reserveDocumentForRemoving(myDoc);
                        } else {
                            out.println("WARN: Mail is not present in repo: " +
                                    myContainer.getIdentifier() + "/" + mailId);
                        }
                        bennoMailId = Optional.empty();
                        // The session ends after one reservation attempt, whether or not the mail
                        // was found.
                        this.running = false;
                    }
                } else {
                    // Built from the configured password file and delete-permission flag. A false
                    // result without an exception leaves the mode active, so the next line is
                    // tried as a password again.
                    RemoveAuthorization removeAuthorization =
                            new RemoveAuthorization(bennoConfig.getPasswordFile(),
                            bennoConfig.isDeletePermission());
                    try {
                        authenticatedForRemove =
                                removeAuthorization.checkAuthorizationForDeleting(command);
                    } catch (PasswordNotMatchException |
                            PasswordFileNotFoundException |
                            NoPermissionToDeleteException ex) {
                        out.println(ex.getMessage());
                        // Each of these refusals prints its reason and ends the session.
                        this.running = false;
                    }
                }
            } else if (isRemoveIndexActive) {
                if (authenticatedForRemove) {
                    if (!bennoMailId.isPresent()) {
                        bennoMailId = Optional.of(command.toUpperCase());
                    } else {
                        IContainer myContainer = ContainerTools.getContainer(command,
                                archive.getBenno());
                        // Created outside the try so that it stays in scope for the messages and
                        // the repository fetch below.
                        RemoveDocumentIndex removeDocumentIndex = new RemoveDocumentIndex(
                                myContainer, bennoMailId);
                        // Only the index lookup needs the reader.
                        boolean existsInIndex;
                        try (removeDocumentIndex) {
                            existsInIndex = removeDocumentIndex.existsDocumentInIndex();
                        }
                        // A mail missing from the index is refused, and nothing is reserved.
                        if (!existsInIndex) {
                            out.println("ERROR: Mail " +
                                    myContainer.getIdentifier() + "/" +
                                    removeDocumentIndex.getBennoMailId() +
                                    " is not present in index. Nothing is deleted.");
                        } else {
                            RemovedMailDocument myDoc =
                                    removeDocumentIndex.getMailFromRepo();
                            try {
                                LogClass removeLogClass = RemoveLogClass.getInstance(
                                        myContainer.getIdentifier(), 
                                        myContainer.getIndexPathString());
                                // A mail already in the removal stack is neither logged nor
                                // reserved twice. Otherwise its id is written to the container's
                                // remove log before the mail is reserved.
                                if (!removeDocument.existsDocumentInStack(myDoc)) {
                                    removeLogClass.addEntry(
                                            new String[]{removeDocumentIndex.
                                                        getBennoMailId()});
                                    removeDocument.reserveDocumentForRemoving(myDoc);
                                    out.println("OK: Mail reserved for delete from index: " +
                                            myContainer.getIdentifier() + "/" +
                                            removeDocumentIndex.getBennoMailId());
                                    LOGGER.info("DELETE entry from index: " +
                                            myContainer.getIdentifier() + "/" +
                                            removeDocumentIndex.getBennoMailId());
                                } else {
                                    out.println("ERROR: Mail exists in stack: " +
                                            myContainer.getIdentifier() + "/" +
                                            removeDocumentIndex.getBennoMailId());
                                }
                            } catch (IOException ex) {
                                // A remove-log failure prints its message and ends the session.
                                out.println(ex.getMessage());
                                this.running = false;
                            }
                            bennoMailId = Optional.empty();
                        }
                        // The session ends after any lookup, whether the mail was reserved,
                        // refused or already stacked.
                        this.running = false;
                    }
                } else {
                    // Same password step as in log-delete mode. The mode stays active until a line
                    // passes.
                    RemoveAuthorization removeAuthorization =
                            new RemoveAuthorization(bennoConfig.getPasswordFile(),
                            bennoConfig.isDeletePermission());
                    try {
                        authenticatedForRemove =
                                removeAuthorization.checkAuthorizationForDeleting(command);
                    } catch (PasswordNotMatchException |
                            PasswordFileNotFoundException |
                            NoPermissionToDeleteException ex) {
                        out.println(ex.getMessage());
                        this.running = false;
                    }
                }
            } else {
                out.println("Unknown command \"" + command + "\"");
                printManagementHelp(out);
            }
        } catch (Throwable exception) {
            // Any error in a command, including runtime errors from the archive, is reported to
            // the client by its message and ends the session.
            out.println(exception.getMessage());
            this.running = false;
        }
    }

    /**
     * Setter for running.
     *
     */
    public void stop() {
        // Meant to be called from another thread. Closing the socket makes a blocked readLine
        // fail, and handleManagementCommand turns that failure into running=false.
        this.running = false;
        try {
            this.client.close();
        } catch (IOException e) {
            LOGGER.debug("Closing management client failed", e);
        }
    }
}
