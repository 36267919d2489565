/*
 * Holds everything needed to fetch and store one downloadable item: its id, source URL, MD5 sum,
 * version, expected size, request headers and where the file should end up, plus progress fields
 * that change while a download runs. It is Parcelable, so writeToParcel and the nested creator
 * must write and read the same fields in the same order, and only the seven scalar fields and the
 * headers cross that boundary. Header reads and header replacement both lock on the instance.
 */
package jp.norvemex.mobileid.jv.au.lib.internal.discovery.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadRequest implements Parcelable{
	
	private final long mId;
	
	private String mUrl;
	
	/**
	 * The MD5 sum of the content.
	 */
	private final String mMd5Sum;
	
	/**
	 * THe name of the file after it was downloaded.
	 */
	private String targetFileName;
	
	/**
	 * The version of the content.
	 */
	private final String mVersion;
	
	/**
	 * The size in bytes.
	 */
	private long mSize;
	
	/**
	 * The name of the path on the device.
	 */
	private String tempFilePath;	
	
	/**
	 * The folder of the target file.
	 */
	private String targetFileFolder;
	
	/**
	 * Not null right after construction, because the constructor puts in an empty map when given
	 * none; setHeaders can later replace it with any map, including the caller's own instance.
	 */
	private Map<String, String> mHeaders;

	/**
	 * Kept only in memory: it is not parcelled, so a request rebuilt from a parcel starts again at
	 * 0.
	 */
	private int bytesSoFar = 0;
	
	/**
	 * Defaults to true and is not parcelled either, so an unparcelled copy reports true until the
	 * setter is called.
	 */
	private boolean isNeedCheckMobileNetworkPackSize = true;
		
	/**
	 * The path argument is stored as the target folder, the value getLocalFile later returns;
	 * tempFilePath stays null until setTempFilePath is called.
	 */
	public DownloadRequest(long id, long size, String url, String md5Sum, String targetFileName, String version, String path,
                           Map<String, String> headers){
		mId = id;
		
		mSize = size;
		mUrl = url;
		mMd5Sum = md5Sum;
		this.targetFileName = targetFileName;
		mVersion = version;
		targetFileFolder = path;
		if(headers != null)
		    mHeaders = headers;
		else
		    mHeaders = new HashMap<String, String>();
	}
	
	
	public long getId() {return mId;}
	public String getUrl() {return mUrl;}
	public void setUrl(String url){this.mUrl = url;}
	public String getMd5() {return mMd5Sum;}
	public String getName(){return targetFileName;}
	public void setTargetFileName(String updatedFileName){
		this.targetFileName = updatedFileName; 
	}
	public String getVersion() {return mVersion;}
	public long getSize() {return mSize;}
	/**
	 * Writes the same field as setDownloadedSize, so after either call getSize no longer reports
	 * the size passed to the constructor.
	 */
	public void setSize(long newSize){mSize = newSize;}
	
	public String getTempFilePath(){ return tempFilePath; }
	public void setTempFilePath(String newTempPath){ tempFilePath = newTempPath; }
	
	/**
	 * Sets the size of the file once it has been downloaded.
	 */
	public void setDownloadedSize(long size) { mSize = size; }
	/**
	 * Returns the target folder only, the same value setTargetFileFolder writes; the file name is
	 * held separately and read through getName.
	 */
	public String getLocalFile() { return targetFileFolder; }
	
	public void setTargetFileFolder(String newPath2){
		targetFileFolder = newPath2;
	}
	
	/**
	 * Returns a fresh HashMap copied while holding the lock setHeaders uses, so callers can change
	 * the result without touching this request.
	 */
	public Map<String, String> getHeaders(){
		synchronized (this) {
			return new HashMap<String, String>(mHeaders);
		}
	}
	
	/**
	 * Stores the given map itself rather than a copy, so later changes the caller makes to that
	 * map show up in getHeaders and in writeToParcel.
	 */
	public void setHeaders(Map<String, String> headers){
		synchronized (this) {
			mHeaders = headers;
		}
	}
	
	public void setBytesSofar(int bytesSofar){
		this.bytesSoFar = bytesSofar;
	}
	
	public int getBytesSofar(){
		return bytesSoFar;
	}
	
	public void setIsNeedCheckMobileNetworkPackSize(boolean isNeede){
		isNeedCheckMobileNetworkPackSize = isNeede;
	}
	
	public boolean getIsNeedCheckMobileNetworkPackSize(){
		return isNeedCheckMobileNetworkPackSize;
	}
	
	/**
	 * Android looks up this public static CREATOR field by name to rebuild instances from a
	 * parcel, so its name and modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<DownloadRequest> CREATOR = new DownloadRequest.ContentAwarePgClassLoaderCreator();

    private static class ContentAwarePgClassLoaderCreator implements Parcelable.Creator<DownloadRequest> {
        public DownloadRequest createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: id, URL, MD5, name, version, size,
            // folder, then the header bundle; size comes after version here even though the
            // constructor takes it second.
            final long id = in.readLong();
            final String url = in.readString();
            final String md5Sum = in.readString();
            final String name = in.readString();
            final String version = in.readString();
            final long size = in.readLong();
            final String folder = in.readString();

            Map<String, String> headers = null;
            // A null bundle leaves headers null, which the constructor turns into an empty map; a
            // non-null bundle is copied key by key with getString.
            final Bundle bundle = in.readBundle(DownloadRequest.class.getClassLoader());
            if(bundle != null){
            	headers = new HashMap<String, String>();
            	
    	        final Set<String> keys = bundle.keySet();
    	        for(final String key : keys){
    	        	headers.put(key, bundle.getString(key));
    	        }
            }
        	return new DownloadRequest(id, size, url, md5Sum, name, version, folder, headers);
        }

        public DownloadRequest[] newArray(int size) {
        	return new DownloadRequest[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order createFromParcel reads them; a null header map is written as
     * a null bundle so the reader still finds a bundle slot to consume, and each header otherwise
     * becomes one string entry.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeLong(mId);
    	out.writeString(mUrl);
    	out.writeString(mMd5Sum);
    	out.writeString(targetFileName);
    	out.writeString(mVersion);
    	out.writeLong(mSize);
    	out.writeString(targetFileFolder);
    	
    	if(mHeaders != null){
    		final Bundle bundle = new Bundle();
    		final Set<String> keys = mHeaders.keySet();
    		for(String key : keys){
    			bundle.putString(key, mHeaders.get(key));
    		}
    		out.writeBundle(bundle);
    	} else {
    		out.writeBundle(null);
    	}
    }
	
}
