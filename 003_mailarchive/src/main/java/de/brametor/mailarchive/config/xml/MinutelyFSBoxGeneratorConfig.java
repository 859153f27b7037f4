/*
 * Generator config for the MINUTELYFSBOX type; its box settings come from the inherited
 * fshexbennobox field.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IBoxGeneratorConfig;

import org.simpleframework.xml.Root;

@Root
public class MinutelyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

	/** Default constructor used from simpleframework xml-serialization. */
	public MinutelyFSBoxGeneratorConfig() {
	}

	/** {@inheritDoc} */
    @Override
    public IBoxGeneratorConfig.GeneratorType getType() {
        // This constant is all that separates this class from the other period generator configs.
        return IBoxGeneratorConfig.GeneratorType.MINUTELYFSBOX;
    }

}
