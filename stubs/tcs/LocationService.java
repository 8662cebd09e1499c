/*
 * Stand-in for the host's location service (service 28): locates with the LocationManager, finds
 * the city with the Geocoder, and reports it, or reports failure, cancel or error.
 */
package tcs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;

import java.util.List;
import java.util.Locale;

public class LocationService {
    public interface LocateListener {
        void onLocateFailed();

        void onLocateError();

        void onLocateCanceled();

        void onLocateSuccess(SOSOMapLBSApiResult result, boolean fromGps);
    }

    private final Context context;
    private final Geocoder geocoder;
    private volatile LocateListener listener;

    public LocationService(Context context) {
        this.context = context;
        geocoder = new Geocoder(context, Locale.CHINA);
    }

    public void setLocateListener(LocateListener listener) {
        this.listener = listener;
    }

    public void startLocate() {
        new Thread(new Runnable() {
            public void run() {
                locate(listener);
            }
        }, "locate").start();
    }

    private void locate(LocateListener l) {
        if (l == null) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
            if (providers.isEmpty()) {
                l.onLocateCanceled();
                return;
            }
            Location best = null;
            for (String provider : providers) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null || !Geocoder.isPresent()) {
                l.onLocateFailed();
                return;
            }
            List<Address> addresses = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null) {
                l.onLocateFailed();
                return;
            }
            SOSOMapLBSApiResult result = new SOSOMapLBSApiResult();
            result.City = addresses.get(0).getLocality();
            result.Latitude = best.getLatitude();
            result.Longitude = best.getLongitude();
            l.onLocateSuccess(result, LocationManager.GPS_PROVIDER.equals(best.getProvider()));
        } catch (Exception e) {
            l.onLocateError();
        }
    }
}
