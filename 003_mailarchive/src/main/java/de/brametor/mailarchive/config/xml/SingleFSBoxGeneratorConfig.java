/*
 * Generator config for SINGLEFSBOX. It takes its one box from the fshexbennobox field of
 * AbstractSingleBoxGeneratorConfig and adds only the type constant.
 */
package de.brametor.mailarchive.config.xml;

import de.brametor.mailarchive.config.IBoxGeneratorConfig;

import org.simpleframework.xml.Root;

@Root
public class SingleFSBoxGeneratorConfig extends AbstractSingleBoxGeneratorConfig {

	/** Default constructor used from simpleframework xml-serialization. */
	public SingleFSBoxGeneratorConfig() {
	}

	/** {@inheritDoc} */
    @Override
    public IBoxGeneratorConfig.GeneratorType getType() {
        return IBoxGeneratorConfig.GeneratorType.SINGLEFSBOX;
    }

}
