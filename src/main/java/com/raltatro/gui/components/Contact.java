/*
 * Holds a contact's favorite flag and maps it to one of two heart drawable resource ids for
 * display.
 */
package com.raltatro.gui.components;

import com.raltatro.R;

import java.util.List;

public class Contact {
	private String userName;
	private String lastVisit;
	private List<String> messages;
	private static final boolean FAVORITE = true;
	private static final boolean NOT_FAVORITE = false;
	private boolean isFavorite = false;
	private static boolean isMessage = false;

	public void setStateFavorite(boolean state){
		isFavorite=state;
	}
	
	/**
	 * Returns R.drawable.not_favorite while the flag is true and R.drawable.favorite while it is
	 * false, so a new Contact starts on favorite.
	 */
	public int getHeartDrawable(){
		int image;
		if(isFavorite==FAVORITE){
			image = R.drawable.not_favorite;
		}else{
			image = R.drawable.favorite;}
		return image;
}
	
	
	
}
