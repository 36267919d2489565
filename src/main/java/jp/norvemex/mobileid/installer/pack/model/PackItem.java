package jp.norvemex.mobileid.installer.pack.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One installed content of a pack (app, ringtone, wallpaper, bookmark, shortcut) as listed for
 * uninstalling; passed to ServiceUninstaller in intents and kept in the saved state.
 */
public class PackItem implements Parcelable, Serializable {

	private boolean checked;
	private String title;
	private String version;
	private String packageName;
	private String[] packNames;
	private String packName;
	private String packVersion;
	private String packId;
	private String path;
	private int type;
	private long id;

	public PackItem(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String[] getPackNames() {
		return packNames;
	}

	public void setPackNames(String[] packNames) {
		this.packNames = packNames;
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}

	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(checked ? 1 : 0);
		out.writeString(title);
		out.writeString(version);
		out.writeString(packageName);
		out.writeStringArray(packNames);
		out.writeString(packName);
		out.writeString(packVersion);
		out.writeString(packId);
		out.writeString(path);
		out.writeInt(type);
		out.writeLong(id);
	}

	public static final Parcelable.Creator<PackItem> CREATOR = new Parcelable.Creator<PackItem>() {
		public PackItem createFromParcel(Parcel in) {
			PackItem item = new PackItem(in.readInt() != 0);
			item.title = in.readString();
			item.version = in.readString();
			item.packageName = in.readString();
			item.packNames = in.createStringArray();
			item.packName = in.readString();
			item.packVersion = in.readString();
			item.packId = in.readString();
			item.path = in.readString();
			item.type = in.readInt();
			item.id = in.readLong();
			return item;
		}

		public PackItem[] newArray(int size) {
			return new PackItem[size];
		}
	};
}
