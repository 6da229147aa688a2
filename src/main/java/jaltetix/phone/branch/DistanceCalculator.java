/*
 * Computes great-circle distances from a stored reference point. setLocation converts that point
 * to radians and must be called before distanceTo; until then the point is latitude 0, longitude
 * 0.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.location.Location;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DistanceCalculator {
    private final double earthRadiusKm = 6371.0D;
    private final double equatorRadiusKm = 6378.137D;
    private Context context;
    private double longitudeRad;
    private double latitudeRad;

    public DistanceCalculator(Context context) {
        this.context = context;
    }

    /**
     * Uses the spherical law of cosines with radius 6371, giving kilometres rounded half-up to two
     * decimals. Math.min clamps rounding error above 1, which would make acos return NaN. For
     * example, points one degree of longitude apart on the equator give acos(cos 0.017453) × 6371
     * ≈ 111.19.
     */
    public final double distanceTo(double latitude1, double longitude1) {
        double lat1 = 0.017453292519943295D * latitude1;
        double lon1 = 0.017453292519943295D * longitude1;
        return new BigDecimal(Double.toString((Math.acos(Math.min(1.0D, Math
                .cos(lon1 - longitudeRad)
                * (Math.cos(latitudeRad) * Math.cos(lat1))
                + (Math.sin(latitudeRad) * Math.sin(lat1))))
                * 6371.0D
                * 1000.0D) / 1000.0D)).divide(new BigDecimal("1"), 2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    public final void setLocation(Location location) {
        // Multiplying by π/180 converts degrees to radians. The stored values mean each distanceTo
        // call converts only the target point.
        latitudeRad = 0.017453292519943295D * location.getLatitude();
        longitudeRad = 0.017453292519943295D * location.getLongitude();
    }
}
