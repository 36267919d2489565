package jp.norvemex.mobileid.installer.pack.model;

public interface Listable {
    /**
     * getType() returns one of these codes, and click handling casts the item based on it.
     */
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_PACK = 1;
    public static final int TYPE_TEMP = 2;
    
    public int getType();
}
