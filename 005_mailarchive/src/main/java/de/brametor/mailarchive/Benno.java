/*
 * Benno ties the archive system together. The constructor keeps the configuration, the Spring
 * context and an optional mail service host, then builds a ConfiguredArchiveGenerator that creates
 * the archives. Listing, counting, index optimisation and user lookup are passed on to that
 * generator. configure swaps in a new configuration on reload and has the same generator add,
 * reconfigure or drop archives. The static configureLogging is independent of any instance.
 */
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.springframework.context.ApplicationContext;

public final class Benno {

	public static final String BENNNOVERSION = "2.10.5-SNAPSHOT";
	private static final Logger LOGGER = LogManager.getLogger(Benno.class);
	private static final int LOGCONFIGWATCHPERIOD = 60000;

	/**
	 * Picks the log4j configuration in fixed priority: the log4j.configurationFile system
	 * property, then the LOG4J_CONFIG environment variable, then /etc/benno/bennocore-log4j.xml if
	 * it exists, and otherwise the log4j.xml resource on the system class path. A default
	 * configuration is installed first, so the info messages below are logged before the
	 * reconfigure takes effect.
	 */
	public static void configureLogging() throws FactoryConfigurationError, URISyntaxException {
		Configurator.initialize(new DefaultConfiguration());
		String logConfigName = null;
		if(System.getProperty("log4j.configurationFile") != null)
			logConfigName = System.getProperty("log4j.configurationFile");
		else if(System.getenv("LOG4J_CONFIG") != null)
			logConfigName = System.getenv("LOG4J_CONFIG");
		else if(new File("/etc/benno/bennocore-log4j.xml").exists())
			logConfigName = "/etc/benno/bennocore-log4j.xml";
		if(logConfigName == null) {
			LOGGER.info("Using builtin log4j configuration");
			final URL url = ClassLoader.getSystemResource("log4j.xml");
			Configurator.reconfigure(url.toURI());
		}
		else {
			LOGGER.info("Using log4j configuration: " + logConfigName);
			// The chosen name is parsed as a URI, so a plain path such as
			// /etc/benno/bennocore-log4j.xml becomes a URI without a scheme.
			Configurator.reconfigure(new URI(logConfigName));
		}
	}

	private final IMailServiceHost serviceHost;
	private final ApplicationContext context;
	private final IArchiveGenerator archiveGenerator;
	/**
	 * Not final because configure replaces it on reload; the archive generator stays the same
	 * object and is reconfigured in place.
	 */
	private BennoConfig config;

	/**
	 * readOnly goes through to the generator, which passes it to each archive it creates; a null
	 * config throws before any generator is built.
	 */
	public Benno(final BennoConfig config, final boolean readOnly, final IMailServiceHost serviceHost, final ApplicationContext context)
			throws Exception {
		this.serviceHost = serviceHost;
		this.context = context;
		this.config = config;
		if(config == null)
			throw new Exception("no configuration");
		archiveGenerator = createArchiveGenerator(config.getArchiveGenerator(), readOnly);
	}

	private IArchiveGenerator createArchiveGenerator(ConfiguredArchiveGeneratorConfig archiveGeneratorConfig, boolean readOnly) throws IOException {
		// The generator gets this instance while Benno's constructor is still running.
		// serviceHost, context and config must already be assigned, because archives call
		// getBenno().getContext() and registerService during their own construction.
		return new ConfiguredArchiveGenerator(this, archiveGeneratorConfig, readOnly);
	}

	public void configure(final BennoConfig config) {
		LOGGER.info("Reloading configuration");
		this.config = config;
		archiveGenerator.configure(config.getArchiveGenerator());
	}

	public void listArchives(final PrintWriter out) {
		for(final IArchive archive : getArchives()) {
			out.print(archive.toString());
			out.print(": ");
			out.println(archive.getState());
		}
	}

	public Iterable<IArchive> getArchives() {
		return archiveGenerator.getArchives();
	}

	/**
	 * Counts by walking every archive's container generator. AbstractArchive's default
	 * getContainerGenerator throws UnsupportedOperationException, so each archive here must
	 * override it.
	 */
	public Integer getNumberOfContainer() {
		int numberOfContainer = 0;
		for(final IArchive archive : getArchives()) {
			for(@SuppressWarnings("unused") final IContainer container : archive.getContainerGenerator().getContainers())
				numberOfContainer++;
		}
		return numberOfContainer;
	}

	/**
	 * Writes exactly one result line to out when the archive exists; the map-based generator
	 * reports a missing name through ArchiveNotFoundException rather than null.
	 */
	public void optimizeIndex(final String archivename, final PrintWriter out) {
		try {
			final IArchive archive = archiveGenerator.getArchive(archivename);
			if(archive != null) {
				if(archive.optimizeIndex())
					out.println("Archive " + archivename + " index optimized");
				else
					out.println("Archive " + archivename + " index not optimized");
			}
		}
		catch(final ArchiveNotFoundException ex) {
			out.println("Archive " + archivename + " not found");
		}
		catch(final UnsupportedOperationException ex) {
			out.println("Archive " + archivename + " optimize repository not supported!");
		}
	}

	/**
	 * Returns the service as the host registered it, which may be another object; without a host
	 * the result is null, and AbstractArchive ignores the return value.
	 */
	public IMailService registerService(IMailService service) {
		if(serviceHost != null)
			service = serviceHost.registerService(service);
		else
			service = null;
		return service;
	}

	public String getIdentifier() {
		return archiveGenerator.getIdentifier();
	}

	public IBennoUserIdentity loadUser(final IBennoUserIdentityService identityService, final String username) {
		return archiveGenerator.loadUser(identityService, username);
	}

	public BennoConfig getConfig() {
		return config;
	}

	public ApplicationContext getContext() {
		return context;
	}

	public IArchiveGenerator getArchiveGenerator() {
		return archiveGenerator;
	}

}
