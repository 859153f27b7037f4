/*
 * Box generator configs report one of the six generator types listed below.
 */
package de.brametor.mailarchive.config;

public interface IBoxGeneratorConfig {

	GeneratorType getType();

	public static enum GeneratorType {
		SINGLEFSBOX, MINUTELYFSBOX, WEEKLYFSBOX, MONTHLYFSBOX, QUARTERLYFSBOX, YEARLYFSBOX;
	}
}
