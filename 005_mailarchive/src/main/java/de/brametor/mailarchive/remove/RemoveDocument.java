/*
 * Keeps one RemoveDocument per mode string in a static map, created lazily by getInstance. Each
 * instance queues documents for removal on a stack, so the most recently reserved document is
 * handed out first. Callers push with reserveDocumentForRemoving, check existsMailForRemove, then
 * take one with getDocumentForRemove. The log-delete flag belongs to each instance and, once
 * activated, cannot be switched off.
 */
package de.brametor.mailarchive.remove;

import de.brametor.mailarchive.maildocument.RemovedMailDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public final class RemoveDocument {

    /**
     * Shared by all instances: a mode string maps to the same instance for as long as the class is
     * loaded.
     */
    private static final HashMap<String, RemoveDocument> instance = new HashMap<String, RemoveDocument>();

    private boolean logDelete = false;
    private Stack<RemovedMailDocument> messageStack = new Stack<RemovedMailDocument>();

    private RemoveDocument() {

    }

    public boolean isInstanceSet(final String mode) {
        if (instance.containsKey(mode)) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean existsDocumentInStack(final RemovedMailDocument mailDocument) {
        // Stack.search compares with equals and returns a 1-based distance from the top, or -1
        // when the document is absent.
        if (messageStack.search(mailDocument) == -1) {
            return false;
        }
        return true;
    }
    
    public static List<RemoveDocument> getAllActiveInstances(){
        final List<RemoveDocument> activeInstances = new ArrayList<RemoveDocument>();
        instance.entrySet().forEach((_instance) -> {
            activeInstances.add(_instance.getValue());
        });
        return activeInstances;
    }
    
    public static RemoveDocument getInstance(final String mode) {
        if (!instance.containsKey(mode)) {
            instance.put(mode, new RemoveDocument());
        }
        return instance.get(mode);
    }

    public void reserveDocumentForRemoving(final RemovedMailDocument document) {
       messageStack.push(document);
    }

    /**
     * Stack.pop throws EmptyStackException when nothing is reserved, so existsMailForRemove should
     * be checked first.
     */
    public RemovedMailDocument getDocumentForRemove() {
        RemovedMailDocument mailDocument = messageStack.pop();
        return mailDocument;
    }
    
    public boolean existsMailForRemove(){
        if (messageStack.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean isLogDelete() {
        return logDelete;
    }

    public void activateLogDelete() {
        logDelete = true;
    }

    
}
