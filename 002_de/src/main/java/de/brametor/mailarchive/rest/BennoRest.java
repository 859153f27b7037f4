/*
 * Starts the archive's REST service. main parses the command line, reads the XML configuration,
 * builds the archive core object and the license objects, then starts an embedded Jetty server.
 * That server's servlets share this object, the core and the licenses. getBenno fills the host,
 * version, instance and license fields, and the servlets later read these back through the
 * getters. Jetty listens on a port taken from the command line or from a Jetty XML file, and every
 * path sits behind HTTP basic auth with one user whose password is a shared secret. main calls
 * getBenno, then start, then runJetty, which blocks until the server stops.
 */
package de.brametor.mailarchive.rest;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.BennoShutdownInterceptor;
import de.brametor.mailarchive.BennoSignalHandler;
import de.brametor.mailarchive.IBennoApplication;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.servlets.BennoAdminServlet;
import de.brametor.mailarchive.rest.servlets.BennoAttachmentServlet;
import de.brametor.mailarchive.rest.servlets.BennoEmlTestServlet;
import de.brametor.mailarchive.rest.servlets.BennoLicenseServlet;
import de.brametor.mailarchive.rest.servlets.BennoLogoutServlet;
import de.brametor.mailarchive.rest.servlets.BennoMailServlet;
import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;
import de.brametor.mailarchive.rest.servlets.BennoStatsServlet;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.BennoVersion;
import de.brametor.mailarchive.utils.CommandLineUtil;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.PersistenceUtil;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.BennoLicenseInstance;
import de.syrivo.mailarchive.rest.tools.BennoLicenseMail;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;
import de.syrivo.mailarchive.rest.tools.LoggingOutputStream;

import java.io.BufferedReader;
import java.io.File;
import org.eclipse.jetty.util.resource.Resource;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class contains the functionality for the REST interface.
 * It starts a jetty server and handles the web requests
 *
 */
public class BennoRest implements IBennoApplication{
    private static final Logger LOGGER = Logger.getLogger(BennoRest.class);
    /**
     * Levels handed to LoggingOutputStream when console output is redirected in runJetty.
     */
    private static final Level[] filterLevel = {Level.WARN, Level.ERROR};
    /**
     * Archive core, set by getBenno or setBenno and passed to every servlet.
     */
    private transient Benno benno;
    /**
     * Read only when restPort is 0. getBenno replaces it with the path from the REST section of
     * the configuration when that section exists.
     */
    private String jettyConfig = "/etc/benno/jetty.xml";
    private String bennoConfigFile =  "/etc/benno/benno.xml";
    /**
     * Replaced by the -l option. Used only when the license mail is not valid or its check throws.
     */
    private String bennoLicenseFile =  "/etc/benno/benno.lic";
    /**
     * Set once in getBenno and prefixed with an error marker when the canonical name has no dot.
     */
    private String myHostname = "";
    /**
     * Prefixed with an error marker when the local address starts with 127.
     */
    private String myAddress = "";
    private String mailDomain = "";
    private String coreBuildTime = "";
    private String coreVersion = "";
    private String restBuildTime = "";
    private String restVersion = "";
    /**
     * Set by checkNumberOfContainer, so it stays 0 until Jetty setup reaches that check.
     */
    private Integer numberArchives=0;
    private ILicense bennoLicense;
    private IBennoLicense bennoLicenseRest;
    private String myInstanceId = "";
    /**
     * Cleared when the instance lookup yields an empty id.
     */
    private boolean isLicenseCheckByInstanceIdActive = true;
    private BennoConfig bennoConfig;
    /**
     * Maximum container count per license type, consulted only when the license reports a limit of
     * 0. Only the port constructor fills it, so it stays empty after the no-argument constructor
     * that main uses.
     */
    Map<String, Integer> containerLimit = new HashMap<String, Integer>();

    /**
     * 0 means Jetty is configured from jettyConfig; any other value opens a plain connector on
     * that port.
     */
    private int restPort=0;
    /**
     * Kept so that reload reads the same file that was chosen at startup.
     */
    private File configFile;

    /**
     * Logging is configured first so that startup messages are captured. If getBenno returns
     * false, nothing is started and main returns. Any Throwable ends up on stderr and as a fatal
     * log entry.
     */
    public static void main(String[] args) throws Exception {
        boolean success = false;
        try {
            Benno.configureLogging();
            BennoRest rest = new BennoRest();
            if (rest.getBenno(args, false)) {
                rest.start();
                // Does not return until Jetty's join ends, that is, until the server stops.
                rest.runJetty();
            }
        } catch (Throwable ex) {
            System.err.println(ex.toString());
            LOGGER.fatal(ex.toString());
        }
    }
    
    /**
     * Constructor for embedded use: it fills the per-edition container limits and fixes the port,
     * so runJetty opens a connector instead of reading the Jetty XML file.
     */
    public BennoRest(int restPort){
        //license, container limit
        containerLimit.put("Small-Business-Edition",1);
        containerLimit.put("Standard-Business-Edition",3);
        containerLimit.put("Standard-Edition",3);
        containerLimit.put("NFR",3);
        containerLimit.put("FREE-FOR-PERSONAL-USE",1);
        containerLimit.put("DEMO",3);
        this.restPort=restPort;
    }

    public BennoRest(){
        // empty
    }
    
    
    /**
     * Takes the configuration from the core, so runJetty can find the secret file and shared
     * secret without getBenno having run.
     */
    public void setBenno(Benno benno){
        this.benno=benno;
        this.bennoConfig=benno.getConfig();
    }

    /**
     * Parses arguments, handles the options that print and exit, reads the configuration and
     * builds the core, then resolves the instance id and license. Returns true only when a
     * configuration was read and the core built. The instance and license steps run even when it
     * returns false.
     */
    private boolean getBenno(String[] args, boolean readOnly) throws Exception {
        boolean success = false;
        BennoConfig config = null;
        boolean printInstanceId = false;
        PosixParser parser = new PosixParser();
        Options options = new Options();
        
        OptionBuilder.withArgName("PORT");
        OptionBuilder.withLongOpt("port");
        OptionBuilder.withDescription("start rest interface on port PORT");
        OptionBuilder.hasArg();
        OptionBuilder.withType(Integer.class);
        
        // OptionBuilder keeps static state between calls, so each block of builder calls must end
        // in create before the next block begins.
        options.addOption(OptionBuilder.create("p"));
        
        OptionBuilder.withArgName("CONFIGFILE");
        OptionBuilder.withLongOpt("config");
        OptionBuilder.withDescription("use configuraton from CONFIGFILE");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        
        options.addOption(OptionBuilder.create("c"));
        
        OptionBuilder.withArgName("LICENSEFILE");
        OptionBuilder.withLongOpt("license");
        OptionBuilder.withDescription("use license from LICENSEFILE");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        
        options.addOption(OptionBuilder.create("l"));
        
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("print this description");
        options.addOption(OptionBuilder.create("h"));
        
        OptionBuilder.withLongOpt("print-config");
        OptionBuilder.withDescription("print out actual configuration");

        // Options given only a long name are created without a short name and are looked up below
        // by that long name.
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("host-info");
        OptionBuilder.withDescription("print out current host info");
        
        options.addOption(OptionBuilder.create());
                
        OptionBuilder.withLongOpt("default-config");
        OptionBuilder.withDescription("print out default configuration");

        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("instance-id");
        OptionBuilder.withDescription("print out current instance id info");
        
        options.addOption(OptionBuilder.create());
                
        OptionBuilder.withLongOpt("default-config");
        OptionBuilder.withDescription("print out default configuration");

        options.addOption(OptionBuilder.create());
        
        try {
        	// save host info at start.
					InetAddress iaddr = InetAddress.getLocalHost();
					String hostname = iaddr.getCanonicalHostName();
					if (hostname.indexOf(".") == -1) 
					  myHostname = "ERR_FQDN: " + hostname;
					else
					  myHostname = hostname;
					String address = iaddr.getHostAddress();
					if(address.startsWith("127.")) {
						myAddress = "ERR_LOOPBACK: " + address;
					} else {
						myAddress = address;
					}
        	
        	// version info
        	coreVersion = BennoVersion.coreVersion() + " (" + BennoBuildTime.coreBuildTime() + ")";
        	restVersion = BennoVersion.restVersion() + " (" + BennoBuildTime.restBuildTime() + ")";
        	
        	LOGGER.info("Starting bennorest: " + restVersion + " / bennocore: " + coreVersion);
            // The final true makes parsing stop at the first argument that is not a recognized
            // option instead of failing on it.
            CommandLine cmdl = ((CommandLineParser) parser).parse(options, args, true);
            
            if (cmdl.hasOption("h")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("java -jar bennorest.jar", options);
                Runtime.getRuntime().exit(0);
            } else if (cmdl.hasOption("host-info")) {
            	boolean error = false;
            	// The error prefix holds no dot, so a name already marked earlier still fails this
            	// test.
            	if (myHostname.indexOf(".") == -1) {
            	  System.out.println("ERROR: Hostname not fully qualified: " + myHostname);
             		LOGGER.error("No fully-qualified hostname found: " + myHostname);
             		error = true;
            	}
             				
            	if (myAddress.startsWith("ERR_LOOPBACK")) {
            		System.out.println("ERROR: Loopback address detected for hostname \"" + myHostname + "\": " + myAddress);
             		LOGGER.error("IP address points to loopback device: " + myAddress);
             		error = true;
            	}

            	if (error) {
            		Runtime.getRuntime().exit(1);
            	}
            	
            	System.out.println("Host-Info: " + myAddress + "/" + myHostname);
                System.out.println("bennorest: " + restVersion);
                System.out.println("bennocore: " + coreVersion);
            	Runtime.getRuntime().exit(0);

            } else {
                
                // Exits with code 99 when no file is found; otherwise the parsed configuration is
                // written to the debug log.
                configFile = CommandLineUtil.findConfigFile(cmdl);
                if (configFile == null) {
                    System.err.println("No configfile found, exiting");
                    LOGGER.fatal("No configfile found, exiting");
                    Runtime.getRuntime().exit(99);
                }
                config = readConfiguration();
 							StringWriter writer= new StringWriter();
 							PersistenceUtil.createPersister().write(config, writer);
	 						LOGGER.debug(writer.toString());
	 						
	 						if (cmdl.hasOption("p")) {
	                // A non-numeric value throws NumberFormatException here. The generic handler
	                // below turns that into a usage message and a null config, so no core is
	                // built.
	                restPort = Integer.parseInt(cmdl.getOptionValue("p"));
	            }
	 						if(cmdl.hasOption("l"))
                {
                    bennoLicenseFile = (String) cmdl.getParsedOptionValue("l");
                }
	 
                // --instance-id goes on as the normal start and prints once the id is worked out.
                printInstanceId = cmdl.hasOption("instance-id");
                // Prints the configuration as read from the file and exits 0 before the core is
                // built.
                if (cmdl.hasOption("print-config")) {
                    PersistenceUtil.createPersister().write(config, System.out);
                    Runtime.getRuntime().exit(0);                            
                }
            }
        } catch (UnknownHostException exp) {
            String message = "Cannot determine local hostname. Please check hostname configuration.";
            System.err.println(message);
            LOGGER.fatal(message);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error starting REST daemon. ",exp);
            }
        } catch (XMLStreamException exp) {
            String message = "Cannot parse config file: " + exp;
            System.err.println(message);
            LOGGER.fatal(message);
            config = null;
        } catch (Exception exp) {
            
            // Any other failure prints usage, 80 columns wide and ending with the exception
            // message, to stderr and the log.
            HelpFormatter formatter = new HelpFormatter();
            StringWriter sWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(sWriter);
            formatter.printHelp(writer, 80,"benno " + Benno.class.getPackage().getImplementationVersion(), "Commandline usage:",
            options, 1, 1, "Unexpected exception:" + exp.getMessage(), true);
            writer.flush();
            String message = sWriter.toString();
            System.err.println(message);
            exp.printStackTrace();
            LOGGER.fatal(message);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error starting REST daemon. ",exp);
            }
            config = null;
        }
        // The core is built only from a configuration that was read successfully. The REST
        // section, if present, supplies the Jetty XML path.
        if (config != null) {
            benno = null;
            benno = new Benno(config, true, null, new ClassPathXmlApplicationContext("/spring/applicationContext.xml"));
            bennoConfig=config;
            if (benno != null) {
                success = true;
                if (config.getBennoRestConfig() != null) {
                    jettyConfig = config.getBennoRestConfig().getJettyConfig();
                }
            }
        }
        // Failures here are only logged, so startup goes on with an empty instance id.
        try {
            BennoLicenseInstance bennoLicenseInstance = new BennoLicenseInstance(benno);
            bennoLicenseInstance.initializeNewInstallationMail();
            myInstanceId = bennoLicenseInstance.getInstanceId();
            if (myInstanceId.equals("")) {
              isLicenseCheckByInstanceIdActive = false;
            }          
            LOGGER.info("Instance info: " + bennoLicenseInstance.getInstanceInfo());
          } catch (Exception cnfe) {
            LOGGER.warn(cnfe.getMessage());
        }
        // --instance-id is handled here, once the id is known. It prints the id and both versions,
        // then exits 0.
        if (printInstanceId) {
            System.out.println("Instance-ID: " + myInstanceId);
            System.out.println("bennorest: " + restVersion);
            System.out.println("bennocore: " + coreVersion);
            Runtime.getRuntime().exit(0);
        }
        
        // A valid license mail supplies both license objects. Otherwise, or if that check throws,
        // bennoLicenseRest is built from bennoLicenseFile and bennoLicense from the path returned
        // by BennoLicense.getBennoLicenseFile.
        try{
            BennoLicenseMail bennoLicenseMail = new BennoLicenseMail(benno); 
            if(bennoLicenseMail.isLicenseValid()){
                bennoLicenseRest = bennoLicenseMail.getBennoLicenseRest(); 
                bennoLicense = bennoLicenseMail.getBennoLicense();
            }
            else{
                bennoLicenseRest = new BennoLicense(bennoLicenseFile, benno);
                bennoLicense = new License(BennoLicense.getBennoLicenseFile());
            }
        }
        catch(Exception ex){
            LOGGER.error("Cannot determine license mail ", ex);
            bennoLicenseRest = new BennoLicense(bennoLicenseFile, benno);
            bennoLicense = new License(BennoLicense.getBennoLicenseFile());
        }
        
        // Taken from whichever ILicense was chosen above; servlets read it through getMaildomain.
        mailDomain = bennoLicense.getMaildomain();
        
        return success;
    }

    private BennoConfig readConfiguration() throws Exception {
        return PersistenceUtil.readBennoConfig(configFile);
    }

    private transient Server jetty = null;

    public void runJetty() {
        runJetty(this.benno, this.bennoLicense, this.bennoLicenseRest);
    }   
    /**
     * Builds the server, checks the container count, loads the shared secret, installs basic auth
     * and the servlets, then starts and joins. Any exception during setup or start is logged as
     * fatal and ends the process with code 255.
     */
    public void runJetty(Benno benno, ILicense license, IBennoLicense bennoLicenseRest) {
        LOGGER.info("Starting Jetty server from file " + jettyConfig);
        // System.setOut and setErr act on the whole process, so from here on console output
        // anywhere in the JVM goes into LoggingOutputStream with LOGGER and the filter levels.
        PrintStream logStream = new PrintStream(new LoggingOutputStream(LOGGER, Level.ERROR, filterLevel, LOGGER)); 
        System.setOut(logStream);
        System.setErr(logStream);
        try {
            //Alternate coding to get jetty initialised.
           if (restPort ==0) {
               // The XML file must describe a Server. Its handler is replaced by the servlet
               // context set just below.
               XmlConfiguration configuration = new XmlConfiguration(Resource.newResource(new File(jettyConfig)));
               jetty = (Server) configuration.configure();
           } else { 
               jetty = new Server();
               ServerConnector connector = new ServerConnector(jetty);
               connector.setPort(restPort);
               jetty.addConnector(connector);
           }
           ServletContextHandler bennoContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
           bennoContext.setContextPath("/");
           jetty.setHandler(bennoContext);     
           
           // Runs before jetty.start, so a process ended by an over-limit license never opens its
           // port.
           checkNumberOfContainer(license);
            // The secret is the first line of the password file, trimmed. If that file is missing,
            // the shared secret from the main configuration is used instead.
            String secret=null;
            String passwdFilename="/etc/benno/rest.secret";
            try { 
              passwdFilename = bennoConfig.getBennoRestConfig().getPasswdFile();
              File passwdFile = new File(passwdFilename);
              LOGGER.info("Read shared secret from " + passwdFilename);
              try (BufferedReader reader = new BufferedReader(new FileReader(passwdFile))) {
                secret = reader.readLine().trim();
              }
            } catch (FileNotFoundException ex) {
              LOGGER.warn("Password file " + passwdFilename + " not found. Read from main configfile." );
              secret = bennoConfig.getBennoRestConfig().getSharedSecret();    
            }
            // Exits with code 254 when the secret is the literal "notset" or shorter than 8
            // characters; for example, the 7-character "abc1234" stops startup.
            if (secret.equals("notset")) {
                LOGGER.fatal(" Shared secret not set. Exit.");
                System.err.println("Shared secret not set. Exit.");
                Runtime.getRuntime().exit(254);
            }
            if (secret.length() < 8) {
              LOGGER.fatal(" Shared secret shorter than 8 chars. Exit.");
              System.err.println("Shared secret shorter than 8 chars. Exit.");
              Runtime.getRuntime().exit(254);
           }
            
           // Every path requires user "benno2" with the secret as its password.
           bennoContext.setSecurityHandler(basicAuth("benno2", secret, "benno"));           
           // Each servlet receives this object, through which it can reach host info, versions,
           // instance id and the mail domain.
           bennoContext.addServlet(new ServletHolder(new BennoSearchServlet(this,benno, license, null, bennoLicenseRest)), "/search/*");
           bennoContext.addServlet(new ServletHolder(new BennoMailServlet(this,benno)), "/mail/*");
           bennoContext.addServlet(new ServletHolder(new BennoAttachmentServlet(this,benno)), "/attachment/*");
           bennoContext.addServlet(new ServletHolder(new BennoLogoutServlet(this,benno)), "/logout/*");
           bennoContext.addServlet(new ServletHolder(new BennoLicenseServlet(this,benno, license, bennoLicenseRest)), "/license/*");
           bennoContext.addServlet(new ServletHolder(new BennoEmlTestServlet(this,benno, license)), "/testeml/*");
           bennoContext.addServlet(new ServletHolder(new BennoAdminServlet(this,benno)), "/admin/*");
           bennoContext.addServlet(new ServletHolder(new BennoStatsServlet(this,benno, bennoLicenseRest)), "/stats/*");
           bennoContext.addServlet(new ServletHolder(new BennoSearchServlet(this,benno, license, "kopano", bennoLicenseRest)), "/kopano/*");
           // join blocks the calling thread until Jetty stops.
           jetty.start();
           jetty.join();
        } catch (Exception ex) {
            LOGGER.fatal("Could not open Jetty from file " + jettyConfig, ex);
            System.exit(255);
        }        
    }
     /**
      * Stops Jetty, which releases the join in runJetty. Errors are logged, not thrown.
      */
     void stop() {
        try {
            jetty.stop();
        } catch (Exception ex) {
            LOGGER.error("Error closing Jetty", ex);
        }       
    }

    @Override
    public void start() {
        // Hands this object to a shutdown hook and a HUP signal handler. It must be called before
        // runJetty, which blocks.
        java.lang.Runtime.getRuntime().addShutdownHook(new BennoShutdownInterceptor(this));
        new BennoSignalHandler("HUP", this);
    }

    @Override
    public void shutDown() {}

    @Override
    public void reload() {
        try { 
            BennoConfig newConfig = readConfiguration();
            this.bennoConfig = newConfig;
            this.benno.configure(newConfig);
        } catch(Exception e) {
            LOGGER.error(e);
        }
    }
    
    
    @Override
    public String getIdentifier() {
        // Gives "Bennorest" alone before a core exists, otherwise "Bennorest " followed by the
        // core's identifier.
        return "Bennorest" + (this.benno == null ? "" : " " + this.benno.getIdentifier());
    }

    public BennoConfig getBennoConfig() {
        return bennoConfig;
    }

	/**
	 * A license limit of 0 means the limit is looked up by license type in containerLimit. One
	 * archive above the limit is tolerated: with a limit of 3, four archives pass and five are
	 * flagged.
	 */
	public void checkNumberOfContainer(ILicense license)
    {
        Boolean wrongLicense=false;
        Integer containerMax = license.getContainerLimit();
        String licenseType = license.getType();
        
        final String message = "You have more container than allowed. Please upgrade your license.";
        numberArchives = benno.getNumberOfContainer();
        LOGGER.info("Archivanzahl: "+numberArchives);
        // Every matching entry is checked; with an empty map or an unknown type, nothing is
        // flagged.
        if(containerMax == 0){
            for( Map.Entry<String, Integer> cpContainerLimit : containerLimit.entrySet() ) {
                if(cpContainerLimit.getKey().equals(licenseType) && cpContainerLimit.getValue()+1<numberArchives){
                    wrongLicense = true;
                }
            }
        }
        else if(containerMax+1<numberArchives){
            wrongLicense=true;
        }
        if(containerMax != 0){
          LOGGER.info("ContainerLimit: "+containerMax);
        }
        if(wrongLicense){
            LOGGER.error(message);
	    // Exits with code 1 only when the license itself carries the limit. An overrun found
	    // through the map is logged without stopping startup.
	    if(license.getContainerLimit() != 0){
                Runtime.getRuntime().exit(1);
	    }
        }        
    }

    
    private final static SecurityHandler basicAuth(String username, String password, String realm) {

        HashLoginService l = new HashLoginService();
        UserStore users = new UserStore();
        // Credential.getCredential accepts plain text or Jetty's prefixed forms such as MD5: or
        // CRYPT:.
        users.addUser(username, Credential.getCredential(password), new String[] {"user"});
        l.setUserStore(users);
        l.setName(realm);

        Constraint constraint = new Constraint();
        constraint.setName(Constraint.__BASIC_AUTH);
        constraint.setRoles(new String[]{"user"});
        constraint.setAuthenticate(true);

        ConstraintMapping cm = new ConstraintMapping();
        cm.setConstraint(constraint);
        cm.setPathSpec("/*");

        ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
        csh.setAuthenticator(new BasicAuthenticator());
        csh.setRealmName("myrealm");
        csh.addConstraintMapping(cm);
        csh.setLoginService(l);

        return csh;
    }

    public String getMyHostname() {
      return myHostname;
    }
    
    public String getMyAddress() {
      return myAddress;
    }

    /**
     * Uses the same address/hostname format that --host-info prints, error markers included.
     */
    public String getHostInfo() {
      return (myAddress + "/" + myHostname);
    }
    
    public String getMyInstanceId() {
    	return myInstanceId;
    }

    public String getCoreVersion() {
    	return coreVersion;
    }

    public String getRestVersion() {
    	return restVersion;
    }
    
    public String getMaildomain() {
    	return mailDomain;
    }
    
    /**
     * Returns "0" until checkNumberOfContainer has run.
     */
    public String getNumberArchives() {
    	return numberArchives.toString();
    }
}
