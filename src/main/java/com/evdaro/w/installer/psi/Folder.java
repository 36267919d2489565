/*
 * Serializable list entry holding an id and title; it always reports TYPE_FOLDER, so listeners can
 * cast it to Folder.
 */
package com.evdaro.w.installer.psi;

import java.io.Serializable;

public class Folder implements Serializable, Listable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String title;
    
    
    @Override
    public int getType() {
        return Listable.TYPE_FOLDER;
    }
}
