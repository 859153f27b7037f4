/*
 * Starts and runs the archive daemon. main calls getBenno, which parses the command-line options,
 * loads the config file, builds a Spring context that holds the inbox delete condition and creates
 * the Benno core. getBenno also settles the management address and port, and it re-reserves the
 * mails listed in each container's delete.tmp. start then installs shutdown and signal handlers,
 * opens the management socket, starts every registered service and runs one ManagementClient
 * thread per connection until the socket closes. After that, shutDown stops the services. The
 * services list built by registerService is what start, stopServices and the management commands
 * act on.
 */
package de.brametor.mailarchive.bennoarchive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.BennoShutdownInterceptor;
import de.brametor.mailarchive.BennoSignalHandler;
import de.brametor.mailarchive.IBennoApplication;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.bennoarchive.removedocument.RemoveDocumentIndex;
import de.brametor.mailarchive.bennoarchive.softremove.SoftRemoveMailDocument;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.DeleteMailCondition;
import de.brametor.mailarchive.mailservice.IMailService;
import de.brametor.mailarchive.mailservice.IMailServiceHost;
import de.brametor.mailarchive.remove.RemoveDocument;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.BennoVersion;
import de.brametor.mailarchive.utils.CommandLineUtil;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Main class for bennoarchive.
 * 
 */
public final class BennoArchive implements IMailServiceHost,
		IBennoApplication {

	private static final Logger LOGGER = LogManager
			.getLogger(BennoArchive.class);
	/**
	 * Removal mode name used to look up the RemoveDocument instance when mails are re-reserved
	 * from delete.tmp. ManagementClient uses the same literal as a command.
	 */
	private static final String DELETE_MODE = "delindex";
	/**
	 * Registered services, kept free of equal duplicates. They are started, stopped, listed and
	 * concatenated in registration order.
	 */
	private final ArrayList<IMailService> services;
	private transient Benno benno;
	/**
	 * Default bind address. Once Benno loads, getBenno overwrites it with the -b value or the
	 * config value.
	 */
	private transient String managementAddress = "127.0.0.1";
	/**
	 * Zero means no -p was given, and getBenno then takes the port from the config.
	 */
	private transient int managementPort = 0;
	private File configFile;
	/**
	 * Null until start binds it. shutDown closes it, which makes accept throw and so ends the
	 * accept loop.
	 */
	private ServerSocket managementSocket = null;

	/**
	 * Constructor for bennoarchive.
	 */
	public BennoArchive() {
		this.services = new ArrayList<>();
	}

	/**
	 * Main method for bennoarchive.
	 * 
	 * @param args
	 *            command line options, see --help
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		boolean success = false;
		try {
			Benno.configureLogging();
			BennoArchive archive = new BennoArchive();
			// Benno is loaded read-write. A false result means the config or the core failed to
			// load, and the JVM exits with status 1.
			if (archive.getBenno(args, false)) {
				LOGGER.info("Starting bennoarchive: "
						+ BennoVersion.archiveVersion()
						+ " ("
						+ BennoBuildTime.archiveBuildTime()
						+ ") / bennocore: "
						+ BennoVersion.coreVersion()
						+ " ("
						+ BennoBuildTime.coreBuildTime()
						+ ")");
				archive.start();
			} else {
				Runtime.getRuntime().exit(1);
			}
		} catch (Throwable ex) {
			// Anything thrown during loading or while serving is printed, logged as fatal and ends
			// the JVM with status 2.
			ex.printStackTrace();
			System.err.println(ex);
			LOGGER.fatal(ex.toString());
			Runtime.getRuntime().exit(2);
		}

	}

	/**
	 * Wraps the delete condition as the single extra bean, named deleteMailCondition, for the
	 * Spring context.
	 */
	private static Map<String, Object> createAdditionalBeansMap(
			DeleteMailCondition deleteMailCondition) {
		final Map<String, Object> additionalBeans = new HashMap<String, Object>();
		additionalBeans.put("deleteMailCondition", deleteMailCondition);
		return additionalBeans;
	}

	/**
	 * Builds the context from the classpath XML first and then adds the extra beans to its bean
	 * factory as singletons.
	 */
	private static ClassPathXmlApplicationContext registerApplicationContext(
			Map<String, Object> additionalBeans) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"/spring/applicationContext.xml");
		return registerBeansToApplicationContext(additionalBeans, context);
	}

	private static ClassPathXmlApplicationContext registerBeansToApplicationContext(
			Map<String, Object> additionalBeans,
			ClassPathXmlApplicationContext context) {
		additionalBeans.forEach((key, value) -> context.getBeanFactory()
				.registerSingleton(key, value));
		return context;
	}

	/**
	 * Creates a new benno instance and binds it to the configured addresses and
	 * ports.
	 * 
	 * @param args
	 *            command line options
	 * @param readOnly
	 *            whether benno should be loaded read-only
	 * @return true if benno could be loaded, false otherwise
	 * @throws Exception
	 *             any exception occurred
	 */
	private boolean getBenno(String[] args, boolean readOnly) throws Exception {
		boolean success = false;
		// The literal "0" marks that no -b option was given, so the config address is used after
		// the core loads.
		String cmdlineAddress = "0";
		BennoConfig config = null;

		// create the command line parser
		CommandLineParser parser = new PosixParser();

		// create the Options
		Options options = new Options();

		// OptionBuilder keeps static builder state. Each chain of with/has calls must end in
		// create before the next option is started, or its settings carry over to that option.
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
		// withType(Number.class) makes getParsedOptionValue return a Number, which is read as an
		// int below. A non-numeric port makes parsing fail, and the failure ends up in the catch
		// block.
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

		OptionBuilder.withArgName("DELETE");
		OptionBuilder.withLongOpt("delete");
		OptionBuilder.withDescription("delete condition for mails in inbox");
		OptionBuilder.hasArg();
		OptionBuilder.withType(String.class);
		options.addOption(OptionBuilder.create("d"));

		try {
			// parse the command line arguments
			CommandLine cmdl = parser.parse(options, args, true);
			// Used unless -d is given, in which case fromString turns the -d text into the
			// condition.
			DeleteMailCondition deleteMailCondition = DeleteMailCondition.ALL;

			// evaluate cmdline options and do sufficient action
			if (cmdl.hasOption("h")) {
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("java -jar bennoarchive.jar", options);
				// Help exits with status 0 before any config file is looked for.
				Runtime.getRuntime().exit(0);
			} else {
				// readConfig reads configFile, so configFile must be set here first. When no file
				// is found the JVM exits with status 99.
				configFile = CommandLineUtil.findConfigFile(cmdl);
				if (configFile == null) {
					System.err.println("No configfile found, exiting");
					LOGGER.fatal("No configfile found, exiting");
					Runtime.getRuntime().exit(99);
				}
				config = this.readConfig();
				
				if (cmdl.hasOption("b")) {
					cmdlineAddress = (String) cmdl.getParsedOptionValue("b");
				}
				if (cmdl.hasOption("d")) {
					deleteMailCondition = DeleteMailCondition.fromString(
							(String) cmdl.getParsedOptionValue("d"));
				}
				LOGGER.info("Delete mode in inbox is: " + 
						deleteMailCondition.toString());
				
				// Example: -p 2555 gives port 2555. Without -p the port stays 0 and is replaced by
				// config.managementPort once Benno is created.
				if (cmdl.hasOption("p")) {
					this.managementPort = ((Number) cmdl
							.getParsedOptionValue("p")).intValue();
				}
				if (cmdl.hasOption("print-config")) {
					// The config has already been read at this point, so print-config and
					// system-info both fail on a bad config file. Both exit with status 0 after
					// printing and never start the server.
					PersistenceUtil.createPersister().write(config, System.out);
					Runtime.getRuntime().exit(0);
				}
				if (cmdl.hasOption("system-info")) {
					System.out.println(
							"bennoarchive: "+BennoVersion.archiveVersion()+" ("+BennoBuildTime.archiveBuildTime()+")");
					System.out.println(
					"bennocore: "+BennoVersion.coreVersion()+" ("+BennoBuildTime.coreBuildTime()+")");
					this.getConfigString();
					Runtime.getRuntime().exit(0);
				}
			}

			// Reached only when the config loaded and no help or print option exited.
			if (config != null) {
				this.benno = null;
				final Map<String, Object> additionalBeans = 
						createAdditionalBeansMap(deleteMailCondition);
				final ClassPathXmlApplicationContext context = 
						registerApplicationContext(
						additionalBeans);				
				// Benno receives this host, so services can reach registerService, and the context
				// that carries the deleteMailCondition bean.
				this.benno = new Benno(config, readOnly, this, context);
				if (this.benno != null) {
					success = true;
					if (this.managementPort == 0) {
						this.managementPort = config.managementPort;
					}
					// A command-line address replaces the config address, in the same way -p
					// replaces the config port above.
					if (cmdlineAddress == "0") {
						this.managementAddress = config.managementAddress;
					} else {
						this.managementAddress = cmdlineAddress;
					}
				}
				// Must run after the core exists, because it walks benno's archives.
				addLostSoftDeleteMailsToIndex();
			}

		} catch (Exception exp) {
			// Any failure, from option parsing to building the core, prints usage plus the
			// exception message to stderr and the log. The method then returns false.
			HelpFormatter formatter = new HelpFormatter();
			StringWriter sWriter = new StringWriter();
			exp.printStackTrace();
			PrintWriter writer = new PrintWriter(sWriter);
			formatter.printHelp(writer, 80, "benno "
					+ Benno.class.getPackage().getImplementationVersion(),
					"Commandline usage:", options, 1, 1,
					"Unexpected exception:" + exp.getMessage(), true);
			writer.flush();
			String message = sWriter.toString();
			System.err.println(message);
			LOGGER.fatal("FAILED TO LOAD BENNO");
			LOGGER.fatal(message);
			config = null;
		}
		return success;
	}

	/**
	 * Re-reserves mails whose ids are listed, one per line, in delete.tmp inside each container's
	 * index directory. Each listed id that is still in that container's index is loaded from the
	 * repository. It is reserved for removal when the delindex RemoveDocument instance is set. A
	 * missing or unreadable file leaves that container untouched. A failure on one id is logged as
	 * a warning, and the next id is tried.
	 */
	private void addLostSoftDeleteMailsToIndex() {
		Iterable<IArchive> containers = this.benno.getArchives();
		for (IArchive archive : containers) {
			for (IContainer container :
					archive.getContainerGenerator().getContainers()) {
				try {
					final Path path = 
							Paths.get(
							container.getIndexPathString() + "/delete.tmp");
					try (Stream<String> stream = Files.lines(path)) {
						stream.forEach((bennoId) -> {
							RemoveDocument deleteMail = 
									RemoveDocument.getInstance(DELETE_MODE);
							Optional<String> id = Optional.of(bennoId);
							// Try-with-resources closes each id's RemoveDocumentIndex, even when
							// reserving throws.
							try (RemoveDocumentIndex removeDocumentIndex = 
										new RemoveDocumentIndex(container, id)) {
								if (removeDocumentIndex.existsDocumentInIndex()) {
									SoftRemoveMailDocument softRemoveMailDocument = 
											new SoftRemoveMailDocument(
											removeDocumentIndex.getMailFromRepo());
									if (deleteMail.isInstanceSet(DELETE_MODE)) {
										deleteMail.reserveDocumentForRemoving(
												removeDocumentIndex
												.getMailFromRepo());
									}
								}
							} catch (IOException e) {
								LOGGER.warn("Could not reserve mail " + bennoId
										+ " for removing", e);

							} catch (ArchiveException e) {
								LOGGER.warn("Could not reserve mail " + bennoId
										+ " for removing", e);

							}
						});
					} catch (IOException e1) {

					}
				} catch (NullPointerException ex) {
					LOGGER.debug("No index was found for container " + 
							container.getIdentifier() +
							". Therefore, no soft delete is offered.");
				}
			}
		}
	}

	/**
	 * Re-reads the file chosen in getBenno. Used both at load time and by reload.
	 */
	private BennoConfig readConfig() throws Exception {
		return PersistenceUtil.readBennoConfig(this.configFile);
	}

	/**
	 * Registers a module with this benno instance, so the services this module
	 * is providing will be started and stopped.
	 * 
	 * @param service
	 *            module to register
	 * @return added module
	 */
	public IMailService registerService(IMailService service) {
		boolean isNew = true;
		for (IMailService existingService : this.services) {
			if (existingService.equals(service)) {
				service = existingService;
				isNew = false;
			}
		}
		if (isNew) {
			this.services.add(service);
		}

		return service;
	}

	/**
	 * This benno instance is started, starts management server and all services
	 * of all registered modules.
	 */
	public void start() {
		LOGGER.info("Starting management server on " + this.managementAddress
				+ ":" + this.managementPort);
		try {
			// Installed before binding, so the shutdown hook also runs when a failed bind exits
			// with status 255 below.
			Runtime.getRuntime().addShutdownHook(
					new BennoShutdownInterceptor(this));
			new BennoSignalHandler("TERM", this);
			new BennoSignalHandler("HUP", this);
			new BennoSignalHandler("INT", this);
			new BennoSignalHandler("ABRT", this);
			// A backlog of 0 leaves the queue length to the implementation default. Port 0 would
			// bind any free port.
			this.managementSocket = new ServerSocket(this.managementPort, 0,
					InetAddress.getByName(this.managementAddress));
		} catch (IOException ex) {
			LOGGER.error("Could not open management interface on port "
					+ this.managementAddress + ":" + this.managementPort, ex);
			System.err.println("Could not open management interface on port "
					+ this.managementAddress + ":" + this.managementPort);
			System.err.println(ex);
			System.exit(255);
		}
		if (this.managementSocket != null) {
			// Services are started only after the socket is bound.
			this.startServices();
			try {
				// accept blocks until a client connects. Closing the socket, for example by the
				// stop command via shutDown, makes accept throw, which is the normal way out of
				// this loop.
				while (this.managementSocket.isBound()) {
					new Thread(new ManagementClient(this, this.managementSocket
							.accept())).start();
				}
			} catch (Exception ex) {
				LOGGER.info("Managementsocket closed");
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Socket exception ", ex);
				}
			}
			this.shutDown();
		}
	}

	/**
	 * Start all services of all registered modules.
	 */
	public void startServices() {
		for (IMailService service : this.services) {
			service.start();
		}
	}

	/**
	 * Stop all services of all registered modules.
	 */
	public void stopServices() {
		for (IMailService service : this.services) {
			service.stop();
		}
	}

	/**
	 * List all services of all registered modules and their state.
	 * 
	 * @param out
	 *            stream to write list to
	 */
	public void listServices(PrintWriter out) {
		// Writes one line per service in the form "name: state".
		for (IMailService service : this.services) {
			out.print(service.toString());
			out.print(": ");
			out.println(service.getState());
		}
	}

	/**
	 * Package-private helpers for ManagementClient that delegate to the core.
	 */
	void listArchives(PrintWriter out) {
		this.benno.listArchives(out);
	}

	void optimizeIndex(String name, PrintWriter out) {
		this.benno.optimizeIndex(name, out);
	}

	/**
	 * Collect configuration of all services of all registered modules.
	 * 
	 * @return collected configuration
	 */
	public String getConfigString() {
		// Concatenates each service's toString with no separator. The result is an empty string
		// when no service is registered.
		String output = "";

		for (IMailService service : this.services) {
			output += service.toString();
		}

		return output;
	}

	/**
	 * Shutdown this benno instance, stops services and closes management
	 * interface.
	 */
	public void shutDown() {
		// Closing the socket first ends the accept loop in start. stopServices runs in finally, so
		// services are stopped even when close fails and the catch returns.
		try {
			if (this.managementSocket != null) {
				this.managementSocket.close();
			}
		} catch (IOException ex) {
			LOGGER.error("Error closing management socket", ex);
			return;
		} finally {
			this.stopServices();
		}
	}

	public String getIdentifier() {
		// Needs the core that getBenno creates. Until then benno is null.
		return "Bennoarchive " + this.benno.getIdentifier();
	}

	/**
	 * Reloads benno configuration.
	 */
	public void reload() {
		// Re-reads the same config file. Any failure is only logged, and the running core carries
		// on.
		try {
			BennoConfig newConfig = this.readConfig();
			this.benno.configure(newConfig);

		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	/**
	 * @return the benno
	 */
	public Benno getBenno() {
		return benno;
	}

	/**
	 * @param benno
	 *            the benno to set
	 */
	public void setBenno(Benno benno) {
		this.benno = benno;
	}
}
