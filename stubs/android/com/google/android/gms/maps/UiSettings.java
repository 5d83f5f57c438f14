/*
 * Stand-in for the maps library's map settings. Nothing is drawn, so there is no button to hide.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
