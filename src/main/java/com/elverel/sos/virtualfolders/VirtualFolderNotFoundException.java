/*
 * Unchecked exception whose message names the missing folder's type, id and site id.
 */
package com.elverel.sos.virtualfolders;

public class VirtualFolderNotFoundException extends RuntimeException {
    public VirtualFolderNotFoundException(String type, String id, int siteId) {
        super("virtual folder " + type + "/" + id + " of site " + siteId + " not found");
    }
}
