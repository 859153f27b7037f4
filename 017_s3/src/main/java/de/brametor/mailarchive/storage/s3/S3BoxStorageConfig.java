/*
 * Holds the settings of one S3-backed box, read from and written to a "storage" XML element by
 * Simple XML, where every element is optional. A fresh instance means an empty path, an empty
 * identifier and the plain AWS backend. S3BennoStorageFactory copies a template of this class into
 * a per-box instance with bucket and path filled in.
 */
package de.brametor.mailarchive.storage.s3;

import de.brametor.mailarchive.config.BennoStorageConfig;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "storage")
@SuppressWarnings("unused")
public class S3BoxStorageConfig extends BennoStorageConfig {

    private static final Logger LOGGER = Logger.getLogger(S3BoxStorageConfig.class);

    @Element(required = false)
    private String endpoint;

    /**
     * When null, the AWS client sends anonymous requests, while any MinIO call needs this set.
     */
    @Element(required = false)
    private S3Authentication authentication;

    /**
     * Selects the AWS region when endpoint is null; otherwise it is paired with the endpoint.
     */
    @Element(required = false)
    private String region;

    @Element(required = false)
    private String boxName;

    /**
     * Prefix of every full object name, followed by "/".
     */
    @Element(required = false)
    private String bennoPath = "";

    /**
     * An empty value makes the factory choose a random UUID bucket; the factory sets this to null
     * on the configs it creates.
     */
    @Element(required = false)
    private String identifier = "";

    @Element(required = false)
    private String bucket;

    /**
     * S3BoxStorage tests this in if conditions, which unbox it, so it must not be set to null.
     */
    @Element(required = false)
    private Boolean minioBackend = false;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public S3BoxStorageConfig.S3Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(S3BoxStorageConfig.S3Authentication authentication) {
        this.authentication = authentication;
    }

    @Override
    public void setBennoPath(String bennoPath) {
        this.bennoPath = bennoPath;
    }

    @Override
    public String getBennoPath() {
        return bennoPath;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getBoxName() {
        return boxName;
    }

    @Override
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

    public void setMinioBackend(Boolean minioBackend) {
        this.minioBackend = minioBackend;
    }

    @Root
    public static class S3Authentication {

        @Element
        private String authKeyId;

        @Element
        private String authKey;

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
