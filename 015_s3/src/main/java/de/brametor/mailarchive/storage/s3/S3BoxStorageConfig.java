/*
 * Holds the S3 storage settings read from an XML "storage" element by the Simple XML framework.
 * Every element is optional. region, bennoPath, identifier and minioBackend fall back to defaults,
 * while endpoint, authentication, boxName and bucket stay null when absent. S3BoxStorage reads
 * bucket, bennoPath and minioBackend from here to choose the client and build object names. The
 * nested S3Authentication carries a key id and key, both required once authentication is present.
 */
package de.brametor.mailarchive.storage.s3;

import de.brametor.mailarchive.config.BennoStorageConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "storage")
public class S3BoxStorageConfig extends BennoStorageConfig {
    private static final Logger LOGGER = LogManager.getLogger(S3BoxStorageConfig.class);

    @Element(required = false)
    private String endpoint;

    @Element(required = false)
    private S3Authentication authentication;
    @Element(required = false)
    private String region = "us-west-2";

    @Element(required = false)
    private String boxName;

    @Element(required = false)
    private String bennoPath = "";

    @Element(required = false)
    private String identifier = "";

    @Element(required = false)
    private String bucket;

    @Element(required = false)
    private Boolean minioBackend = false;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }


    public S3Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(S3Authentication authentication) {
        this.authentication = authentication;
    }

    public void setBennoPath(String bennoPath) {
        this.bennoPath = bennoPath;
    }

    public String getBennoPath() {
        return bennoPath;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Boolean isMinioBackend() {
        return minioBackend;
    }

    public void setMinioBackend(Boolean minioBackend){
        this.minioBackend = minioBackend;
    }

    @Root
    public static class S3Authentication {
        /**
         * Required element, so XML with an authentication element but no authKeyId fails to load.
         */
        @Element
        private String authKeyId;

        @Element
        private String authKey;

        /**
         * Empty constructor for building the object from XML; fields are then filled from the
         * elements.
         */
        public S3Authentication() {
        }

        public S3Authentication(String authKeyId, String authKey) {
            this.authKeyId = authKeyId;
            this.authKey = authKey;
        }

        public String getAuthKey() {
            return authKey;
        }

        public void setAuthKey(String authKey) {
            this.authKey = authKey;
        }

        public String getAuthKeyId() {
            return authKeyId;
        }

        public void setAuthKeyId(String authKeyId) {
            this.authKeyId = authKeyId;
        }


    }




}
