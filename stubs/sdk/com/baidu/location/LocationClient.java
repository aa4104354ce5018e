// Stand-in for the Baidu location SDK: location is not rebuilt; hands the static "current position" to the listeners.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	/** 设备的当前位置（替身，测试可改）；默认北京天安门的一次网络定位 */
	public static volatile BDLocation position = new BDLocation(39.915, 116.404, BDLocation.TypeNetWorkLocation,
			"北京市", "北京市", "东城区", "北京市东城区东长安街");

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	/** 在主线程交出一次定位；scanSpan 不小于 1000 时按此间隔重复，直到 stop() */
	private final Runnable deliver = new Runnable() {
		public void run() {
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(position);
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored and no location service is bound, unlike the real client.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(deliver);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}
}
