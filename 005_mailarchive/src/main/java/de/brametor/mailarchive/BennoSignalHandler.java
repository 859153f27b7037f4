/*
 * Installs itself as the sun.misc.Signal handler for one named signal and keeps the handler that
 * was there before. HUP reloads the application, and any other signal shuts it down.
 */
package de.brametor.mailarchive;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class BennoSignalHandler implements SignalHandler {

	private static final Logger LOGGER = LogManager.getLogger(BennoSignalHandler.class);
	private SignalHandler originalHandler;
	private IBennoApplication bennoApplication;

	public BennoSignalHandler(final String signalName, final IBennoApplication bennoApplication) {
		this.bennoApplication = bennoApplication;
		originalHandler = Signal.handle(new Signal(signalName), this);
	}

	@Override
	public void handle(final Signal signal) {
		LOGGER.info("Signal handler called for signal " + signal);
		if(signal.getName().equals("HUP"))
			bennoApplication.reload();
		else {
			try {
				bennoApplication.shutDown();
				// Only after shutDown returns is the signal passed on to the earlier handler,
				// unless that was the default or ignore handler. An exception from either step is
				// logged and swallowed.
				if(originalHandler != SIG_DFL && originalHandler != SIG_IGN)
					originalHandler.handle(signal);
			}
			catch(final Exception e) {
				LOGGER.warn("handle|BennoSignalHandler failed, reason " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

}
