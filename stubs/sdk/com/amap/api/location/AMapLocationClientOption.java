// Stand-in for the location SDK's AMapLocationClientOption (settings of AMapLocationClient;
// the stand-in client always reports a single fix).
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean onceLocation;
    private long interval;
    private AMapLocationMode locationMode;

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /**
     * Only Battery_Saving here; the SDK enum has further modes.
     */
    public enum AMapLocationMode {
        Battery_Saving
    }
}
