package de.brametor.mailarchive.config;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Shares the storage root name with its abstract parent and inherits the required driver
 * attribute.
 */
@Root(name = "storage")
public class FSBoxStorageConfig extends BennoStorageConfig {

    /**
     * Default constructor
     */
    public FSBoxStorageConfig() {
    }

    /**
     * Required element, like dirlength, so the defaults 3 and 2 only hold for instances built in
     * code.
     */
    @Element(name = "subdirs")
    private int subdirs = 3;
    
    private static final Logger LOGGER = Logger.getLogger(FSBoxStorageConfig.class);
    
    public int getSubdirs(){
        return subdirs;
    }
   
    @Element(name = "dirlength")
    private int dirLength = 2;
    
    public int getDirLength(){
        return dirLength;
    }

	/**
	 * Setzt die Anzahl der Buchstaben, die fuer den Pfadnamen verwendet werden.</br>
	 */
	public void setDirLength(int dirLength) {
		this.dirLength = dirLength;
	}

	/**
	 * Setzt die Anzahl der Unterverzeichnisse, die im Archiv-Verzeichnis angelegt werden.</br>
	 */
	public void setSubdirs(int subdirs) {
		this.subdirs = subdirs;
	}

}
