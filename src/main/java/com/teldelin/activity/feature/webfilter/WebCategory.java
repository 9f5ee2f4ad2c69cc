/*
 * Plain data record for one web filter category, filled by setters from the CSV loader or the
 * database store and passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order, because a Parcel is read
 * back strictly in the order it was written. A new field has to be added at the same place in
 * both.
 */
package com.teldelin.activity.feature.webfilter;

import android.os.Parcel;
import android.os.Parcelable;

public class WebCategory implements Parcelable {

	/**
	 * Left at 0 by the public constructor, as in the empty result of DefaultCategories.findById.
	 */
	int id;
	/**
	 * The CSV loader sets 1 only for the text "1" and 0 otherwise; getById copies the HIDE_UI
	 * column.
	 */
	int hideUi;
	String category;
	String kidSafe;
	String nudity;
	String description;
	/**
	 * The age fields hold the raw text of their column and are not parsed.
	 */
	String age5;
	String age10;
	String age14;
	String age17;
	String age18;
	int ownId;
	String ownCategory;
	String ownDescription;
	/**
	 * The user flags come from integer columns and are true when the stored value is above 0.
	 */
	boolean userKidSafe;
	boolean user5;
	boolean user10;
	boolean user14;
	boolean user17;
	boolean user18;
	
	/**
	 * Rebuilds instances through the private Parcel constructor; newArray only allocates an array
	 * of the given size.
	 */
	public static final Parcelable.Creator<WebCategory> CREATOR = new Parcelable.Creator<WebCategory>() {
		public WebCategory createFromParcel(Parcel in) {
			return new WebCategory(in);
		}

		public WebCategory[] newArray(int size) {
			return new WebCategory[size];
		}
	};
	
	public void setHideUi(int hideUi) {
		this.hideUi = hideUi;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getAge17() {
		return age17;
	}

	public String getAge18() {
		return age18;
	}

	public String getAge10() {
		return age10;
	}

	public String getCategory() {
		return category;
	}
	
	public void setNudity(String nudity) {
		this.nudity = nudity;
	}

	public int getId() {
		return id;
	}

	public String getKidSafe() {
		return kidSafe;
	}
	
	public void setOwnDescription(String ownDescription) {
		this.ownDescription = ownDescription;
	}
	
	public void setOwnCategory(String ownCategory) {
		this.ownCategory = ownCategory;
	}
	
	public boolean getUser17() {
		return user17;
	}
	
	public boolean getUser18() {
		return user18;
	}
	
	public boolean getUser10() {
		return user10;
	}
	
	public boolean getUserKidSafe() {
		return userKidSafe;
	}
	
	@Override
	public int describeContents() {  
		return 0;  
	}  

	@Override  
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		dest.writeInt(id);
		dest.writeInt(hideUi);
		dest.writeString(category);
		dest.writeString(kidSafe);
		dest.writeString(nudity);
		dest.writeString(description);
		dest.writeString(age5);
		dest.writeString(age10);
		dest.writeString(age14);
		dest.writeString(age17);
		dest.writeString(age18);
		dest.writeInt(ownId);
		dest.writeString(ownCategory);
		dest.writeString(ownDescription);
		// Each boolean takes one byte, 1 for true and 0 for false; the reader treats any nonzero
		// byte as true.
		dest.writeByte((byte) (userKidSafe ? 1 : 0));
        dest.writeByte((byte) (user5 ? 1 : 0));
        dest.writeByte((byte) (user10 ? 1 : 0));
        dest.writeByte((byte) (user14 ? 1 : 0));
        dest.writeByte((byte) (user17 ? 1 : 0));
        dest.writeByte((byte) (user18 ? 1 : 0));
	}

	/**
	 * Leaves ints at 0, strings null and flags false until setters fill them.
	 */
	public WebCategory() {

	}
	
	public String getAge5() {
		return age5;
	}

	public String getAge14() {
		return age14;
	}

	public void setAge17(String age17) {
		this.age17 = age17;
	}

	public void setAge18(String age18) {
		this.age18 = age18;
	}

	public void setAge10(String age10) {
		this.age10 = age10;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setKidSafe(String kidSafe) {
		this.kidSafe = kidSafe;
	}

	public boolean getUser5() {
		return user5;
	}

	public boolean getUser14() {
		return user14;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; any mismatch would shift
	 * every later value.
	 */
	private WebCategory(Parcel in) {
		id = in.readInt();
		hideUi = in.readInt();
		category = in.readString();
		kidSafe = in.readString();
		nudity = in.readString();
		description = in.readString();
		age5 = in.readString();
		age10 = in.readString();
		age14 = in.readString();
		age17 = in.readString();
		age18 = in.readString();
		ownId = in.readInt();
		ownCategory = in.readString();
		ownDescription = in.readString();
		userKidSafe = in.readByte() != 0;
		user5 = in.readByte() != 0;
		user10 = in.readByte() != 0;
		user14 = in.readByte() != 0;
		user17 = in.readByte() != 0;
		user18 = in.readByte() != 0;
	}

	public void setAge5(String age5) {
		this.age5 = age5;
	}

	public void setAge14(String age14) {
		this.age14 = age14;
	}
	
	public void setOwnId(int ownId) {
		this.ownId = ownId;
	}

	public void setUser18(boolean user18) {
		this.user18 = user18;
	}

	public void setUser10(boolean user10) {
		this.user10 = user10;
	}
	
	public void setUserKidSafe(boolean userKidSafe) {
		this.userKidSafe = userKidSafe;
	}

	public void setUser5(boolean user5) {
		this.user5 = user5;
	}

	public void setUser14(boolean user14) {
		this.user14 = user14;
	}

	public void setUser17(boolean user17) {
		this.user17 = user17;
	}

}
