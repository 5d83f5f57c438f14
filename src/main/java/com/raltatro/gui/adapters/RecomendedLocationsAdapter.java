/*
 * Shows recommended places with their name, vicinity and distance in kilometres from the user's
 * position. For each row, getView measures the distance from myLocation to the place, stores that
 * value on the item and formats it for display. setLatitude and setLongitude update myLocation. A
 * tap starts CheckInInLocationActivity for a result with the place as an extra.
 */
package com.raltatro.gui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.activities.CheckInActivity;
import com.raltatro.gui.activities.CheckInInLocationActivity;
import com.raltatro.http.response.RecomendedLocationsResponse;
import com.raltatro.util.AppUtil;

import java.util.List;

public class RecomendedLocationsAdapter extends ArrayAdapter<RecomendedLocationsResponse.RecomendedLocation> {

  private final List<RecomendedLocationsResponse.RecomendedLocation> locationsList;
  private final LayoutInflater inflater;

  /**
   * Stays at 0,0 until the setters are called. placeLocation is reused and overwritten on every
   * bind rather than allocated for each row.
   */
  private Location myLocation = new Location("myLocation");
  private Location placeLocation = new Location("placeLocation");
  private final String km = AppUtil.getStringRes(R.string.distance_km);
  private Activity activity;


  public RecomendedLocationsAdapter(Activity context,
      List<RecomendedLocationsResponse.RecomendedLocation> locationsList) {
    super(context, 0, locationsList);
    activity = context;
    this.locationsList = locationsList;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CheckinViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.lv_item_location, parent, false);
      holder = new CheckinViewHolder();
      holder.title = (TextView) convertView.findViewById(R.id.lv_item_location_title_tv);
      holder.address = (TextView) convertView.findViewById(R.id.lv_item_location_address_tv);
      holder.distanceTitle = (TextView) convertView
          .findViewById(R.id.lv_item_location_checked_in_title_tv);
      holder.distance = (TextView) convertView.findViewById(R.id.lv_item_location_checked_in_tv);
      convertView.setTag(holder);
    } else {
      holder = (CheckinViewHolder) convertView.getTag();
    }

    final RecomendedLocationsResponse.RecomendedLocation place = locationsList.get(position);

    holder.title.setText(place.name);
    holder.address.setText(place.vicinity);
    holder.distanceTitle.setText(AppUtil.getStringRes(R.string.act_checkin_lv_item_distance));

    placeLocation.setLatitude(place.geometry.location.lat);
    placeLocation.setLongitude(place.geometry.location.lng);
    // distanceTo returns metres as a float.
    double distance = myLocation.distanceTo(placeLocation);

    // Writes the distance back onto the item, so only rows that have been bound carry a distance.
    place.setDistanceInMeters(distance);
    // %n inserts the platform line separator between the number and the unit, and the decimal mark
    // follows the default locale. For example, 1534.2 m becomes "1.53", then a line break, then
    // the km text.
    String distanceValue = String.format("%.2f%n", distance / 1000) + km;
    holder.distance.setText(distanceValue);

    // Reset on every bind so that a recycled row opens the place it currently shows.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, CheckInInLocationActivity.class)
            .putExtra(CheckInInLocationActivity.EXTRA_RECOMENDED_LOCATION, place), CheckInActivity.REQUEST_CODE_CHECKED_IN);
      }
    });

    return convertView;
  }

  private static class CheckinViewHolder {
    TextView title;
    TextView address;
    TextView distanceTitle;
    TextView distance;
  }

  /**
   * Updates only myLocation; rows already on screen show the old distance until they are rebound.
   */
  public void setLongitude(double longitude) {
    myLocation.setLongitude(longitude);
  }

  public void setLatitude(double latitude) {
    myLocation.setLatitude(latitude);
  }
}
