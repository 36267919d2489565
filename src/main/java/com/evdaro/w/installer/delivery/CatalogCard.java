/*
 * Holds one catalog entry's text fields, icon URL and version code. It moves between activities as
 * a Parcelable and is stored in private files through Java serialization. writeToParcel and
 * readFromParcel must keep the same field order and types, because the parcel carries no field
 * names.
 */
package com.evdaro.w.installer.delivery;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CatalogCard implements Parcelable, Serializable {
	/**
	 * Kept fixed so that files written by CatalogCardViewer's saveItemDetails keep matching this
	 * class's serial version when read back.
	 */
	private static final long serialVersionUID = 1L;
	public static final Parcelable.Creator<CatalogCard> CREATOR = new Parcelable.Creator<CatalogCard>() {
        public CatalogCard createFromParcel(Parcel in) {
            return new CatalogCard(in);
        }

        public CatalogCard[] newArray(int size) {
            return new CatalogCard[size];
        }
    };
	
	String title;
	String link;
	String description;
	String id;
	String version;
	int versionCode;
	String iconUrl;
	String date;
	String terms;
	
	public CatalogCard() {}
	
	public CatalogCard(Parcel in) {
		readFromParcel(in);
	}
	
	private void readFromParcel(Parcel in) {
		title = in.readString();
		link = in.readString();
		description = in.readString();
		id = in.readString();
		version = in.readString();
		// versionCode is the sixth slot and the only int, so reading it with a different type or
		// in a different place would shift every later field.
		versionCode = in.readInt();
		iconUrl = in.readString();
		date = in.readString();
		terms = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(description);
		dest.writeString(id);
		dest.writeString(version);
		dest.writeInt(versionCode);
		dest.writeString(iconUrl);
		dest.writeString(date);
		dest.writeString(terms);
	}

}
