/*
 * Abstract base for IContainer implementations that adds no members of its own.
 */
package de.brametor.mailarchive.archive.container;

public abstract class AbstractContainer implements IContainer {}
