/*
 * A serializable holder for a cached file's name, path, length and last-modified text.
 */
package com.evdaro.w.installer.util;

import java.io.Serializable;

/**
 * Object for cache info
 * 
 */
public class DownloadingFile implements Serializable {

    public String fileName;
    public String filePath;
    public int fileLength;
    public String lastModify;

}
