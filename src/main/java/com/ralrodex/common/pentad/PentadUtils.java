/*
 * Converts a latitude and longitude into a short pentad code and draws a grid of lines over a
 * Google map. Each coordinate is split into unsigned degrees and minutes. The minutes are snapped
 * to a 5-minute cell edge whose direction depends on the hemisphere. The parts are then padded to
 * two digits and joined by a letter that encodes the hemispheres. gridLines is per-instance state:
 * each draw first removes the lines left by the previous draw.
 */
package com.ralrodex.common.pentad;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class PentadUtils {

	/**
	 * Lines added by the last drawPentadGrid on this instance, kept so cleanup can remove them
	 * from the map.
	 */
	private List<Polyline> gridLines = new ArrayList<Polyline>();

	/**
	 * Always lands on the next multiple of 5 strictly above, so 12 gives 15 and 10 also gives 15;
	 * 57 gives 60, which the callers roll into the next degree.
	 */
	private static int ceilingToNearest5Minutes(int minutes) {
		return minutes + (5 - (minutes % 5));
	}

	private void cleanup() {
		for (Polyline line : gridLines) {
			line.remove();
		}
		gridLines.clear();
	}

	private static int floorToNearest5Minutes(int minutes) {
		return minutes - (minutes % 5);
	}

	private static DegreesMinutesSeconds getDegreesMinutesSecondsFromDecimal(
			double decimalDegrees) {
		DegreesMinutesSeconds dms = new DegreesMinutesSeconds();
		dms.degrees = (int) decimalDegrees;
		dms.minutes = (int) (60 * (decimalDegrees - dms.degrees));
		dms.seconds = 60 * (60 * (decimalDegrees - dms.degrees) - dms.minutes);
		return dms;
	}

	public static String getPentadFromLatitudeLongitude(double latitude,
			double longitude) {
		// Example: -33.925, 18.4236 gives 33 degrees 55 minutes and 18 degrees 25 minutes, south
		// and east with a two-digit longitude, so the code is 3355_1825.
		DegreesMinutesSeconds topDms = getUnsignedDegreesMinutesSecondsFromDecimal(latitude);
		DegreesMinutesSeconds leftDms = getUnsignedDegreesMinutesSecondsFromDecimal(longitude);

		topDms = setToPentadTop(topDms);
		leftDms = setToPentadLeft(leftDms);

		// simplePad keeps only two digits, so 120 degrees prints as 20; the separator letter
		// records the three-digit case instead.
		boolean isThreeDigitLongitude = leftDms.degrees > 99;
		// Latitude 0 counts as south, while longitude 0 counts as east.
		boolean isLatitudePositive = latitude > 0;
		boolean isLongitudePositive = longitude >= 0;

		return simplePad(topDms.degrees)
				+ simplePad(topDms.minutes)
				+ getSeparator(isThreeDigitLongitude, isLatitudePositive,
						isLongitudePositive) + simplePad(leftDms.degrees)
				+ simplePad(leftDms.minutes);
	}

	private static String getSeparator(boolean isThreeDigitLongitude,
			boolean isLatitudePositive, boolean isLongitudePositive) {
		String form = "_";
		if (isLongitudePositive) {
			if (isLatitudePositive) {
				if (isThreeDigitLongitude) {
					form = "d";
				} else {
					form = "c";
				}
			} else {
				if (isThreeDigitLongitude) {
					form = "h";
				} else {
					form = "_";
				}
			}
		} else {
			if (isLatitudePositive) {
				if (isThreeDigitLongitude) {
					form = "a";
				} else {
					form = "b";
				}
			} else {
				if (isThreeDigitLongitude) {
					form = "e";
				} else {
					form = "f";
				}
			}
		}
		return form;
	}

	private static DegreesMinutesSeconds getUnsignedDegreesMinutesSecondsFromDecimal(
			double decimalDegrees) {
		DegreesMinutesSeconds dms = new DegreesMinutesSeconds();
		// sign keeps the hemisphere once the value is made positive; both setToPentad methods
		// round a 0 sign down.
		dms.sign = decimalDegrees < 0 ? -1 : decimalDegrees == 0 ? 0 : 1;
		decimalDegrees = decimalDegrees < 0 ? decimalDegrees * -1
				: decimalDegrees;

		dms.degrees = (int) (decimalDegrees);
		dms.minutes = (int) (60 * (decimalDegrees % 1d));
		// Seconds come from the fraction of the total minutes times 60, so 33.925 gives 2035.5
		// minutes and about 30 seconds.
		double decimalSeconds = (decimalDegrees) * 60d;
		dms.seconds = ((decimalSeconds) % 1d) * 6000d / 100d;
		return dms;
	}

	private static DegreesMinutesSeconds setToPentadLeft(
			DegreesMinutesSeconds input) {
		// West edge of the cell: east longitudes round the magnitude down, west longitudes round
		// it up.
		input.minutes = ((input.sign == 1 || input.sign == 0) ? floorToNearest5Minutes(input.minutes)
				: ceilingToNearest5Minutes(input.minutes));
		if (input.minutes == 60) {
			input.minutes = 0;
			input.degrees += 1;
		}
		input.seconds = 0;
		return input;
	}

	private static DegreesMinutesSeconds setToPentadTop(
			DegreesMinutesSeconds input) {
		// North edge of the cell: north latitudes round the magnitude up, south latitudes round it
		// down toward the equator.
		input.minutes = ((input.sign == -1 || input.sign == 0) ? floorToNearest5Minutes(input.minutes)
				: ceilingToNearest5Minutes(input.minutes));
		if (input.minutes == 60) {
			input.minutes = 0;
			input.degrees += 1;
		}
		input.seconds = 0;
		return input;
	}

	/**
	 * Expects non-negative input: 7 becomes 07, and 120 becomes 20.
	 */
	private static String simplePad(int var) {
		String out = String.valueOf(var);
		if (out.length() == 1)
			out = "0" + out;
		else if (out.length() > 2)
			out = out.substring(out.length() - 2, out.length());

		return out;
	}

	public void drawPentadGrid(GoogleMap map, double intervalDegrees,
			int color) {
		cleanup();

		// Old lines are already removed at this point, so at zoom 8.5 or less the map shows no
		// grid.
		if (map.getCameraPosition().zoom > 8.5) {
			PolylineOptions options;

			LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;

			// Snaps outward to multiples of intervalDegrees: an interval of 0.25 and a west edge
			// of 18.40 give floor(73.6) = 73, so the first line is at 18.25.
			double startLongitude = Math.floor(latLngBounds.southwest.longitude
					/ intervalDegrees)
					* intervalDegrees;
			double endLongitude = Math.ceil(latLngBounds.northeast.longitude
					/ intervalDegrees)
					* intervalDegrees;
			// If the west edge lies east of the east edge, lines are drawn from -180 to the east
			// edge and from the west edge up to, but not including, 180.
			if (startLongitude <= endLongitude) {
				for (double s = startLongitude; s <= endLongitude; s += intervalDegrees) {
					options = new PolylineOptions();
					options.width(2).color(color);
					options.add(new LatLng(latLngBounds.southwest.latitude, s),
							new LatLng(latLngBounds.northeast.latitude, s));
					gridLines.add(map.addPolyline(options));
				}
			} else {
				// the visible region crosses the antimeridian
				for (double s = -180; s <= endLongitude; s += intervalDegrees) {
					options = new PolylineOptions();
					options.width(2).color(color);
					options.add(new LatLng(latLngBounds.southwest.latitude, s),
							new LatLng(latLngBounds.northeast.latitude, s));
					gridLines.add(map.addPolyline(options));
				}
				for (double s = startLongitude; s < 180; s += intervalDegrees) {
					options = new PolylineOptions();
					options.width(1).color(color);
					options.add(new LatLng(latLngBounds.southwest.latitude, s),
							new LatLng(latLngBounds.northeast.latitude, s));
					gridLines.add(map.addPolyline(options));
				}
			}

			double startLatitude = Math.floor(latLngBounds.southwest.latitude
					/ intervalDegrees)
					* intervalDegrees;
			double endLatitude = Math.ceil(latLngBounds.northeast.latitude
					/ intervalDegrees)
					* intervalDegrees;
			for (double s = startLatitude; s <= endLatitude; s += intervalDegrees) {
				options = new PolylineOptions();
				options.width(1).color(color);
				options.add(new LatLng(s, latLngBounds.southwest.longitude),
						new LatLng(s, latLngBounds.northeast.longitude));
				gridLines.add(map.addPolyline(options));
			}
		}
	}

	private static class DegreesMinutesSeconds {
		int degrees;
		int minutes;
		double seconds;
		int sign; // -1, 0 or 1
	}

}
