// Stand-in for the archive's licence: the key format is not in the project, so it reads the licence file and refuses every check.
package de.brametor.mailarchive.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class License implements ILicense {

    private static final String REFUSED = "licence key cannot be verified";

    private final Map<String, String> fields = new HashMap<>();
    private final String file;
    private String instanceId;

    public License() {
        this.file = null;
    }

    public License(String file) throws LicenseException {
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            read(in);
        } catch (IOException ex) {
            throw new LicenseException("cannot read licence file " + file + ": " + ex.getMessage());
        }
    }

    public License(InputStream in, String instanceId) throws LicenseException {
        this.file = null;
        this.instanceId = instanceId;
        try {
            read(in);
        } catch (IOException ex) {
            throw new LicenseException("cannot read licence: " + ex.getMessage());
        }
    }

    /**
     * Reads the "Name:value" lines of a licence.
     */
    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public static Date getDate4String(String date) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        return format.parse(date);
    }

    public static long getIntSec() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Makes no key.
     */
    public String encodeString(String data) {
        throw new UnsupportedOperationException("licence keys cannot be made");
    }

    @Override
    public String getType() {
        return fields.getOrDefault("Type", "");
    }

    @Override
    public String getPlugin() {
        return fields.get("Plugin");
    }

    @Override
    public Integer getContainerLimit() {
        return 0;
    }

    @Override
    public String getHostInfo() throws UnknownHostException {
        InetAddress local = InetAddress.getLocalHost();
        return local.getHostAddress() + "/" + local.getCanonicalHostName();
    }

    @Override
    public String getInstanceId() {
        return instanceId != null ? instanceId : fields.get("Instance-ID");
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public boolean checkValid(String instanceId, String currentHostInfo, String address) throws LicenseException {
        throw new LicenseException(REFUSED);
    }

    @Override
    public boolean checkValid(String currentHostInfo, String address) throws LicenseException {
        throw new LicenseException(REFUSED);
    }

    @Override
    public boolean checkExpire() throws LicenseException {
        throw new LicenseException(REFUSED);
    }

    @Override
    public boolean checkBuild() throws LicenseException {
        throw new LicenseException(REFUSED);
    }

    @Override
    public String getExpires() {
        return fields.get("Expires");
    }

    @Override
    public String getHostLicenseInfo() {
        return fields.get("Host-Info");
    }

    @Override
    public String getMaildomain() {
        return fields.get("PrimaryMaildomain");
    }

    @Override
    public void setExpires(String expireDate) {
        fields.put("Expires", expireDate);
    }
}
