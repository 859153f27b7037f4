/*
 * Reads the Implementation-Version attribute from the main section of the manifest of the jar that
 * holds each component's marker class, found through the system class loader. On any exception,
 * such as a missing class or a class not loaded from a jar, the error is logged and the fixed
 * string "2.0.0" is returned.
 */
package de.brametor.mailarchive.utils;

import java.net.JarURLConnection;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BennoVersion {
    
    private static final Logger LOGGER = LogManager.getLogger(BennoVersion.class);

    public static String archiveVersion(){
                
        try {
            final String archiveClass = "de/brametor/mailarchive/bennoarchive/BennoArchive.class";
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource("de/brametor/mailarchive/bennoarchive/BennoArchive.class").openConnection();
            // A jar without a manifest gives null here, which makes the next line throw and land
            // in the catch.
            final Manifest manifest = jarConnection.getManifest();
            // Attributes.getValue returns null when the attribute is absent. That null is returned
            // as is, because no exception occurs.
            final String archiveVersion = manifest.getMainAttributes().getValue("Implementation-Version");
            return archiveVersion;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennoarchive version");
            LOGGER.error(e);
            return "2.0.0";
        }
    }
    
    /**
     * Same lookup as archiveVersion, for the core marker class.
     */
    public static String coreVersion(){
                
        try {
            final String coreClass = "de/brametor/mailarchive/Benno.class";
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource("de/brametor/mailarchive/Benno.class").openConnection();
            final Manifest manifest = jarConnection.getManifest();
            final String coreVersion = manifest.getMainAttributes().getValue("Implementation-Version");
            return coreVersion;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennocore version");
            LOGGER.info(e);
            return "2.0.0";
        }
    }

    /**
     * Same lookup as archiveVersion, for the rest marker class.
     */
    public static String restVersion(){
                
        try {
            final String restClass = "de/brametor/mailarchive/rest/BennoRest.class";
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource("de/brametor/mailarchive/rest/BennoRest.class").openConnection();
            final Manifest manifest = jarConnection.getManifest();
            final String restVersion = manifest.getMainAttributes().getValue("Implementation-Version");
            return restVersion;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennorest version");
            LOGGER.error(e);
            return "2.0.0";
        }
    }

}
