/*
 * Checked exception whose message names the missing container, for example "No container found
 * named 'x'".
 */
package de.brametor.mailarchive.archive.container;

public class ContainerNotFoundException extends Exception {

	private final String name;

	public ContainerNotFoundException(String name) {
		this.name = name;
	}

	@Override
	public String getMessage() {
		return "No container found named '" + name + "'";
	}


}
