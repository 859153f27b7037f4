/*
 * Generator config for the YEARLYFSBOX type; the box it uses is read into the inherited
 * fshexbennobox field.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IBoxGeneratorConfig;

import org.simpleframework.xml.Root;

@Root
public class YearlyFSBoxGeneratorConfig extends AbstractMultiFSBoxGeneratorConfig {

	/** Default constructor used from simpleframework xml-serialization. */
	public YearlyFSBoxGeneratorConfig() {
	}

	/** {@inheritDoc} */
    @Override
    public IBoxGeneratorConfig.GeneratorType getType() {
        // Only this returned constant differs from the sibling period generator configs.
        return IBoxGeneratorConfig.GeneratorType.YEARLYFSBOX;
    }

}
