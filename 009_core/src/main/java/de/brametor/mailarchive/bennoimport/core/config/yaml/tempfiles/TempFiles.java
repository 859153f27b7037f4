/*
 * Holds the configured temporary-files path, written through setPath and read back through
 * getTempFolder.
 */
package de.brametor.mailarchive.bennoimport.core.config.yaml.tempfiles;

public class TempFiles {
    private String path;

    public String getTempFolder() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
