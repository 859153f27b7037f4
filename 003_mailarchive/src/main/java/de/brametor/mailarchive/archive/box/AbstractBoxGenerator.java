package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;

import org.apache.log4j.Logger;

/**
 * Box generator for a specific archive.
 * 
 * BoxGenerators maintain an internal state which should be managed
 * through getState/setState.
 * 
 */
public abstract class AbstractBoxGenerator implements IBoxGenerator {
	private final Logger logger = Logger
	.getLogger(AbstractBoxGenerator.class);
	
	private final IBoxHolder boxHolder;

	/**
	 * Replaced only through setState, which keeps the read-only flag and the box check in step.
	 */
	private BoxGeneratorState state;

	/**
	 * Constructor
	 * @param boxHolder
	 *            boxHolder this generator should generate boxes for
	 * @param state
	 *            initial state of this generator
	 */
	protected AbstractBoxGenerator(IBoxHolder boxHolder,BoxGeneratorState state) throws ArchiveException{
		this.boxHolder = boxHolder;
		setState(state);
	}
	
	@Override
	public final IBoxHolder getBoxHolder(){
		return boxHolder;
	}
	
	@Override
	public BoxGeneratorState getState() {
		return state;
	}

	/**
	 * The state must not be null. The read-only flag is set before checkBoxes, so the check runs
	 * in the holder's current mode.
	 */
	protected void setState(BoxGeneratorState state) throws ArchiveException {
		this.state = state;
		this.state.setReadOnly(boxHolder.isReadOnly());
		this.state.checkBoxes(boxHolder);
	}

	@Override
	public void shutdown() {
		getBoxHolder().close();
	}
	
}
