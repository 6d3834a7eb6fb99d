/*
 * Suggested contact profile, stored in the recommendList table through ORMLite and also Parcelable
 * so it can travel in an Intent or Bundle. The profile data lives in public fields: an id, a uid
 * and a login email, image references, personal and work details, and an int send flag.
 * writeToParcel and the CREATOR rebuild the object by writing and then reading the same fifteen
 * values in the same order. Any field added to the entity therefore has to be added to both
 * methods at the same position, or every value read after it will be shifted.
 */
package com.midalia.blquan.db.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 推荐好友
 */
@DatabaseTable(tableName = "recommendList")
public class Recommend implements Parcelable{
	/**
	 * The database assigns this value on insert because generatedId is set, and it also travels
	 * through the parcel.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String uid;
	@DatabaseField
	public String loginEmail;
	@DatabaseField
	public String thumbnail;
	@DatabaseField
	public String industry;
	@DatabaseField
	public String portrait;
	@DatabaseField
	public String name;
	@DatabaseField
	public String gender;
	@DatabaseField
	public String birthday;
	@DatabaseField
	public String company;
	@DatabaseField
	public String live;
	@DatabaseField
	public String hometown;
	@DatabaseField
	public String college;
	@DatabaseField
	public String relationship;
	@DatabaseField
	public int send;

	/**
	 * Returning 0 signals that the parcel carries no special contents such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the wire format: int id, thirteen strings from uid through
		// relationship, then int send.
		dest.writeInt(id);
		dest.writeString(uid);
		dest.writeString(loginEmail);
		dest.writeString(thumbnail);
		dest.writeString(industry);
		dest.writeString(portrait);
		dest.writeString(name);
		dest.writeString(gender);
		dest.writeString(birthday);
		dest.writeString(company);
		dest.writeString(live);
		dest.writeString(hometown);
		dest.writeString(college);
		dest.writeString(relationship);
		dest.writeInt(send);
	}

	public static final Parcelable.Creator<Recommend> CREATOR = new Creator<Recommend>() {

		@Override
		public Recommend[] newArray(int size) {
			return new Recommend[size];
		}

		@Override
		public Recommend createFromParcel(Parcel source) {
			// Fields are read back in exactly the order writeToParcel wrote them; swapping two
			// strings would silently put one value in the other's field.
			Recommend recommend = new Recommend();
			recommend.id = source.readInt();
			recommend.uid = source.readString();
			recommend.loginEmail = source.readString();
			recommend.thumbnail = source.readString();
			recommend.industry = source.readString();
			recommend.portrait = source.readString();
			recommend.name = source.readString();
			recommend.gender = source.readString();
			recommend.birthday = source.readString();
			recommend.company = source.readString();
			recommend.live = source.readString();
			recommend.hometown = source.readString();
			recommend.college = source.readString();
			recommend.relationship = source.readString();
			recommend.send = source.readInt();
			return recommend;
		}
	};
}
