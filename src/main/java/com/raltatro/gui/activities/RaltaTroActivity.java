/*
 * Shows a grid of profiles that can be switched between a default listing, the user's favourites
 * and a filtered search, with each mode reached through a chain of server requests whose listeners
 * feed the next step. Startup fetches favourite IDs, then a first page of 7 profiles. That first
 * reply creates the adapter, measures one cell to size a screen-filling page, and requests twice
 * that size. The favourites, filter and blacklist views all rewrite the shared contacts list and
 * the adapter. Static flags isFilter and isFavouriteShown record the current mode and pick the
 * action-bar icons.
 */
package com.raltatro.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raltatro.R;
import com.raltatro.gui.AbstractFragmentActivity;
import com.raltatro.gui.adapters.GridContactAdapter;
import com.raltatro.helpers.ApiManager;
import com.raltatro.http.request.Profile;
import com.raltatro.http.request.Request;
import com.raltatro.http.request.SearchProfilesRequest;
import com.raltatro.http.response.FavouriteListResponse;
import com.raltatro.http.response.FavouriteListResponse.FavouriteProfile;
import com.raltatro.http.response.Response;
import com.raltatro.http.response.SearchProfilesResponse;
import com.raltatro.http.response.ServerStatus;
import com.raltatro.http.response.listeners.ResponseListener;
import com.raltatro.util.AppUtil;
import com.raltatro.util.FilterAlertDialog;
import com.raltatro.util.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class RaltaTroActivity extends AbstractFragmentActivity {

	private GridView contactsGridView;

	/**
	 * Stays null until the first successful search reply reaches initContactAdapter;
	 * compareFavourites, filterResponseListener, blackResponseListener and setDefaultOptions
	 * dereference it, so they depend on that first load having completed.
	 */
	private GridContactAdapter contactAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Full profile list, fetched once for the favourites view; while it is non-empty, later
	 * favourite views reuse it instead of asking the server again.
	 */
	private List<Profile> allContacts = new ArrayList<Profile>();
	/**
	 * Latest favourites reply, stored so allProfilesResponseListener can intersect against it
	 * after the all-profiles request returns.
	 */
	private ArrayList<FavouriteProfile> piList = new ArrayList<FavouriteProfile>();
	
	/**
	 * Static so showLoading and hideLoading can be called without an instance; it holds whichever
	 * layout the most recent initUI found.
	 */
	private static RelativeLayout loadingLayout;
	
	/**
	 * Profile count from the first search reply; used as the row count whenever every profile is
	 * wanted, for the favourites intersection and for filtered searches.
	 */
	private int totalProfilesCount;
	/**
	 * Number of cells that fills the visible grid, derived in initContactAdapter; page requests
	 * ask for twice this value.
	 */
	public static int loadProfiles;
	private static final int FIRST_TIME_LOAD_ACCOUNTS = 7;
	/**
	 * Stays 0 throughout this class, so every default page starts at the first profile.
	 */
	private int offset = 0;
	
	private FilterAlertDialog filterAlertDialog;
	private CheckBox onlineBox;
	private EditText keywordField;
	private EditText agefromField;
	private EditText agetoField;
	private Spinner ethnicityField;
	private EditText distanceField;
	private CheckBox blockedBox;
	private Button searchButton;
	
	/**
	 * Last applied filter values, written by applyFilter and copied back into the dialog by
	 * searchByFilter; a null field means that criterion is not sent.
	 */
	private int isOnline;
	private String keywords;
	private Integer ageFrom;
	private Integer ageTo;
	private Integer ethnicity;
	private Double distance;
	private int isBlocked;
	/**
	 * Index of the trailing "any ethnicity" spinner entry, which equals the size of the ethnicity
	 * resource array.
	 */
	private static int allEthnicitiesFilter;

	/**
	 * List the grid currently shows; replaced by each search reply and cleared in place by several
	 * views.
	 */
	public List<Profile> contacts;
	
	/**
	 * Profile IDs from the favourites reply at startup; this class only adds to it, and being
	 * static it persists across activity instances.
	 */
	public static HashSet<String> favouriteSet = new HashSet<String>();

	// menu items
	private MenuItem itemFavourite;
	private MenuItem itemFilter;
	/**
	 * Because these flags are static they outlive the activity, which is why getFavouriteSet
	 * resets both before loading.
	 */
	public static boolean isFilter;
	public static boolean isFavouriteShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_her);
		initUI();
		// The favourites request starts the load chain; the grid is filled only after its listener
		// triggers the first profile search.
		getFavouriteSet();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws with the adapter's current data when the activity returns to the foreground;
		// skipped before the first search has built the adapter.
		if (contactAdapter != null && contacts != null) {
			contactAdapter.notifyDataSetChanged();
		}
	}

	protected void initUI() {
		// init menu
		updateMenu(R.string.ab_find_her_title, SLIDING_MENU_RALTATRO);
		progressDialog = AppUtil.getProgressDialog(this, R.string.dialog_please_wait);
		
		ViewGroup rootLayout = (ViewGroup) findViewById(R.id.act_find_her_root_rl);
		// Places the base class's sliding menu inside this screen's root layout.
		rootLayout.addView(slidingMenuLayout);
		
		contactsGridView = (GridView) findViewById(R.id.act_raltatro_grid);
		loadingLayout = (RelativeLayout) findViewById(R.id.act_raltatro_loading);
		
		// The filter dialog is inflated once here and its widgets are kept as fields, so their
		// values survive between openings and can be read by the refresh menu item.
		filterAlertDialog = new FilterAlertDialog(RaltaTroActivity.this, R.layout.filter_search);
		View view = filterAlertDialog.getInflatedView();
		
		 onlineBox = (CheckBox) view.findViewById(R.id.raltatro_filter_online);
		 keywordField = (EditText) view.findViewById(R.id.raltatro_filter_keyword);
		 agefromField = (EditText) view.findViewById(R.id.raltatro_filter_agefrom);
		 agetoField = (EditText) view.findViewById(R.id.raltatro_filter_ageto);
		 ethnicityField = (Spinner) view.findViewById(R.id.filter_spinner_ethnicity);
		 distanceField = (EditText) view.findViewById(R.id.raltatro_filter_distance);
		 blockedBox = (CheckBox) view.findViewById(R.id.raltatro_filter_blackilst);
		 searchButton = (Button) view.findViewById(R.id.filter_search_button);
		
	}

	// getting profile ids of favourite contacts
	private void getFavouriteSet() {
		// Without a connection only a toast is shown, and nothing loads until another action
		// triggers a request.
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			RaltaTroActivity.isFilter = false;
			RaltaTroActivity.isFavouriteShown = false;
			
			AppUtil.showProgressDialog(progressDialog);
			Request request = new Request();
			ApiManager apiManager = new ApiManager(request, favouriteResponseListener);
			apiManager.getFavoriteContactsRaltaTro();
		}
	}
	
	
	// first stage
	ResponseListener favouriteResponseListener = new ResponseListener() {
		public void onTaskCancelled() {
		}

		public void onTaskComplete(Response result) {
			// Any reply without a status is a server error. A status code of 301 opens
			// LoginActivity with the server's message, and 200 continues the load. The code string
			// goes through Integer.parseInt, so a non-numeric code throws NumberFormatException.
			if (result == null || result.getServerStatus() == null) {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.error_server);
			} else if ((Integer.parseInt(result.getServerStatus().getCode())) == 301) {
				AppUtil.showLongToast(result.getServerStatus().getMessage());
				Intent intent = new Intent(RaltaTroActivity.this, LoginActivity.class);
				startActivity(intent);
			} else if ((Integer.parseInt(result.getServerStatus().getCode())) == 200) {
				// adding profile ids to list and sending request for search profiles with specified number of rows
				ArrayList<FavouriteProfile> favouriteList = (ArrayList<FavouriteProfile>) ((FavouriteListResponse) result)
						.getFavouritePIList();
				for (int i = 0; i < favouriteList.size(); i++) {
					// Only adds IDs and never removes them, so favourites from earlier instances
					// stay in the set.
					favouriteSet.add(favouriteList.get(i).PI);
				}
				// Asks for a fixed 7 profiles at offset 0; the reply is only used to build the
				// adapter and measure the grid.
				searchProfilesRequest(offset, FIRST_TIME_LOAD_ACCOUNTS);
			} else {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(result.getServerStatus().getMessage());
			}
		}
	};

	
	/**
	 * The parameter hides the offset field; replies go to searchResponseListener, which builds the
	 * adapter on the first reply and replaces the grid contents after that.
	 */
	private void searchProfilesRequest(int offset, int rows) {
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			SearchProfilesRequest request = new SearchProfilesRequest();
			request.setOffset(offset);
			request.setRows(rows);
			ApiManager apiManager = new ApiManager(request, searchResponseListener);
			apiManager.searchProfiles();
		}
	}

	// second stage
	ResponseListener searchResponseListener = new ResponseListener() {
		public void onTaskCancelled() {

		}

		public void onTaskComplete(Response result) {
			if (result == null) {
				AppUtil.showLongToast(R.string.error_server);
				AppUtil.dismissProgressDialog(progressDialog);
			} else {
				ServerStatus status = result.getServerStatus();
				if (result.getServerStatus() == null) {
					AppUtil.dismissProgressDialog(progressDialog);
					AppUtil.showLongToast(R.string.error_server);
				} else if (Integer.parseInt(result.getServerStatus().getCode()) == 301) {
					AppUtil.showLongToast(result.getServerStatus().getMessage());
					Intent intent = new Intent(RaltaTroActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (Integer.parseInt(status.getCode()) == 200) {
					// The first successful reply builds the adapter; later ones, such as the
					// doubled page from initContactAdapter or setDefaultOptions, swap in the new
					// list and close the progress dialog.
					if (contactAdapter == null) {
						initContactAdapter(result);
					} else {
						contactAdapter.isListEmpty = false;
						contacts = ((SearchProfilesResponse) result).getListProfiles();
						contactAdapter.updateContacts(contacts);
						contactAdapter.notifyDataSetChanged();
						AppUtil.dismissProgressDialog(progressDialog);
					}

				} else {
					AppUtil.dismissProgressDialog(progressDialog);
					AppUtil.showLongToast(status.getMessage());
				}
			}
		}
	};

	private void initContactAdapter(Response result) {
		if (result == null) {
			AppUtil.dismissProgressDialog(progressDialog);
			AppUtil.showLongToast(R.string.error_server);
		} else {
			ServerStatus status = result.getServerStatus();
			if (result.getServerStatus() == null) {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.error_server);
			} else if (Integer.parseInt(status.getCode()) == 200) {

				contacts = ((SearchProfilesResponse) result).getListProfiles();
				totalProfilesCount = ((SearchProfilesResponse) result).getCountOfProfiles();
				// The adapter receives the same list object that contacts holds, so the later
				// contacts.clear() empties what the grid is about to display.
				contactAdapter = new GridContactAdapter(this, contacts);
				contactsGridView.setAdapter(contactAdapter);
				
				// calculating number of rows for next load
				View childView = contactAdapter.getView(0, null, contactsGridView);
				childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int gridViewItemHight = childView.getMeasuredHeight();
				float columnRatio = (float) contactsGridView.getWidth() / childView.getMeasuredWidth();
				int gridViewColumns = Math.round(columnRatio);
				// Worked example with 3 columns: 7 % 3 = 1 and 3 - 1 = 2, which differs from 7.
				// That gives roundedRows = 3 + 7 - 1 = 9. With a 1200-pixel grid and 300-pixel
				// cells, visibleRows is 4, so loadProfiles = 9 + (4 - 3) * 3 = 12, and 24 are
				// requested. The test fails only at 7 or 14 columns; the 7 loaded profiles then
				// stay and loadProfiles keeps its previous value.
				if (gridViewColumns - FIRST_TIME_LOAD_ACCOUNTS % gridViewColumns != FIRST_TIME_LOAD_ACCOUNTS) {
					int roundedRows = gridViewColumns + FIRST_TIME_LOAD_ACCOUNTS - FIRST_TIME_LOAD_ACCOUNTS
							% gridViewColumns;
					int visibleRows = contactsGridView.getHeight() / gridViewItemHight;
					loadProfiles = roundedRows
							+ (visibleRows - roundedRows / gridViewColumns) * gridViewColumns;

					// clearing the grid and loading enough profiles to fill the screen
					contacts.clear();
					contactAdapter.updateContacts(contacts);
					searchProfilesRequest(offset, loadProfiles*2);
				}

			} else {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(status.getMessage());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.ab_raltatro, menu);
		// Menu items are taken by position, so the order of the ab_raltatro menu entries must stay
		// favourite first, then filter.
		itemFavourite = menu.getItem(0);
		itemFilter = menu.getItem(1);

		// set action bar icons according to state
		if (itemFilter != null && itemFavourite != null) {
			// The filter state wins; if neither flag is set, both icons keep their XML defaults.
			if (RaltaTroActivity.isFilter) {
				itemFilter.setIcon(R.drawable.search_01);
			} else if (RaltaTroActivity.isFavouriteShown) {
				itemFavourite.setIcon(R.drawable.favorite);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			switchSlidingMenu();
			result = true;
			break;
		case R.id.act_raltatro_menu_favorite:
			showFavourites();
			result = true;
			break;
		case R.id.act_raltatro_menu_search:
			searchByFilter();
			result = true;
			break;
		case R.id.act_raltatro_menu_refresh:
			// Refresh re-reads whatever the dialog widgets currently hold, even while the dialog
			// is closed, and applies it as a new filter.
			applyFilter(onlineBox, blockedBox, keywordField, agefromField, agetoField, ethnicityField, distanceField);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	
	//showing contacts contained in favourite contacts list
	private void showFavourites() {
		if (!AppUtil.hasInternetConnection()) {
			L.d(R.string.error_internet_connection);
			AppUtil.showShortToast(R.string.error_internet_connection);
		} else {
			AppUtil.showProgressDialog(progressDialog);
			// Acts as a toggle: the first tap loads favourites, a second tap restores the default
			// listing through setDefaultOptions.
			if (!isFavouriteShown) {
				// sending request to server
				Request request = new Request();
				ApiManager apiManager = new ApiManager(request, favouriteContactsResponseListener);
				apiManager.getFavoriteContactsRaltaTro();

				// change icons
				itemFavourite.setIcon(R.drawable.favorite);
				itemFilter.setIcon(R.drawable.search_02);
			} else {
				setDefaultOptions();
			}
		}
	}

	ResponseListener favouriteContactsResponseListener = new ResponseListener() {
		public void onTaskCancelled() {

		}

		public void onTaskComplete(Response result) {
			if (result != null && result.getServerStatus() != null) {
				if ((Integer.parseInt(result.getServerStatus().getCode())) == 301) {
					AppUtil.showLongToast(result.getServerStatus().getMessage());
					Intent intent = new Intent(RaltaTroActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if ((Integer.parseInt(result.getServerStatus().getCode())) != 200) {
					AppUtil.dismissProgressDialog(progressDialog);
					AppUtil.showLongToast(result.getServerStatus().getMessage());
				} else {
					RaltaTroActivity.this.piList = (ArrayList<FavouriteProfile>) ((FavouriteListResponse) result).getFavouritePIList();
					// An empty list leaves the grid as it was and only shows a message.
					if (piList.size() == 0) {
						AppUtil.showLongToast(R.string.filter_favourite_empty);
						AppUtil.dismissProgressDialog(progressDialog);
						itemFavourite.setIcon(R.drawable.favorite_01);
					} else {
						// The full list is needed because favourites arrive as IDs only;
						// compareFavourites then picks the matching profiles out of allContacts.
						if (allContacts.size() == 0) {
							SearchProfilesRequest allProfilesRequest = new SearchProfilesRequest();
							allProfilesRequest.setOffset(0);
							// Requests totalProfilesCount rows from 0, the count reported by the
							// first search, so it fetches every profile known at startup.
							allProfilesRequest.setRows(totalProfilesCount);
							ApiManager apiManager = new ApiManager(allProfilesRequest, allProfilesResponseListener);
							apiManager.searchProfiles();
						} else {
							compareFavourites(piList);
						}
					}
				}
			} else {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.error_server);
			}
		}
	};

	// getting all profiles
	ResponseListener allProfilesResponseListener = new ResponseListener() {
		public void onTaskCancelled() {

		}

		public void onTaskComplete(Response result) {
			if (result == null || result.getServerStatus() == null
					|| Integer.parseInt(result.getServerStatus().getCode()) != 200) {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.error_server);
			} else {
				allContacts = ((SearchProfilesResponse) result).getListProfiles();
				compareFavourites(piList);
			}
		}
	};
	
	

	/**
	 * Profiles are kept in allContacts order. A profile whose ID occurs twice in piList is
	 * added twice.
	 */
	private void compareFavourites(ArrayList<FavouriteProfile> piList) {
		// Runs in O(allContacts × piList) time. Clearing contacts in place also empties the list
		// the adapter was last given before it is refilled.
		contacts.clear();
		for (int i = 0; i < allContacts.size(); i++) {
			for (int j = 0; j < piList.size(); j++) {
				if ((allContacts.get(i).getProfileID().equals(piList.get(j).PI))) {
					contacts.add(allContacts.get(i));
				}
			}

		}
		// updating grid adapter
		contactAdapter.updateContacts(contacts);
		contactAdapter.notifyDataSetChanged();

		RaltaTroActivity.isFavouriteShown = true;
		RaltaTroActivity.isFilter = false;
		AppUtil.dismissProgressDialog(progressDialog);
	}
	
	
	

	private void searchByFilter() {
		filterAlertDialog.showDialog();
		
		// Restores the last applied filter into the widgets, so a closed dialog reopens with the
		// criteria still in effect.
		onlineBox.setChecked(isOnline == 1);
		blockedBox.setChecked(isBlocked == 1);
		keywordField.setText(keywords);
		agefromField.setText(ageFrom == null ? "" : ageFrom + "");
		agetoField.setText(ageTo == null ? "" : ageTo + "");
		distanceField.setText(distance == null ? "" : distance + "");
		String[] ethnicitiesArray = getResources().getStringArray(R.array.ethnicity);
		List<String> ethnicitiesList = Arrays.asList(ethnicitiesArray);
		// Example: with 5 ethnicities the entries sit at 0 to 4 and the appended "any" prompt at
		// index 5, which becomes allEthnicitiesFilter and is selected when no ethnicity is set.
		allEthnicitiesFilter = ethnicitiesList.size();
		ArrayList<String> fullEthnicitiesList = new ArrayList<String>();
		fullEthnicitiesList.addAll(ethnicitiesList);
		fullEthnicitiesList.add(getString(R.string.filter_ethnicity));
		
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, fullEthnicitiesList);
		ethnicityField.setAdapter(spinnerArrayAdapter);
		ethnicityField.setOnItemSelectedListener(spinnerSelectedListener);
		ethnicityField.setSelection((ethnicity == null ? allEthnicitiesFilter : ethnicity));
		
		searchButton.setOnClickListener(onFilterClickListener);
		

	}

	
	
	AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Restyles the spinner's displayed view, which is its first child, every time a
			// selection is made.
			if (parent != null && parent.getChildAt(0) != null) {
				((TextView) parent.getChildAt(0)).setTextColor(AppUtil.getColorRes(R.color.white_color));
				((TextView) parent.getChildAt(0)).setTextSize(18f);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			ethnicityField.setPrompt(getString(R.string.act_profile_ethnicity));
		}
	};


	
	View.OnClickListener onFilterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!AppUtil.hasInternetConnection()) {
				L.d(R.string.error_internet_connection);
				AppUtil.showShortToast(R.string.error_internet_connection);
			} else {
				applyFilter(onlineBox, blockedBox, keywordField, agefromField, agetoField, ethnicityField, distanceField);
			}
		}
	};
	
	
	
	private void applyFilter(CheckBox onlineBox, CheckBox blockedBox, EditText keywordField, EditText agefromField,
			EditText agetoField, Spinner ethnicityField, EditText distanceField) {
		AppUtil.showProgressDialog(progressDialog);
		// filling data to variables
		isOnline = onlineBox.isChecked() ? 1 : 0;
		isBlocked = blockedBox.isChecked() ? 1 : 0;
		keywords = keywordField.getText().toString().equals("") ? null : keywordField.getText().toString();
		ageFrom = agefromField.getText().toString().equals("") ? null : Integer.parseInt(agefromField.getText()
				.toString());
		ageTo = agetoField.getText().toString().equals("") ? null : Integer.parseInt(agetoField.getText().toString());
		// Choosing the trailing "any" entry, or none before the dialog has filled the spinner, clears
		// the ethnicity criterion.
		ethnicity = ethnicityField.getSelectedItemPosition() == allEthnicitiesFilter || ethnicityField.getSelectedItem() == null ? null : ethnicityField.getSelectedItemPosition();
		distance = distanceField.getText().toString().equals("") ? null : Double.parseDouble(distanceField.getText().toString());
		
		
		SearchProfilesRequest request = new SearchProfilesRequest();
		request.setOffset(0);
		// The filter searches every profile known from the first load, from offset 0, rather than
		// one page.
		request.setRows(totalProfilesCount);
		// Online-only is sent only when checked. The blocked flag is never sent and instead
		// narrows the reply against the blacklist in filterResponseListener.
		if (isOnline==1) {
			request.setOnlineonly(isOnline);	
		}
		request.setKeyword(keywords);
		request.setAgefrom(ageFrom);
		request.setAgeto(ageTo);
		request.setEthnicity(ethnicity);
		request.setDistance(distance);
		ApiManager apiManager = new ApiManager(request, filterResponseListener);


		// With every criterion empty, the filter is treated as cleared: the default listing
		// reloads and no filtered search is sent.
		if (isOnline==0 && isBlocked==0 && keywords == null && ageFrom == null && ageTo == null && ethnicity == null && distance == null) {
			setDefaultOptions();
			filterAlertDialog.dismissDialog();
		} else {
			apiManager.searchProfiles();
			// change icons
			itemFilter.setIcon(R.drawable.search_01);
			itemFavourite.setIcon(R.drawable.favorite_01);
		}
	}
	
	
	

	ResponseListener filterResponseListener = new ResponseListener() {
		public void onTaskCancelled() {
		}

		public void onTaskComplete(Response result) {
			if (result == null || result.getServerStatus() == null
					|| (Integer.parseInt(result.getServerStatus().getCode())) != 200) {

				// A 301 opens LoginActivity and returns before the dialog is dismissed; every
				// other failure shows a server error.
				if (result != null && result.getServerStatus() != null
						&& (Integer.parseInt(result.getServerStatus().getCode())) == 301) {
					AppUtil.showLongToast(result.getServerStatus().getMessage());
					Intent intent = new Intent(RaltaTroActivity.this, LoginActivity.class);
					startActivity(intent);
					return;
				} else {
					AppUtil.showLongToast(R.string.error_server);
					AppUtil.dismissProgressDialog(progressDialog);
				}

			} else if ((Integer.parseInt(result.getServerStatus().getCode())) == 200) {

				RaltaTroActivity.isFilter = true;
				RaltaTroActivity.isFavouriteShown = false;
				contacts = ((SearchProfilesResponse) result).getListProfiles();
				// With the blocked box checked, the grid is not updated yet; getBlackList narrows
				// the result first.
				if (isBlocked==0) {
					contactAdapter.updateContacts(contacts);
					contactAdapter.notifyDataSetChanged();
					AppUtil.dismissProgressDialog(progressDialog);
				} else {
					getBlackList();
				}
				
			}
			// Reached after success and after non-301 failures, so the dialog closes in both
			// cases.
			filterAlertDialog.dismissDialog();
		}
	};
	
	
	private void getBlackList() {
		Request request = new Request();
		ApiManager apiManager = new ApiManager(request, blackResponseListener);
		apiManager.getBlackList();
	}

	
	ResponseListener blackResponseListener = new ResponseListener() {
		public void onTaskCancelled() {
		}

		public void onTaskComplete(Response result) {
			if (result == null || result.getServerStatus() == null) {
				AppUtil.dismissProgressDialog(progressDialog);
				AppUtil.showLongToast(R.string.error_server);
			} else if ((Integer.parseInt(result.getServerStatus().getCode())) != 200) {
				// A non-200 reply closes the progress dialog without a message and leaves the grid
				// showing its previous contents.
				AppUtil.dismissProgressDialog(progressDialog);
			} else {
				// The blacklist reply is read as a SearchProfilesResponse, and only its profile
				// IDs are compared.
				List<Profile> blockedProfilesID = ((SearchProfilesResponse) result).getListProfiles();
				ArrayList<Profile> blockedProfiles = new ArrayList<Profile>();
				// Keeps filtered profiles whose IDs appear in the blacklist, in the filtered
				// order. A blacklist ID listed twice adds the profile twice. contacts itself keeps
				// the full filtered list.
				for (Profile filterProfile : contacts) {
					for (Profile blockedProfile : blockedProfilesID) {
						if (filterProfile.getProfileID().equals(blockedProfile.getProfileID())) {
							blockedProfiles.add(filterProfile);
						}
					}
				}
				contactAdapter.updateContacts(blockedProfiles);
				contactAdapter.notifyDataSetChanged();
				AppUtil.dismissProgressDialog(progressDialog);
			}
		}
	};
	
	
	
	public static void showLoading() {
		// Throws NullPointerException if no instance has run initUI yet, because loadingLayout is
		// only set there.
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	
	public static void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Returns to the default listing by clearing the grid and requesting loadProfiles × 2 profiles
	 * from offset 0. It also resets the adapter's flags and countEquals to -1, clears both mode
	 * flags, and restores the default icons.
	 */
	private void setDefaultOptions() {
		AppUtil.showProgressDialog(progressDialog);
		contactAdapter.isListEmpty = false;
		contacts.clear();
		contactAdapter.updateContacts(contacts);
		contactAdapter.notifyDataSetChanged();
		searchProfilesRequest(offset, loadProfiles*2);
		contactAdapter.isNotFullResult = false;
		RaltaTroActivity.isFilter = false;
		RaltaTroActivity.isFavouriteShown = false;
		contactAdapter.countEquals = -1;
		itemFilter.setIcon(R.drawable.search_02);
		itemFavourite.setIcon(R.drawable.favorite_01);
	}

}
