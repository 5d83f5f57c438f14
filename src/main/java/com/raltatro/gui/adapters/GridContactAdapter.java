/*
 * Fills a grid of profiles with avatar, name, age, distance and a heart checkbox, and loads more
 * profiles as the user scrolls. Binding the last cell requests the next page, using the current
 * count as the offset and RaltaTroActivity.loadProfiles as the page size, and the results are
 * appended to the list. The heart state is taken from the static RaltaTroActivity.favouriteSet on
 * every bind, and heart clicks update that set. The loading indicator and the filter and favorite
 * modes also come from static members of RaltaTroActivity, so paging depends on that activity's
 * state.
 */
package com.raltatro.gui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.raltatro.R;
import com.raltatro.gui.activities.RaltaTroActivity;
import com.raltatro.gui.activities.LoginActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.helpers.DistanceFormatter;
import com.raltatro.http.UrlHandler;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.SearchProfilesRequest;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.photoload.ImageGalleryLoader;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class GridContactAdapter extends BaseContactAdapter {

	private String imageUrl;
	public ImageGalleryLoader imageLoader;
	private AQuery aQuery;
	/**
	 * Stores the count at which the last page was requested, so rebinding the last cell while that
	 * request is pending does not send it again.
	 */
	public int countEquals;
	/**
	 * Static, so once any instance gets an empty page, paging stops for every instance; nothing in
	 * this class resets it.
	 */
	public static boolean isListEmpty;
	/**
	 * These three fields hide the same-named fields in BaseContactAdapter; code in this class uses
	 * these copies, and base class code uses its own.
	 */
	protected ViewHolder holder;
	Context context;
	protected final LayoutInflater inflater;
	/**
	 * Set when a page returns fewer rows than requested, which marks the end of the results.
	 */
	public boolean isNotFullResult;

	public GridContactAdapter(Context context, List<Profile> contacts) {
		super(context, contacts);
		aQuery = new AQuery(context);
		this.context=context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// Paging runs only on the last position, when the list is not exhausted, no request is
		// pending for this count, and neither filter nor favorites mode is on. For example, with
		// 20 profiles, binding position 19 with countEquals 0 sends a request at offset 20 and
		// sets countEquals to 20.
		if (position == (getCount() - 1) && !isListEmpty && countEquals != getCount() && !RaltaTroActivity.isFilter && !isNotFullResult && !RaltaTroActivity.isFavouriteShown) {
			countEquals = getCount();
            RaltaTroActivity.showLoading();
			appendDataRequest();
		}
		
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.grid_item_raltatro, parent, false);
			initUI(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.avatar.setTag(position);
		// Both listeners read these position tags.
		holder.heartImageView.setTag(position);
		holder.avatar.setOnClickListener(avatarClickListener);
		holder.heartImageView.setOnClickListener(heartClickListener);
		Profile contact = getContact(position);
		imageUrl = getNotEmptyPicture(contact.getPictures());
		if( !imageUrl.isEmpty() ) {
			String cache_url = UrlHandler.BASE_URL + "/images/resize/?src=" + imageUrl + "&w="+100;
			File cached = aQuery.getCachedFile(cache_url);
			if (cached == null) {
				aQuery.id(holder.avatar).image(cache_url, true,
						true, 0, 0, null, 0);
			} else {
				aQuery.id(holder.avatar).image(cached, 0);
			}
		} else {
			holder.avatar.setImageResource(R.drawable.no_photo_details);
		}
		holder.contactName.setText(contact.getUserName());
		// Overwrites the contact's flag from the shared set on each bind, so the set decides what
		// the heart shows.
		holder.heartImageView.setChecked(syncFavoriteState(contact));
		
		holder.distance.setText(DistanceFormatter.formatDistance(contact.getDistance()));
		// An unparseable birthday shows as an empty age.
		holder.contactAge.setText( formatAge( contact.getBirthday() ));
		
		 
		return view;
	}

	private void appendDataRequest() {
		if( !AppUtil.hasInternetConnection() ) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
			// nothing was asked, so binding the last cell again may ask again
			countEquals = 0;
			RaltaTroActivity.hideLoading();
		} else {
			SearchProfilesRequest request = new SearchProfilesRequest();
			// Example: with 40 profiles loaded, the request starts at offset 40.
			request.setOffset(getCount());
			request.setRows(RaltaTroActivity.loadProfiles);
			ApiManager apiManager = new ApiManager(request,
					searchResponseListener);
			apiManager.searchProfiles();
		}
	}
	
	ResponseListener searchResponseListener = new ResponseListener() {

		@Override
		public void onTaskCancelled() {

		}

		@Override
		public void onTaskComplete(Response result) {
			if (result != null && result.getServerStatus() != null) {
				// parseInt throws on a non-numeric code. Code 301 hides the loader, shows the
				// server's message and opens LoginActivity, and the early return skips the append.
				if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
					RaltaTroActivity.hideLoading();
					AppUtil.showLongToast(result.getServerStatus().getMessage());
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
					return;
				} else {
					
					// The cast requires the response to be a SearchProfilesResponse.
					List<Profile> contactsToAdd = ((SearchProfilesResponse) result)
							.getListProfiles();
					// Example: with loadProfiles at 20, a page of 7 appends the 7 profiles and
					// sets isNotFullResult, which stops further paging.
					if (contactsToAdd.size() < RaltaTroActivity.loadProfiles) {
						isNotFullResult = true;
					}
					if (contactsToAdd.size() != 0) {
						contacts.addAll(contactsToAdd);
						
						GridContactAdapter.this.notifyDataSetChanged();
					} else {
						// An empty page sets the static flag that stops paging.
						isListEmpty = true;
					}
				}
			} else {
				// A null result or one without a status only shows a server error toast.
				AppUtil.showLongToast(R.string.error_server);
			}
			// Every path except 301 hides the loader here.
			RaltaTroActivity.hideLoading();
		}

	};
	
	// set favorite and change state
				View.OnClickListener heartClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Profile contact = getContact((Integer) v.getTag());
						contact.setStateFavorite(!(contact.isFavorite()));
		                // This reads the already-flipped flag to choose between add and delete, and
		                // turns it back when nothing can be sent.
		                changeStateFavoriteOnServer(contact);
						// Updated after the server call, so when there is no connection the flag
						// was already turned back and the set records the restored state, which
						// syncFavoriteState then shows on the next bind.
						if(contact.isFavorite()){
		                	RaltaTroActivity.favouriteSet.add(contact.getProfileID());
		                } else {
		                    RaltaTroActivity.favouriteSet.remove(contact.getProfileID());
		                }
		                notifyDataSetChanged();
					}
				};

     @Override
     public void setLoadContactsAsFavorites( List<Profile> allFavoritesContacts ) {
 		try {
 			// Only ever sets true; contacts not in the list keep their current flag. The nested
 			// loop costs contacts times favorites.
 			for (Profile contact : contacts) {
 					for( Profile favoriteContact : allFavoritesContacts ) {
 						if( contact.getProfileID().equals(favoriteContact.getProfileID()) ) {				
 							contact.setStateFavorite( true );
 						}
 					}
 			}
 			this.notifyDataSetChanged();
 		} catch(NullPointerException e) {
 			L.e( e );
 		}
 	}	
     /**
      * Same marking as the List version, using a hash set lookup per contact.
      */
     public void setLoadContactsAsFavorites( HashSet<String> allFavoritesContacts ) {

              try {
                     for (Profile contact : contacts) {
                           if (allFavoritesContacts.contains(contact.getProfileID()) ) {                                          
                                 contact.setStateFavorite( true );
                           }
                     }
                     this.notifyDataSetChanged();
              } catch(NullPointerException e) {
                     L.e( e );
              }
       }
      
     

	/**
	 * Only the fields this grid layout has are looked up.
	 */
	private void initUI(View view) {
		holder.avatar = (ImageView) view.findViewById(R.id.raltatro_avatar);
		holder.contactName = (TextView) view.findViewById(R.id.raltatro_name);
		holder.contactAge = (TextView) view.findViewById(R.id.raltatro_age);
		holder.heartImageView = (CheckBox) view.findViewById(R.id.raltatro_heart);
		holder.distance = (TextView) view.findViewById(R.id.raltatro_distance);
		
	}
	
	
	private String formatAge( String birthday )
	{
		// Age is the difference in years, minus one if this year's birthday has not yet come. For
		// example, a birthday on the 15th of the current month, checked on the 14th, gives the
		// year difference minus one, shown as "age N".
		Calendar dob = Calendar.getInstance();
	    Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH ).parse(birthday);
		} catch (ParseException e) {
			L.e(e);
		}
		if (date == null) {
			return "";
		}
	    dob.setTime(date); 
	
	    Calendar today = Calendar.getInstance();
	    
	    int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

	    if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
	      age--; 
	    } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
	            && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
	      age--; 
	    }
	    String res = "age" + " " + age;
	    return res;
	}
	// sync the contact's favorite state with the shared favorite set
    protected boolean syncFavoriteState( Profile contact ) {
    	// Returns the same value it stores on the contact: true exactly when the shared set holds
    	// the ID.
    	boolean isFavorite = true;
        if(RaltaTroActivity.favouriteSet.contains(contact.getProfileID())){
               contact.setStateFavorite(true);
               
        } else{
               contact.setStateFavorite(false);
               isFavorite = false;
        }
        return isFavorite;
    }
    
	
	/**
	 * Returns the first non-empty picture, or "" when there is none.
	 */
	private String getNotEmptyPicture(List<String> thisAvatars) {
		String picture = "";
		for( int i=0; i<thisAvatars.size(); i++ ) {
			if( !thisAvatars.get(i).isEmpty() ) {
				picture = thisAvatars.get(i);
				break;
			}
		}
		return picture;
	}
	
	
	
	/**
	 * Separate from BaseContactAdapter's ViewHolder; here heartImageView is a CheckBox so its
	 * checked state can show the favorite.
	 */
	static class ViewHolder {

		public LinearLayout envelopeLayoutRoot;
		public TextView lettersCount;
		public ImageView favorite;
		public TextView lastVisit;
		public ImageView avatar;
		public TextView contactAge;
		public TextView contactEthnicity;	
		public TextView distance;
		public TextView contactName;
		public CheckBox checkedContact;
		public CheckBox heartImageView;

	}
}
