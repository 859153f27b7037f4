/*
 * Root object the YAML file is parsed into, holding the benno section.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml;

public class Configuration {
    private Benno benno;

    public Benno getBenno() {
        return benno;
    }

    public void setBenno(Benno benno) {
        this.benno = benno;
    }
}
