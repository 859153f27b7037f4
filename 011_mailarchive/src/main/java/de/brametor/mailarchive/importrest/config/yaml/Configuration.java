package de.brametor.mailarchive.importrest.config.yaml;

/**
 * POJO for the jackson converter
 */
public class Configuration
{
	/**
	 * Bound from the top-level key "benno". It is null when the file lacks it.
	 */
	private Benno benno;

	public Benno getBenno()
	{
		return benno;
	}

	public void setBenno(Benno benno)
	{
		this.benno = benno;
	}
}
