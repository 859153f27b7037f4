package de.brametor.mailarchive.importrest;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.SecureRequestCustomizer;

/**
 * Main class of the <code>Benno Rest Importer</code> service. 
 * It will handle all minor configuration tasks and start the webserver.
 */
public class Main
{

	private static final Logger LOGGER = LogManager.getLogger(Main.class);
	private static final String CONFIGURATION_PATH = "application.yml";

	private static JettyServer server;

	/**
	 * Entry point of the Web-Application to start the server and stop it
	 * @param args Command line arguments
	 */
	public static void main(String[] args)
	{
		// The order is fixed. Without a loaded configuration, getInstance() throws
		// FileNotFoundException, which configureServer logs before exiting with status 1.
		Main.setConfigFromCommandLine(args);
		Main.configureServer();
		Main.startServer();
	}

	/**
	 * reads the arguments from the commandline and loads the configuration file
	 * @param args arguments from the command line
	 */
	private static void setConfigFromCommandLine(String[] args)
	{
		CommandLineParser parser = new DefaultParser();
		Options options = new Options();
		options.addOption(Option.builder("c").argName("CONFIG").longOpt("configuration file").desc("Add a configuration file").hasArg().type(String.class).build());

		try
		{
			// With stopAtNonOption set, an unrecognised token ends option parsing instead of
			// raising ParseException.
			CommandLine cmdl = parser.parse(options, args, true);
			if (cmdl.hasOption("c"))
			{
				LOGGER.debug("Load configuration file from {}", cmdl.getOptionValue("c"));
				// A relative path is resolved against the working directory. Only the first call
				// creates the singleton.
				ConfigurationHandler.getInstance(Paths.get(cmdl.getOptionValue("c")).toAbsolutePath());
			}
			else
			{
				// A missing -c is only logged here. The process then stops in configureServer,
				// when getInstance() finds no configuration.
				throw new FileNotFoundException("No configuration file was set in command line");
			}
		}
		catch (ParseException ex)
		{
			LOGGER.error("Error while parsing command line arguments", ex);
		}
		catch (IOException ex)
		{
			LOGGER.error("Error while loading configuration file", ex);
		}
	}

	/**
	 * method to configure the jetty web-server for a TLS connection type and get the filled object <code>HttpConfiguration</code> 
	 * @param port port on which the server will be listening
	 * @return returns the HTTPS configuration of the web-server
	 */
	private static HttpConfiguration getHttpsConfiguration(int port)
	{
		// Create the HttpConfiguration object and add the
		// SecureRequestCustomizer which is responsible for providing data from the SSL Certificate in the Request Object
		HttpConfiguration config = new HttpConfiguration();
		config.setSecureScheme("https");
		config.setSecurePort(port);
		config.setSendXPoweredBy(true);
		config.setSendServerVersion(true);

		SecureRequestCustomizer src = new SecureRequestCustomizer();
		src.setSniHostCheck(false);
		config.addCustomizer(src);

		return config;
	}

	/**
	 * method of the <code>Benno Rest Importer</code> service to setup a web-server 
	 * with an <code>HTTP</code> or <code>HTTPS</code> connection, configure the servlets and set the Filter.
	 */
	private static void configureServer()
	{
		try
		{
			URI baseUri = UriBuilder.fromUri(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getHostUri()).port(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getPort()).build();

			server = new JettyServer();

			String host = "";

			if (ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getHostUri().toLowerCase().matches("^https?://.*"))
			{
				host = ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getHostUri().substring(ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getHostUri().indexOf("://") + 3);
			}

			if (ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getHostUri().toLowerCase().matches("^https://.*"))
			{
				server.configureHttpsServer(host, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getPort());
			}
			else
			{
				server.configureHttpServer(host, ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getServer().getPort());
			}
			
			LOGGER.info("Start Benno Rest Import service on following address: {}", baseUri);
		}
		catch (FileNotFoundException ex)
		{
			LOGGER.error("File not found: {}", ex.getMessage());
			System.exit(1);
		}
		catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException ex)
		{
			LOGGER.error("Error while loading SSL Keystore: {}", ex.getMessage());
			System.exit(1);
		}
	}

	/**
	 * method of the <code>Benno Rest Importer</code> service to handle the <code>shutdown</code> signal and 
	 * start the web-server, which provide services 
	 */
	private static void startServer()
	{
		// The hook stops Jetty when the JVM terminates, for example on SIGTERM or System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				server.stopServer();
			}
			catch (Exception ex)
			{
				LOGGER.error("Error while stopping server: {}", ex.getMessage());
				Runtime.getRuntime().halt(1);
			}
		}));

		try
		{
			// start() returns once Jetty is up. main then ends, and the process lives on Jetty's
			// threads.
			server.startServer();
		}
		catch (Exception ex)
		{
			LOGGER.error("Error while starting server: {}", ex.getMessage());
			System.exit(1);
		}
	}
}
