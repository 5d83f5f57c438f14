/*
 * Adapts a list of Profile objects to a list or grid and supplies the shared row actions: opening
 * a contact's profile screen and toggling the contact's favorite state on the server. Subclasses
 * implement getView and attach avatarClickListener and heartClickListener to their views. Both
 * listeners read the row position from the clicked view's tag, so a subclass must tag each view
 * with its Integer position before attaching a listener. Favorite flags live on the Profile
 * objects themselves and are redrawn through notifyDataSetChanged.
 */
package com.raltatro.gui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltatro.Constants;
import com.raltatro.R;
import com.raltatro.gui.activities.ProfileActivity;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.Profile;
import com.raltatro.http.response.listeners.AddToFavoriteRespListener;
import com.raltatro.http.response.listeners.DeleteFromFavoriteRespListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.L;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactAdapter extends BaseAdapter {

	protected final Context context;
	protected List<Profile> contacts;
	/**
	 * Holds whichever ViewHolder a subclass bound last, so code that uses it acts on that row
	 * only.
	 */
	protected ViewHolder holder;
	protected final LayoutInflater inflater;
	
	public BaseContactAdapter(Context context, List<Profile> contacts) {
		this.context = context;
		// The caller's list is stored by reference, so the caller's later changes to it show on
		// the next notifyDataSetChanged.
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Profile getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is reordered or grown.
		return position;
	}
	
	public Profile getContact(int position){
		return getItem(position);
	}
	
	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged for the view to redraw.
	 */
	public void updateContacts( List<Profile> contacts ) {
		this.contacts = contacts;
	}
	
	// open user profile
	 View.OnClickListener avatarClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag must be the row's Integer position; any other tag throws a
				// ClassCastException, and a missing tag throws a NullPointerException on unboxing.
				openProfile(getContact((Integer) v.getTag()));
			}
		};
	
	protected void openProfile( Profile contact ) {
		Intent intent = new Intent(context, ProfileActivity.class);
		// Copies the profile into extras so the profile screen opens without another request.
		intent.putExtra("profile_id", contact.getProfileID());

		intent.putExtra("profile_name", contact.getUserName());
		intent.putExtra("profile_email", contact.getEmail());
		intent.putExtra("profile_birthday", contact.getBirthday());
		intent.putExtra("profile_ethnicity", contact.getEthnicity());
		intent.putExtra("profile_location", contact.getLocation());
		intent.putExtra("profile_city", contact.getCity());
		intent.putExtra("profile_looking", contact.getLooking());
		intent.putExtra("profile_about", contact.getAbout());
		intent.putExtra("profile_distance", contact.getDistance());
		intent.putExtra("profile_visit", contact.getLastVisit());
		// The cast requires getPictures to return an ArrayList; any other List type throws a
		// ClassCastException.
		intent.putStringArrayListExtra("profile_avatars_",
				(ArrayList<String>) contact.getPictures());
        intent.putExtra("myfav", contact.isFavorite());
		// The cast that follows requires the adapter's context to be an Activity.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_up,
				R.anim.slide_out_up);
	}
	
	// set favorite status
	View.OnClickListener heartClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Profile contact = getContact((Integer) v.getTag());
				// The flag is flipped before the server call, and changeStateFavoriteOnServer
				// reads the new value to choose the request.
				contact.setStateFavorite(!(contact.isFavorite()));
				changeStateFavoriteOnServer(contact);
		}
	};
	
     protected void changeStateFavoriteOnServer( final Profile contact ) {
		
		// With no connection only a toast is shown. Nothing is sent, the flag is turned back and
		// the list is not redrawn.
		if( !AppUtil.hasInternetConnection() ) {	
			L.d(R.string.error_internet_connection);
			contact.setStateFavorite(!(contact.isFavorite()));
			AppUtil.showShortToast(R.string.error_internet_connection);			
		} else {
			// The request carries only the profile ID.
			Profile request = new Profile();
			request.setProfileID(contact.getProfileID());
			
			// The flag already holds the new state: true sends an add, false sends a delete.
			if (contact.isFavorite()) {
				ApiManager apiManager = new ApiManager(request,
						new AddToFavoriteRespListener(null));
						apiManager.addToFavorite();
						
			} else {
				ApiManager apiManager = new ApiManager(request,
						new DeleteFromFavoriteRespListener(null));
						apiManager.deleteFromFavorite();
			}
			
			// Redraws as soon as the request is sent, without waiting for the response, since both
			// listeners are built with null.
			notifyDataSetChanged();
		}
	}
     
     // set status favorite
     public void setLoadContactsAsFavorites( List<Profile> allFavoritesContacts ) {
 		try {
 			// Favorite IDs are collected into a list and looked up with indexOf, a linear scan per
 			// contact. For example, favorites A and B with contacts A and C leave A marked true
 			// and C false, so contacts not in the list are reset.
 			List<String> profilesIdOfFavoritesContacts = new ArrayList<String>();
 			for (Profile favoriteContact : allFavoritesContacts) {
 				profilesIdOfFavoritesContacts.add(favoriteContact.getProfileID());
 			}
 			for (Profile contact : contacts) {
 				boolean isFavorite;
 				if (profilesIdOfFavoritesContacts.indexOf(contact.getProfileID()) != Constants.CONTACT_IS_NOT_FOUND) {
 					isFavorite = true;
 				} else {
 					isFavorite = false;
 				}
 				contact.setStateFavorite( isFavorite );				
 			}
 			this.notifyDataSetChanged();
 		} catch( NullPointerException e ) {
 			L.e( e );
 		}
 	}

	protected int getHeartDrawable( Profile contact ) {
		int resource;
		if (contact.isFavorite()) {
			resource = R.drawable.favorite;
		} else {
			resource = R.drawable.not_favorite;
		}
		return resource;
	}
	
	/**
	 * Holds every field any row layout might use; each subclass fills only the fields its layout
	 * has and leaves the rest null.
	 */
	static class ViewHolder {

		public RelativeLayout envelopeLayoutRoot;
		public TextView lettersCount;
		public TextView contactName;
		public ImageView avatar;
		public TextView contactAge;
		public TextView lastVisit;
		public TextView distance;
		public TextView contactEthnicity;
		public CheckBox checkedContact;
		public ImageView heartImageView;

	}
}
