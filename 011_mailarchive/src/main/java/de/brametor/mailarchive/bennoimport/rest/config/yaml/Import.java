/*
 * Empty class that declares no fields or methods and so carries no settings.
 */
package de.brametor.mailarchive.bennoimport.rest.config.yaml;

public class Import {
}
