/*
 * A thread that, when run, logs the wrapped application's identifier and then asks that
 * application to shut down.
 */
package de.brametor.mailarchive;

import org.apache.log4j.Logger;

public class BennoShutdownInterceptor extends Thread {

	private static final Logger LOGGER = Logger
			.getLogger(BennoShutdownInterceptor.class);

	private IBennoApplication application;

	public BennoShutdownInterceptor(IBennoApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		// Wird beim Beenden der VM durch Ctrl+C oder KILL ausgeführt!

		LOGGER.info("Shutting down \"" + application.getIdentifier() + "\"");
		
		// Shutdown is requested only after the identifier has been logged.
		application.shutDown();
	}
}
