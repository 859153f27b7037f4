package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.search.IEmailIndex;

import java.io.IOException;
import java.text.ParseException;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.lucene.index.CorruptIndexException;

/**
 * This interface is used to call local and external License methods
 * 
 * 
 */
public interface IBennoLicense {
    
    /**
     * Returns the Status of Benno License
     * @return String license status
     */
    public String getLicenseStatus();
    
    /**
     * Returns the expired time of Benno License
     * @return String license expires
     */
    public String getLicenseExpires();
    public void setLicenseStatus(String _licenseStatus);
    
    public Long getPluginLicenseExpires();
    public void setPluginLicenseExpires(Long pluginLicenseExpires);
    /**
     * Throws java.text.ParseException, not the Lucene query ParseException used by the search
     * classes.
     */
    public void bennoTestPeriodCheck(IEmailIndex _index ) throws CorruptIndexException, IOException, ParseException;
    /**
     * Same exceptions as bennoTestPeriodCheck, but it also takes the servlet response and returns
     * a String.
     */
    public String bennoPluginTestPeriodCheck(IEmailIndex _index, HttpServletResponse response) throws CorruptIndexException, IOException, ParseException;
}
