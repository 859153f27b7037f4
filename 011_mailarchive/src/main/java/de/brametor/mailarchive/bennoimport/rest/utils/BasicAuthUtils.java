package de.brametor.mailarchive.bennoimport.rest.utils;

import de.brametor.mailarchive.bennoimport.core.utils.BennoImportUtils;
import de.brametor.mailarchive.bennoimport.rest.records.BasicAuthRecord;

import java.util.Map;

public class BasicAuthUtils {

    private BasicAuthUtils() {
    }

    /**
     * Reads username and password from a "Basic &lt;base64&gt;" header value; the password is null
     * when the credentials hold none.
     */
    public static BasicAuthRecord extractCredentials(String basicAuthHeader) {
        Map<String, String> credentials = BennoImportUtils.getCredentialsFromBasicAuth(basicAuthHeader);
        return new BasicAuthRecord(credentials.get("username"), credentials.get("password"));
    }
}
