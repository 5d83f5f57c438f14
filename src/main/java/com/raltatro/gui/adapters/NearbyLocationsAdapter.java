/*
 * Lists nearby locations and loads further pages from the server as the user scrolls, through the
 * EndlessAdapter hooks cacheInBackground and appendCachedData. cacheInBackground requests the next
 * page, using the current list size as the offset, and keeps the response in result.
 * appendCachedData then adds that page to the shared list and refreshes the view. Each row shows
 * the place's title, its address and how many entries its inside list has, and a tap opens
 * CheckInInLocationActivity for a result. Set the coordinates before paging starts, because both
 * default to -1.
 */
package com.raltatro.gui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltatro.R;
import com.raltatro.gui.activities.CheckInActivity;
import com.raltatro.gui.activities.CheckInInLocationActivity;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.Web;
import com.raltatro.http.request.NearestLocationsRequest;
import com.raltatro.http.response.NearByResponse;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.util.List;

public class NearbyLocationsAdapter extends EndlessAdapter {

  /**
   * Page size, used both as the request limit and as the threshold that decides whether more pages
   * exist.
   */
  private static final int SEARCH_LIMIT = AppUtil.getIntegerRes(R.integer.nearby_locations_search_limit);
  /**
   * The same list backs the wrapped ArrayAdapter, so entries added by appendCachedData show up in
   * both.
   */
  private final List<NearByResponse.Location> locationsList;
  private final LayoutInflater inflater;
  /**
   * Carries the fetched page from cacheInBackground to appendCachedData.
   */
  private NearByResponse result;

  /**
   * Sent unchanged in each page request; stays -1 until the matching setter is called.
   */
  private double longitude = -1;
  private double latitude = -1;
  private Activity activity;

  public NearbyLocationsAdapter(Activity context, List<NearByResponse.Location> locationsList) {
    super(context, new ArrayAdapter<NearByResponse.Location>(context, 0, locationsList),
        R.layout.lv_item_infinity_scrolling);
    activity = context;
    this.locationsList = locationsList;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The position one past the last location is the base class's pending row, built from
    // lv_item_infinity_scrolling.
    if (position == locationsList.size()) {
      convertView = super.getView(position, convertView, parent);
    } else {
      CheckinViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.lv_item_location, parent, false);
        holder = new CheckinViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.lv_item_location_title_tv);
        holder.address = (TextView) convertView.findViewById(R.id.lv_item_location_address_tv);
        holder.checkedInTitle = (TextView) convertView
            .findViewById(R.id.lv_item_location_checked_in_title_tv);
        holder.checkedIn = (TextView) convertView.findViewById(R.id.lv_item_location_checked_in_tv);
        convertView.setTag(holder);
      } else {
        holder = (CheckinViewHolder) convertView.getTag();
      }

      final NearByResponse.Location place = locationsList.get(position);

      holder.title.setText(place.title);
      holder.address.setText(place.address);
      holder.checkedInTitle.setText(R.string.act_checkin_lv_item_checked_in);
      holder.checkedIn.setText(String.valueOf(place.inside.size()));

      // The listener is reset on every bind so a recycled row opens the place it currently shows.
      // The activity gets the result under REQUEST_CODE_CHECKED_IN.
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.startActivityForResult(new Intent(activity, CheckInInLocationActivity.class)
              .putExtra(CheckInInLocationActivity.EXTRA_NEAR_BY_LOCATION, place), CheckInActivity.REQUEST_CODE_CHECKED_IN);
        }
      });
    }
    return convertView;
  }

  /**
   * Caches the row's views in the tag so that recycled rows skip findViewById.
   */
  private static class CheckinViewHolder {
    TextView title;
    TextView address;
    TextView checkedInTitle;
    TextView checkedIn;
  }

  @Override
  protected boolean cacheInBackground() {
    boolean keepOnAppending = false;
    // A list shorter than one full page means the server has nothing more, so no request is made.
    // With a limit of 20 and 15 locations, this returns false.
    if (locationsList != null && locationsList.size() >= SEARCH_LIMIT) {
      result = null;

      // The current size is the offset: with 20 locations loaded, this asks for 20 more starting
      // at 20.
      result = Web.getInstance().createJsonRequest(UrlHandler.GET_NEAREST_LOCATIONS_QUERY,
          new NearestLocationsRequest(longitude, latitude, locationsList.size(), SEARCH_LIMIT),
          NearByResponse.class);

      // A full page keeps paging and a short page stops it, so 7 results out of 20 gives false. A
      // null result also returns true.
      keepOnAppending = result == null || result.locations.size() >= SEARCH_LIMIT;
    } else {
      L.d("return false, because locationsList.size() = " + locationsList.size()
          + ", SEARCH_LIMIT = " + SEARCH_LIMIT);
    }

    return keepOnAppending;
  }

  @Override
  protected void appendCachedData() {
    // A null or empty result, as after a failed request, adds nothing and skips the refresh.
    if (result != null && result.locations != null && !result.locations.isEmpty()) {
      locationsList.addAll(result.locations);
      notifyDataSetChanged();
    }
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getLatitude() {
    return latitude;
  }
}
