// Stand-in for the Baidu location SDK: one location fix.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private final double latitude, longitude;
	private final int locType;
	private final String province, city, district, addrStr;

	public BDLocation(double latitude, double longitude, int locType, String province, String city, String district,
			String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
		this.province = province;
		this.city = city;
		this.district = district;
		this.addrStr = addrStr;
	}

	/**
	 * Always 40 here; the real SDK gives each fix's own accuracy radius.
	 */
	public float getRadius() {
		return 40f;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	/**
	 * Gives the time of the call, not the real SDK's fix time.
	 */
	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public float getSpeed() {
		return 0f;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public double getAltitude() {
		return 0;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public boolean isCellChangeFlag() {
		return false;
	}
}
