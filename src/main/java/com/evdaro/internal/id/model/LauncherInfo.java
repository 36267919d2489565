package com.evdaro.internal.id.model;

import android.content.ComponentName;

/**
 * 
 * <p>Contains metadata about a launcher on a device.</p> 
 */
public class LauncherInfo {


    /**
     * The component name for the launcher activity that contains this component e.g.
     * <p/>
     * 
     * <pre>
     * ComponentName(Package="com.android.launcher", Class="com.android.launcher.launcher.activity")
     * </pre>
     */
    private ComponentName launcher;

    /**
     * The number of rows in the homescreen grid
     */
    private int homescreenRows;

    /**
     * The number of columns in the homescreen grid
     */
    private int homescreenColumns;

    public LauncherInfo(ComponentName launcher) {
        this.launcher = launcher;
    }
    
    /**
     * @return the homeScreenRows
     */
    public int getHomescreenRows() {
        // Rows and columns stay 0 unless the launcher library sets them.
        return this.homescreenRows;
    }

    public void setHomescreenRows(int homescreenRows) {
        this.homescreenRows = homescreenRows;
    }

    public void setHomescreenColumns(int homescreenColumns) {
        this.homescreenColumns = homescreenColumns;
    }

    /**
     * @return the homescreenColumns
     */
    public int getHomescreenColumns() {
        return this.homescreenColumns;
    }

    /**
     * @return the launcher
     */
    public ComponentName getLauncher() {
        return this.launcher;
    }

    /**
     * @return NOT IMPLEMENTED, always 0
     */
    public int getActiveHomeScreens() {
        // Fixed at 0, like the next two getters, whatever the grid fields hold. A caller cannot
        // tell unknown from zero.
        return 0;
    }

    /**
     * @return NOT IMPLEMENTED, always 0
     */
    public int getMaxHomeScreens() {
        return 0;
    }

    /**
     * @return NOT IMPLEMENTED, always 0
     */
    public int getMaxHotseatCells() {
        return 0;
    }

}
