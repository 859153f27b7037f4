// Stand-in for the REST server's licence (its key format is not in the project): it reads no key, gives no valid status and lets no test period pass.
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.search.IEmailIndex;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoLicense implements IBennoLicense {

    private static final Logger LOGGER = LogManager.getLogger(BennoLicense.class);
    private static final String REFUSED = "licence key cannot be verified";

    private static String bennoLicenseFile = "/etc/benno/benno.lic";

    public BennoLicense(String file, Benno benno) {
        bennoLicenseFile = file;
        LOGGER.error("Licence " + file + " refused: " + REFUSED);
    }

    public BennoLicense(InputStream licence, String id, Benno benno) {
        LOGGER.error("Licence mail " + id + " refused: " + REFUSED);
    }

    /**
     * The licence file named at the last start.
     */
    public static String getBennoLicenseFile() {
        return bennoLicenseFile;
    }

    @Override
    public String getLicenseStatus() {
        return REFUSED;
    }

    @Override
    public String getLicenseExpires() {
        return "";
    }

    /**
     * The refusal stays whatever status is set.
     */
    @Override
    public void setLicenseStatus(String licenseStatus) {
        LOGGER.warn("Licence status " + licenseStatus + " not taken: " + REFUSED);
    }

    @Override
    public Long getPluginLicenseExpires() {
        return 0L;
    }

    @Override
    public void setPluginLicenseExpires(Long pluginLicenseExpires) {
        LOGGER.warn("Plugin licence expiry not taken: " + REFUSED);
    }

    @Override
    public void bennoTestPeriodCheck(IEmailIndex index) {
        LOGGER.error("Test period refused: " + REFUSED);
    }

    @Override
    public String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) {
        LOGGER.error("Plugin test period refused: " + REFUSED);
        return REFUSED;
    }
}
