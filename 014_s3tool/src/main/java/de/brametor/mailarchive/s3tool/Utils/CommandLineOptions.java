/*
 * Builds the Apache Commons CLI option set for the s3tool, where -c, -C and -id each take one
 * String value and every other option is a plain switch. OptionBuilder keeps its settings in
 * static state until create is called, so each withArgName, withDescription, hasArg and withType
 * group applies only to the next create, and the calls must stay in that order.
 */
package de.brametor.mailarchive.s3tool.Utils;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Utility class for defining command line options for the s3tool application.
 *
 * <p>Includes options for handling configuration files, S3 containers, listing objects,
 * removing buckets, uploading mails, and setting output verbosity.</p>
 */
public final class CommandLineOptions {

    /**
     * Returns the command line options configuration.
     *
     * @return an instance of {@link Options} containing the configured command line options
     */
    public static Options getCommandLineOptions() {

        // A new Options instance is built on each call, so a caller can add to it without changing
        // what other callers get.
        Options options = new Options();

        OptionBuilder.withArgName("HELP");
        OptionBuilder.withDescription("print help message");
        options.addOption(OptionBuilder.create("h"));

        // hasArg makes the parser take the token after -c as the configuration file path.
        OptionBuilder.withArgName("CONFIGFILE");
        OptionBuilder.withDescription("use configuraton from CONFIGFILE");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create("c"));

        // Short names are case-sensitive, so -C selects the container while -c selects the config
        // file.
        OptionBuilder.withArgName("BENNOCONTAINER");
        OptionBuilder.withDescription("Container to use");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create("C"));

        // "lo" is one two-letter short name, not -l combined with -o.
        OptionBuilder.withArgName("LISTOBJECTS");
        OptionBuilder.withDescription("List all mails (objects) in S3 bucket");
        options.addOption(OptionBuilder.create("lo"));

        OptionBuilder.withArgName("REMOVE");
        OptionBuilder.withDescription("Remove bucket from S3");
        options.addOption(OptionBuilder.create("rm"));

        // -id needs a value, and parsing fails if no token follows it.
        OptionBuilder.withArgName("BENNO ID");
        OptionBuilder.withDescription("Get mail by id from bucket");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create("id"));

        OptionBuilder.withArgName("UPLOAD");
        OptionBuilder.withDescription("Upload mail from repo directory to bucket");
        options.addOption(OptionBuilder.create("u"));

        OptionBuilder.withArgName("STATS");
        OptionBuilder.withDescription("Stats of container buckets");
        options.addOption(OptionBuilder.create("s"));

        OptionBuilder.withArgName("BUCKETCONFIGURATION");
        OptionBuilder.withDescription("Get Container-Bucket mapping and configuration from benno.xml configuration");
        options.addOption(OptionBuilder.create("bc"));

        OptionBuilder.withArgName("LISTMAIL");
        OptionBuilder.withDescription("List all mails in repo directories");
        options.addOption(OptionBuilder.create("lm"));

        // -q and -v are separate switches, and nothing in this option set stops both from being
        // given.
        OptionBuilder.withArgName("QUIET");
        OptionBuilder.withDescription("Quiet mode");
        options.addOption(OptionBuilder.create("q"));

        OptionBuilder.withArgName("VERBOSE");
        OptionBuilder.withDescription("Verbose mode");
        options.addOption(OptionBuilder.create("v"));

        return options;
    }

}
