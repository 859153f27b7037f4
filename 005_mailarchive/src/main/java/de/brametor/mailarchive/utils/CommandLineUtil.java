/*
 * Picks the configuration file to load from a parsed command line.
 */
package de.brametor.mailarchive.utils;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;

public class CommandLineUtil {

    /**
     * An explicit "c" option must name an existing, readable regular file, or an
     * IllegalArgumentException is thrown. Without the option, benno.xml in the working directory
     * is tried first, then a fixed absolute path. Null is returned when neither candidate exists,
     * is a regular file and is readable.
     */
    public static File findConfigFile(CommandLine cmdl) throws ParseException {
        File configfile = null;
        if (cmdl.hasOption("c")) {
            // The parsed value is cast to String; a ParseException from parsing it propagates to
            // the caller.
            configfile = new File((String) cmdl.getParsedOptionValue("c"));
            if (!configfile.exists()) {
                throw new IllegalArgumentException("configfile \"" + cmdl.getParsedOptionValue("c") + "\" does not exist!");
            }
            if (!configfile.isFile()) {
                throw new IllegalArgumentException("configfile \"" + cmdl.getParsedOptionValue("c") + "\" is not a file!");
            }
            if (!configfile.canRead()) {
                throw new IllegalArgumentException("configfile \"" + cmdl.getParsedOptionValue("c") + "\" cannot be read!");
            }
        }
        
        if (configfile == null) {
            // A relative name, so it resolves against the process's working directory.
            configfile = new File("benno.xml");
            if (configfile != null && !configfile.exists() ) {
                    configfile = null;
            }        
            if (configfile != null && !configfile.isFile()) {
                    configfile = null;
            }
            if (configfile != null && !configfile.canRead()) {
                    configfile = null;
            }
            // Reached only when the working-directory candidate failed one of the three checks
            // above, each of which resets it to null.
            if (configfile == null) {
                configfile = new File("/etc/benno/benno.xml");
                if (configfile != null && !configfile.exists() ) {
                        configfile = null;
                }        
                if (configfile != null && !configfile.isFile()) {
                        configfile = null;
                }
                if (configfile != null && !configfile.canRead()) {
                        configfile = null;
                } 
            }            
        }

        // An explicit option that fails a check never gets here, so null means only that neither
        // default file was usable.
        return configfile;
        
    }
    
}
