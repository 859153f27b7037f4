package de.brametor.mailarchive.importrest.config.authorization;

/**
 * POJO for the answer of the authorization URL.
 */
public class AuthorizationResponse
{
	private Data data;

	public Data getData()
	{
		return data;
	}

	public void setData(Data data)
	{
		this.data = data;
	}
}
