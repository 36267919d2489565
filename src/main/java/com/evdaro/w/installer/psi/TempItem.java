/*
 * A placeholder list entry whose type 2 makes the adapter show a temporary row and run its
 * callback.
 */
package com.evdaro.w.installer.psi;

import java.io.Serializable;

class TempItem implements Listable, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int getType() {
        // temporary placeholder item
        return 2;
    }
}
