/*
 * Filters a list of container names against a blacklist, then builds two strings from what
 * remains: a colon-joined file name and one header line per container. All of the work happens in
 * the constructor, which removes entries from the list passed in.
 */
package de.brametor.mailarchive.importrest.models;

import java.util.ArrayList;
import java.util.List;

public class Container
{
    StringBuilder containerFileName = new StringBuilder();
    StringBuilder header = new StringBuilder();
    List<String> containerBlackList = new ArrayList<>();
    List<String> containers = new ArrayList<>();

    public Container(List<String> containerBlackList, List<String> containers,
            String headerName)
    {
        // Both lists are kept by reference, so removeIf below changes the caller's list; a list
        // that forbids removal may throw UnsupportedOperationException.
        this.containerBlackList = containerBlackList;
        this.containers = containers;
        removeBlacklistedContainers();
        if (!this.containers.isEmpty())
        {
            for (String container : containers)
            {
                appendFileName(container);
                appendHeader(headerName, container);
            }
            // Drops the trailing colon left by the last appendFileName, e.g. ["a","b"] gives
            // "a:b:" then "a:b"; skipped for an empty list, where length - 1 would be -1.
            containerFileName.replace(containerFileName.length() - 1, containerFileName.length(), "");
        }
    }

    private void removeBlacklistedContainers()
    {
        for (String container : containerBlackList)
        {
            // Matching ignores case and removes every occurrence: a blacklist entry "Spam" drops
            // both "spam" and "SPAM".
            containers.removeIf(x -> x.equalsIgnoreCase(container));
        }
    }

    private void appendFileName(String container)
    {
        containerFileName.append(container).append(":");
    }

    private void appendHeader(String headerName, String container)
    {
        // Each line ends in '\n', e.g. header name "X-C" and container "a" append "X-C: a\n".
        header.append(headerName + ": ").append(container).append('\n');
    }

    public List<String> getContainers()
    {
        return containers;
    }

    public StringBuilder getHeader()
    {
        return header;
    }

    public StringBuilder getContainerFileName()
    {
        return containerFileName;
    }
}
