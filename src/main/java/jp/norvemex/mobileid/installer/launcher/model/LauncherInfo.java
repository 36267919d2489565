/*
 * Plain holder for launcher layout settings: home screen rows and columns, active and maximum home
 * screen counts, the hotseat cell limit and the launcher component. Setters store values without
 * any range check.
 */
package jp.norvemex.mobileid.installer.launcher.model;

import android.content.ComponentName;

/**
 * Utility class for getting and setting launcher specific properties
 */
public class LauncherInfo {

    /**
     * This class does not apply these defaults: a new instance holds 0 in every int field until
     * its setters are called.
     */
    public static final int DEFAULT_ACTIVE_HOMESCREENS = 5;
    public static final int DEFAULT_MAX_HOMESCREENS = 5;
    public static final int DEFAULT_MAX_HOTSEAT_CELLS = 5;
    public static final int DEFAULT_HOMESCREEN_ROWS = 4;
    public static final int DEFAULT_HOMESCREEN_COLUMNS = 4;

	private int homescreenRows;
	private int homescreenColumns;
    /**
     * No relation between activeHomeScreens and maxHomeScreens is enforced; either can be set
     * above the other.
     */
    private int activeHomeScreens;
    private int maxHomeScreens;
    private int maxHotSeatCells;
    /**
     * toString prints the launcher, or null when no launcher has been set.
     */
    private ComponentName launcher;

    public int getHomescreenRows() {
		return homescreenRows;
	}

	public void setHomescreenRows(int homescreenRows) {
		this.homescreenRows = homescreenRows;
	}

	public int getHomescreenColumns() {
		return homescreenColumns;
	}

	public void setHomescreenColumns(int homescreenColumns) {
		this.homescreenColumns = homescreenColumns;
	}

	public int getActiveHomeScreens() {
        return activeHomeScreens;
    }

    public void setActiveHomeScreens(int activeHomeScreens) {
        this.activeHomeScreens = activeHomeScreens;
    }

    public int getMaxHomeScreens() {
        return maxHomeScreens;
    }

    public void setMaxHomeScreens(int maxHomeScreens) {
        this.maxHomeScreens = maxHomeScreens;
    }

    public int getMaxHotSeatCells() {
        return maxHotSeatCells;
    }

    public void setMaxHotSeatCells(int maxHotSeatCells) {
        this.maxHotSeatCells = maxHotSeatCells;
    }

    public ComponentName getLauncher() {
        return launcher;
    }

    public void setLauncher(ComponentName launcher) {
        this.launcher = launcher;
    }

    public String toString() {
        // Uses the runtime class name, so a subclass reports its own name; the fields follow in a
        // fixed order.
        StringBuilder buff = new StringBuilder("Class[" + this.getClass().getName() + "]:");
        buff.append(" launcher = " + this.launcher);
        buff.append(" homescreenRows = " + this.homescreenRows);
        buff.append(" homescreenColumns = " + this.homescreenColumns);
        buff.append(" activeHomeScreens = " + this.activeHomeScreens);
        buff.append(" maxHomeScreens = " + this.maxHomeScreens);
        buff.append(" maxHotSeatCells = " + this.maxHotSeatCells);

        return buff.toString();
    }
}
