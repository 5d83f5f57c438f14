/*
 * Reverse-geocodes one Location off the UI thread and reports a single address string.
 * doInBackground formats latitude and longitude into the geocode URL resource and fetches a
 * GeocodeResponse through Web2. onPostExecute hands the result to the listener on the main thread,
 * and cancellation goes to onTaskCancelled.
 */
package com.raltatro.task;

import android.location.Location;
import android.os.AsyncTask;

import com.raltatro.R;
import com.raltatro.http.Web2;
import com.raltatro.http.response.GeocodeResponse;
import com.raltatro.util.AppUtil;

public class GeocodingTask extends AsyncTask<Void, Void, String> {

    private Location location;
    private IAsyncTaskCompleteListener<String, Void> listener;

    public GeocodingTask(Location location, IAsyncTaskCompleteListener<String, Void> listener) {
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... arg) {
        String result = "";
        GeocodeResponse geocodeResponse = Web2.getInstance()
                .request(AppUtil.getStringRes(R.string.geocode_url, String.valueOf(location.getLatitude()).replace(',', '.'),
                        String.valueOf(location.getLongitude()).replace(',', '.')), null, GeocodeResponse.class);
        // Only the first result is used; a null response, a null result list or an empty one all
        // yield the empty string.
        if (geocodeResponse != null && geocodeResponse.results != null && !geocodeResponse.results.isEmpty())
            result = geocodeResponse.results.get(0).formatted_address;
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskComplete(result);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskCancelled();
    }
}
