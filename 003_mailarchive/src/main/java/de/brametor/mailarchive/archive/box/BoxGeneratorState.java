/*
 * Registry of boxes, serialized with Simple XML as a boxstate element whose box entries map each
 * identifier to a BoxState. The open IBox and the read-only flag carry no serialization annotation
 * and stay in memory only.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.utils.BennoXmlDateTransform;

import java.util.Date;
import java.util.HashMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.filter.PlatformFilter;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

@Root(name = "boxstate")
public class BoxGeneratorState {

    @Attribute
    private Integer configVersion = 2;
    // Serialization-Shortcut
    public static Persister getPersister() {
	    // Built anew on each call. The Matcher routes Date values through BennoXmlDateTransform,
	    // and TreeStrategy uses type and count as its attribute names.
	    return new Persister(new TreeStrategy("type", "count"), new PlatformFilter(new HashMap<String, String>()), new Matcher() {
	   
	    @Override
	    public Transform match(Class type) throws Exception {
	        if (type == Date.class) {
	            return new BennoXmlDateTransform();
	        }

	        return null;
	    }

	    });
    }

    public BoxGeneratorState() {
	boxes = new HashMap<String, BoxState>();
    }
	private IBox actualBox = null;

    @ElementMap(entry = "box", key = "identifier", attribute = true, inline = true, required = false)
    private HashMap<String, BoxState> boxes;


    
    private boolean readOnly =true;

    public HashMap<String, BoxState> getBoxes() {
	return boxes;
    }

    public IBox getActualBox() {
    	return actualBox;
	}
	/**
	 * The previous box's entry is marked CLOSED before the new one is put, so with equal
	 * identifiers the fresh OPEN entry wins; the new entry always gets a new opened time.
	 */
	public void setActualBox(IBox actualBox) {
		if (this.actualBox != null) {
			boxes.get(this.getActualBox().getIdentifier()).state = IBox.BOXSTATE.CLOSED;
		}
		this.actualBox = actualBox;
		boxes.put(actualBox.getIdentifier(),new BoxState(actualBox.getBoxConfig()));
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Integer getConfigVersion() {
	    return configVersion;
	}
	public void setConfigVersion(Integer configVersion) {
	    this.configVersion = configVersion;
	}
	
}
