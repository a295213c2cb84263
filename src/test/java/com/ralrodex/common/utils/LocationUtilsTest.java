/*
 * Checks LocationUtils' area tests against three shapes: a polygon with a hole, a point with a
 * radius in kilometres, and a feature collection whose one feature has no geometry. area builds a
 * LifelistArea from GeoJSON and an optional radius. item builds a LifelistItem from latitude and
 * then longitude, so each case also checks the swap from GeoJSON's [longitude, latitude] order.
 */
package com.ralrodex.common.utils;

import com.ralrodex.common.lifelist.LifelistArea;
import com.ralrodex.common.lifelist.LifelistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private static LifelistArea area(String geoJson, Double radius) {
        LifelistArea area = new LifelistArea();
        area.id = "a1";
        area.name = "Area";
        area.geoJson = geoJson;
        area.radius = radius;
        return area;
    }

    private static LifelistItem item(double latitude, double longitude) {
        LifelistItem item = new LifelistItem();
        item.speciesId = "sp1";
        item.latitude = latitude;
        item.longitude = longitude;
        return item;
    }

    @Test
    public void polygonWithHoleAndPointWithRadius() {
        // GeoJSON positions are [longitude, latitude]: 18..20 E, 33..34 S, with a hole around 19 E 33.5 S.
        LifelistArea polygon = area("{\"type\":\"Polygon\",\"coordinates\":["
                + "[[18,-33],[20,-33],[20,-34],[18,-34],[18,-33]],"
                + "[[18.9,-33.4],[19.1,-33.4],[19.1,-33.6],[18.9,-33.6],[18.9,-33.4]]]}", null);
        LifelistItem inside = item(-33.2, 18.5);
        LifelistItem inHole = item(-33.5, 19.0);
        // At 33.2 E this point lies east of the 18..20 E polygon, and read the other way round it
        // would be far north of it, so it is outside in either axis order.
        LifelistItem outside = item(-18.5, 33.2);
        assertEquals(Arrays.asList(inside),
                LocationUtils.getLifelistItemsInArea(polygon, Arrays.asList(inside, inHole, outside)));

        // Cape Town with 10 km: Kirstenbosch (about 8 km) is in, Stellenbosch (about 40 km) is not.
        LifelistArea circle = area("{\"type\":\"Point\",\"coordinates\":[18.42,-33.93]}", 10.0);
        // The offsets are 0.058° of latitude (about 6.4 km) and 0.012° of longitude (about 1.1 km
        // at this latitude), inside the 10 km radius.
        assertEquals(true, LocationUtils.lifelistItemInArea(circle, item(-33.988, 18.432)));
        // Same latitude, 0.44° further east: 0.44 × 111.3 km × cos 33.93° ≈ 40.6 km, beyond 10.
        assertEquals(false, LocationUtils.lifelistItemInArea(circle, item(-33.93, 18.86)));
        // This is the centre with latitude and longitude swapped. It must fall outside, so the
        // code has to read the GeoJSON point as [longitude, latitude].
        assertEquals(false, LocationUtils.lifelistItemInArea(circle, item(18.42, -33.93)));

        // A feature without a geometry matches nothing.
        LifelistArea empty = area("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":null,\"properties\":{}}]}", null);
        assertEquals(false, LocationUtils.lifelistItemInArea(empty, inside));
    }
}
