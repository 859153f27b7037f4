package de.brametor.mailarchive.bennoarchive;

import de.brametor.mailarchive.utils.RunUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Every Benno management client runs in its own thread.
 * 
 */
public class ManagementClient implements Runnable{

	private static final Logger LOGGER = Logger.getLogger(ManagementClient.class);
	/** The bennoarchive */
	private final BennoArchive archive;
	/** The socket, we connect to */
	private final Socket client;
	
	/** Shows that we'r running */
	private volatile boolean running = false;


	/**
	 * Creates a new client, executed in an own thread.
	 * 
	 * @param archive
	 * 			  The bennoarchive instance
	 * @param client
	 *            The socket, we connect to.
	 */
	protected ManagementClient(final BennoArchive archive, final Socket client) {
		this.archive = archive;
		this.client = client;
	}

	/**
	 * Connect to socket and run as long as we are running...
	 */
	public void run() {
		try {
			/* streams to talk with the client */
			BufferedReader in = new BufferedReader(new InputStreamReader(
					client.getInputStream()));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            String hostname = "Unknown";
            String ip = "Unknown";
            try {
                InetAddress local;
                local = InetAddress.getLocalHost();
                ip = local.getHostAddress();
                hostname = local.getHostName();
            } catch (UnknownHostException e) {
                //do nothing
            }
            out.println("Benno mailarchive on " + hostname + " ("
					+ ip + ") Version " + BennoArchive.archiveVersion()+ " ("+ BennoArchive.archiveBuildTime() + ")");
			running = true;
			while (running) {
				try {
					handleManagementCommand(in, out);
					if (! running){
						client.close();
					}
				} catch (IOException e) {
					running = false;
					client.close();
				}
			}
		} catch (IOException ex) {
			LOGGER.warn("Initialization of management client failed", ex);
		}
	}
	
	/**
	 * Prints unified help text
	 * @param out PrintWriter for helptext.
	 */
	private void printManagementHelp(final PrintWriter out){
		out.println("quit                            End this management session");
		out.println("stop                            Stop this mailarchive server");
		out.println("show info                       Show information about this installation");
		out.println("list archives                   List archives");
		out.println("list services                   List services");
		out.println("start services                  Start services");
		out.println("stop services                   Stop services");

	}
	
	/**
	 * Parse and execute a single management command.
	 * @param in BufferedReader to read Command from.
	 * @param out PrintWriter for output (response).
	 */
	private void handleManagementCommand(final BufferedReader in, final PrintWriter out) {
	    try {
	        String command = in.readLine();
	        if (command.equals("stop")) {
	            out.println("Goodbye!");
	            running = false;
	            archive.shutDown();
	        } else if (command.equals("quit")) {
	            running = false;
	        } else if (command.equals("help")) {
	            printManagementHelp(out);
	        } else if (command.equals("show info")) {
	            out.println("bennoarchive: "+BennoArchive.archiveVersion()+" ("+ BennoArchive.archiveBuildTime() + ")");
	            out.println("bennocore: "+RunUtil.coreVersion()+" ("+ RunUtil.coreBuildTime() + ")");
	            out.println(archive.getConfigString());
	        } else if (command.equals("list archives")) {
	            archive.listArchives(out);
	        } else if (command.equals("list services")) {
	            archive.listServices(out);
	        } else if (command.equals("start services")) {
	            out.println("Starting services...");
	            archive.startServices();
	            archive.listServices(out);
	        } else if (command.equals("stop services")) {
	            out.println("Stopping services...");
	            archive.stopServices();
	            archive.listServices(out);
	        } else {
	            out.println("Unknown command \"" + command + "\"");
	            printManagementHelp(out);
	        }
        } catch (Throwable exception) {
            LOGGER.error("Management command failed", exception);
            out.println(exception.getMessage());
            running = false;
            return;
        } finally {
            out.println();
        }
	}

	/**
	 * Stops the Managment Client ;-)
	 */
	public void stop(){
		running = false;
	}
}
