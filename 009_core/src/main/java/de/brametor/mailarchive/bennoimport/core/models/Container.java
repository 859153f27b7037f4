/*
 * Builds, from a list of container names minus a case-insensitive blacklist, a colon-separated
 * file name and a block of header lines, one line per remaining container.
 */
package de.brametor.mailarchive.bennoimport.core.models;

import java.util.ArrayList;
import java.util.List;

public class Container {
    StringBuilder containerFileName = new StringBuilder();
    StringBuilder header = new StringBuilder();
    List<String> containerBlackList = new ArrayList<>();
    List<String> containers = new ArrayList<>();

    /**
     * Removes blacklisted names from the passed list itself, so the caller's list shrinks and must
     * be mutable. Example: containers [a, B, c], blacklist [b], header name X-C gives file name
     * a:c and header "X-C: a" newline "X-C: c" newline.
     */
    public Container(List<String> containerBlackList, List<String> containers, String headerName) {
        this.containerBlackList = containerBlackList;
        this.containers = containers;
        removeBlacklistedContainers();
        if (!this.containers.isEmpty()) {
            for (String container : containers) {
                appendFileName(container);
                appendHeader(headerName, container);
            }
            // Drops the trailing colon left by the last appendFileName call; the empty check
            // guards it, since an empty builder would give a negative start index.
            containerFileName.replace(containerFileName.length() - 1, containerFileName.length(), "");
        }
    }

    private void removeBlacklistedContainers() {
        for (String container : containerBlackList) {
            containers.removeIf(x -> x.equalsIgnoreCase(container));
        }
    }

    private void appendFileName(String container) {
        containerFileName.append(container).append(":");
    }

    private void appendHeader(String headerName, String container) {
        header.append(headerName + ": ").append(container).append('\n');
    }

    public List<String> getContainers() {
        return containers;
    }

    public StringBuilder getHeader() {
        return header;
    }

    public StringBuilder getContainerFileName() {
        return containerFileName;
    }
}
