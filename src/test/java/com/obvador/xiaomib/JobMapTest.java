/*
 * Drives the publish form's map place picker through its nearby-building list, map panning, the
 * reset button and keyword search, and checks how a failed first location fix is handled. Both
 * tests reach the picker through openMap, which logs in, opens the publish menu, takes the first
 * job type and taps the address field. openMap returns the picker's BaiduMap so a test can read
 * its status and move it directly. The second test replaces the static LocationClient.position and
 * puts the old value back in a finally block, so later tests again see the usual fix.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.obvador.xiaomib.pages.IssuePage;
import com.obvador.xiaomib.pages.IssuePartTimePage;
import com.obvador.xiaomib.pages.MapLocationPage;

import org.junit.Test;

public class JobMapTest extends JobCase {
	/** The publish form's place picker; returns its map. */
	BaiduMap openMap() throws Exception {
		openHub("13800000003", "888888");
		openMenu(10021, IssuePage.class);
		waitForRows(R.id.listView, 5);
		clickRow(R.id.listView, 0, R.id.itemText);
		waitForPage(IssuePartTimePage.class);
		click(R.id.addressText);
		waitForPage(MapLocationPage.class);
		return ((MapView) view(R.id.mapView)).getMap();
	}

	@Test
	public void placePickedNearbyOrBySearch() throws Exception {
		BaiduMap map = openMap();
		waitForRows(R.id.listView, 1); // 大厦 within 1000 m of the located position (39.915, 116.404)
		assertEquals("东方广场大厦", rowText(R.id.listView, 0, R.id.areaName));
		// Once a good fix arrives, the map is centred on it at zoom 18. The failed-fix test relies
		// on zoom 12 to show that no centring took place.
		assertEquals(39.915, map.status.target.latitude, 1e-9);
		assertEquals(18f, map.status.zoom, 0);

		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.9087, 116.4590))); // panned to 国贸
		// The nearby list follows the map centre, so panning must replace the top row. waitUntil
		// polls because the new list does not come back at once.
		waitUntil("nearby 国贸", () -> rowText(R.id.listView, 0, R.id.areaName).equals("国贸大厦"));
		// resetLocation recentres on the last good fix, which brings the first building back to
		// the top.
		click(R.id.resetLocation);
		waitUntil("back home", () -> rowText(R.id.listView, 0, R.id.areaName).equals("东方广场大厦"));

		// Tapping firstFrame switches to search mode, which hides the map frame.
		click(R.id.firstFrame);
		assertEquals(View.GONE, view(R.id.mapFrame).getVisibility());
		type(R.id.searchEdit, "复旦");
		click(R.id.searchBttn);
		// A keyword that matches only in another city yields a toast naming that city rather than
		// rows.
		waitForToast("在上海市,找到结果");
		type(R.id.searchEdit, "火星");
		click(R.id.searchBttn);
		// A keyword with no match anywhere is reported only by a toast.
		waitForToast("未找到结果");
		type(R.id.searchEdit, "大学");
		click(R.id.searchBttn);
		// Matches in the current city fill the list, and picking row 0 returns to the form with
		// that place's full address in addressText.
		waitForRows(R.id.listView, 3);
		assertEquals("北京大学", rowText(R.id.listView, 0, R.id.areaName));
		clickItem(R.id.listView, 0);
		waitForPage(IssuePartTimePage.class);
		assertEquals("北京市海淀区颐和园路5号", text(R.id.addressText));
	}

	@Test
	public void failedFirstFixMovesNothingUntilAGoodFixComes() throws Exception {
		BDLocation here = LocationClient.position;
		// A fix of type TypeServerError marks the located position as unusable, so nothing should
		// be centred on it.
		LocationClient.position = new BDLocation(4.9E-324, 4.9E-324, BDLocation.TypeServerError, null, null, null, null);
		try {
			BaiduMap map = openMap();
			assertEquals(12f, map.status.zoom, 0); // not centred on the failed fix
			click(R.id.resetLocation); // no position to go back to yet
			assertEquals(12f, map.status.zoom, 0);

			LocationClient.position = here;
			// With a good position restored, the next fix centres the map at zoom 18 and reloads
			// the nearby list, so the failure did not stop the picker.
			waitUntil("centred on the next fix", () -> map.status.zoom == 18f);
			assertEquals(39.915, map.status.target.latitude, 1e-9);
			waitUntil("nearby", () -> rowCount(view(R.id.listView)) == 1);
		} finally {
			// Restoring here in finally means a failing assertion cannot leak the bad fix into
			// later tests.
			LocationClient.position = here;
		}
	}
}
