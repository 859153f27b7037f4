/*
 * A Thread whose run logs the application's identifier and then calls shutDown on it, the form
 * that a JVM shutdown hook takes.
 */
package de.brametor.mailarchive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoShutdownInterceptor extends Thread {

	private static final Logger LOGGER = LogManager.getLogger(BennoShutdownInterceptor.class);
	private IBennoApplication application;

	public BennoShutdownInterceptor(final IBennoApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		LOGGER.info("Shutting down \"" + application.getIdentifier() + "\"");
		application.shutDown();
	}

}
