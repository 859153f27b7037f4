/*
 * Finds the config file named on the command line, reads it into a BennoConfig and builds the
 * Benno instance that the tool hands out through getBenno. Without a config file the JVM exits
 * with status 99 before anything is read.
 */
package de.brametor.mailarchive.s3tool.Config;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.utils.CommandLineUtil;
import de.brametor.mailarchive.utils.PersistenceUtil;

import java.io.File;

import org.apache.commons.cli.CommandLine;

public class Configuration {

    private Benno benno;

    public Configuration(CommandLine cmdl) throws Exception {
        configure(cmdl);
    }

    private void configure(CommandLine cmdl) throws Exception {
        File configFile = CommandLineUtil.findConfigFile(cmdl);
        if(configFile == null) {
            System.err.println("No configfile found, exiting");
            Runtime.getRuntime().exit(99);
        }
        createBenno(PersistenceUtil.readBennoConfig(configFile));
    }

    private void createBenno(BennoConfig config) throws Exception {
        benno = new Benno(config, true, null, null);
    }

    public Benno getBenno() {
        return benno;
    }
}
