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
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no location permission for this provider
            }
        }
        return best;
    }
}
