/*
 * Supplies image views to a Gallery from a list of picture paths, and shows a placeholder drawable
 * for empty entries. getCount pads that list in place to at least DEFAULT_COUNT_PICTURES entries.
 * getView builds a resize URL from each non-empty entry and loads it through AQuery, from AQuery's
 * file cache when a cached file exists and otherwise from the network. setWidth and setHeight size
 * only views created after they are called.
 */
package com.raltatro.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.raltatro.R;
import com.raltatro.http.UrlHandler;
import com.raltatro.photoload.ImageGalleryLoader;

import java.io.File;
import java.util.List;

public class MyGalleryAdapter extends BaseAdapter {

  /**
   * Minimum number of gallery slots; getCount appends "" entries until the list reaches it.
   */
  public static final int DEFAULT_COUNT_PICTURES = 6;
  public ImageGalleryLoader imageLoader;
  private List<String> pictures;

  /**
   * Replaces the list without calling notifyDataSetChanged, and the new list must accept add()
   * because getCount pads it.
   */
  public void updatePhotos(List<String> photos) {
    pictures = photos;
  }

  /**
   * Read only when getView creates a new ImageView, so recycled views keep the size they were
   * created with.
   */
  private float width = 0;
  private float height = 0;

  private AQuery aQuery;

  public MyGalleryAdapter(Context context, List<String> photos) {
    pictures = photos;
    imageLoader = new ImageGalleryLoader(context);
    aQuery = new AQuery(context);
  }

  @Override
  public int getCount() {
    // Pad with empty entries so the gallery always shows at least DEFAULT_COUNT_PICTURES slots
    if (pictures.size() < DEFAULT_COUNT_PICTURES) {
      // Mutates the caller's list: a list of 2 paths gains 4 "" entries, and every later call
      // returns 6.
      while (pictures.size() < DEFAULT_COUNT_PICTURES) {
        pictures.add("");
      }
      return pictures.size();
    } else {
      return pictures.size();
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public String getItem(int position) {
    return pictures.get(position);
  }

  private String imageUrl;

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView galleryItem = null;
    if (convertView == null) {
      Context context = parent.getContext();
      galleryItem = new ImageView(context);
      galleryItem.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
      galleryItem.setAdjustViewBounds(true);
      galleryItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
    } else {
      galleryItem = (ImageView) convertView;
    }

    // "" entries, such as the padding from getCount, get the placeholder instead of a download.
    if (!pictures.get(position).equals("")) {
      imageUrl = pictures.get(position);

      // For an entry "a.jpg" the URL is BASE_URL + "/images/resize/?src=a.jpg&w=300".
      String url = UrlHandler.BASE_URL + "/images/resize/?src=" + imageUrl + "&w=" + 300;

      File cacheFile = aQuery.getCachedFile(url);
      if (cacheFile == null) {
        // No cached file yet, so download with AQuery's memory and file caching both enabled.
        aQuery.id(galleryItem).image(url, true, true, 0, 0, null, 0);
      } else {
        // Loads straight from the cached file, with no network request.
        aQuery.id(galleryItem).image(cacheFile, 0);
      }
    } else {
      galleryItem.setImageResource(R.drawable.no_photo_details);
    }
    return galleryItem;
  }

  public synchronized void setWidth(float width) {
    this.width = width;
  }

  public synchronized void setHeight(float height) {
    this.height = height;
  }

}
