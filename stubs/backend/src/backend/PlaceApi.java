// Backend replacement: the map's place search (/place/reverse, /place/nearby, /place/city) over seed/places.json.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PlaceApi {
	/** 逆地理编码只认这个距离(米)之内最近的地点 */
	static final double REVERSE_RANGE = 3000;
	Backend backend;

	void register(Backend backend) {
		this.backend = backend;
		backend.path("/place/reverse", body -> {
			double lat = body.getDouble("lat"), lng = body.getDouble("lng");
			List<JSONObject> near = within(lat, lng, REVERSE_RANGE, "");
			JSONObject answer = new JSONObject();
			if (!near.isEmpty())
				answer.put("address", near.get(0).getString("address")).put("lat", lat).put("lng", lng);
			return answer;
		});
		backend.path("/place/nearby", body -> new JSONObject().put("pois",
				new JSONArray(within(body.getDouble("lat"), body.getDouble("lng"), body.getDouble("radius"), body.optString("keyword")))));
		backend.path("/place/city", body -> {
			String city = body.optString("city"), keyword = body.optString("keyword");
			JSONArray pois = new JSONArray();
			Set<String> cities = new LinkedHashSet<String>();
			for (JSONObject place : places()) {
				if (!matches(place, keyword))
					continue;
				if (place.getString("city").equals(city))
					pois.put(place);
				else
					cities.add(place.getString("city"));
			}
			JSONObject answer = new JSONObject().put("pois", pois);
			if (pois.length() == 0)
				answer.put("cities", new JSONArray(cities));
			return answer;
		});
	}

	List<JSONObject> places() {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray list = backend.store.list("places");
		for (int i = 0; i < list.length(); i++)
			rows.add(list.optJSONObject(i));
		return rows;
	}

	static boolean matches(JSONObject place, String keyword) {
		return place.optString("name").contains(keyword) || place.optString("address").contains(keyword);
	}

	/** 半径内、名称或地址含关键字的地点，由近到远 */
	List<JSONObject> within(double lat, double lng, double radius, String keyword) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject place : places())
			if (matches(place, keyword) && distance(lat, lng, place) <= radius)
				rows.add(place);
		rows.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));
		return rows;
	}

	static double distance(double lat, double lng, JSONObject place) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(place.optDouble("lat"));
		double dp = p2 - p1, dl = Math.toRadians(place.optDouble("lng") - lng);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
