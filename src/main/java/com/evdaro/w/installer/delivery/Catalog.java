package com.evdaro.w.installer.delivery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A delivery catalog (an RSS channel): its title, description and cards.
 */
public class Catalog implements Parcelable {
	public static final Parcelable.Creator<Catalog> CREATOR = new Parcelable.Creator<Catalog>() {
		public Catalog createFromParcel(Parcel in) {
			Catalog c = new Catalog();
			c.title = in.readString();
			c.description = in.readString();
			in.readTypedList(c.cards, CatalogCard.CREATOR);
			return c;
		}

		public Catalog[] newArray(int size) {
			return new Catalog[size];
		}
	};

	String title;
	String description;
	ArrayList<CatalogCard> cards = new ArrayList<CatalogCard>();

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeTypedList(cards);
	}
}
