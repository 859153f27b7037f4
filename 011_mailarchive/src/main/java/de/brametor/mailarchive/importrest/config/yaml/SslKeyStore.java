/*
 * Holds keystore settings: a password, a store type, a certificate path and a private key path.
 * Every field starts non-null, so any key left out of the YAML still reads back as an empty string
 * or PKCS12.
 */
package de.brametor.mailarchive.importrest.config.yaml;

/**
 * POJO for the jackson converter.
 */
public class SslKeyStore {
	
	private String sslKeyStorePass = "";
	private String sslKeyStoreType = "PKCS12";
	/**
	 * The certificate and the private key are set as two separate paths.
	 */
	private String sslCertPath = "";
	private String sslPrivateKeyPath = "";
	
	public String getSslKeyStorePass()
	{
		return sslKeyStorePass;
	}
	public void setSslKeyStorePass(String sslKeyStorePass)
	{
		this.sslKeyStorePass = sslKeyStorePass;
	}
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}
	public void setSslKeyStoreType(String sslKeyStoreType)
	{
		this.sslKeyStoreType = sslKeyStoreType;
	}
	public String getSslCertPath()
	{
		return sslCertPath;
	}
	public void setSslCertPath(String sslCertPath)
	{
		this.sslCertPath = sslCertPath;
	}
	public String getSslPrivateKeyPath()
	{
		return sslPrivateKeyPath;
	}
	public void setSslPrivateKeyPath(String sslPrivateKeyPath)
	{
		this.sslPrivateKeyPath = sslPrivateKeyPath;
	}
}
