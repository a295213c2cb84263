/*
 * Filters lifelist items by whether their coordinates fall inside a LifelistArea described in
 * GeoJSON. The area's GeoJSON text is parsed once per public call and walked recursively by the
 * private overload. Points and multipoints act as circle centres with the area's radius in
 * kilometres, and polygons test the outer ring minus holes. Features and collections recurse into
 * their members. An area whose id is "all", ignoring case, matches without any parsing.
 */
package com.ralrodex.common.utils;

import android.location.Location;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.GeometryCollection;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.cocoahero.android.geojson.GeoJSON;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.ralrodex.common.Logger;
import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;
import com.ralrodex.common.species.SpeciesUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LocationUtils {
	private static final String TAG = LocationUtils.class.getSimpleName();

	private static List<LatLng> convertPositionsToPolygon(List<Position> positions) {
		List<LatLng> result = new ArrayList<>();

		for (Position position : positions) {
			result.add(new LatLng(position.getLatitude(), position.getLongitude()));
		}
		return result;
	}

	private static boolean isItemWithinCircle(Position center, double radiusInKm, LifelistItem item) {
		float[] results = new float[2];
		// distanceBetween writes the distance in metres to results[0], hence the kilometre radius
		// is scaled: a radius of 2.5 admits items up to 2500 m away.
		Location.distanceBetween(center.getLatitude(), center.getLongitude(), item.latitude, item.longitude, results);
		return (results[0] <= radiusInKm * 1000);
	}

	private static boolean isItemWithinPolygon(Polygon polygon, LifelistItem item) {
		// Ring 0 is taken as the outer boundary, and containsLocation is called with geodesic
		// edges.
		List<LatLng> latlngs = convertPositionsToPolygon(polygon.getRings().get(0).getPositions());
		boolean isInside = PolyUtil.containsLocation(item.latitude, item.longitude, latlngs, true);

		// Being inside any further ring (a hole) excludes the item
		for (int i = 1; i < polygon.getRings().size(); i++) {
			latlngs = convertPositionsToPolygon(polygon.getRings().get(i).getPositions());
			boolean isOutside = PolyUtil.containsLocation(item.latitude, item.longitude, latlngs, true);
			if (isOutside) {
				isInside = false;
				break;
			}
		}

		return isInside;
	}

	public static List<LifelistItem> getLifelistItemsInArea(LifelistArea area, List<LifelistItem> lifelistItems) {
		long startMillis = System.currentTimeMillis();
		List<LifelistItem> result = new ArrayList<>();
		// The "all" area returns a copy of the input, so changing the result leaves the caller's
		// list untouched.
		if (area.id.equalsIgnoreCase("all")) {
			result = new ArrayList<>(lifelistItems);
		} else {
			try {
				GeoJSONObject geoJson = GeoJSON.parse(area.geoJson);

				for (LifelistItem item : lifelistItems) {
					boolean isInside = getLifelistItemsInArea(area, item, geoJson);
					if (isInside)
						result.add(item);
				}
			} catch (JSONException e) {
				// GeoJSON.parse is the only call here that can throw JSONException, so a parse
				// failure yields an empty list.
				Logger.e(TAG, e.getMessage(), e);
			}
		}
		// The time for the whole filter is logged in milliseconds at debug level, keyed by the
		// area name.
		Logger.d("LOCATIONUTILS", "Duration for " + area.name + " = " + String.valueOf(System.currentTimeMillis() - startMillis));

		return result;
	}

	private static boolean getLifelistItemsInArea(LifelistArea area, LifelistItem lifelistItem, GeoJSONObject geoJson) {
		// A null geometry, such as a Feature without one, counts as outside.
		if (geoJson == null)
			return false;
		switch (geoJson.getType()) {
			case "Point":
				// Each point, alone or in a MultiPoint, uses the same area.radius.
				return isItemWithinCircle(((Point) geoJson).getPosition(), area.radius, lifelistItem);
			case "Polygon":
				return isItemWithinPolygon((Polygon) geoJson, lifelistItem);
			case "MultiPoint":
				for (Position position : ((MultiPoint) geoJson).getPositions()) {
					if (isItemWithinCircle(position, area.radius, lifelistItem))
						return true;
				}
				return false;
			case "MultiPolygon":
				for (Polygon polygon : ((MultiPolygon) geoJson).getPolygons()) {
					if (isItemWithinPolygon(polygon, lifelistItem))
						return true;
				}
				return false;
			case "Feature":
				// A Feature is judged only by its geometry.
				return getLifelistItemsInArea(area, lifelistItem, ((Feature) geoJson).getGeometry());
			case "FeatureCollection":
				for (Feature featureGeoJson : ((FeatureCollection) geoJson).getFeatures()) {
					if (getLifelistItemsInArea(area, lifelistItem, featureGeoJson.getGeometry()))
						return true;
				}
				return false;
			case "GeometryCollection":
				for (Geometry geometryJson : ((GeometryCollection) geoJson).getGeometries()) {
					if (getLifelistItemsInArea(area, lifelistItem, geometryJson))
						return true;
				}
				return false;
			case "LineString":
			case "MultiLineString":
			// Line geometries and unknown types enclose no area and never match.
			default:
				return false;
		}
	}

	public static boolean lifelistItemInArea(LifelistArea area, LifelistItem item) {
		long startMillis = System.currentTimeMillis();
		// Unlike the list version, this check rejects items with an unidentified species first,
		// even for the "all" area.
		if (SpeciesUtils.isUnidentifiedSpecies(item.speciesId))
			return false;

		if (area.id.equalsIgnoreCase("all"))
			return true;

		boolean isInside = false;
		try {
			GeoJSONObject geoJson = GeoJSON.parse(area.geoJson);
			isInside = getLifelistItemsInArea(area, item, geoJson);
		} catch (JSONException e) {
			// A parse failure leaves isInside false.
			Logger.e(TAG, e.getMessage(), e);
		}
		Logger.d("LOCATIONUTILS", "Duration for " + area.name + " = " + String.valueOf(System.currentTimeMillis() - startMillis));
		return isInside;
	}
}
