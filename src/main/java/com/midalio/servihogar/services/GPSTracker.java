/*
 * Reads the device's last known location once, in the constructor, preferring the GPS provider and
 * falling back to the network provider when GPS gives no fix. Callers then read canGetLocation,
 * getLatitude and getLongitude. Nothing updates these values afterwards, so a fresh reading needs
 * a new tracker, which GPSService builds on every cycle. showSettingsAlert offers to open the
 * system location settings.
 */
package com.midalio.servihogar.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midalio.servihogar.R;

/**
 * Last known location of the device, read when the tracker is built.
 */
public class GPSTracker {

    private final Context mContext;

    // true when the GPS or the network provider is switched on.
    boolean canGetLocation = false;
    double latitude = 0.0;
    double longitude = 0.0;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    private void getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // This reflects only whether a provider is switched on, not whether a fix was found: with
        // a provider on but no fix it is true while both coordinates stay 0.0.
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        // Without the permission the callers ask for it; until then there is no fix.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns before any lookup, leaving the coordinates at 0.0 even when canGetLocation
            // is already true.
            return;
        }

        Location location = null;
        // GPS is tried first; the network provider is asked only when GPS is off or returned null.
        if (isGPSEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && isNetworkEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // When neither provider has a fix, the 0.0 defaults remain.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @description: the location is off: offer the location settings
     */
    public void showSettingsAlert() {
        new MaterialDialog.Builder(mContext)
                .title("MENSAJE")
                .titleColorRes(R.color.white)
                .content("El GPS no está activado, debes activar tu ubicación para continuar. ¿Deseas ir a la configuración?")
                .contentColorRes(R.color.white)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveText("Aceptar")
                .positiveColorRes(R.color.colorPrimary)
                .negativeText("Cancelar")
                .negativeColorRes(R.color.danger)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Only the positive button acts; Cancel just dismisses, and nothing here
                        // rechecks the providers afterwards.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .show();
    }
}
