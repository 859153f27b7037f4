/*
 * Prints, per container, the mail files still lying in each box's local file area, and reports
 * containers where none were found. The foundOpenMails flag is shared state: listRepoMails resets
 * it for each container and listMails sets it, so the message is decided per container, not over
 * the whole run.
 */
package de.brametor.mailarchive.s3tool.Mail;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.s3tool.Output.Output;
import de.brametor.mailarchive.s3tool.Utils.FS;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class FSMails {

    /**
     * Only valid for the container currently being listed.
     */
    private boolean foundOpenMails = false;

    public void listOpenMails(Map<IContainer, List<IBox>> containerBoxMap) {
        containerBoxMap.forEach(this::listRepoMails);
    }

    private void listRepoMails(IContainer iContainer, List<IBox> iBoxes) {
        foundOpenMails = false;
        Output.printContainerHeadline(iContainer.getIdentifier());
        iBoxes.forEach(this::listMails);
        if (!foundOpenMails) {
            Output.printMessage("No open mails found in container");
        }
    }

    private void listMails(IBox box) {
        Stream<File> fileStream = listObjects(box, box.getIdentifier());
        if (fileStream.count() > 0) {
            // count() consumes the stream, so a fresh one is listed for printing
            Output.printStream(listObjects(box, box.getIdentifier()));
            foundOpenMails = true;
        }
    }

    private Stream<File> listObjects(IBox iBox, String box) {
        return FS.getFileStream(iBox, box);
    }
}
