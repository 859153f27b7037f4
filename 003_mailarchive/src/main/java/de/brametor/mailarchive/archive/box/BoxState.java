/*
 * One box's entry in boxstate.xml: its open or closed status, when it was opened and its
 * configuration.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.config.BoxConfig;
import de.brametor.mailarchive.utils.Clock;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "box")
public class BoxState {
	
	@Attribute(name="state")
	public IBox.BOXSTATE state;
	@Attribute(name = "opened", required=false)
	public Date opened;


    @Element(name = "config", type = BoxConfig.class)
    public BoxConfig config;

    
	 /**
	  * Needed by Simple XML to build instances when reading the file.
	  */
	 public BoxState(){
	}
	 /**
	  * Stamps the clock's current date and starts in OPEN.
	  */
	 public BoxState(BoxConfig config){
		 this.config = config;
		 this.opened = Clock.getProvider().newDate();
		 this.state = IBox.BOXSTATE.OPEN;
	}
	public void close() {
		this.state = IBox.BOXSTATE.CLOSED;
		
	}

}
