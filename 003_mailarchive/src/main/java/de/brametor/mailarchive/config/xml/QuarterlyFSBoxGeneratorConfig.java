/*
 * Generator config for the QUARTERLYFSBOX type; its single box definition is taken from the
 * inherited fshexbennobox field.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IBoxGeneratorConfig;

import org.simpleframework.xml.Root;

@Root
public class QuarterlyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

	/** Default constructor used from simpleframework xml-serialization. */
	public QuarterlyFSBoxGeneratorConfig() {
	}

	/** {@inheritDoc} */
    @Override
    public IBoxGeneratorConfig.GeneratorType getType() {
        // The returned constant is the only behaviour this subclass adds to its base.
        return IBoxGeneratorConfig.GeneratorType.QUARTERLYFSBOX;
    }

}
