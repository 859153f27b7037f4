/*
 * Holds the REST importer settings. Keys missing from the YAML keep the initial values set below,
 * while server, authorizationUrl and secretHeaders remain null. Main reads the host URI and port
 * from server to choose between HTTP and HTTPS.
 */
package de.brametor.mailarchive.importrest.config.yaml;

import java.util.List;

/**
 * Pojo for the jackson converter.
 */
public class Rest
{

	private Server server;
	private String header = "X-BENNO-GW";
	private String authorizationUrl;
	private int waitTime = 1;
	/**
	 * A YAML list for this key replaces both default names rather than adding to them.
	 */
	private String[] containerBlacklist = { "BennoContainer", "SYSDATA" };
	/**
	 * Starts as an empty string, not null.
	 */
	private String baseUri = "";
	private List<String> secretHeaders;
	private String standardPath = "/srv/benno/inbox";

	public List<String> getSecretHeaders()
	{
		return secretHeaders;
	}

	/**
	 * Jackson takes the property name secretHeaders from the method name, so the singular
	 * parameter name does not affect binding.
	 */
	public void setSecretHeaders(List<String> secretHeader)
	{
		this.secretHeaders = secretHeader;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public Server getServer()
	{
		return server;
	}

	public void setServer(Server server)
	{
		this.server = server;
	}

	public String getAuthorizationUrl()
	{
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl)
	{
		this.authorizationUrl = authorizationUrl;
	}

	public int getWaitTime()
	{
		return waitTime;
	}

	public void setWaitTime(int waitTime)
	{
		this.waitTime = waitTime;
	}

	public String[] getContainerBlacklist()
	{
		return containerBlacklist;
	}

	public void setContainerBlacklist(String[] containerBlacklist)
	{
		this.containerBlacklist = containerBlacklist;
	}

	public String getStandardPath()
	{
		return standardPath;
	}

	public void setStandardPath(String standardPath)
	{
		this.standardPath = standardPath;
	}

	public String getBaseUri()
	{
		return baseUri;
	}

	public void setBaseUri(String baseUri)
	{
		this.baseUri = baseUri;
	}
}
