/*
 * Profile screen that fills its form from Preferences and sends edited details, a birthday that
 * must be at least 18 years back, profile pictures, a hidden/visible toggle and log-out to the
 * server through ApiManager. Picture actions start from a context menu on the gallery, which
 * stores the pressed slot index in Preferences; the delete, upload and profile-details listeners
 * read that index later, so the menu must open before any of them run. Camera and gallery results
 * come back through onActivityResult, are turned into thumbnails and uploaded as Base64 JPEG, and
 * a successful upload or delete triggers a profile-details fetch that writes the new picture list
 * back. The action-bar unread counter is recounted from stored contacts plus a newest-messages
 * request when the menu is built, on resume, and on each counter broadcast received while resumed.
 */
package com.raltatro.gui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.GCMIntentService;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.MyGalleryAdapter;
import com.raltatro.gui.components.DatePickerDialog;
import com.raltatro.gui.components.EnvelopeActionProvider;
import com.raltatro.gui.components.MyGallery;
import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.ProfileInfoResponse;
import com.raltatro.http.request.DeletePictureRequest;
import com.raltatro.http.request.NewestMessagesRequest;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.ProfileRequest;
import com.raltatro.http.request.Request;
import com.raltatro.http.request.UnvisibleRequest;
import com.raltatro.http.request.UploadProfilePictureRequest;
import com.raltatro.http.response.Message;
import com.raltatro.http.response.MessagesResponse;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.service.LocationTrackingService;
import com.raltatro.util.AppUtil;
import com.raltatro.util.ContactsDataStorage;
import com.raltatro.util.L;
import com.raltatro.util.Preferences;
import com.raltatro.util.TakePhotoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MyProfileActivity extends AbstractFragmentActivity {
    private static final String TAG = MyProfileActivity.class.getSimpleName();

    /**
     * Request code passed to launchCamera; it has the same value (0) as TAKE_PHOTO_FROM_CAMERA, so
     * onActivityResult reaches the camera branch under either name.
     */
    public final int CAMERA_RESULT = 0;

    private TextView birthday;

    private Spinner ethnicitySpinner;
    private Spinner locationSpinner;

    /**
     * Picture entry for each gallery slot, read by the adapter; an entry longer than one character
     * counts as an existing photo, and deletePhoto blanks a slot to an empty string.
     */
    private ArrayList<String> avatars;
    /**
     * Set in onCreateOptionsMenu; item 0 is the message envelope and item 1 the hide toggle, and
     * the listeners below look them up by those indexes.
     */
    private Menu actionMenu;

    private MyGallery myGallery;

    private MyGalleryAdapter myGalleryAdapter;

    private Button logOutButton;

    /**
     * Birthday parts taken from the stored yyyy-MM-dd value, with a zero-based month as Calendar
     * returns it; they seed the date picker dialog.
     */
    private int yearOfBirth;
    private int monthOfBirth;
    private int dayOfBirth;

    /**
     * Shared helper that launches the camera or gallery and produces thumbnails; the camera branch
     * of onActivityResult reads the captured photo back from it.
     */
    private final TakePhotoUtils takePhotoUtils = TakePhotoUtils.getInstance();

    /**
     * ImageView of the selected gallery slot, captured when the context menu opens or an item is
     * chosen; ScaleTask draws its thumbnail into it.
     */
    private ImageView currentView;

    /**
     * Birthday in yyyy-MM-dd form for the server: loaded from Preferences, replaced when a valid
     * date is picked, and saved back after a successful update.
     */
    private String serverBirthday;

    /**
     * Refreshed by checkSdCard at the start of every activity result; when false, a camera result
     * is redirected to a picker over internal-storage images.
     */
    private boolean isSdCardMounted;

    private EnvelopeActionProvider envelopeActionProvider;

    /**
     * Count given to the first envelope provider built in onCreateOptionsMenu; the newest-messages
     * reply later replaces that provider with one built from the unread set.
     */
    private int contactCounter;

    /**
     * Registered in onResume and unregistered in onPause, so counter broadcasts are handled only
     * while the screen is in the foreground.
     */
    private CounterUpdateReceiver counterUpdateReceiver;

    /**
     * Context-menu item ids, also reused as request codes and as the date dialog id;
     * TAKE_PHOTO_FROM_GALLERY doubles as the gallery picker's request code.
     */
    private static final int TAKE_PHOTO_FROM_CAMERA = 0;
    private static final int TAKE_PHOTO_FROM_GALLERY = 1;
    private static final int DELETE_PHOTO = 2;
    private static final int DIALOG_DATE = 3;
    /**
     * Values below this need a leading zero in changeFormatServerDate.
     */
    private static final int DATE_IS_TWO_DIGIT = 10;

    /**
     * Created once in initUI and shown or dismissed by many request paths; onStop and onPause also
     * dismiss it so it does not outlive the visible screen.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every request, so it holds only the latest call; countUnwatched uses its own
     * local instance instead.
     */
    private ApiManager apiManager;
    /**
     * Profile ids with unread messages, rebuilt by countUnwatched and extended by the
     * newest-messages reply; its size becomes the envelope count.
     */
    HashSet<String> unwatchedContacts;


    private EditText profileName, email, about, city, looking, password, retypePassword;

    private String formatUserDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_myprofile);
        initUI();
        registerForContextMenu(myGallery);
        getUserInfo();
        setupCoverFlow();
        startService(new Intent(this, LocationTrackingService.class));

        counterUpdateReceiver = new CounterUpdateReceiver();
    }

    @Override
    public void onStop() {
        AppUtil.dismissProgressDialog(progressDialog);
        super.onStop();
    }

    /**
     * Captured each time the date dialog is created; onBirthdayChosen derives the 18-years-back
     * limit from it, so it must be set before a date is chosen.
     */
    Calendar currentCalendar;

    /**
     * Copies stored profile values into the form. The ethnicity is stored as a string and parsed
     * into a spinner index, so a non-numeric stored value makes Integer.parseInt throw. The
     * current name and password are also recorded as the last user, which logoutProcedure clears.
     */
    private void getUserInfo() {
        avatars = Preferences.getArrayPictures();
        profileName.setText(Preferences.getUserName());
        email.setText(Preferences.getEmail());
        birthday.setText(getParseDate());
        locationSpinner.setSelection(Preferences.getLocation());
        ethnicitySpinner.setSelection(Integer.parseInt(Preferences.getEthnicity()));
        city.setText(Preferences.getCity());
        looking.setText(Preferences.getLooking());
        about.setText(Preferences.getAbout());
        password.setText(Preferences.getPassword());
        Preferences.setLastUser(Preferences.getUserName());
        Preferences.setLastUserPassword(Preferences.getUserPassword());

    }

    /**
     * Parses the stored yyyy-MM-dd birthday and, as a side effect, sets serverBirthday and the
     * three birth fields that seed the date picker. The fields are read from the formatter's own
     * calendar, which parse leaves holding the parsed date. Example: "1990-03-07" gives year 1990,
     * month 2 (zero-based) and day 7, and returns "Mar 07, 1990" in an English locale. On a
     * ParseException the error is logged, the birth fields keep their earlier values and an empty
     * string is returned.
     */
    private String getParseDate() {
        serverBirthday = Preferences.getBirthday();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date testDate = null;
        try {
            testDate = sdf.parse(serverBirthday);
            yearOfBirth = sdf.getCalendar().get(Calendar.YEAR);
            monthOfBirth = sdf.getCalendar().get(Calendar.MONTH);
            dayOfBirth = sdf.getCalendar().get(Calendar.DAY_OF_MONTH);
        } catch (ParseException e) {
            L.e(e);
        }
        // The display format uses the device's default locale, unlike the parser above, so month
        // names follow the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
        return testDate == null ? "" : formatter.format(testDate);
    }

    /**
     * Binds every form view and attaches the listeners, and adds the base class's sliding menu
     * layout to the root; it must run before any method that touches these fields.
     */
    protected void initUI() {
        updateMenu(R.string.ab_my_profile_title, SLIDING_MENU_PROFILE);
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_myprofile_root_rl);
        rootLayout.addView(slidingMenuLayout);
        progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);
        profileName = (EditText) findViewById(R.id.act_myprofile_name);
        email = (EditText) findViewById(R.id.act_myprofile_email);
        birthday = (TextView) findViewById(R.id.act_myprofile_birthday);
        password = (EditText) findViewById(R.id.act_myprofile_choose_password);
        retypePassword = (EditText) findViewById(R.id.act_myprofile_retype_password);
        ethnicitySpinner = (Spinner) findViewById(R.id.spinner_ethnicity);
        locationSpinner = (Spinner) findViewById(R.id.spinner_location);
        city = (EditText) findViewById(R.id.act_myprofile_city);
        looking = (EditText) findViewById(R.id.act_myprofile_looking_for);
        about = (EditText) findViewById(R.id.act_myprofile_about);
        logOutButton = (Button) findViewById(R.id.but_logout);
        myGallery = (MyGallery) findViewById(R.id.coverflow);
        myGallery.setOnItemClickListener(coverFlowListener);
        ethnicitySpinner.setOnItemSelectedListener(spinnerSelectedListener);
        locationSpinner.setOnItemSelectedListener(spinnerSelectedListener);
    }

    /**
     * Gives the gallery an adapter over avatars and selects the first slot. When no pictures are
     * stored, an empty list with capacity 6 is used so the adapter never gets null.
     */
    private void setupCoverFlow() {
        if (avatars != null) {
            myGalleryAdapter = new MyGalleryAdapter(this, avatars);
            myGallery.setAdapter(myGalleryAdapter);
            myGallery.setSelection(0, true);
        } else {
            avatars = new ArrayList<String>(6);
            myGalleryAdapter = new MyGalleryAdapter(this, avatars);
            myGallery.setAdapter(myGalleryAdapter);
            myGallery.setSelection(0, true);
        }
    }

    AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Restyles the closed spinner's shown text (child 0) as white, size-18 text after each
            // selection; both spinners share this listener.
            if (parent != null && parent.getChildAt(0) != null) {
                ((TextView) parent.getChildAt(0)).setTextColor(AppUtil.getColorRes(R.color.white_color));
                ((TextView) parent.getChildAt(0)).setTextSize(18);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            ethnicitySpinner.setPrompt(getString(R.string.act_profile_ethnicity));
        }

    };


    /**
     * Asks the server to delete the picture in the given slot, and deletePhotoResponseListener
     * refetches profile details on success. Without a connection it only logs and shows a toast.
     */
    public void sendRequestDeleteImage(int position) {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            final DeletePictureRequest request = new DeletePictureRequest(position);
            apiManager = new ApiManager(request, deletePhotoResponseListener);
            apiManager.deleteProfilePicture();
        }
    }


    /**
     * Updates the UI before the server answers: the selected slot shows the placeholder and its
     * avatars entry is blanked at once. The slot index comes from Preferences, set when the
     * context menu opened.
     */
    private void deletePhoto() {
        currentView.setImageResource(R.drawable.no_photo_details);
        sendRequestDeleteImage(Preferences.getPhotoPosition());
        avatars.set(Preferences.getPhotoPosition(), "");
        closeContextMenu();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The selected view is captured before the switch so a later gallery result can draw into
        // it.
        currentView = (ImageView) myGallery.getSelectedView();
        boolean handled;
        // Every picture action needs a connection; offline, the menu closes with a toast and the
        // item still counts as handled.
        if (AppUtil.hasInternetConnection()) {
            switch (item.getItemId()) {
                case TAKE_PHOTO_FROM_CAMERA:
                    // The photo returns through onActivityResult with CAMERA_RESULT as its request
                    // code.
                    takePhotoUtils.launchCamera(MyProfileActivity.this, CAMERA_RESULT);
                    closeContextMenu();
                    handled = true;
                    break;
                case TAKE_PHOTO_FROM_GALLERY:
                    takePhotoUtils.launchGallery(MyProfileActivity.this, TAKE_PHOTO_FROM_GALLERY);
                    handled = true;
                    break;
                case DELETE_PHOTO:
                    deletePhoto();
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            AppUtil.showShortToast(R.string.no_internet_connection);
            closeContextMenu();
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress dialog shown first stays up while a photo is processed and uploaded; the
        // cancelled-result branch, the low-space branch and the checks in uploadPhotoOnServer
        // dismiss it.
        AppUtil.showProgressDialog(progressDialog);
        checkSdCard();
        // A successful camera result with no mounted storage falls back to picking from
        // internal-storage images; that pick later returns here as a gallery result.
        if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK && !isSdCardMounted) {
            final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            startActivityForResult(intent, TAKE_PHOTO_FROM_GALLERY);
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Reached only with mounted storage, because the branch above takes camera results
                // when storage is unmounted.
                case TAKE_PHOTO_FROM_CAMERA:
                    final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    // free space in gigabytes
                    final double freeSpace = (((double) statFs.getAvailableBlocks() * (double) statFs.getBlockSize()) / 1024 / 1024 / 1024);
                    // 0.02 GB is about 20 MB; for example 5,000 free blocks of 4,096 bytes make
                    // 20,480,000 bytes, about 0.019 GB, which is refused.
                    if (freeSpace < 0.02d) {
                        AppUtil.dismissProgressDialog(progressDialog);
                        AppUtil.showLongToast("Not enough memory");
                    } else {
                        // The thumbnail is shown in the selected slot and then uploaded for the
                        // slot index stored in Preferences.
                        final ImageView gallery = (ImageView) myGallery.getSelectedView();
                        gallery.setImageBitmap(takePhotoUtils.savePhotoAndGetThumbnail());
                        uploadPhotoOnServer(takePhotoUtils.savePhotoAndGetThumbnail());
                    }
                    break;
                case TAKE_PHOTO_FROM_GALLERY:
                    // Decoding and thumbnailing run off the main thread in ScaleTask, and the
                    // upload starts from its onPostExecute.
                    startScaleTask(data.getData());
                    break;
            }
        } else {
            AppUtil.dismissProgressDialog(progressDialog);
        }
    }


    /**
     * Sets isSdCardMounted from AppUtil so onActivityResult can route each result.
     */
    private void checkSdCard() {
        if (AppUtil.isMediaStorageMounted()) {
            isSdCardMounted = true;
        } else {
            isSdCardMounted = false;
        }
    }

    private void startScaleTask(Uri data) {
        new ScaleTask().execute(data);
    }


    /**
     * Decodes the picked image on a background thread and keeps the thumbnail in its own bitmap
     * field, which onPostExecute shows and uploads; the value returned by doInBackground is not
     * the one used. Any exception is logged, and the field keeps what it held at that point; a
     * null field makes uploadPhotoOnServer show an error.
     */
    class ScaleTask extends AsyncTask<Uri, Void, Bitmap> {

        Bitmap bitmap;

        @Override
        protected Bitmap doInBackground(Uri... params) {
            try {
                final InputStream stream = getContentResolver().openInputStream(params[0]);
                this.bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                bitmap = takePhotoUtils.savePhotoAndGetThumbnail(bitmap);
                L.d("bitmap.getHeight() = " + bitmap.getHeight() + ", bitmap.getWidth() = " + bitmap.getWidth());
            } catch (Exception e) {
                L.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so touching currentView here is allowed; it is the view
            // captured when the menu item was chosen.
            currentView.setImageBitmap(bitmap);
            uploadPhotoOnServer(bitmap);
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the bitmap as a quality-100 JPEG encoded in Base64 for the slot index stored in
     * Preferences, and the reply goes to uploadProfilePictureResponseListener. A null bitmap or no
     * connection dismisses the progress dialog and shows a toast without sending.
     */
    private void uploadPhotoOnServer(Bitmap bitmap) {
        if (bitmap == null) {
            AppUtil.dismissProgressDialog(progressDialog);
            AppUtil.showLongToast(R.string.error_update_picture);
        } else if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.no_internet_connection);
            AppUtil.dismissProgressDialog(progressDialog);
            AppUtil.showLongToast(R.string.no_internet_connection);
        } else {
            final ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            // Base64 output is about four thirds the size of the JPEG bytes, and Base64.DEFAULT
            // also inserts line breaks.
            final String imageInBase64 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
            final UploadProfilePictureRequest uploadPictureRequest = new UploadProfilePictureRequest(Preferences.getPhotoPosition(), "jpg", imageInBase64);
            apiManager = new ApiManager(uploadPictureRequest, uploadProfilePictureResponseListener);
            apiManager.uploadProfilePicture();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.isMyProfileActivityRunning = true;
        registerReceiver(counterUpdateReceiver, new IntentFilter(
                GCMIntentService.UPDATE_COUNTER_ACTION));
        if (actionMenu != null) {
            countUnwatched();
        }
    }

    @Override
    protected void onPause() {
        AppUtil.isMyProfileActivityRunning = false;
        unregisterReceiver(counterUpdateReceiver);
        AppUtil.dismissProgressDialog(progressDialog);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionMenu = menu;
        countUnwatched();
        envelopeActionProvider = new EnvelopeActionProvider(this, contactCounter);
        actionMenu.add("New messages").setActionProvider(envelopeActionProvider).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionMenu
                .add("Hide me")
                .setIcon(
                        Preferences.getUnvisibleStation() == 0 ? R.drawable.unvisible_02
                                : R.drawable.unvisible_01)
                .setOnMenuItemClickListener(hideClickListener)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private MenuItem.OnMenuItemClickListener hideClickListener = new MenuItem.OnMenuItemClickListener() {
        // Requests the opposite of the stored visibility flag: 0 becomes 1 and any other value
        // becomes 0. The flag and icon change only in unvisibleResponseListener after the server
        // answers 200.
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int request = Preferences.getUnvisibleStation() == 0 ? 1 : 0;
            UnvisibleRequest newRequest = new UnvisibleRequest(request);
            AppUtil.showProgressDialog(progressDialog);
            apiManager = new ApiManager(newRequest, unvisibleResponseListener);
            apiManager.setUnvisibleSation();
            return true;
        }

    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.act_my_account_photo_from_title));
        menu.add(0, TAKE_PHOTO_FROM_CAMERA, 0, getString(R.string.act_my_profile_photo_from_camera));
        menu.add(0, TAKE_PHOTO_FROM_GALLERY, 1, getString(R.string.act_my_profile_photo_from_gallery));
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        currentView = (ImageView) myGallery.getSelectedView();
        Preferences.setPhotoPosition(info.position);
        if (avatars.get(info.position).length() > 1) {
            menu.add(0, DELETE_PHOTO, 2, getString(R.string.act_my_profile_photo_delete));
        }
    }

    /**
     * Opens the birthday picker through showDialog, which calls onCreateDialog with DIALOG_DATE.
     */
    public void onClick(View v) {
        showDialog(DIALOG_DATE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        currentCalendar = Calendar.getInstance();
        Dialog resultDate = null;
        if (id == DIALOG_DATE) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, null, yearOfBirth, monthOfBirth, dayOfBirth);
            resultDate = datePickerDialog;
            final DatePicker datePicker = datePickerDialog.getDatePicker();
            datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            datePickerDialog.setCancelable(true);
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBirthdayChosen(datePicker.getYear(),
                                    datePicker.getMonth(), datePicker.getDayOfMonth());
                        }
                    });

            datePickerDialog.show();
        } else {
            resultDate = super.onCreateDialog(id);
        }
        return resultDate;
    }


    /**
     * Accepts a date only if it is at least 18 years before the moment the dialog was created.
     * userCalendar takes the current time of day, which is later than the dialog's, so a birthday
     * on exactly the limit day is not "before" it and passes only through the matching formatted
     * strings. Example: opened on the 10th of a month in year Y, the 10th of that month in Y-18
     * passes and the 11th shows the warning.
     */
    private void onBirthdayChosen(int year, int monthOfYear, int dayOfMonth) {
        final Calendar userCalendar = Calendar.getInstance();
        userCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        userCalendar.set(Calendar.MONTH, monthOfYear);
        userCalendar.set(Calendar.YEAR, year);
        Date userDate = userCalendar.getTime();

        Date minUserDate = currentCalendar.getTime();
        // The year shift acts on the Date returned by getTime, not on currentCalendar; on 29
        // February the lenient Date rolls the limit to 1 March of a non-leap year.
        minUserDate.setYear(minUserDate.getYear() - 18);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        String newDate = sdf.format(userDate);
        String newMinDate = sdf.format(minUserDate);
        if (userDate.before(minUserDate) || newDate.equals(newMinDate)) {
            birthday.setText(newDate);
            birthday.setError(null);
            // The picker's zero-based month is shifted to one-based for the server string.
            changeFormatServerDate(year, monthOfYear + 1, dayOfMonth);
        } else {
            showWrongDateMessage();
        }
    }

    private void showWrongDateMessage() {
        final AlertDialog.Builder message = new AlertDialog.Builder(this);
        message.setTitle("Warning!").setMessage(
                "Sorry. You need to be 18 years or older to register for Raltatro.").setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing Ok reopens the birthday picker so the user can choose again.
                        showDialog(DIALOG_DATE);
                        dialog.dismiss();
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Zero-pads the one-based month and the day into yyyy-MM-dd, one branch for each pair of
     * under-10 or not, so all four cases are covered. Example: 1990, 3, 7 gives "1990-03-07" and
     * 1990, 11, 7 gives "1990-11-07".
     */
    private void changeFormatServerDate(int year, int monthOfYear, int dayOfMonth) {
        if (monthOfYear < DATE_IS_TWO_DIGIT && dayOfMonth < DATE_IS_TWO_DIGIT) {
            this.serverBirthday = String.format("%s-0%s-0%s", year, monthOfYear, dayOfMonth);
        } else if (monthOfYear < DATE_IS_TWO_DIGIT && dayOfMonth >= DATE_IS_TWO_DIGIT) {
            this.serverBirthday = String.format("%s-0%s-%s", year, monthOfYear, dayOfMonth);
        } else if (monthOfYear >= DATE_IS_TWO_DIGIT && dayOfMonth < DATE_IS_TWO_DIGIT) {
            this.serverBirthday = String.format("%s-%s-0%s", year, monthOfYear, dayOfMonth);
        } else if (monthOfYear >= DATE_IS_TWO_DIGIT && dayOfMonth >= DATE_IS_TWO_DIGIT) {
            this.serverBirthday = String.format("%s-%s-%s", year, monthOfYear, dayOfMonth);
        }
    }


    /**
     * Dispatches the update and log-out buttons by view id; other ids are ignored.
     */
    public void onClickButtons(View v) {
        switch (v.getId()) {
            case R.id.but_update:
                sendRequestUpdateProfile();
                break;
            case R.id.but_logout:
                sendRequestLogOut();
                break;
        }
    }

    /**
     * Fills the request from the form and sends it only when looking-for and about are non-empty
     * and both password fields are filled and equal; each failed check shows one toast and sends
     * nothing. The birthday falls back to the stored value while serverBirthday is null. Ethnicity
     * is sent as the spinner index, but country as the selected item's text.
     */
    private void sendRequestUpdateProfile() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            ProfileRequest request = new ProfileRequest();
            request.setUserName(profileName.getText().toString());
            request.setEmail(email.getText().toString());
            if (this.serverBirthday == null) {
                request.setBirthday(Preferences.getBirthday());
            } else {
                request.setBirthday(this.serverBirthday);
            }
            request.setEthnicity(ethnicitySpinner.getSelectedItemPosition());
            request.setCountry(locationSpinner.getSelectedItem().toString());
            if (looking.getText().toString().equals("")) {
                AppUtil.showShortToast(R.string.act_my_profile_empty_looking);
            } else if (about.getText().toString().equals("")) {
                AppUtil.showShortToast(R.string.act_my_profile_empty_about);
            } else if (password.getText().toString().equals("")) {
                AppUtil.showShortToast(R.string.error_profile_wrong_password);
            } else if (retypePassword.getText().toString().equals("")) {
                AppUtil.showShortToast(R.string.error_profile_wrong_password);
            } else if (!password.getText().toString().equals(retypePassword.getText().toString())) {
                AppUtil.showShortToast(R.string.error_profile_wrong_password);
            } else {
                request.setPassword(password.getText().toString());
                request.setCity(city.getText().toString());
                request.setLooking(looking.getText().toString());
                request.setAbout(about.getText().toString());
                AppUtil.showProgressDialog(progressDialog);
                apiManager = new ApiManager(request, updateResponseListener);
                apiManager.updateProfile();
            }
        }
    }


    /**
     * Sends the update only when both password fields match, and does nothing otherwise;
     * sendRequestUpdateProfile repeats the check and shows a toast on mismatch.
     */
    private void validatePassword() {
        final String passwordText = password.getText().toString();
        final String retypePasswordText = retypePassword.getText().toString();
        if (passwordText.equals(retypePasswordText)) {
            sendRequestUpdateProfile();
        }
    }


    /**
     * Called only after a 200 update reply, so the stored values are ones the server accepted.
     * Values are read back from the form at reply time rather than from the request. Ethnicity is
     * stored as a string index, which getUserInfo parses back.
     */
    private void updateProfileInfoIntoPreferences() {
        Preferences.setUserName(profileName.getText().toString());
        Preferences.setBirthday(this.serverBirthday);
        Preferences.setEmail(email.getText().toString());
        Preferences.setPassword(password.getText().toString());
        Preferences.setLastUserPassword(password.getText().toString());
        Preferences.setRetypePassword(retypePassword.getText().toString());
        Preferences.setEthnicity(String.valueOf(ethnicitySpinner.getSelectedItemPosition()));
        Preferences.setLocation(locationSpinner.getSelectedItemPosition());
        Preferences.setCity(city.getText().toString());
        Preferences.setLooking(looking.getText().toString());
        Preferences.setAbout(about.getText().toString());
        Preferences.setLastUser(profileName.getText().toString());
    }

    /**
     * Asks the server to end the session; local data is cleared only by logoutProcedure after a
     * 200 reply.
     */
    private void sendRequestLogOut() {
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            final Request request = new Request();
            apiManager = new ApiManager(request, logOutResponseListener);
            AppUtil.showProgressDialog(progressDialog);
            apiManager.logOut();
        }
    }

    /**
     * Clears the picture list, the remembered login, contact and chat storage and the profile id,
     * stops location tracking and opens LoginActivity. finish() removes this screen so Back cannot
     * return to it. A 301 update reply also runs this.
     */
    private void logoutProcedure() {
        avatars.clear();
        Preferences.setLastUser("");
        Preferences.setLastUserPassword("");
        ContactsDataStorage.getInstance().resetContacts();
        ContactsDataStorage.getInstance().resetDialogs();
        ContactsDataStorage.getInstance().resetLastMessageId();
        Preferences.setProfileId("");
        StorageChat.getInstance().clear();
        stopService(new Intent(this, LocationTrackingService.class));
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Back moves the whole task to the background instead of finishing, so the screen keeps its
     * state when the app is reopened.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Handles the delete reply: 200 refetches profile details to refresh the picture list, 301
     * opens LoginActivity with the server message, and other codes show an error. Only a missing
     * status dismisses the progress dialog here.
     */
    ResponseListener deletePhotoResponseListener = new ResponseListener() {
        @Override
        public void onTaskComplete(Response result) {
            if (result != null) {
                final ServerStatus status = result.getServerStatus();
                if (result.getServerStatus() == null) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_server);
                } else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    Intent intent = new Intent (MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (Integer.parseInt(status.getCode()) == 200) {
                    final Request request = new Request();
                    apiManager = new ApiManager(request, getProfileDetailsResponseListener);
                    apiManager.getMyProfileDetails();
                    AppUtil.showLongToast(R.string.update_picture);
                } else {
                    AppUtil.showLongToast(R.string.error_update_picture);
                }
            } else {
                AppUtil.showLongToast(R.string.error_server);
            }
        }

        @Override
        public void onTaskCancelled() {
        }
    };


    /**
     * Same code handling as the delete reply; on 200 the progress dialog stays up until
     * getProfileDetailsResponseListener dismisses it after the refetch.
     */
    ResponseListener uploadProfilePictureResponseListener = new ResponseListener() {

        @Override
        public void onTaskComplete(Response result) {
            if (result != null) {
                final ServerStatus status = result.getServerStatus();
                if (result.getServerStatus() == null) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_server);
                } else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    Intent intent = new Intent (MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (Integer.parseInt(status.getCode()) == 200) {
                    final Request request = new Request();
                    apiManager = new ApiManager(request, getProfileDetailsResponseListener);
                    apiManager.getMyProfileDetails();
                    AppUtil.showLongToast(R.string.update_picture);
                } else {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_update_picture);
                }
            } else {
                AppUtil.dismissProgressDialog(progressDialog);
                AppUtil.showLongToast(R.string.error_server);
            }
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * Stores the returned picture list and copies into avatars only the entry for the slot index
     * in Preferences, leaving other slots as they were. Any reply without a 301 code, including
     * one without a status, is cast to ProfileInfoResponse, so this listener must only get
     * profile-details replies. The progress dialog is dismissed on every path except the 301
     * redirect.
     */
    ResponseListener getProfileDetailsResponseListener = new ResponseListener() {

        @Override
        public void onTaskComplete(Response result) {
            if (result != null) {
                if (result.getServerStatus() != null && Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    final Intent intent = new Intent(MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                ProfileInfoResponse response = (ProfileInfoResponse) result;
                Preferences.setArrayPictures(response.getPictures());
                avatars.set(Preferences.getPhotoPosition(), response.getPictures().get(Preferences.getPhotoPosition()));
            } else {
                AppUtil.showLongToast(R.string.error_server);
            }
            AppUtil.dismissProgressDialog(progressDialog);
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * On 200 the form values are saved to Preferences, on 301 the user is logged out locally, and
     * any other code shows the server's message. The progress dialog is dismissed on every path.
     */
    ResponseListener updateResponseListener = new ResponseListener() {
        @Override
        public void onTaskComplete(Response result) {

            if (result != null) {
                ServerStatus status = result.getServerStatus();
                if (result.getServerStatus() == null) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_server);
                    return;
                } else {
                    int code = Integer.parseInt(status.getCode());
                    if (code == 200) {
                        AppUtil.showLongToast(R.string.act_my_profile_success_updating);
                        updateProfileInfoIntoPreferences();
                    } else if (code == 301) {
                        AppUtil.showLongToast(status.getMessage());
                        logoutProcedure();
                    } else {
                        AppUtil.showLongToast(status.getMessage());
                    }
                }
            } else {
                AppUtil.showLongToast(R.string.error_server);
            }
            AppUtil.dismissProgressDialog(progressDialog);
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * Only a 200 reply clears local data. A 301 opens LoginActivity without clearing anything, and
     * other codes dismiss the dialog and enable the log-out button again.
     */
    ResponseListener logOutResponseListener = new ResponseListener() {

        @Override
        public void onTaskComplete(Response result) {
            if (result != null) {
                final ServerStatus status = result.getServerStatus();
                if (result.getServerStatus() == null) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_server);
                } else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    Intent intent = new Intent (MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (Integer.parseInt(status.getCode()) == 200) {
                    logoutProcedure();
                } else {
                    AppUtil.dismissProgressDialog(progressDialog);
                    logOutButton.setEnabled(true);
                    AppUtil.showShortToast(R.string.error_server);
                }
            } else {
                AppUtil.dismissProgressDialog(progressDialog);
                AppUtil.showLongToast(R.string.error_server);
            }
        }

        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * On 200 the icon and stored flag are flipped together. The icon is chosen from the value
     * before the flip, so a stored 0 shows unvisible_01 and becomes 1, which matches what
     * onCreateOptionsMenu draws for a 1.
     */
    private ResponseListener unvisibleResponseListener = new ResponseListener() {

        @Override
        public void onTaskComplete(Response result) {
            if (result != null && result.getServerStatus() != null) {
                if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    Intent intent = new Intent(MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (Integer.parseInt(result.getServerStatus().getCode()) == 200) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    actionMenu.getItem(1).setIcon(Preferences.getUnvisibleStation() == 0 ? R.drawable.unvisible_01
                            : R.drawable.unvisible_02);
                    Preferences.setUnvisible(Preferences.getUnvisibleStation() == 0 ? 1 : 0);

                } else {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                }
            } else {
                AppUtil.dismissProgressDialog(progressDialog);
                AppUtil.showLongToast(R.string.error_server);
            }
        }

        @Override
        public void onTaskCancelled() {
        }

    };

    /**
     * Starts the unread set from stored contacts with a positive message count, then asks for
     * messages newer than the stored last id; the reply adds their senders and sets the count.
     * Offline, the set is built but only a toast follows, so the shown count does not change. Each
     * call replaces the set.
     */
    private void countUnwatched() {
        unwatchedContacts = new HashSet<String>();
        final List<Profile> contacts = ContactsDataStorage.getInstance().getContacts();
        for (final Profile contact : contacts) {
            if (contact.getCountMessages() > 0) {
                unwatchedContacts.add(contact.getProfileID());
            }
        }
        if (!AppUtil.hasInternetConnection()) {
            L.d(R.string.error_internet_connection);
            AppUtil.showShortToast(R.string.error_internet_connection);
        } else {
            final int lastMessageId = ContactsDataStorage.getInstance().getLastMessageId();
            final NewestMessagesRequest request = new NewestMessagesRequest(lastMessageId);
            final ApiManager apiManager = new ApiManager(request, newestMessagesResponseListener);
            apiManager.getNewestMessages();
        }
    }

    /**
     * Adds the sender of each message addressed to this profile, removes ids found in the chat
     * store, and shows the remaining count through a new envelope provider at item 0. Because the
     * ids form a set, several messages from one sender count once: contacts {A} plus messages from
     * A and B, with B in the chat store, give a count of 1. Codes other than 200 and 301 change
     * nothing.
     */
    ResponseListener newestMessagesResponseListener = new ResponseListener() {

        @Override
        public void onTaskComplete(Response result) {
            if (result == null) {
                AppUtil.showLongToast(R.string.error_server);
                return;
            } else {
                final ServerStatus status = result.getServerStatus();
                if (result.getServerStatus() == null) {
                    AppUtil.dismissProgressDialog(progressDialog);
                    AppUtil.showLongToast(R.string.error_server);
                } else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
                    AppUtil.showLongToast(result.getServerStatus().getMessage());
                    Intent intent = new Intent (MyProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (Integer.parseInt(status.getCode()) == 200) {
                    final List<Message> dialogs = ((MessagesResponse) result).getMessages();
                    for (final Message message : dialogs) {
                        if (message.getReceiverPI().equals(Preferences.getProfileId())) {
                            unwatchedContacts.add(message.getSenderPI());
                        }
                    }

                    for (final String value : StorageChat.getInstance().getStore()) {
                        if (unwatchedContacts.contains(value)) {
                            unwatchedContacts.remove(value);
                        }
                    }
                    envelopeActionProvider = new EnvelopeActionProvider(MyProfileActivity.this,
                            unwatchedContacts.size());
                    actionMenu.getItem(0).setActionProvider(envelopeActionProvider);
                    return;
                }
            }
        }


        @Override
        public void onTaskCancelled() {
        }
    };

    /**
     * A tap on a gallery item opens the context menu for that item, so the slot choices are the
     * same as with a long press.
     */
    AdapterView.OnItemClickListener coverFlowListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            openContextMenu(v);
        }

    };

    /**
     * Recounts unread contacts on each counter-update broadcast; it is registered only between
     * onResume and onPause.
     */
    private class CounterUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            countUnwatched();
        }
    }
}
