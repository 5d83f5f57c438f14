package com.raltatro.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton that holds the current photo and thumbnail file pair between launching the camera or
 * gallery and saving the result. The paths are also written to SharedPreferences, so they can be
 * restored if the fields are lost.
 */
public class TakePhotoUtils {	

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

	public static final int GET_PHOTO = 0;
	public static final int GET_THUMB = 1;

	// Raw height x width
	public static final int MAX_SIDE = 600;
	public static final int MIN_SIDE = 240;
	/**
	 * 600 * 240 = 144000 pixels. This is the pixel budget computeSampleSize uses when decoding the
	 * full photo.
	 */
	public static final int TARGET_MAX_NUM_PIXELS = MAX_SIDE * MIN_SIDE;

	public static final int THUMB_MAX_SIDE = 320;
	public static final int THUMB_MIN_SIDE = 240;
	/**
	 * 320 * 240 = 76800 pixels, the budget used for thumbnails.
	 */
	public static final int THUMB_MAX_NUM_PIXELS = THUMB_MAX_SIDE * THUMB_MIN_SIDE;

	public static final int UNCONSTRAINED = -1;

	public static final String PREF_IMAGE_NAME = "pref_image_name";
	public static final String PREF_IMAGE_THUMB_NAME = "pref_image_thumb_name";

	private static Context context = AppUtil.getContext();

	private static final TakePhotoUtils instance = new TakePhotoUtils();
	private File imageFile;
	private File imageThumbFile;

	private TakePhotoUtils() {
	}

	public static TakePhotoUtils getInstance() {
		return instance;
	}

	/**
	 * Launches preloaded Camera Application and passes Intent to a new created image file.
	 */
	public void launchCamera(Activity activity, int requestCode) {
		// This must run first, because it sets imageFile, which becomes the camera's EXTRA_OUTPUT
		// target.
		createCameraImageName(activity, requestCode);
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
		.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		activity.startActivityForResult(cameraIntent, requestCode);
	}

	public void launchGallery(Activity activity, int requestCode) {
		// The picked image comes back in the result intent. This call only allocates the
		// destination files for the later save.
		createImageName();
		Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(pickPhotoIntent, requestCode);
	}

	/**
	 * Save the picture from the location specified with the intent putExtra(MediaStore.EXTRA_OUTPUT)
	 * @return Thumbnail, or null if the photo file does not exist
	 */
	public Bitmap savePhotoAndGetThumbnail() {
		// Restore photo file from SharedPreferences if something happens
		if (imageFile == null) {
			// The fields are empty again if the process was recreated while another activity was
			// in front. The paths stored by createImageName or createCameraImageName are read back
			// here.
			L.i("imageFile == null");
			imageFile = new File(AppUtil.getSharedPrefString(PREF_IMAGE_NAME));
			L.i("stored image file = " + imageFile);
		}
		if (imageThumbFile == null) {
			L.i("imageThumbFile == null");
			imageThumbFile = new File(AppUtil.getSharedPrefString(PREF_IMAGE_THUMB_NAME));
			L.i("stored image thumb file = " + imageThumbFile);
		}

		Bitmap thumb = null;
		// If the camera never wrote the file, or wrote no picture, nothing is saved and null is
		// returned.
		if (imageFile.exists()) {
			// reduce source to min bounds & maximum side of 600 pixels
			Bitmap photo = scalePhoto(imageFile, MIN_SIDE, MAX_SIDE, TARGET_MAX_NUM_PIXELS);
			if (photo == null) {
				return null;
			}

			L.d("------ file = " + imageFile);

			// Overwrite the original file with the scaled photo
			AppUtil.savePicture(imageFile, photo);

			// Get thumbnail
			thumb = createThumbnail(photo, THUMB_MIN_SIDE, THUMB_MAX_SIDE, THUMB_MAX_NUM_PIXELS);

			// The thumbnail is derived from the scaled photo, so the photo is saved and used
			// first. It is recycled only after both saves, and not when a photo small enough is
			// itself the returned thumbnail.
			AppUtil.savePicture(imageThumbFile, thumb);

			if (photo != thumb) {
				photo.recycle();
			}

		} else {
			L.w("imageFile.exists() == false");
		}
		return thumb;
	}

	/**
	 * Save the picture from the bitmap
	 * @param bitmap
	 * @return Thumbnail
	 */
	public Bitmap savePhotoAndGetThumbnail(Bitmap bitmap) {
		// Restore photo file from SharedPreferences if something happens
		if (imageFile == null) {
			L.i("imageFile == null");
			imageFile = new File(AppUtil.getSharedPrefString(PREF_IMAGE_NAME));
			L.i("stored image file = " + imageFile);
		}
		if (imageThumbFile == null) {
			L.i("imageThumbFile == null");
			imageThumbFile = new File(AppUtil.getSharedPrefString(PREF_IMAGE_THUMB_NAME));
			L.i("stored image thumb file = " + imageThumbFile);
		}

		// save photo
		FileOutputStream fOut = null;
		try {
			// The full-quality JPEG has to exist in imageFile before delegating, because the
			// no-argument overload returns null when the file is missing. That overload then
			// scales the file and overwrites it.
			fOut = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		} catch (FileNotFoundException e) {
			L.e(e);
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					L.e(e);
				}
			}
		}

		// save thumb
		return savePhotoAndGetThumbnail();
	}

	public Bitmap savePhotoAndGetThumbnail(URL pictureURL, String fileName, int wantedFormat) {
		// These files go in internal storage. The thumbnail name is the same file name with a
		// "thumb_" prefix.
		imageFile = new File(AppUtil.getContext().getFilesDir() + File.separator + fileName);
		imageThumbFile = new File(AppUtil.getContext().getFilesDir() + File.separator + "thumb_" + fileName);
		try {
			imageFile.createNewFile();
			imageThumbFile.createNewFile();
		} catch (IOException e) {
			L.e(e);
		}

		Bitmap photo = scalePhoto(pictureURL, MIN_SIDE, MAX_SIDE, TARGET_MAX_NUM_PIXELS);
		if (photo == null) {
			return null;
		}

		// The original bytes keep their EXIF orientation until the rotated photo replaces them.
		try {
			InputStream original = pictureURL.openStream();
			FileOutputStream out = new FileOutputStream(imageFile);
			AQUtility.copy(original, out);
			out.close();
			original.close();
		} catch (IOException e) {
			L.e(e);
		}

		// extract orientation
		String orientation = "";
		try {
			orientation = AppUtil.getExifOrientation(imageFile.getAbsolutePath());
		} catch (IOException e) {
			L.e(e);
		}

		// resize photo
		photo = AppUtil.resizeBitmapAspectRatioAndRotate(photo, MAX_SIDE, orientation);
		AppUtil.savePicture(imageFile, photo);

		// get thumb
		Bitmap thumb = createThumbnail(photo, THUMB_MIN_SIDE, THUMB_MAX_SIDE, THUMB_MAX_NUM_PIXELS);

		// save thumb
		AppUtil.savePicture(imageThumbFile, thumb);

		// return requested format
		return wantedFormat == GET_PHOTO ? photo : thumb;
	}
	
	public Bitmap getPhotoFromServerBySize(String pictureURL, int widht ,int height) {
		Bitmap bitmap = null;
		// set options
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		// There is no downsampling here. RGB_565 uses 2 bytes per pixel instead of 4 for
		// ARGB_8888.
		bmpOptions.inSampleSize = 1; // Set to 1 make image same size!
		bmpOptions.inJustDecodeBounds = false; // Set to false
		bmpOptions.inDither = false; // Disable Dithering mode
		bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565; // Set to RGB_565,
		try {
			URL url = new URL(pictureURL);
			L.d("pictureURL = " + url);
			InputStream is = url.openStream();
			bitmap = BitmapFactory.decodeStream(is, null, bmpOptions);
			is.close();
		} catch (MalformedURLException e) {
			L.e(e);
		} catch (IOException e) {
			L.e(e);
		}
		return bitmap;
	}

	private Bitmap scalePhoto(File pictureFile, int minSide, int maxSide, int maxNumOfPixels) {
		L.d("pictureFile = " + pictureFile.getPath() + ", minSideLength = " + minSide + ", maxNumOfPixels = " + maxNumOfPixels);
		// Parcel file descriptor from Photo file Uri
		ParcelFileDescriptor pfd = null;
		try {
			pfd = context.getContentResolver().openFileDescriptor(Uri.fromFile(pictureFile), "r");
		} catch (FileNotFoundException e) {
			L.e(e);
			return null;
		}
		String orientation= "";
		try {
			// The EXIF orientation is read from the original file, before savePhotoAndGetThumbnail
			// overwrites it with the scaled bitmap.
			orientation= AppUtil.getExifOrientation(pictureFile.getAbsolutePath());
		} catch (IOException e) {
			L.e(e);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		FileDescriptor fd = pfd.getFileDescriptor();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		int sampleSize = computeSampleSize(options.outWidth, options.outHeight, minSide, maxNumOfPixels); 
		// Factors 2 and 3 are ignored so the full resolution is kept.
		// resizeBitmapAspectRatioAndRotate still brings the longest side down to maxSide
		// afterwards.
		if (sampleSize < 4) {
			// better resolution
			options.inSampleSize = 1;
		} else {
			options.inSampleSize = sampleSize;
		}
		L.d("computeSampleSize return = " + options.inSampleSize);
		options.inJustDecodeBounds = false;
		options.inDither = false; // Disable Dithering mode
		options.inPreferredConfig = Bitmap.Config.RGB_565; // Set to RGB_565,
		Bitmap source = BitmapFactory.decodeFileDescriptor(fd, null, options);

		// Close the parcel file descriptor for the photo
		try {
			pfd.close();
		} catch (IOException e) {
			L.e(e);
		}
		// An empty or unreadable file decodes to no picture.
		if (source == null) {
			return null;
		}
		L.d("source.getHeight() = " + source.getHeight() + " source.getWidth() = " + source.getWidth()); 
		Bitmap bitmap = AppUtil.resizeBitmapAspectRatioAndRotate(source, maxSide, orientation);
		L.d("returned bitmap.getHeight() = " + bitmap.getHeight() + " bitmap.getWidth() = " + bitmap.getWidth()); 

		return bitmap;
	}

	private Bitmap scalePhoto(URL pictureURL, int minSide, int maxSide, int maxNumOfPixels) {
		L.d("pictureFile = " + pictureURL + ", minSideLength = " + minSide + ", maxNumOfPixels = " + maxNumOfPixels);
		InputStream is = null;
		Bitmap source = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			is = pictureURL.openStream();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
			L.e(e);
		}

		int sampleSize = computeSampleSize(options.outWidth, options.outHeight, minSide, maxNumOfPixels); 
		// A fresh Options object drops the outWidth and outHeight values and the
		// inJustDecodeBounds flag left by the bounds pass.
		options = new BitmapFactory.Options();
		if (sampleSize < 4) {
			// better resolution
			options.inSampleSize = 1;
		} else {
			options.inSampleSize = sampleSize;
		}
		L.d("computeSampleSize return = " + options.inSampleSize);

		options.inJustDecodeBounds = false;
		options.inDither = false; // Disable Dithering mode
		options.inPreferredConfig = Bitmap.Config.RGB_565; // Set to RGB_565,

		try {
			is = pictureURL.openStream();
			source = BitmapFactory.decodeStream(is, null, options);
			is.close();
			L.d("source = %s", source);
		} catch (IOException e) {
			L.e(e);
		}
		return source;
	}

	private Bitmap createThumbnail(Bitmap bitmap, int minSide, int maxSide, int maxNumOfPixels) {
		L.d("bitmap.getHeight() = " + bitmap.getHeight() + ", bitmap.getWidth() = " + bitmap.getWidth() + "minSideLength = " + minSide + ", maxNumOfPixels = " + maxNumOfPixels);
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = computeSampleSize(bitmap.getWidth(), bitmap.getHeight(), minSide, maxNumOfPixels);
		if (sampleSize < 4) {
			// better resolution
			options.inSampleSize = 1;
		} else {
			options.inSampleSize = sampleSize;
		}
		L.d("computeSampleSize return = " + options.inSampleSize);

		options.inJustDecodeBounds = false;
		options.inDither = false; // Disable Dithering mode
		options.inPreferredConfig = Bitmap.Config.RGB_565; // Set to RGB_565,

		// The photo passed in has already been rotated, so no orientation is passed here.
		Bitmap thumb = AppUtil.resizeBitmapAspectRatioAndRotate(bitmap, maxSide, "");
		L.d("returned thumb.getHeight() = " + thumb.getHeight() + " thumb.getWidth() = " + thumb.getWidth()); 

		return thumb;
	}

	/**
	 * For example, with a 3264x2448 source, minSide 240 and a budget of 144000: initialSize =
	 * ceil(sqrt(7990272 / 144000)) = ceil(7.45) = 8, and lowerBound = min(13, 10) = 10. Because 10
	 * >= 8, the result is 10, and BitmapFactory rounds that down to a sample size of 8. If the
	 * bounds decode failed, the width and height are -1, and the result is 1.
	 */
	private int computeSampleSize(double width, double height, int minSideLength, int maxNumOfPixels){
		int initialSize = 0;
		if(maxNumOfPixels == UNCONSTRAINED){
			initialSize = 1;
		} else {
			initialSize = (int) Math.ceil(Math.sqrt((width * height) / maxNumOfPixels));
		}

		int lowerBound = 0;
		if (minSideLength == UNCONSTRAINED) {
			// With an unconstrained minimum side, 128 is only compared against initialSize. The
			// result is still initialSize unless both limits are unconstrained.
			lowerBound = 128;
		} else {
			lowerBound = (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
		}

		if (lowerBound >= initialSize) {
			if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) {
				return 1;
			} else if (minSideLength != UNCONSTRAINED) {
				return lowerBound;
			}
		}
		return initialSize;
	}

	private void createImageName() {
		// The photo and thumbnail share one millisecond value, so the two names stay paired.
		long value = System.currentTimeMillis();
		if (AppUtil.isMediaStorageMounted()) {
			L.d("MOUNTED");
			imageFile = new File(AppUtil.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.valueOf(value) + ".jpg");
			imageThumbFile = new File(AppUtil.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.valueOf(value) + "_thumb.jpg");
		} else {
			L.d("UNMOUNTED");
			imageFile = AppUtil.getContext().getFileStreamPath(String.valueOf(value) + ".jpg");
			imageThumbFile = AppUtil.getContext().getFileStreamPath(String.valueOf(value) + "_thumb.jpg");
		}

		// store in shared pref
		AppUtil.putSharedPref(PREF_IMAGE_NAME, imageFile.toString());
		AppUtil.putSharedPref(PREF_IMAGE_THUMB_NAME, imageThumbFile.toString());

		try {
			imageFile.createNewFile();
		} catch (IOException e) {
			L.e(e);
		}
		L.d("imageFile = " + imageFile);
		L.d("imageFile.getParentFile().exists() = " + imageFile.getParentFile().exists());
		if (!imageFile.getParentFile().exists())
			L.d("imageFile.getParentFile().mkdirs() = " + imageFile.getParentFile().mkdirs());
		L.d("imageFile.isDirectory() = " + imageFile.isDirectory());
		try {
			imageThumbFile.createNewFile();
		} catch (IOException e) {
			L.e(e);
		}
		L.d("imageThumbFile = " + imageThumbFile);
		L.d("imageThumbFile.exists() = " + imageThumbFile.exists());
		if (!imageThumbFile.exists())
			L.d("imageThumbFile.mkdirs() = " + imageThumbFile.mkdirs());
		L.d("imageThumbFile.isDirectory() = " + imageThumbFile.isDirectory());
	}

	private void createCameraImageName(Activity activity, int requestCode) {
		// Names have one-second resolution. Two launches within the same second get the same
		// names, and the existing files are reused.
		String timeStamp = DATE_FORMAT.format(new Date());

		// checks for available SDCard
		if (AppUtil.isMediaStorageMounted()) {
			L.d("media storage is mounted");

			// creates a new imageFile in external files dir
			try {
				imageFile = new File(AppUtil.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp + ".jpg");
			} catch (Exception e) {
				AppUtil.showLongToast("It is not possible to save image on this device");
			}
			try { // Ensure that the file and its parent directories exist
				if (!imageFile.exists()) {
					imageFile.getParentFile().mkdirs();
					imageFile.createNewFile();
				}
			} catch (IOException e) {
				L.e(e);
			}
			L.i("imageFile = " + imageFile);
			// creates another imageFile for thumbnails
			imageThumbFile = new File(AppUtil.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), timeStamp + "_thumb.jpg");
			try {
				if (!imageThumbFile.exists()) {
					imageThumbFile.getParentFile().mkdirs();
					imageThumbFile.createNewFile();
				}
			} catch (IOException e) {
				L.e(e);
			}
			L.i("imageThumbFile = " + imageThumbFile);

			// Store image file name in SharedPreferences
			AppUtil.putSharedPref(PREF_IMAGE_NAME, imageFile.toString());		
			AppUtil.putSharedPref(PREF_IMAGE_THUMB_NAME, imageThumbFile.toString());

		} else {
			L.d("media storage is unmounted");
			// Without mounted external storage, the names come from internal storage via
			// createImageName instead.
			createImageName();
		}
	}
}
