/*
 * Starts the REST import service from the command line. It reads the configuration file path from
 * -c, loads it through ConfigurationHandler, and configures a JettyServer for HTTPS or HTTP
 * depending on the host URI's scheme. It then registers a shutdown hook and starts the server. The
 * steps in main must keep their order: configureServer reads the loaded configuration, and
 * startServer uses the server that configureServer stores in the static field.
 */
package de.brametor.mailarchive.bennoimport.rest;

import de.brametor.mailarchive.bennoimport.rest.config.yaml.ConfigurationHandler;

import jakarta.ws.rs.core.UriBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {

  private static final Logger LOGGER = LogManager.getLogger(Main.class);

  private static JettyServer server;

  public static void main(String[] args) {
    setConfigFromCommandLine(args);
    configureServer();
    startServer();
  }

  /**
   * Errors here are only logged, not rethrown, so main goes on to configureServer even when no
   * configuration was loaded.
   */
  private static void setConfigFromCommandLine(String[] args) {
    CommandLineParser parser = new DefaultParser();

    Options options = new Options();
    options.addOption(Option.builder("c")
        .argName("CONFIG")
        .longOpt("configuration file")
        .desc("Add a configuration file")
        .hasArg()
        .type(String.class).build());

    try {
      // The third argument stops parsing at the first unknown token and keeps the rest as plain
      // arguments instead of raising an error.
      CommandLine cmdl = parser.parse(options, args, true);
      // A missing -c is reported as FileNotFoundException, which the IOException branch below
      // logs.
      if (!cmdl.hasOption("c")) {
        throw new FileNotFoundException("No configuration file was set in command line");
      }
      LOGGER.debug("Load configuration file from {}", cmdl.getOptionValue("c"));

      // A relative path is resolved against the working directory: conf/benno.yml started from
      // /opt/app becomes /opt/app/conf/benno.yml.
      ConfigurationHandler.getInstance(Paths.get(cmdl.getOptionValue("c")).toAbsolutePath());
    } catch (ParseException ex) {
      LOGGER.error("Error while parsing command line arguments", ex);
    } catch (IOException ex) {
      LOGGER.error("Error while loading configuration file", ex);
    }
  }

  private static void configureServer() {
    // FileNotFoundException is a subclass of IOException, so its catch must come before the
    // multi-catch; both branches exit with status 1.
    try {
      URI baseUri = UriBuilder.fromUri(ConfigurationHandler.getBenno().getRestServer().getHostUri())
          .port(ConfigurationHandler.getBenno().getRestServer().
              getPort()).build();

      server = new JettyServer();

      String host = "";
      if (ConfigurationHandler.getBenno()
          .getRestServer()
          .getHostUri()
          .toLowerCase().matches("^https?://.*")) {
        host = ConfigurationHandler.getBenno()
            .getRestServer()
            .getHostUri()
            .substring(
                ConfigurationHandler.getBenno()
                    .getRestServer()
                    .getHostUri()
                    .indexOf("://") + 3
            );
      }

      // Only an https scheme selects the TLS setup; any other value, including one with no scheme,
      // gets plain HTTP.
      if (ConfigurationHandler.getBenno()
          .getRestServer()
          .getHostUri()
          .toLowerCase().matches("^https://.*")) {
        server.configureHttpsServer(host,
            ConfigurationHandler.getBenno().getRestServer().getPort(),
            ConfigurationHandler.getBenno());

      } else {
        server.configureHttpServer(host,
            ConfigurationHandler.getBenno().getRestServer().getPort(),
            ConfigurationHandler.getBenno());
      }
      LOGGER.info("Start Benno Rest Import service on following address: {}", baseUri);
    } catch (FileNotFoundException ex) {
      LOGGER.error("File not found: {}", ex.getMessage());
      System.exit(1);
    } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException ex) {
      LOGGER.error("Error while loading SSL Keystore: {}", ex.getMessage());
      System.exit(1);
    }
  }

  private static void startServer() {
    // Registered before start so that JVM termination stops Jetty. halt is used because calling
    // System.exit from inside a shutdown hook would block.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stopServer();
      } catch (Exception ex) {
        LOGGER.error("Error while stopping server: {}", ex.getMessage());
        Runtime.getRuntime().halt(1);
      }
    }));

    try {
      server.startServer();
    } catch (Exception ex) {
      LOGGER.error("Error while starting server: {}", ex.getMessage());
      System.exit(1);
    }
  }
}
