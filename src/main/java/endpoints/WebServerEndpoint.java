package endpoints;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import kinds.EndpointKind;

/**
 * The web server's view of the device's whereabouts: the location photos are tagged with (EXIF,
 * PhotoStoreExifLocation). It is the newest location the platform last knew, from any provider.
 */
public final class WebServerEndpoint extends Endpoint {
    public final Context context;

    public WebServerEndpoint(Context context) {
        super(EndpointKind.Webserver.ordinal());
        this.context = context;
    }

    /** Null when no location is known or allowed; mode is the PhotoStoreExifLocation setting (not 0). */
    public Location getLocation(int mode) {
        // mode does not change how the location is found.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        // Only enabled providers are asked.
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix wins whatever its accuracy; on equal times the first provider
                // asked is kept.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no location permission for this provider
            }
        }
        return best;
    }

    /** The newest known location as JSON (latitude, longitude, accuracy, altitude, time, provider); "{}" when none. */
    public String getLocationData() {
        Location l = getLocation(1);
        if (l == null) return "{}";
        try {
            return new org.json.JSONObject().put("latitude", l.getLatitude()).put("longitude", l.getLongitude())
                    .put("accuracy", (double) l.getAccuracy()).put("altitude", l.getAltitude())
                    .put("time", l.getTime()).put("provider", l.getProvider()).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
