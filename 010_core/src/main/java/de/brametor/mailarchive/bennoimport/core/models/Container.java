package de.brametor.mailarchive.bennoimport.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: containers ["a", "b"], blacklist ["B"] and header name "X-Box" give file name "a" and
 * header "X-Box: a\r\n". With no blacklist they give "a:b" and two header lines.
 */
public class Container {

    StringBuilder containerFileName = new StringBuilder();
    StringBuilder header = new StringBuilder();
    List<String> containerBlackList = new ArrayList<>();
    List<String> containers = new ArrayList<>();

    /**
     * Constructor for Container which takes a list of blacklisted containers, a list of containers, and a header name.
     *
     * @param containerBlackList The list of containers to be removed from the list of containers.
     * @param containers The list of containers to be processed.
     * @param headerName The name of the header to generate for each non-blacklisted container.
     */
    public Container(List<String> containerBlackList, List<String> containers, String headerName) {
        // Both lists are kept by reference, so the blacklist removal below also changes the
        // caller's containers list.
        this.containerBlackList = containerBlackList;
        this.containers = containers;

        // Must run before the loop so that blacklisted names appear in neither the file name nor
        // the header. If every container is blacklisted, both builders stay empty.
        removeBlacklistedContainers();

        // Check if the containers list is not empty before proceeding
        if (!this.containers.isEmpty()) {
            // Iterate over the containers to generate the filename and the header
            for (String container : containers) {
                appendFileName(container);
                appendHeader(headerName, container);
            }

            // Remove the last colon from the filename
            containerFileName.replace(containerFileName.length() - 1, containerFileName.length(), "");
        }
    }

    /**
     * Removes any blacklisted containers from the list of containers.
     */
    private void removeBlacklistedContainers() {
        for (String container : containerBlackList) {
            // Matching ignores case, and every entry equal to a blacklisted name is removed, not
            // just the first.
            containers.removeIf(x -> x.equalsIgnoreCase(container));
        }
    }

    /**
     * Appends the given container name to the filename.
     */
    private void appendFileName(String container) {
        // Each name is followed by a colon. The constructor strips the final one, so "a" and "b"
        // become "a:b".
        containerFileName.append(container).append(":");
    }

    /**
     * Appends the given header name and container name to the header.
     */
    private void appendHeader(String headerName, String container) {
        // Writes one CRLF-terminated line per container in mail header form, e.g. "X-Box: a\r\n".
        header.append(headerName).append(": ").append(container).append("\r\n");
    }

    public List<String> getContainers() {
        return containers;
    }

    /**
     * Returns the live builder, so appending to it changes this container's header.
     */
    public StringBuilder getHeader() {
        return header;
    }

    public StringBuilder getContainerFileName() {
        return containerFileName;
    }
}
