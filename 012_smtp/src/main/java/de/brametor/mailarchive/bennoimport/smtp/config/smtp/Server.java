package de.brametor.mailarchive.bennoimport.smtp.config.smtp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

/**
 * This class is used for the configuration of the SMTP server itself. Keys missing from the config
 * keep the defaults below; without bindAddress the server listens on all interfaces.
 */
public class Server {

    private int port = 25;

    private String hostname = "localhost";

    private int maxConnections = 1000;

    /**
     * In bytes; 0 means no limit.
     */
    private int maxMessageSize = 0;

    private int maxRecipients = 1000;

    /**
     * Clients must log in (AUTH PLAIN/LOGIN) before sending; the credentials go on to the REST
     * endpoint as Basic authentication.
     */
    private boolean auth = false;

    /**
     * Clients must use STARTTLS; needs {@link #sslKeyStore}.
     */
    private boolean tls = false;

    /**
     * Size of the thread pool that serves the SMTP connections.
     */
    private int threads = 10;

    private InetAddress bindAddress;

    private SslKeyStore sslKeyStore;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public int getMaxRecipients() {
        return maxRecipients;
    }

    public void setMaxRecipients(int maxRecipients) {
        this.maxRecipients = maxRecipients;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    public int getThreads() {
        return threads;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public Optional<InetAddress> getBindAddress() {
        return Optional.ofNullable(bindAddress);
    }

    /**
     * An IP address or host name, resolved when the config is loaded.
     */
    public void setBindAddress(String bindAddress) throws UnknownHostException {
        this.bindAddress = InetAddress.getByName(bindAddress);
    }

    public SslKeyStore getSslKeyStore() {
        return sslKeyStore;
    }

    public void setSslKeyStore(SslKeyStore sslKeyStore) {
        this.sslKeyStore = sslKeyStore;
    }
}
