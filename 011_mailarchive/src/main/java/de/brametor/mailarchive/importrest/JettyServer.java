package de.brametor.mailarchive.importrest;

import de.brametor.mailarchive.importrest.endpoints.InboxServlet;
import de.brametor.mailarchive.importrest.filter.AuthorizationRequestFilter;
import de.brametor.mailarchive.importrest.utils.BennoRestSslUtils;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.MultipartConfigElement;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Class to setup and start an embedded jetty webserver
 */
public class JettyServer
{
	private static final Logger LOGGER = LogManager.getLogger(Main.class);

	private Server server;
	private HttpConfiguration config;
	private SslConnectionFactory sslConnectionFactory;
	private ServletContextHandler context;
	private FilterHolder filterHolder;

	/**
	 * Sets up the webserver for HTTPS. It sets the servlet handler, the filter
	 * and the ssl configuration for the server.
	 * 
	 * @param host     Address of the server
	 * @param port     Port on which the server will be listening
	 * @throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException
	 */
	public void configureHttpsServer(String host, int port) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException
	{
		// The key store must load before anything else is built; a failure here aborts
		// configuration before a server object exists.
		createSslConnectionFactory();
		createHttpsConfiguration(port);

		// The context must exist before the filter is added, because createFilterHolder registers
		// the filter on this.context.
		createServletContextHandler();
		createFilterHolder();

		HttpConnectionFactory http11 = new HttpConnectionFactory(this.config);

		// Create the server.
		server = new Server();
		// The SSL factory goes first so that every connection starts with a TLS handshake and then
		// hands over to the HTTP/1.1 factory named "http/1.1".
		ServerConnector connector = new ServerConnector(server, this.sslConnectionFactory, http11);

		connector.setPort(port);
		connector.setHost(host);
		server.addConnector(connector);

		server.setHandler(this.context);
	}

	/**
	 * Sets up the webserver for plain HTTP. It sets the servlet handler and the filter
	 * 
	 * @param host     Address of the server.
	 * @param port     Port on which the server will be listening
	 */
	public void configureHttpServer(String host, int port)
	{
		createHttpConfiguration();
		createServletContextHandler();
		createFilterHolder();

		// Create the server.
		server = new Server(); 
		// This connector uses Jetty's default HTTP/1.1 factory.
		ServerConnector connector = new ServerConnector(server);

		connector.setPort(port);
		connector.setHost(host);
		server.addConnector(connector);

		server.setHandler(this.context);
	}

	/**
	 * add the servlet configuration for a HTTPS connectiontype
	 * @param port port on which the server will be listening
	 */
	private void createHttpsConfiguration(int port)
	{
		// Create the HttpConfiguration object and add the
		// SecureRequestCustomizer which is responsible for providing data from the SSL Certificate in the Request Object
		config = new HttpConfiguration();
		config.setSecureScheme("https");
		config.setSecurePort(port);
		config.setSendXPoweredBy(true);
		config.setSendServerVersion(true);

		SecureRequestCustomizer src = new SecureRequestCustomizer();
		// With the SNI host check off, requests are not rejected when their Host header does not
		// match a name in the certificate.
		src.setSniHostCheck(false);
		config.addCustomizer(src);
	}

	/**
	 * add the servlet configuration for a HTTP connectiontype
	 */
	private void createHttpConfiguration()
	{
		config = new HttpConfiguration();
	}

	/**
	 * Creates the <code>SslContextFactory.Server</code> object and adds it to the SslConnectionFactory object
	 * 
	 * @throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException
	 */
	private void createSslConnectionFactory() throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException
	{
		// The SSL Context Factory will create the SSL connections using the certificate in the keystore
		SslContextFactory.Server sslContextFactory = (SslContextFactory.Server) BennoRestSslUtils.createSslConfiguration(true);

		// SSL connections hand over to HTTP/1.1
		this.sslConnectionFactory = new SslConnectionFactory(sslContextFactory, "http/1.1");
	}

	/**
	 * Creates the context and adds the active servlets
	 */
	private void createServletContextHandler()
	{
		// Create a context handler to deploy the inbox servlet
		this.context = new ServletContextHandler();
		// All servlet mappings sit below /rest, so the inbox servlet answers under /rest/inbox/.
		this.context.setContextPath("/rest");

		ServletHolder holder = context.addServlet(InboxServlet.class, "/inbox/*");
		// Multipart uploads are written to ./tmp, relative to the process working directory. This
		// constructor leaves the file and request size limits at -1, meaning unlimited.
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement("./tmp"));
	}

	/**
	 * Creates the filter holder with the filter chain, which will use the authorization filter
	 */
	private void createFilterHolder()
	{
		// The filter covers every path in the context, but only for REQUEST dispatches. Forwards,
		// includes and error dispatches skip it.
		this.filterHolder = this.context.addFilter(AuthorizationRequestFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Every filter in the chain must allow async, or the servlet behind it cannot start async
		// processing.
		this.filterHolder.setAsyncSupported(true);
	}

	/**
	 * method to stop the webserver
	 */
	public void stopServer() throws Exception
	{
		// One of the configure methods must have run first, because server is null until then.
		if (this.server.isRunning())
		{
			LOGGER.info("Shutting down Benno Rest Import service");
			this.server.stop();
		}
	}

	/**
	 * method to start the webserver
	 */
	public void startServer() throws Exception
	{
		if (!this.server.isRunning() && this.server != null)
		{
			this.server.start();
		}
	}
}
