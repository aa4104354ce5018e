/*
 * Carries a student's profile as seven strings. It can move between Android components as a
 * Parcelable and be turned into JSON through toString. The Parcel constructor, used by CREATOR,
 * reads the fields in exactly the order writeToParcel writes them. The plain constructor and the
 * setters fill the same fields directly.
 */
package com.obvador.xiaomib.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentObject implements Parcelable{
	String realname, phone, school_name, entryyear, dormitory, school_address, studentcard;

	public StudentObject(String realname,String phone,String school_name, String entryyear, String dormitory
						 ,String school_address, String studentcard){
		this.realname = realname;
		this.phone = phone;
		this.school_name = school_name;
		this.entryyear =  entryyear;
		this.dormitory  = dormitory;
		this.school_address = school_address;
		this.studentcard = studentcard;
	}

	/**
	 * Reads must stay in the same order as the writes in writeToParcel; adding or reordering a
	 * field in only one of the two shifts every following value.
	 */
	public StudentObject(Parcel in){
		this.realname = in.readString();
		this.phone = in.readString();
		this.school_name = in.readString();
		this.entryyear = in.readString();
		this.dormitory = in.readString();
		this.school_address = in.readString();
		this.studentcard = in.readString();
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public String getEntryyear() {
		return entryyear;
	}

	public void setEntryyear(String entryyear) {
		this.entryyear = entryyear;
	}

	public String getDormitory() {
		return dormitory;
	}

	public void setDormitory(String dormitory) {
		this.dormitory = dormitory;
	}

	public String getSchool_address() {
		return school_address;
	}

	public void setSchool_address(String school_address) {
		this.school_address = school_address;
	}

	public String getStudentcard() {
		return studentcard;
	}

	public void setStudentcard(String studentcard) {
		this.studentcard = studentcard;
	}

	/**
	 * 0 means the parcel holds no file descriptors or other special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.realname);
		dest.writeString(this.phone);
		dest.writeString(this.school_name);
		dest.writeString(this.entryyear);
		dest.writeString(this.dormitory);
		dest.writeString(this.school_address);
		dest.writeString(this.studentcard);
	}

	/**
	 * Android uses this static field, which must be named CREATOR, to rebuild instances and arrays
	 * when unparcelling.
	 */
	public static final Parcelable.Creator<StudentObject> CREATOR = new Creator<StudentObject>(){

		@Override
		public StudentObject createFromParcel(Parcel source) {
			return new StudentObject(source);
		}

		@Override
		public StudentObject[] newArray(int size) {
		return new StudentObject[size];
		}
	};


	/**
	 * Returns the fields as a JSON object string whose keys match the field names. A null field is
	 * left out of the JSON, and null is returned only if building the object throws.
	 */
	@Override
	public String toString() {
		String string = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("realname",realname);
			jsonObject.put("phone",phone);
			jsonObject.put("school_name",school_name);
			jsonObject.put("entryyear",entryyear);
			jsonObject.put("dormitory",dormitory);
			jsonObject.put("school_address",school_address);
			jsonObject.put("studentcard",studentcard);
			string = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return string;
	}
}
