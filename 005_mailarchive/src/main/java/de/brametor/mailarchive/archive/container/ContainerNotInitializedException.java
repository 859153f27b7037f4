package de.brametor.mailarchive.archive.container;

/**
 * Exception that indicates a called container is not properly initialized
 */
public class ContainerNotInitializedException extends RuntimeException
{
	private final String name;

	/**
	 * No message is passed to the superclass; getMessage builds it from name.
	 */
	public ContainerNotInitializedException(final String name)
	{
		this.name = name;
	}

	@Override
	public String getMessage()
	{
		return "Container not initialized: '" + name + "'";
	}

	public String getName()
	{
		return name;
	}
}
