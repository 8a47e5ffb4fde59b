// Stand-in for the location SDK's AMapLocationClient (the device's position).
// startLocation reports one fix, posted on the main looper, from the platform LocationManager's
// last known location (GPS, else network), with address parts from Geocoder when it has them.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private static final int ERROR_NO_LOCATION = 1;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    private Runnable pending;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * The option is kept but never read: each startLocation reports one location, unlike the SDK
     * client, which keeps reporting at the option's interval unless onceLocation is set.
     */
    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        final AMapLocation fix = locate();
        stopLocation();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (listener != null) {
                    listener.onLocationChanged(fix);
                }
            }
        };
        handler.post(pending);
    }

    public void stopLocation() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        AMapLocation result = new AMapLocation();
        Location last = lastKnown(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = lastKnown(LocationManager.NETWORK_PROVIDER);
        }
        if (last == null) {
            result.errorCode = ERROR_NO_LOCATION;
            result.errorInfo = "no location";
            result.locationDetail = "no last known location from gps or network";
            return result;
        }
        result.latitude = last.getLatitude();
        result.longitude = last.getLongitude();
        result.locationDetail = last.getProvider();
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address a = addresses.get(0);
                    result.address = orEmpty(a.getAddressLine(0));
                    result.province = orEmpty(a.getAdminArea());
                    result.city = orEmpty(a.getLocality());
                    result.district = orEmpty(a.getSubLocality());
                    result.road = orEmpty(a.getThoroughfare());
                }
            } catch (IOException e) {
                // no address parts: they stay empty
            }
        }
        return result;
    }

    private Location lastKnown(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
