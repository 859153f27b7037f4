/*
 * Reports when three components' jars were built, using the modification time of the jar's
 * manifest entry as the build time. Each method finds a marker class through the system class
 * loader, opens the jar holding it and reads that entry's time. It formats the time as two digits
 * each of year, month, day, hour, minute and second in the default time zone. Any failure is
 * logged and replaced by a 12-digit string of zeros.
 */
package de.brametor.mailarchive.utils;

import java.net.JarURLConnection;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BennoBuildTime {
    
    private static final Logger LOGGER = LogManager.getLogger(BennoBuildTime.class);
        
    public static String archiveBuildTime(){
        try {
            final String archiveClass = "de/brametor/mailarchive/bennoarchive/BennoArchive.class";
            // If the class is not on the system class path, the resource is null. If it was loaded
            // from a directory, the connection is not a JarURLConnection. Both cases throw and end
            // in the catch.
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource(archiveClass).openConnection();
            // ZipEntry.getTime gives milliseconds since the epoch, or -1 when the entry has no
            // time. A jar without a manifest entry makes this line throw.
            final long buildTS = jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
            final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
            final String buildTime = formatter.format(buildTS);
            return buildTime;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennoarchive build time");
            LOGGER.error(e);
            return "000000000000";
        }
    }
    
    /**
     * Same steps as archiveBuildTime, using the core marker class.
     */
    public static String coreBuildTime(){
        try {
            final String coreClass = "de/brametor/mailarchive/Benno.class";
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource(coreClass).openConnection();
            final long buildTS = jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
            final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
            final String buildTime = formatter.format(buildTS);
            return buildTime;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennocore build time");
            LOGGER.info(e);
            // This fallback has 12 characters, like the formatted value and the other
            // fallbacks.
            return "000000000000";
        }
    }
    
    /**
     * Same steps as archiveBuildTime, using the rest marker class.
     */
    public static String restBuildTime(){
        try {
            final String restClass = "de/brametor/mailarchive/rest/BennoRest.class";
            final JarURLConnection jarConnection = (JarURLConnection) ClassLoader.getSystemResource(restClass).openConnection();
            final long buildTS = jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
            final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
            final String buildTime = formatter.format(buildTS);
            return buildTime;
        } catch (Exception e) {
            LOGGER.error("Cannot read bennocore build time");
            LOGGER.error(e);
            return "000000000000";
        }
    }

   
}
