/*
 * A screen for entering, editing or removing a delivery address. onCreate uses intent extras to
 * pick the working DeliveryAddress: a session entry by position, the bag's current address, or a
 * new one. It then fills the form, shows a map when coordinates exist, and sets up autocomplete so
 * that picking a suggestion geocodes it into the form. saveAddress copies the form into the
 * address, validates it, and may geocode it and check the delivery zone. submitAddress then either
 * stores the address in the bag or saves it through the address's own call and updates the session
 * list. The loading dialog is shared state: each asynchronous path that shows it ends in
 * dismissDialog.
 */
package com.calmevo.orderahead;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.AutoCompleteAdapter;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.GeocoderUtils;
import com.calmevo.orderahead.lib.RequiredFieldsWatcher;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.DeliveryAddress;
import com.segment.analytics.Properties;

import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

public class DeliveryAddressActivity extends OrderAheadActivity {
	/**
	 * Progress dialog shown by import, save and remove; every success and failure path of those
	 * calls reaches dismissDialog, which clears this field.
	 */
	protected Dialog loadingDialog;

	/**
	 * Working address that the form reads from and writes to; saveAddress copies the trimmed field
	 * values into it before any check.
	 */
	private DeliveryAddress address;
	/**
	 * Index into the session's saved addresses being edited, or -1 when creating; isEditing, the
	 * title, the menu and the add-versus-replace choice after saving all depend on it.
	 */
	private int addressPosition;

	@Bind(R.id.map_container) LinearLayout mapContainer;

	/**
	 * Current map pin, kept so a later updateMap removes it before adding another; null means the
	 * map has not been configured yet.
	 */
	private Marker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_address);
		ButterKnife.bind(this);

		// Set the label in the instruction header
		ViewUtils.setTextByIdOptional((RelativeLayout) findViewById(R.id.address_instructions_header),
				R.id.left_aligned_text, getString(R.string.delivery_instructions));

		Intent intent = getIntent();

		// Editing needs both the position extra and at least one saved address, so the index
		// computed below always has an entry to read.
		if (intent.hasExtra("com.calmevo.orderahead.DELIVERY_POSITION") && AppServices.getSession().getAddresses().length > 0) {
			// We're editing the address in the given position - copy it
			DeliveryAddress[] savedAddresses = AppServices.getSession().getAddresses();
			// Caps the requested position at the last saved index; for example, position 5 with 3
			// saved addresses edits index 2.
			addressPosition = Math.min(intent.getIntExtra("com.calmevo.orderahead.DELIVERY_POSITION", 0), savedAddresses.length - 1);
			address = (DeliveryAddress) savedAddresses[addressPosition].clone();

			populateFields();
		} else if (isFromCart() && isFromAccount()) {
			// We're auto-populating an address to save
			addressPosition = -1;

			// No clone is taken here, so saveAddress's setters act directly on the object the bag
			// returned.
			address = AppServices.getBag().getDeliveryAddress();
			populateFields();
		} else {
			// We're creating a new address
			addressPosition = -1;
			address = new DeliveryAddress();
		}

		// With no coordinates the map stays hidden until an imported suggestion is geocoded and
		// updateMap runs.
		if (hasCoordinates()) {
			updateMap();
		} else {
			mapContainer.setVisibility(View.GONE);
		}

		// Only a new address in a checkout or cart flow gets this label; editing keeps the default
		// save text.
		if (isDeliveryFlow() && !isEditing()) {
			// From checkout or the cart the button only uses the address
			Button saveButton = (Button) findViewById(R.id.save_address_button);
			saveButton.setText(R.string.address_use_delivery_address);
		}

		// Hide the name if we've come from checkout or the cart
		if (isDeliveryFlow() && !isEditing()) {
			findViewById(R.id.address_name).setVisibility(View.GONE);
		}

		// Show Back button in action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The title depends on addressPosition, so it must be set after the branch above has
			// assigned it.
			actionBar.setTitle(isEditing() ? R.string.title_activity_delivery_address_edit : R.string.title_activity_delivery_address);
		}

		setupFields();

		AutoCompleteTextView autocompleteView = (AutoCompleteTextView) findViewById(R.id.address_main);
		// Suggestions start only after three characters are typed.
		autocompleteView.setThreshold(3);
		autocompleteView.setAdapter(new AutoCompleteAdapter(this));

		autocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Adapter items are Strings; the chosen text goes to importAddress, which geocodes
				// it and refills the form and map.
				String str = (String) adapterView.getAdapter().getItem(position);
				importAddress(str);
			}
		});

		// If the address already has coordinates we scroll down this view
		if (hasCoordinates()) {
			// The map sits above the field, so scrolling to the field keeps it in view instead of
			// opening the keyboard.
			ViewUtils.scrollToView((ScrollView) findViewById(R.id.main_scroll_view), autocompleteView);
		} else {
			// Otherwise, focus this field to show suggestions
			autocompleteView.requestFocus();
		}
	}

	private void updateMap() {
		// Without Play services the map is hidden; otherwise the coordinates are read in
		// onMapReady, once the map is ready, not at call time.
		if (AppUtils.isPlayServicesAvailable()) {
			SupportMapFragment supportMapFragment = 
					(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.delivery_map);

			supportMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					if (googleMap != null) {
						// The first call configures the map controls once; later calls remove the
						// old pin so only one marker is shown.
						if (marker == null) {
							googleMap.getUiSettings().setMapToolbarEnabled(false);
							googleMap.getUiSettings().setMyLocationButtonEnabled(false);
							googleMap.getUiSettings().setZoomControlsEnabled(false);
						} else {
							marker.remove();
						}

						marker = googleMap.addMarker(new MarkerOptions()
								.position(new LatLng(address.getLatitude(), address.getLongitude()))
								.icon(BitmapDescriptorFactory.fromBitmap(ViewUtils.scaleDrawable(getResources().getDrawable(R.drawable.oa_map_marker_place_orange), 0.9))));
						// The camera is centred on the same point as the pin, at zoom 14.75.
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 14.75f));

						mapContainer.setVisibility(View.VISIBLE);
					} else {
						mapContainer.setVisibility(View.GONE);
					}
				}
			});
		} else {
			mapContainer.setVisibility(View.GONE);
		}
	}

	protected void dismissDialog() {
		// The field is cleared only when DialogUtils.dismissSafely returns a non-null value.
		if (DialogUtils.dismissSafely(loadingDialog) != null) {
			loadingDialog = null;
		}
	}

	private void importAddress(String str) {
		loadingDialog = ProgressDialog.show(this, "Importing", "Loading address...");

		// The always callback dismisses the dialog on both success and failure; an empty result
		// list is reported like a failed lookup, and otherwise only the first match is applied.
		GeocoderUtils.geocodeAddress(str)
				.always(new AlwaysCallback<List<Address>, Exception>() {
					@Override
					public void onAlways(
							Promise.State stage,
							List<Address> result,
							Exception reason) {
						dismissDialog();
					}
				})
				.done(new DoneCallback<List<Address>>() {
					public void onDone(List<Address> addressList) {
						if (addressList.size() > 0) {
							applyGeocodedAddress(addressList.get(0));
						} else {
							showGeocodeFailure();
						}
					}
				})
				.fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception reason) {
						showGeocodeFailure();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logged on every resume, with from_checkout set to 1 when the request-code extra is 3.
		if (isFromCheckout()) {
			AppEventTracker.trackEvent("delivery_address_viewed", new Properties().putValue("from_checkout", 1));
		} else {
			AppEventTracker.trackEvent("delivery_address_viewed");
		}
	}

	/**
	 * Returns true only when canSaveToProfile holds and the active delivery zone does not contain
	 * the address; guest users and account flows always get false.
	 */
	private boolean isDuplicateAddress(DeliveryAddress addressToCheck) {
		// Fails only when saving to the profile and the delivery area rejects the address
		return canSaveToProfile() &&
				!AppServices.getBag().getStore().getActiveDeliveryZone().containsAddress(addressToCheck);
	}

	private void applyGeocodedAddress(Address addr) {
		// The geocoder result overwrites the address fields first, so populateFields and updateMap
		// both show the new values.
		address.setFromAddress(addr);

		populateFields();
		updateMap();

		// Move focus to main content layout and hide keyboard
		findViewById(R.id.address_main_layout).requestFocus();
		AppUtils.hideKeyboard(this, (EditText) findViewById(R.id.address_instructions));
	}

	private void populateFields() {
		((EditText) findViewById(R.id.address_main)).setText(address.getAddress());
		((EditText) findViewById(R.id.address_city)).setText(address.getCity());
		((EditText) findViewById(R.id.address_state)).setText(address.getState());
		((EditText) findViewById(R.id.address_zip)).setText(address.getZipCode());

		((EditText) findViewById(R.id.address_instructions)).setText(address.getInstructions());
		((EditText) findViewById(R.id.address_name)).setText(address.getName());
	}

	/**
	 * Reads the address object, not the form, so it reflects the form only after saveAddress has
	 * copied the fields in.
	 */
	private Properties buildAnalyticsParams() {
		return new Properties()
				.putValue("delivery_address", address.getAddress())
				.putValue("delivery_city", address.getCity())
				.putValue("delivery_state", address.getState())
				.putValue("delivery_zipcode", address.getZipCode())
				.putValue("delivery_name", address.getName())
				.putValue("delivery_instructions", address.getInstructions());
	}

	private boolean canSaveToProfile() {
		// Only a registered user coming from checkout or the cart
		return (isFromCheckout() || isFromCart()) && AppServices.getSession().isLoggedIn();
	}

	private boolean isDeliveryFlow() {
		return isFromCheckout() || isFromCart();
	}

	private boolean isFromCheckout() {
		// The extra defaults to -1, so with no request code neither this check nor isFromAccount
		// matches.
		return getIntent().getIntExtra("com.calmevo.orderahead.REQUEST_CODE", -1) == 3;
	}

	private boolean isFromCart() {
		return getIntent().getBooleanExtra("com.calmevo.orderahead.DELIVERY_CART", false);
	}

	private boolean isFromAccount() {
		return getIntent().getIntExtra("com.calmevo.orderahead.REQUEST_CODE", -1) == 22;
	}

	private boolean isEditing() {
		return addressPosition != -1;
	}

	private boolean hasCoordinates() {
		return address.hasCoordinates();
	}

	private boolean isSignupAddFlow() {
		return getIntent().getBooleanExtra("com.calmevo.orderahead.ADD_DELIVERY_ADDRESS_SIGNUP", false);
	}

	private void setupFields() {
		// Add watchers to necessary fields
		RequiredFieldsWatcher.watchEmptyFields(new EditText[]{
				(EditText) findViewById(R.id.address_main),
				(EditText) findViewById(R.id.address_city),
				(EditText) findViewById(R.id.address_state),
				(EditText) findViewById(R.id.address_zip)
		}, (Button) findViewById(R.id.save_address_button));

		EditText instructionsText = (EditText) findViewById(R.id.address_instructions);
		// Labels the keyboard action as save so that finishing the last field submits the form.
		instructionsText.setImeActionLabel(getString(R.string.save), EditorInfo.IME_ACTION_GO);
		instructionsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The GO action triggers saveAddress; returning true for every action blocks any
				// default editor handling.
				if (id == EditorInfo.IME_ACTION_GO) {
					textView.clearFocus();
					saveAddress(textView);
				}

				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In the signup flow the skip menu takes priority, even when an address is being edited.
		if (isSignupAddFlow()) {
			getMenuInflater().inflate(R.menu.skip_menu, menu);
		} else if (isEditing() && !isDeliveryFlow()) {
			// We're editing, not from a delivery flow
			getMenuInflater().inflate(R.menu.remove_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home and skip both finish without setting a result code.
			case android.R.id.home: {
				finish();
				return true;
			}
			case R.id.skip: {
				finish();
				return true;
			}
			case R.id.remove: {
				removeAddress();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void removeAddress() {
		DialogUtils.showConfirm(getSupportFragmentManager(),
				getString(R.string.address_remove_address_title),
				getString(R.string.address_remove_address_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.debugLog(this, "Removing address");

						loadingDialog = ProgressDialog.show(DeliveryAddressActivity.this, "", 
								getString(R.string.address_remove_progress));

						AppEventTracker.trackEvent("delivery_remove_attempt");

						// The loading dialog stays up until this callback runs, whether or not the
						// removal succeeds.
						address.deleteAddress(new ResultCallback() {
							public void onResult(boolean result, Object response) {
								dismissDialog();

								if (result) {
									AppEventTracker.trackEvent("delivery_remove_success");

									Toast.makeText(getApplication(),
											getString(R.string.address_remove_success_text),
											Toast.LENGTH_SHORT).show();

									// The index comes straight from the position extra, defaulting
									// to 0, not from addressPosition.
									AppServices.getSession().removeAddress(
											getIntent().getIntExtra("com.calmevo.orderahead.DELIVERY_POSITION", 0),
											OrderAheadApp.getInstance().getBag());
									// Result code 4 is also set by both save paths, so the caller
									// gets the same code after a remove or a save.
									setResult(4);
									finish();
								} else {
									DialogUtils.showMessage(getSupportFragmentManager(),
											getString(R.string.address_remove_failure_title),
											getString(R.string.address_remove_failure_text),
											getString(R.string.okay));
								}
							}
						});
					}
				});
	}

	public void saveAddress(View v) {
		// Values are trimmed before validation, so a field holding only spaces counts as empty.
		address.setAddress(((EditText) findViewById(R.id.address_main)).getText().toString().trim());
		address.setCity(((EditText) findViewById(R.id.address_city)).getText().toString().trim());
		address.setState(((EditText) findViewById(R.id.address_state)).getText().toString().trim());
		address.setZipCode(((EditText) findViewById(R.id.address_zip)).getText().toString().trim());

		address.setName(((EditText) findViewById(R.id.address_name)).getText().toString().trim());
		address.setInstructions(((EditText) findViewById(R.id.address_instructions)).getText().toString().trim());

		AppEventTracker.trackEvent("delivery_address_attempt", buildAnalyticsParams());

		// Check the address
		if (isValidAddress(address)) {
			loadingDialog = ProgressDialog.show(DeliveryAddressActivity.this,
					"",
					getString(R.string.address_save_progress));

			// If isValid fails, geocoding is skipped; the loading dialog is still up and is
			// dismissed inside submitAddress.
			if (address.isValid()) {
				GeocoderUtils.geocodeAddress(address.toString())
						.done(new DoneCallback<List<Address>>() {
							public void onDone(List<Address> addressList) {
								// Use the first geocoding result if it's usable
								if (addressList.size() > 0 && DeliveryAddress.hasThoroughfare(addressList.get(0))) {
									address.setLocation(addressList.get(0));

									// This is the zone check for profile saves; submitAddress
									// repeats it for new addresses in a delivery flow.
									if (isDuplicateAddress(address)) {
										// The address failed the delivery area check
										showDistanceFailure();
									} else {
										submitAddress();
									}
								} else {
									showGeocodeFailure();
								}
							}
						})
						.fail(new FailCallback<Exception>() {
							@Override
							public void onFail(Exception reason) {
								showGeocodeFailure();
							}
						});
			} else {
				AppUtils.debugLog(this, "SAVE IMMEDIATELY");
				submitAddress();
			}
		}
	}

	private void showGeocodeFailure() {
		// Both failure dialogs dismiss the loading dialog first, so they can be the last step of a
		// save path.
		dismissDialog();
		new AlertDialog.Builder(DeliveryAddressActivity.this)
				.setTitle(R.string.address_save_failure_title)
				.setMessage(R.string.address_geocode_none_text)
				.setPositiveButton(R.string.okay, null).show();
	}

	private void showDistanceFailure() {
		dismissDialog();
		new AlertDialog.Builder(DeliveryAddressActivity.this)
				.setTitle(R.string.address_save_failure_title)
				.setMessage(R.string.address_distance_failure_text)
				.setPositiveButton(R.string.okay, null).show();
	}

	private void submitAddress() {
		// A new address in a checkout or cart flow is only placed in the bag and is not sent to
		// the server; edited addresses always go through saveAddress.
		if ((isFromCheckout() || isFromCart()) && address.isNew()) {
			// If one of the calling activities is a delivery flow, we don't submit to the webservice,
			// but save to the data store
			if (isDuplicateAddress(address)) {
				showDistanceFailure();
			} else {
				dismissDialog();
				AppServices.getBag().setDeliveryAddress(address);

				setResult(4);
				finish();
			}
		} else {
			address.saveAddress(new ResultCallback() {
				public void onResult(boolean result, Object response) {
					dismissDialog();

					if (result) {
						AppEventTracker.trackEvent("delivery_address_success", buildAnalyticsParams());

						// The response is cast to JSONObject; the server's message is preferred
						// over the default toast text.
						JSONObject responseJSON = (JSONObject) response;
						Toast.makeText(getApplication(),
								responseJSON.has("message") ?
										responseJSON.optString("message") : getString(R.string.address_save_success),
										Toast.LENGTH_SHORT).show();

						// The session stores the address the server returned, appended when
						// creating or replacing index addressPosition when editing.
						DeliveryAddress responseAddr = new DeliveryAddress(responseJSON.optJSONObject("delivery_address"));

						if (!isEditing()) {
							AppServices.getSession().addAddress(responseAddr);
						} else {
							// User has updated existing address
							AppServices.getSession().setAddress(addressPosition, responseAddr);
						}

						setResult(4);
						finish();
					} else {
						// On failure the screen stays open with the form intact, so the user can
						// retry.
						DialogUtils.showMessage(getSupportFragmentManager(),
								getString(R.string.address_save_failure_title),
								getString(R.string.address_save_failure_text),
								"Okay");
					}
				}
			});
		}
	}

	private boolean isValidAddress(DeliveryAddress address) {
		// Checks run in order (street, city, state, zip) and only the first failure is shown; with
		// both city and zip empty, only the city message appears.
		if (!address.hasAddress()) {
			return showAddFailure(getString(R.string.address_invalid_address));
		} else if (!address.hasCity()) {
			return showAddFailure(getString(R.string.address_invalid_city));
		} else if (!address.hasValidState()) {
			return showAddFailure(getString(R.string.address_invalid_state));
		} else if (!address.hasZipCode()) {
			return showAddFailure(getString(R.string.address_invalid_zip));
		}

		return true;
	}

	/**
	 * Always returns false, so callers can return its result as the validation outcome.
	 */
	private boolean showAddFailure(String message) {
		DialogUtils.showMessage(getSupportFragmentManager(),
				getString(R.string.address_add_failure_title),
				message,
				"Okay");

		return false;
	}
}
