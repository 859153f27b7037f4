/*
 * Installs itself as the handler for one named signal and keeps the handler it replaced. HUP makes
 * the application reload; any other signal it handles shuts the application down and is then
 * passed on to the replaced handler, unless that was the default or ignore handler.
 */
package de.brametor.mailarchive;

import org.apache.log4j.Logger;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class BennoSignalHandler implements SignalHandler {

	private static final Logger LOGGER = Logger
			.getLogger(BennoSignalHandler.class);

	private SignalHandler originalHandler;

	private IBennoApplication bennoApplication;

	public BennoSignalHandler(String signalName,
			IBennoApplication bennoApplication) {
		this.bennoApplication = bennoApplication;
		// Signal.handle returns the previous handler, which is kept for this chaining.
		originalHandler = Signal.handle(new Signal(signalName), this);
	}

	@Override
	public void handle(Signal signal) {
		LOGGER.info("Signal handler called for signal " + signal);
		// Reload
		if (signal.getName().equals("HUP"))
			bennoApplication.reload();
		else {
			try {
				bennoApplication.shutDown();

				// Chain back to original handler.
				if ((originalHandler != SIG_DFL)
						&& (originalHandler != SIG_IGN))
					originalHandler.handle(signal);
			} catch (Exception e) {
				LOGGER.warn("handle|BennoSignalHandler failed, reason "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
