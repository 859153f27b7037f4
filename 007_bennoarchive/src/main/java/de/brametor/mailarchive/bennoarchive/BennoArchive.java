/*
 * Starts the mail archive process: main sets up logging, getBenno turns command-line options and a
 * configuration file into a Benno, and start then blocks while serving management connections.
 * Services register through registerService into one shared list, which the start, stop, list and
 * config-string methods all iterate in registration order. start installs the shutdown hook and
 * signal handlers, opens the management socket and hands each accepted connection to a
 * ManagementClient thread. When accept throws, for example after shutDown has closed the socket,
 * start calls shutDown, which stops every service. reload re-reads the configuration with the
 * container choice made at startup.
 */
package de.brametor.mailarchive.bennoarchive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.BennoShutdownInterceptor;
import de.brametor.mailarchive.BennoSignalHandler;
import de.brametor.mailarchive.IBennoApplication;
import de.brametor.mailarchive.archive.container.SystemContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.mailservice.IMailService;
import de.brametor.mailarchive.mailservice.IMailServiceHost;
import de.brametor.mailarchive.utils.CommandLineUtil;
import de.brametor.mailarchive.utils.RunUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.jar.Manifest;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class BennoArchive implements IMailServiceHost, IBennoApplication{
	
	private static final Logger LOGGER = Logger.getLogger(BennoArchive.class);
	private transient Benno benno;
	private transient String managementAddress = "127.0.0.1";
	/**
	 * Zero means no -p option was given; getBenno then replaces it with the configured port.
	 */
	private transient int managementPort = 0;
	private File configFile;
	/**
	 * Set from the -sc option before the first readConfig; reload reuses whatever value it holds.
	 */
	private Integer sysContainer = 1; //0 reads the config file directly, otherwise merge with the system container

	
	/**
	 * Entry point: configures logging, reads the configuration and starts the archive.
	 *  
	 * @param args Commandline parameters
	 * @throws Exception on failure
	 */
	public static void main(final String[] args) throws Exception {

		// Stays false unless start returns, so a failed getBenno or an exception during setup ends
		// with exit code 255. start does not return until the management loop has ended.
		boolean success = false;
		try {
			Benno.configureLogging();
			final BennoArchive archive = new BennoArchive();
			if (archive.getBenno(args, false)) {
				/* Read all the configuration data and prepare the app */
				LOGGER.info("Starting bennoarchive: "+archiveVersion()+" ("+archiveBuildTime()+") / bennocore: "+RunUtil.coreVersion()+" ("+RunUtil.coreBuildTime()+")");
				archive.start();
				success = true;
			}
		} catch (Throwable ex){
			// Catching Throwable covers errors as well as exceptions. Only toString is printed and
			// logged, without a stack trace.
			System.err.println(ex.toString());
			LOGGER.fatal(ex.toString());
		}
		if (!success) {
			Runtime.getRuntime().exit(255);
		}

	}
	
	/** List of Services */
	private final ArrayList<IMailService> services;
	
	public BennoArchive(){
		services = new ArrayList<IMailService>();
	}
	
	/**
	 * Parses the command line, reads the configuration and creates benno.
	 * @return true on success
	 */
	private boolean getBenno(final String [] args, final boolean readOnly) throws Exception {

		boolean success = false;
		// This literal acts as a marker for no -b option. The check further down compares
		// references, so it matches only while this exact literal is still held; any parsed -b
		// value, even the text 0, is used as the address.
		String cmdlineAddress = "0";
		BennoConfig config = null;
		/* parse the command Line options */

		CommandLineParser parser = new PosixParser();
        Options options = new Options();
        OptionBuilder.withArgName("ADDRESS");
        OptionBuilder.withLongOpt("bind-address");
        OptionBuilder.withDescription("bind managemet to address ADDRESS");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create("b"));
        
        OptionBuilder.withArgName("PORT");
	    OptionBuilder.withLongOpt("port");
	    OptionBuilder.withDescription("start management interface on port PORT");
	    OptionBuilder.hasArg();
	    // With withType(Number.class), getParsedOptionValue returns a Number, hence the casts
	    // below. Non-numeric text makes it throw, which lands in the catch block that prints the
	    // help.
	    OptionBuilder.withType(Number.class);
	    options.addOption(OptionBuilder.create("p"));
	
	    OptionBuilder.withArgName("CONFIGFILE");
	    OptionBuilder.withLongOpt("config");
	    OptionBuilder.withDescription("use configuraton from CONFIGFILE");
	    OptionBuilder.hasArg();
	    OptionBuilder.withType(String.class);
	    options.addOption(OptionBuilder.create("c"));
	    
	    OptionBuilder.withLongOpt("help");
	    OptionBuilder.withDescription("print this description");
	    options.addOption(OptionBuilder.create("h"));
	    
        OptionBuilder.withLongOpt("print-config");
	    OptionBuilder.withDescription("print out actual configuration");
	    // create() without a short name makes a long-only option, so it is queried by its long
	    // name.
	    options.addOption(OptionBuilder.create());
	    
	    OptionBuilder.withLongOpt("default-config");
	    OptionBuilder.withDescription("print out default configuration");
	    options.addOption(OptionBuilder.create());
	    
	    OptionBuilder.withLongOpt("system-info");
	    OptionBuilder.withDescription("print out system information");
	    options.addOption(OptionBuilder.create());
	    
	    OptionBuilder.withArgName("SYSCONTAINER");
	    OptionBuilder.withLongOpt("status");
	    OptionBuilder.withDescription("");
	    OptionBuilder.hasArg();
	    OptionBuilder.withType(Number.class);
	    options.addOption(OptionBuilder.create("sc"));

		try {
			// The third argument stops parsing at the first non-option argument; everything after
			// it is left unparsed.
			final CommandLine cmdl = parser.parse(options, args, true);
			if (cmdl.hasOption("h")){
		    	HelpFormatter formatter = new HelpFormatter();
		    	formatter.printHelp("java -jar bennoarchive.jar", options);
		    	Runtime.getRuntime().exit(0);
		    } else {
		    	configFile = CommandLineUtil.findConfigFile(cmdl);
		    	if (configFile == null){
		    		System.err.println("No configfile found, exiting");
		    		LOGGER.fatal("No configfile found, exiting");
		    		// Exit code 99 marks a missing configuration file, separate from the 255 used
		    		// for other startup failures.
		    		Runtime.getRuntime().exit(99);
		    	}
		    	// Must run before readConfig, because sysContainer selects how the file is read.
		    	if (cmdl.hasOption("sc")){
		    		sysContainer = ((Number)cmdl.getParsedOptionValue("sc")).intValue();
		    	}
			    config = readConfig();
			    if (cmdl.hasOption("b")){
			    	cmdlineAddress = (String) cmdl.getParsedOptionValue("b");
			    }
			    if (cmdl.hasOption("p")){
			    	managementPort = ((Number)cmdl.getParsedOptionValue("p")).intValue();
			    }
			    if (cmdl.hasOption("print-config")) {
	                // Prints the configuration exactly as readConfig produced it (merged unless
	                // -sc 0) and exits before any Benno is created.
	                Benno.getPersister().write(config, System.out);
	            	Runtime.getRuntime().exit(0);
			    }
				if (cmdl.hasOption("system-info")) {
					System.out.println("bennoarchive: "+archiveVersion()+" ("+archiveBuildTime()+")");
					System.out.println("bennocore: "+RunUtil.coreVersion()+" ("+RunUtil.coreBuildTime()+")");
					System.out.println(this.getConfigString());
	            	Runtime.getRuntime().exit(0);
			    }
		    }
		} catch (final Exception exp) {
			// on error output the command line help text
			final HelpFormatter formatter = new HelpFormatter();
			final StringWriter sWriter = new StringWriter();
			final PrintWriter writer = new PrintWriter(sWriter);
			// The usage text ends with the exception message. config is cleared, so getBenno
			// returns false and main exits with 255.
			formatter.printHelp(writer, 80, "benno "
					+ Benno.class.getPackage().getImplementationVersion(),
					"Commandline usage:", options, 1, 1,
					"Unexpected exception:" + exp.getMessage(), true);
			writer.flush();
			final String message = sWriter.toString();
				System.err.println(message);
			LOGGER.fatal(message);
			config = null;
		}

		/* Create benno from the configuration. */
		if (config != null) {
			benno = null;
			// this is passed in as the mail service host, and the Spring context is loaded from
			// the classpath.
			benno = new Benno(config, readOnly, this, new ClassPathXmlApplicationContext("/spring/applicationContext.xml"));
			if (benno != null) {
				success = true;
				// A port from -p wins; otherwise the configured port is used. Example: -p 2000
				// keeps 2000, while no -p (still 0) takes config.managementPort.
				if ( managementPort == 0){
					managementPort = config.managementPort;
				}
				if ( cmdlineAddress == "0"){
					managementAddress = config.managementAddress;
				} else {
					managementAddress = cmdlineAddress;
				}
			}
		}

		/* Done. */
		return success;
	}
	
	
	
	private BennoConfig readConfig() throws Exception{
		
		// Only 0 reads the file directly through the persister; every other value, negatives
		// included, merges it with the system container.
		if (sysContainer == 0){
			return Benno.getPersister().read(BennoConfig.class, configFile);
		} else {
			SystemContainer systemContainer = new SystemContainer();
			return systemContainer.mergeSystemConfigToConfig(configFile);
		}
		
	}
	
	/**
	 * Registers a given Service and returns it, returns already registered not given Services instead.
	 * @param service The service
	 * @return service The service
	 */
	public IMailService registerService(IMailService service){
		
		// Matching uses IMailService.equals. When a match exists, the held instance is returned
		// and the list does not grow. Example: registering a second service equal to one already
		// held returns the held one, and the size stays 1. Callers should keep the returned
		// object.
		boolean isNew = true;
		for (IMailService existingService : services) {
			if (existingService.equals(service)){
				service = existingService;
				isNew = false;
			}
		}
		if (isNew){
			services.add(service);
		}
		return service;
	}
	
	/**
	 * Null until start binds it; shutDown closes it, which ends the accept loop.
	 */
	private ServerSocket managementSocket = null;
	
	/**
	 * Start management Sockets.
	 */
	public void start() {
		
		LOGGER.info("Starting management server on " +
				managementAddress + ":" +
				Integer.toString(managementPort));
		
		try {
			// These hooks are installed before the socket is opened. If binding fails, System.exit
			// runs the registered shutdown hook anyway.
			Runtime.getRuntime().addShutdownHook(
					new BennoShutdownInterceptor(this));
			/* Registers TERM */
			new BennoSignalHandler("TERM", this);
			/* Registers HUP */
			new BennoSignalHandler("HUP", this);
			/* Registers INT */
			new BennoSignalHandler("INT", this);
			/* Registers ABRT */
			new BennoSignalHandler("ABRT", this);

			// A backlog of 0 asks ServerSocket for its default queue length. The address may be a
			// host name or a literal IP.
			managementSocket = new ServerSocket (managementPort, 0, InetAddress.getByName(managementAddress));

		} catch (IOException ex) {
			LOGGER.error("Could not open management interface on port " +
					managementAddress + ":" +
					Integer.toString(managementPort), ex);
			System.err.println("Could not open management interface on port " +
					managementAddress + ":" +
					Integer.toString(managementPort));
			System.err.println(ex);
			System.exit(255);
		}
		
		// Reaching here with a null socket is not possible, because a bind failure exits the
		// process above.
		if (managementSocket != null){
			/* running, accept client connections */
			this.startServices();
			try {
				// isBound stays true after close, so the loop ends only when accept throws. Each
				// connection gets its own new thread, with no pool or limit.
				while (managementSocket.isBound()) {
					(new Thread(new ManagementClient(this, managementSocket.accept()))).start();
				}
			} catch (Exception ex) {
				// Closing the socket from shutDown surfaces here as an exception and is logged at
				// info level, not as an error.
				LOGGER.info("Managementsocket closed");
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("Socket exception ", ex);
				}
			}
			/* Everything is shut down */
	        shutDown();
		}
	}
	

	/**
	 * Starts all services
	 */
	public void startServices() {
		// An exception from one service propagates and skips the services registered after it.
		for (IMailService service : services) {
			service.start();
		}
	}
	
	/**
	 * Shut down all services
	 */
	public void stopServices() {
		for (IMailService service : services) {
			service.stop();
		}
	}
	
	/**
	 * List all services
	 * @param out PrintWriter to list services
	 */
	public void listServices(final PrintWriter out) {
		for (IMailService service : services) {
			// One line per service, in the form "<toString>: <state>".
			out.print(service.toString());
			out.print(": "); 
			out.println(service.getState());
		}
	}
	
	/**
	 * Prints out a list of all known Archives
	 * @param out PrintWriter to list archives
	 */
	void listArchives(final PrintWriter out) {
		
		// benno is null until getBenno has succeeded.
		benno.listArchives(out);
		
	}
	
	/**
	 * Optimizes the index for a given archive
	 * @param name
	 * @param out PrintWriter with errormessages 
	 */
	void optimizeIndex(final String name, final PrintWriter out) {
		
		benno.optimizeIndex(name, out);
		
	}

	/**
	 * get Config String from all known services
	 * @return The summarized configstring.
	 */
	public String getConfigString() {
		// The service strings are joined with no separator between them.
		String output = "";
		for (IMailService service : services) {
			output = output + service.toString();
		}
		return output;
	}
	
	/**
	 * Called from within any shutdown routine. Stops accepting 
	 * new ManagementClients and shuts down all Services
	 */
	public void shutDown(){
	// The finally block stops the services even when close fails; the return in the catch block
	// does not skip it. shutDown may run more than once, for example from a handler and again
	// after the accept loop ends.
	try {
		if (managementSocket != null){
				managementSocket.close();
			}
	} catch (IOException ex){
			LOGGER.error("Error closing management socket" , ex);
			return;
	} finally {
		this.stopServices();
	}
	}

	/**
	 * get a human readable informational string with state a basic config.
	 * @return identifier
	 */
	public String getIdentifier() {
		return "Bennoarchive " + benno.getIdentifier();
	}


	/**
	 * Reload the config and apply to existing benno.
	 */
	public void reload() {
		try {
			// Uses the same configFile and sysContainer as startup. On any failure the error is
			// logged and benno keeps its current configuration.
			BennoConfig newConfig = readConfig();
			benno.configure(newConfig);
		} catch (Exception e) {
			LOGGER.error(e);
		}
		
	}
	
	/**
	 * Sets the benno attribute.
	 * 
	 * @param benno
	 *            the benno instance
	 */
	public void setBenno(final Benno benno) {
		this.benno = benno;
	}
	
	/**
     * @return the benno
     */
    public Benno getBenno() {
        return benno;
    }

    /**
	 * 
	 * @return Timestamp of the jar manifest
	 */
	public static String archiveBuildTime() {
		try {
			// Locates this class through the system class loader. The cast works only when the
			// class is loaded from a jar; otherwise the exception is caught and the fallback is
			// returned.
			String archiveClass = "de/brametor/mailarchive/bennoarchive/BennoArchive.class";
			JarURLConnection jarConnection = (JarURLConnection)ClassLoader.getSystemResource(archiveClass).openConnection();
			long buildTS = jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
			// The modification time of the manifest entry serves as the build time, formatted in
			// the local time zone as 12 digits, the same length as the fallback.
			SimpleDateFormat formatter = new SimpleDateFormat( "yyMMddHHmmss" );
			String buildTime = formatter.format( buildTS );
			return buildTime;
		} catch (Exception e) {
			LOGGER.error("Cannot read bennoarchive build time");
			LOGGER.error(e);
			return "000000000000";
		}
	}

	/**
	 * 
	 * @return Version string from building manifest
	 */
	public static String archiveVersion(){
		try {
			String archiveClass = "de/brametor/mailarchive/bennoarchive/BennoArchive.class";
			JarURLConnection jarConnection = (JarURLConnection)ClassLoader.getSystemResource(archiveClass).openConnection();
			Manifest manifest = jarConnection.getManifest();
			// A missing attribute yields null rather than the fallback; a missing manifest throws
			// and returns the fallback.
			String archiveVersion = manifest.getMainAttributes().getValue("Implementation-Version");
			return archiveVersion;
		} catch (Exception e) {
			LOGGER.error("Cannot read bennoarchive version");
			LOGGER.error(e);
			return "2.0.0";
		}
	}
}
