package de.brametor.mailarchive;

import de.brametor.mailarchive.archive.ArchiveNotFoundException;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.IArchiveGenerator;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.authentication.IBennoUserIdentity;
import de.brametor.mailarchive.authentication.IBennoUserIdentityService;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.ConfiguredArchiveGeneratorConfig;
import de.brametor.mailarchive.mailservice.IMailService;
import de.brametor.mailarchive.mailservice.IMailServiceHost;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.context.ApplicationContext;

/**
 * Application context
 * 
 */
public final class Benno {

	public final static String BENNNOVERSION = "2.1.6-SNAPSHOT";

	private static final Logger LOGGER = Logger.getLogger(Benno.class);

	/** time in which log file changes are detected in millisecs (a minute) */
	private static final int LOGCONFIGWATCHPERIOD = 60 * 1000;

	private final IMailServiceHost serviceHost;

	private final ApplicationContext context;

	private IArchiveGenerator archiveGenerator;

	private BennoConfig config;

	/**
	 * Configures logging
	 * 
	 */
	public static void configureLogging() throws FactoryConfigurationError {
		// default logger, always print to stdout
		BasicConfigurator.configure();
		// The first source found wins: the log4j.configuration system property, then the
		// LOG4J_CONFIG environment variable, then the file under /etc/benno.
		String logConfigName = null;
		// check various locations for log configuration
		if (System.getProperty("log4j.configuration") != null) {
			logConfigName = System.getProperty("log4j.configuration");
		} else if (System.getenv("LOG4J_CONFIG") != null) {
			logConfigName = System.getenv("LOG4J_CONFIG");
		} else if (new File("/etc/benno/bennocore-log4j.xml").exists()) {
			logConfigName = "/etc/benno/bennocore-log4j.xml";
		}
		// Without an external file, the bundled log4j.xml is loaded from the classpath. Only an
		// external file is watched, and it is re-read every 60,000 ms.
		if (logConfigName == null) {
			LOGGER.info("Using builtin log4j configuration");
			URL url = ClassLoader.getSystemResource("log4j.xml");
			DOMConfigurator.configure(url);
		} else {
			LOGGER.info("Using log4j configuration: " + logConfigName);
			DOMConfigurator.configureAndWatch(logConfigName,
					LOGCONFIGWATCHPERIOD);
		}
	}

	/**
	 * Constructor. Creates the archive generator from the given
	 * configuration
	 * 
	 * @param config
	 *            configuration for archive
	 * @param readOnly
	 *            Boolean to specify, if config should be loaded read only.
	 * @param serviceHost
	 *            service host or null
	 * @param context
	 *            application context
	 * @throws Exception
	 *             if no configuration is given
	 */
	public Benno(BennoConfig config, boolean readOnly,
			IMailServiceHost serviceHost, ApplicationContext context)
			throws Exception {

		this.serviceHost = serviceHost;

		this.context = context;

		// configuration
		this.config = config;
		// A null config is rejected before the archive generator is built, because building it
		// reads config.getArchiveGenerator().
		if (config == null) {
			throw new Exception("no configuration");
		}

		// set archive generator
		this.archiveGenerator = createArchiveGenerator(config
				.getArchiveGenerator(), readOnly);

	}

	private IArchiveGenerator createArchiveGenerator(
			ConfiguredArchiveGeneratorConfig archiveGeneratorConfig,
			boolean readOnly) throws IOException {
		// The generator receives this instance while the constructor is still running, so
		// archiveGenerator is not yet assigned at that point.
		return new ConfiguredArchiveGenerator(this, archiveGeneratorConfig,
				readOnly);
	}

	/**
	 * Reconfigures Benno
	 * 
	 * @param config
	 */
	public void configure(BennoConfig config) {
		// Only the archive generator is reconfigured; serviceHost and context keep their
		// constructor values. A null config throws NullPointerException after the config field has
		// already been replaced.
		LOGGER.info("Reloading configuration");
		this.config = config;
		archiveGenerator.configure(config.getArchiveGenerator());
	}

	/**
	 * Prints one line per archive in the form "<archive>: <state>". It prints nothing when no
	 * archive is configured.
	 */
	public void listArchives(PrintWriter out) {
		for (IArchive archive : getArchives()) {
			out.print(archive.toString());
			out.print(": ");
			out.println(archive.getState());
		}
	}

	/**
	 * Returns the list of all configured archives
	 * 
	 * @return list of all archives
	 */
	public Iterable<IArchive> getArchives() {
		return archiveGenerator.getArchives();
	}

	/**
	 * Get number of container stored in the archives
	 * 
	 * @return number of containers stored in the archives
	 */
	public Integer getNumberOfContainer() {
		// Counts by walking every container of every archive, so the cost grows with the total.
		// For example, archives with 3 and 4 containers give 7.
		int numberOfContainer = 0;
		for (IArchive archive : getArchives()) {
			for(IContainer container : archive.getContainerGenerator().getContainers()) {
				numberOfContainer++;
			}
		}
		return numberOfContainer;
	}

	
	/**
	 * Optimize the index of an archive
	 * 
	 * @param archivename
	 *            the archive
	 * @param out
	 *            Writer for messages
	 */
	public void optimizeIndex(String archivename, PrintWriter out) {
		try {
			// A null archive prints nothing; only ArchiveNotFoundException produces the "not
			// found" message. An unsupported optimisation is reported here and not rethrown.
			IArchive archive = this.archiveGenerator.getArchive(archivename);
			if (archive != null) {
				if (archive.optimizeIndex()) {
					out.println("Archive " + archivename + " index optimized");
				} else {
					out
							.println("Archive " + archivename
									+ " index not optimized");
				}
			}
		} catch (ArchiveNotFoundException ex) {
			out.println("Archive " + archivename + " not found");
		} catch (UnsupportedOperationException ex) {
			out.println("Archive " + archivename
					+ " optimize repository not supported!");
		}
	}

	/**
	 * Without a service host this returns null instead of the given service, so callers must check
	 * the result. With a host, the host's return value replaces the argument.
	 */
	public IMailService registerService(IMailService service) {
		if (serviceHost != null) {
			// register service
			service = serviceHost.registerService(service);
		} else {
			service = null;
		}
		return service;
	}

	public String getIdentifier() {
		return archiveGenerator.getIdentifier();
	}

	public IBennoUserIdentity loadUser(
			IBennoUserIdentityService identityService, String username) {
		return archiveGenerator.loadUser(identityService, username);
	}

	public BennoConfig getConfig() {
		return config;
	}

	public ApplicationContext getContext() {
		return context;
	}
}
