package de.brametor.mailarchive.bennoimport.smtp.config.smtp;

/**
 * This class is used for the configuration of the SMTPListener.
 *
 */
public class SMTP {

    /**
     * Time to wait if an error occures.
     */
    private int waitTime = 1;

    /**
     * The default blacklist for containers. If the name of a container contains
     * one of the values, it is added to the blacklist and won't by parsed.
     */
    private String[] containerBlacklist = {"BennoContainer", "SYSDATA"};

    /**
     * The "To"-Header to for {@link DataHandlerDefault} parsing. Mails without
     * this header won't be parsed properly.
     */
    private String header = "X-BENNO-GW";

    /**
     * server has no default and is null when the config omits it.
     */
    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * Container for the {@link Server} configuration.
     */
    private Server server;

    /**
     * Returns the internal array, so changes made by callers alter the configuration. A configured
     * list replaces both defaults instead of adding to them.
     */
    public String[] getContainerBlacklist() {
        return containerBlacklist;
    }

    public void setContainerBlacklist(String[] containerBlacklist) {
        this.containerBlacklist = containerBlacklist;
    }

    /**
     * Keys missing from the YAML keep the field defaults: waitTime 1, header "X-BENNO-GW" and the
     * two blacklist entries.
     */
    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
