/*
 * Holds one BennoBoxes instance, which is set at construction and returned unchanged by its
 * getter.
 */
package de.brametor.mailarchive.s3tool.Benno.Container;

import de.brametor.mailarchive.s3tool.Benno.Box.BennoBoxes;

public class BennoContainer {
    private BennoBoxes bennoBoxes;

    public BennoContainer(BennoBoxes bennoBoxes) {
        this.bennoBoxes = bennoBoxes;
    }

    public BennoBoxes getBennoBoxes() {
        return bennoBoxes;
    }
}
