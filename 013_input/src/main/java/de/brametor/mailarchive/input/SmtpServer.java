/*
 * Starts an SMTP listener that hands each incoming message to SmtpHandler, which stores it in an
 * inbox directory. main starts from the static defaults, overlays a properties file given with -c,
 * then applies command-line flags, so flags win over the file. It then copies the inbox directory
 * and envelope flag into SmtpHandler's static fields and builds the server. With TLS on,
 * keyManagement builds an SSLContext, and an SMTPServer subclass wraps accepted sockets with it.
 * When both an auth user and password are configured, plain authentication is installed and
 * SmtpHandler is told to refuse senders on sessions without an authentication handler.
 */
package de.brametor.mailarchive.input;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.PlainAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.server.SMTPServer;

public class SmtpServer
{
  private static final Logger LOGGER = Logger.getLogger(SmtpServer.class);        
  boolean debugEnabled = LOGGER.isDebugEnabled();
  /**
   * 60 * 1000 ms, so configureAndWatch rechecks the log config file once a minute.
   */
  private static final int LOGCONFIGWATCHPERIOD = 60 * 1000;
  static String outputDirectory = "/srv/benno/inbox";
  static InetAddress bindAddress;
  static Integer smtpPort  = 2500;
  /**
   * Defaults to true here even though SmtpHandler's own default is false; main copies this value
   * over before the handler is created.
   */
  static boolean addEnvelopeHeader = true;
  static boolean useTls = false;
  /**
   * Only read when useTls is true.
   */
  static boolean requireTls = true;
  static String smtpAuthUser;
  static String smtpAuthPass;
  static String keyFile;
	static String keyStoreType;
  /**
   * keyStorePass and keyPass stay null unless keystore_pass and key_pass are set in the properties
   * file.
   */
  static char[] keyStorePass;
  static char[] keyPass;
	
	public static void main(String[] args) throws ParseException
  {
    Options options = new Options();            
    options.addOption("h", false, "print help");    
    options.addOption("c", true, "Configuration properties file");    
    options.addOption("d", true, "Import directory (default: "+outputDirectory+")");    
    options.addOption("p", true, "Listen port (default: "+smtpPort);    
    options.addOption("x", false, "Suppress X-REAL-MAILFROM, X-REAL-RCPTTO envelope headers (overridden by -e");    
    options.addOption("e", false, "Add envelope headers: X-REAL-MAILFROM, X-REAL-RCPTTO (default true)");        
    
    options.addOption("t", false, "Enable TLS (default: false)");
    CommandLineParser parser = new PosixParser();
    // An unknown option makes parse throw ParseException, which leaves main before anything
    // starts.
    CommandLine cmd           = parser.parse(options, args);        
    
    if (cmd.hasOption("h")) {
      System.out.print(getHelp());
      // Exits with status 1 after printing help, so no server is started.
      Runtime.getRuntime().exit(1);
    }            
    
    if(cmd.hasOption("c") ){
    	try {
				Properties properties = new Properties();
				BufferedInputStream stream = new BufferedInputStream(new FileInputStream(cmd.getOptionValue("c")));
				try {
					properties.load(stream);
				} finally {
					stream.close();
				}
				// A missing port, keystore_pass or key_pass keeps its default. Other errors throw
				// here; the catch only logs them, and properties not yet read keep their defaults.
				if (properties.getProperty("port") != null)
					smtpPort = Integer.parseInt(properties.getProperty("port"));
				outputDirectory = properties.getProperty("import_directory", outputDirectory);
				// Without bind_address the server listens on all interfaces.
				if (properties.getProperty("bind_address") != null)
					bindAddress = InetAddress.getByName(properties.getProperty("bind_address"));
				smtpAuthUser = properties.getProperty("auth_user");
				smtpAuthPass = properties.getProperty("auth_pass");
				keyFile = properties.getProperty("key_file");
				keyStoreType = properties.getProperty("keystore_type", "JKS");
				if (properties.getProperty("keystore_pass") != null)
					keyStorePass = properties.getProperty("keystore_pass").toCharArray();
				if (properties.getProperty("key_pass") != null)
					keyPass = properties.getProperty("key_pass").toCharArray();
				useTls = Boolean.parseBoolean(properties.getProperty("tls_enabled", "false"));
				// tls_required defaults to true, so once TLS is enabled clients must use STARTTLS
				// unless the file says otherwise.
				requireTls = Boolean.parseBoolean(properties.getProperty("tls_required", "true"));
				String envelope_header = properties.getProperty("envelope_header");
				if (envelope_header != null)
					addEnvelopeHeader = Boolean.parseBoolean(envelope_header);
			} catch (Exception ex) {                                                     
      	LOGGER.error("Cannot read configuration properties: "+ex.getMessage());
      }
    }							
    // A non-numeric -p value throws NumberFormatException outside any try, ending main.
    if(cmd.hasOption("p")){ smtpPort = Integer.parseInt(cmd.getOptionValue("p")); }
    if(cmd.hasOption("d")){ outputDirectory = cmd.getOptionValue("d"); }
    if(cmd.hasOption("x")){ addEnvelopeHeader = false; }
    // -e is checked after -x, so passing both leaves envelope headers on.
    if(cmd.hasOption("e")){ addEnvelopeHeader = true; }
    // -t can only switch TLS on; it cannot turn off tls_enabled=true from the file.
    if(cmd.hasOption("t")){ useTls = true; }        
    
    try {
      configureLogging();
      String version = SmtpServer.class.getPackage().getImplementationVersion();
			LOGGER.info("Start Benno SMTP interface ("+version+") on port "+smtpPort+" writing to "+outputDirectory);
      System.out.println("Start Benno SMTP interface ("+version+") on port "+smtpPort+" writing to "+outputDirectory+" (envelope:"+addEnvelopeHeader+")");
			// Each Handler reads these static fields when a session calls from(), so they must be
			// set before the server starts.
			SmtpHandler.inboxDir = outputDirectory;
      SmtpHandler.addEnvelopeHeader = addEnvelopeHeader;
			SmtpHandler smtpHandler = new SmtpHandler();
			// create the SMTP server
			SMTPServer smtpServer = null;

	    if (useTls) {
				final SSLContext sslContext = keyManagement();
 				// Overrides socket wrapping so STARTTLS uses the SSLContext built from the
 				// configured keystore.
 				smtpServer = new SMTPServer(smtpHandler) {
      		public SSLSocket createSSLSocket(Socket socket) throws IOException {
        		InetSocketAddress remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
        		SSLSocketFactory sf = sslContext.getSocketFactory();
        		// The final true makes closing the SSL socket also close the plain socket it
        		// wraps.
        		SSLSocket s = (SSLSocket) sf.createSocket(socket, remoteAddress.getHostName(),
        	        socket.getPort(), true);
        // Server mode makes this side present the keystore's certificate during the handshake.
        s.setUseClientMode(false);
        return s;
      		}
				};
      	smtpServer.setEnableTLS(true);
      	if (requireTls)
      		smtpServer.setRequireTLS(true);
      } else {
      	smtpServer = new SMTPServer(smtpHandler);
      }
			// set port
			smtpServer.setPort(smtpPort);
			smtpServer.setBindAddress(bindAddress);
			// No Received header is prepended, so the stored file holds only what the client sent
			// plus any envelope headers.
			smtpServer.setDisableReceivedHeaders(true);
			// Authentication arrangements
			if (smtpAuthUser != null && smtpAuthPass != null) {
				PlainAuthenticationHandlerFactory p = new PlainAuthenticationHandlerFactory(
      		new UsernamePasswordValidator() {
        		// The user name matches regardless of case, for example "Archive" equals
        		// "archive", while the password must match exactly.
        		public void login(String username, String password) throws LoginFailedException {
          		if (username.equalsIgnoreCase(smtpAuthUser) &&
              		password.equals(smtpAuthPass)) {
              	return;
          		}
          		throw new LoginFailedException("Authentication failure");
        		}});
        LOGGER.info("SMTP authentication for user \""+smtpAuthUser+"\" enabled");
				smtpServer.setAuthenticationHandlerFactory(p);
				// Set only in this branch, so with no credentials configured SmtpHandler accepts
				// unauthenticated senders.
				SmtpHandler.requireAuth = true;
			}
			// start the server
			smtpServer.start();
		} catch (IOException ex) {
			// Any IOException reaching here, from building the handler, from reading the keystore
			// or from starting the server, is logged with this message and main returns without a
			// running server.
			LOGGER.error("Error accessing output directory "+outputDirectory+": "+ex.getMessage());
		} catch (Exception ex) {
			LOGGER.error("Error starting SMTP interface on "+smtpPort+": "+ex.getMessage());
    }
	}
	
	/**
	 * Opens keyFile twice, once as the key store and once as the trust store, both with the same
	 * type and keyStorePass; keyPass separately unlocks the private key entries.
	 */
	public static SSLContext keyManagement() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {
		InputStream keyStoreIS = new FileInputStream(keyFile);
		KeyStore ksKeys = null;
    try {
      ksKeys = KeyStore.getInstance(keyStoreType);
      ksKeys.load(keyStoreIS, keyStorePass);
    } finally {
      keyStoreIS.close();
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // A null keyPass is passed through as is when key_pass was not configured.
    kmf.init(ksKeys,keyPass);
    InputStream trustStoreIS = new FileInputStream(keyFile);
    KeyStore ksTrust = null;
    try {
      ksTrust = KeyStore.getInstance(keyStoreType);
      ksTrust.load(trustStoreIS, keyStorePass);
    } finally {
      trustStoreIS.close();
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());		
    tmf.init(ksTrust);    		
    SSLContext sslContext = SSLContext.getInstance("TLS"); 
    // A null SecureRandom lets the provider pick its default source.
    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext;
	}
	
  /**
   * Uses the file named by the log4j.configuration system property if set, else
   * /etc/benno/bennosmtp-log4j.xml if it exists, else log4j.xml from the classpath; the first two
   * are watched for changes, the classpath one is loaded once.
   */
  public static void configureLogging() throws FactoryConfigurationError {
    String logConfigName = "log4j.xml";
    if (System.getProperty("log4j.configuration") == null) {
      // Logging config found in /etc/benno?
      if (new File("/etc/benno/bennosmtp-log4j.xml").exists()) {
        logConfigName = "/etc/benno/bennosmtp-log4j.xml";
        DOMConfigurator.configureAndWatch(logConfigName, LOGCONFIGWATCHPERIOD);
      }
    } else {
      // Get it from the system property
      logConfigName = System.getProperty("log4j.configuration");
      DOMConfigurator.configureAndWatch(logConfigName, LOGCONFIGWATCHPERIOD);
    }
    // logConfigName is still "log4j.xml" only when neither the system property nor the /etc file
    // was found, so this fallback runs just in that case.
    if (System.getProperty("log4j.configuration") == null && logConfigName.equals("log4j.xml")) {
      // Fall back to default config 
      URL url=ClassLoader.getSystemResource("log4j.xml");
      DOMConfigurator.configure(url);
    }
  }
  
  public static String getHelp() {
    // Lists only -h, -x, -e, -c, -d and -p; the -t option is not shown.
    String help = "Aufruf: benno-smtp [-h] [-x] [-e] [-c <configfile>] [-d <import directory>] [-p <smtp port>]\n";
		return help;
  }

}
