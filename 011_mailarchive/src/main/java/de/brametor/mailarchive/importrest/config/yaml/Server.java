/*
 * Bean that Jackson fills from the server block of the import YAML; ImportRestLegacyServerTest
 * reads only its port.
 */
package de.brametor.mailarchive.importrest.config.yaml;

/**
 * POJO for the jackson converter.
 */
public class Server
{
	/**
	 * "http://host" or "https://host"; sslKeyStore is only read for https.
	 */
	private String hostUri;
	/**
	 * Stays 0 when the YAML gives no port.
	 */
	private int port;
	/**
	 * True unless the YAML sets it to false.
	 */
	private boolean verifyCertificate = true;
	/**
	 * Null when the YAML has no sslKeyStore block.
	 */
	private SslKeyStore sslKeyStore;

	public String getHostUri()
	{
		return hostUri;
	}

	public void setHostUri(String hostUri)
	{
		this.hostUri = hostUri;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isVerifyCertificate()
	{
		return verifyCertificate;
	}

	public void setVerifyCertificate(boolean verifyCertificate)
	{
		this.verifyCertificate = verifyCertificate;
	}

	public SslKeyStore getSslKeyStore()
	{
		return sslKeyStore;
	}

	public void setSslKeyStore(SslKeyStore sslKeyStore)
	{
		this.sslKeyStore = sslKeyStore;
	}
}
