/*
 * Opens a screen for a tapped row, reading its Listable from the row view's tag. A pack opens
 * PsiPackDetails with the pack under "sp". A folder opens the class given at construction, with
 * its id and title as extras.
 */
package com.evdaro.w.installer.psi;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

public class PackOnItemClickListener implements AdapterView.OnItemClickListener {
    public static final String EXTRA_FOLDER_ID = "folderId";
    public static final String EXTRA_TITLE = "title";
    
    /**
     * Activity class started for folder rows; the constructor sets it.
     */
    Class<?> nIntentClass;
    
    public PackOnItemClickListener(Class<?> folderClass) {
        nIntentClass = folderClass;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Rows without a tag are ignored, and the tag must implement Listable or this cast fails.
		Listable item = (Listable)v.getTag();
        
        if(item != null) {
    		if(item.getType() == Listable.TYPE_PACK) {
    
        		// The cast assumes every TYPE_PACK entry is a ServicePack.
        		ServicePack pack = (ServicePack)item;
        		
        		Intent i = new Intent(v.getContext(), PsiPackDetails.class);
        		i.putExtra("sp", pack);
        		v.getContext().startActivity(i);
    		} else if(item.getType() == Listable.TYPE_FOLDER) {
    			Folder f = (Folder)item;
    			Intent i = new Intent(v.getContext(), nIntentClass);		
    			i.putExtra(EXTRA_FOLDER_ID, f.id);
    			i.putExtra(EXTRA_TITLE, f.title);
    			v.getContext().startActivity(i);
    		}
        }
	}

}
