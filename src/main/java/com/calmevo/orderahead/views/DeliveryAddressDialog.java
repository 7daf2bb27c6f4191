/*
 * Collects a delivery address in an alert dialog and reports it through DeliveryAddressListener. A
 * picked saved address goes to onAddressSelected, while a picked string suggestion, the accept
 * button or the Go key sends text to onQuerySelected. Touching the location icon at the end of the
 * field reverse-geocodes the session's location into the field. searchAddress, setLoading and
 * submitAddress all use dialogView, so they work only after onCreateDialog has run.
 */
package com.calmevo.orderahead.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.AutoCompleteAdapter;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.GeocoderUtils;
import com.calmevo.orderahead.lib.InstantAutoComplete;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.DeliveryAddress;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

import java.util.List;

public class DeliveryAddressDialog extends DialogFragment {
    /**
     * True from setLoading(true) until the lookup completes; while it is set, the icon touch
     * handler does not start another search.
     */
    private boolean loading = false;

    private View dialogView;
    private DeliveryAddressListener listener;

    public static DeliveryAddressDialog newInstance(
            DeliveryAddressListener listener,
            String title, String accept, String cancel, String init,
            boolean showDeliveryAddressAutocomplete) {
        DeliveryAddressDialog dialog = new DeliveryAddressDialog();
        // The listener is not stored in the arguments, so a dialog recreated from saved state has
        // a null listener and closes itself in onCreate.
        dialog.listener = listener;

        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_accept", accept);
        args.putString("dialog_cancel", cancel);
        args.putString("dialog_init", init);
        // Stores whether the adapter with saved addresses is used.
        args.putBoolean("dialog_delivery_addresses", showDeliveryAddressAutocomplete);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the loading state, then reverse-geocodes the location. The always callback runs on
     * success or failure: it clears loading and moves focus off the field. The done callback runs
     * only on success and writes the first address into the field. An empty list or a failure
     * leaves the typed text unchanged.
     */
    public void searchAddress() {
        setLoading(true);
        AppEventTracker.trackEvent("delivery_search_geocode_attempt");
        GeocoderUtils.reverseGeocodeLocation(AppServices.getSession().getLocationHelper()).always(new AlwaysCallback<List<Address>, Exception>() {
            @Override
            public void onAlways(Promise.State state, List<Address> results, Exception error) {
                setLoading(false);

                EditText addressField = (EditText) dialogView.findViewById(R.id.address_field);
                // The root view must be made focusable before it can take focus, so that the field
                // no longer holds focus after the lookup.
                dialogView.setFocusable(true);
                dialogView.setFocusableInTouchMode(true);
                dialogView.requestFocus();
                addressField.clearFocus();
            }
        }).done(new DoneCallback<List<Address>>() {
            @Override
            public void onDone(List<Address> results) {
                AppEventTracker.trackEvent("delivery_search_geocode_success");
                if (results.size() > 0) {
                    Address firstResult = results.get(0);
                    ViewUtils.setTextByIdOptional(dialogView, R.id.address_field, AppUtils.formatAddress(firstResult));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(getActivity(), OrderAheadApp.getAppThemeResId())
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        final Bundle args = getArguments();
        dialogView = inflater.inflate(R.layout.alert_delivery_search, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button submits whatever text is in the field as a query. The negative
        // buttons have no listener, so they only close the dialog.
        builder.setInverseBackgroundForced(true)
                .setTitle(args.getString("dialog_title"))
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel), null)
                .setNegativeButton(args.getString("dialog_cancel"), null)
                .setPositiveButton(args.getString("dialog_accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitAddress(dialogView);
                    }
                });

        final InstantAutoComplete addressField = (InstantAutoComplete) dialogView.findViewById(R.id.address_field);
        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Go action closes the dialog and then submits the field text. The listener
                // returns true for every action, so no editor action falls through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    DialogUtils.dismissSafely(getDialog());
                    submitAddress(dialogView);
                }

                return true;
            }
        });
        addressField.setOnTouchListener(new View.OnTouchListener() {
            private boolean pressed = false;
            // The icon changes only when the pressed state changes, so repeated events with the
            // same state do nothing.
            private void updateIcon(boolean newPressed) {
                if (pressed != newPressed) {
                    pressed = newPressed;
                    if (newPressed) {
                        ViewUtils.setEndDrawable(addressField, ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_location_pressed));
                    } else {
                        ViewUtils.setEndDrawable(addressField, ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_location_default));
                    }
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only touches on the trailing location icon are handled here.
                Drawable d = addressField.getCompoundDrawables()[2];
                // A touch hits the end icon when x is within the icon width plus twice the
                // drawable padding of the right edge. For example, width 600, icon 48 and padding
                // 8 give x >= 600 - 48 - 16 = 536. Index 2 of getCompoundDrawables is the right
                // drawable and must not be null, because its bounds are read here.
                if (event.getX() >= addressField.getWidth() - d.getBounds().width() - (2 * getResources().getDimension(R.dimen.oa_edittext_drawable_padding))) {
                    result = true;
                    // A release while idle starts a lookup and a press shows the pressed icon.
                    // Every other action, including a release during loading, restores the default
                    // icon. Touches in the icon zone are consumed; all other touches return false
                    // and get normal text-field handling.
                    if (!loading && event.getAction() == MotionEvent.ACTION_UP) {
                        searchAddress();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        updateIcon(true);
                    } else {
                        updateIcon(false);
                    }
                }
                return result;
            }
        });

        final Dialog dialog = builder.create();
        DialogUtils.showAtTop(dialog);

        addressField.setThreshold(0);
        // With the saved-addresses flag the adapter is built from the session's stored addresses;
        // otherwise it is built from the activity alone.
        if (args.getBoolean("dialog_delivery_addresses")) {
            addressField.setAdapter(new AutoCompleteAdapter(getActivity(), AppServices.getSession().getAddresses()));
        } else {
            addressField.setAdapter(new AutoCompleteAdapter(getActivity()));
        }

        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // String items are treated as free-text queries and any other item is cast to
                // DeliveryAddress, so the adapter must hold only those two types. The dialog
                // closes after the listener has been told.
                Object selected = parent.getAdapter().getItem(position);
                if (selected instanceof String) {
                    listener.onQuerySelected((String)selected);
                } else {
                    listener.onAddressSelected((DeliveryAddress) selected);
                }
                DialogUtils.dismissSafely(dialog);
            }
        });

        String init = args.getString("dialog_init");
        // The initial text is applied last, after the adapter is attached, and only when
        // AppUtils.isNotEmpty accepts it.
        if (AppUtils.isNotEmpty(init)) {
            addressField.setText(init);
        }

        return dialog;
    }

    private void submitAddress(View view) {
        // Reports the field's current text as a query, whatever it contains.
        String deliveryAddress = ViewUtils.getText(view.findViewById(R.id.address_field));
        listener.onQuerySelected(deliveryAddress);
    }

    private void setLoading(boolean loading) {
        // Turning loading on shows the spinner, swaps the end icon for ic_cantseeme and disables
        // the field. Turning it off hides the spinner, restores the default location icon and
        // enables the field again.
        this.loading = loading;
        EditText addressField = ButterKnife.findById(dialogView, R.id.address_field);
        if (loading) {
            dialogView.findViewById(R.id.address_modal_loader).setVisibility(View.VISIBLE);
            ViewUtils.setEndDrawable(addressField, ContextCompat.getDrawable(getContext(), R.drawable.ic_cantseeme));
        } else {
            dialogView.findViewById(R.id.address_modal_loader).setVisibility(View.GONE);
            ViewUtils.setEndDrawable(addressField, ContextCompat.getDrawable(getContext(), R.drawable.ic_notification_location_default));
        }
        addressField.setEnabled(!loading);
    }

    public interface DeliveryAddressListener {
        public void onAddressSelected(DeliveryAddress address);
        public void onQuerySelected(String queryString);
    }
}
