/*
 * Entry point: parses the arguments against the tool's option set, turns logging off unless -v is
 * given, prints the header unless -q is given, then either shows help or builds the Configuration
 * and runs S3Tool.
 */
package de.brametor.mailarchive.s3tool.Main;

import de.brametor.mailarchive.s3tool.Config.Configuration;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.s3tool.Utils.CommandLineOptions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Main {

    public static void main(String[] args) throws Exception {
        CommandLineParser parser = new PosixParser();
        final Options options = CommandLineOptions.getCommandLineOptions();
        // The third argument makes parsing stop at the first token that is not an option, leaving
        // the remaining tokens unparsed.
        final CommandLine cmdl = parser.parse(options, args, true);
        if(!cmdl.hasOption("v")) {
            Configurator.setRootLevel(Level.OFF);
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        }
        if(!cmdl.hasOption("q")){
            Output.printHeader();
        }
        // With no arguments at all, help is shown even though -h was not given.
        if (cmdl.hasOption("h") || args.length == 0) {
            printHelp(options);
        } else {
            S3Tool s3Tool = new S3Tool(cmdl, new Configuration(cmdl));
            s3Tool.start();
        }
        // Ends the JVM explicitly after a normal run; an exception thrown from start skips this
        // and propagates out of main.
        Runtime.getRuntime().exit(0);
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "java -jar benno-s3-tool.jar", options);
    }
}
