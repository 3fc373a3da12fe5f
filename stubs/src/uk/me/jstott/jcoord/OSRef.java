// Stand-in for uk.me.jstott.jcoord.OSRef (the Jcoord library, not served here): an Ordnance
// Survey National Grid reference. The maths is done by proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class OSRef {
    /**
     * The British National Grid (EPSG:27700): transverse Mercator on the Airy 1830 ellipsoid of
     * OSGB36, with the datum's Helmert shift to WGS84 (towgs84).
     */
    static final CoordinateReferenceSystem GRID = new CRSFactory().createFromParameters("EPSG:27700",
            "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +ellps=airy"
            + " +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489 +units=m +no_defs");

    private final double easting;
    private final double northing;

    /** Easting and northing in metres from the grid's false origin. */
    public OSRef(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }

    /** The point as OSGB36 latitude and longitude; LatLng.toWGS84() then moves it to WGS84. */
    public LatLng toLatLng() {
        ProjCoordinate p = new CoordinateTransformFactory()
                .createTransform(GRID, GRID.createGeographic())
                .transform(new ProjCoordinate(easting, northing), new ProjCoordinate());
        return new LatLng(p.y, p.x);
    }
}
