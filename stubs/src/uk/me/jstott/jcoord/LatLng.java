// Stand-in for uk.me.jstott.jcoord.LatLng (the Jcoord library, not served here): a latitude and
// longitude in degrees, first on the OSGB36 datum as OSRef.toLatLng() gives it. The datum shift is
// done by proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class LatLng {
    private double lat;
    private double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /** Moves this point from OSGB36 to WGS84 (the Helmert shift of the grid's towgs84). */
    public void toWGS84() {
        CoordinateReferenceSystem wgs84 = new CRSFactory().createFromParameters("EPSG:4326",
                "+proj=longlat +datum=WGS84 +no_defs");
        ProjCoordinate p = new CoordinateTransformFactory()
                .createTransform(OSRef.GRID.createGeographic(), wgs84)
                .transform(new ProjCoordinate(lng, lat), new ProjCoordinate());
        lat = p.y;
        lng = p.x;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
