package de.brametor.mailarchive.bennoimport.smtp;

import de.brametor.mailarchive.bennoimport.smtp.smtp.SMTPServerBuilder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.subethamail.smtp.server.SMTPServer;

/**
 * This class is used to read the path of the {@code CONFIGFILE} (yaml) from the
 * command line and start the SMTP server built by {@link SMTPServerBuilder}.
 *
 */
public class Main {

    private static final Logger LOGGER = LogManager.getLogger(Main.class);

    /**
     * The main routine of the program. It creates the SMTP-Server. The
     * properties for SMTP are parsed from the CONFIGFILE by the
     * {@link SMTPServerBuilder} before the server is started.
     *
     * @param args The command line args. For now it's designed to just accept
     *             the param {@code -c <PATHTOCONFIGFILE>}.
     */
    public static void main(String[] args) {
        // Any failure, whether a missing -c, an unreadable config or a server that fails to start,
        // is only logged. main then returns normally, so the exit status does not show the error.
        try {
            String configPath = parseConfigPath(args);

            SMTPServer server = new SMTPServerBuilder()
                    .withConfigPath(configPath)
                    .build();

            server.start();
        } catch (Exception e) {
            LOGGER.error("Error occurred: ", e);
        }
    }

    /**
     * Returns the value of -c. Passing true to parse makes the first unrecognised argument stop
     * option parsing instead of raising a ParseException.
     */
    private static String parseConfigPath(final String[] args) throws ParseException {
        CommandLineParser parser = new DefaultParser();

        // create the command line options
        Options options = new Options();
        options.addOption(Option.builder("c")
                .argName("CONFIG")
                .longOpt("configuration file")
                .desc("Add a configuration file")
                .hasArg()
                .type(String.class)
                .build());

        // parse the command line
        CommandLine cmdl = parser.parse(options, args, true);

        // A missing -c becomes an IllegalArgumentException, which main catches and logs like any
        // other error.
        if (cmdl.hasOption("c")) {
            return cmdl.getOptionValue("c");
        } else {
            throw new IllegalArgumentException("No configuration file was set in command line");
        }
    }
}
