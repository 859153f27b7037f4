package de.syrivo.mailarchive.rest.tools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream that logs each line written to it. A line that names one of the filter levels
 * (e.g. "WARN") goes to the filter logger at that level, every other line to the logger at the
 * given level.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final Level[] filterLevel;
	private final Logger filterLogger;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level, Level[] filterLevel, Logger filterLogger) {
		this.logger = logger;
		this.level = level;
		this.filterLevel = filterLevel;
		this.filterLogger = filterLogger;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			flush();
		} else {
			line.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		String text = line.toString(StandardCharsets.UTF_8).stripTrailing();
		line.reset();
		if (text.isEmpty()) {
			return;
		}
		for (Level filter : filterLevel) {
			if (text.contains(filter.toString())) {
				filterLogger.log(filter, text);
				return;
			}
		}
		logger.log(level, text);
	}
}
