/*
 * Shows a bar for a user who belongs to a group order, with the group's store logo and name and
 * controls that open that store. The bag is read once in the constructor. refresh runs after
 * inflation and again on each bag event that Otto delivers to the @Subscribe method. It fetches
 * the store's availability and binds the child views in the done callback. The bar is GONE
 * whenever the bag is not a group member.
 */
package com.calmevo.orderahead.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;
import org.jdeferred.DoneCallback;
import com.calmevo.orderahead.R;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ActivityNavigator;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.StoreMenu;
import com.calmevo.orderahead.model.Store;

public class GroupOrderBar extends RelativeLayout {

	private Bag session;

	public GroupOrderBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Skipped in the layout editor, where no app services or activity exist; refresh makes the
		// same check because session stays null there.
		if (!isInEditMode()) {
			// The host context must be an OrderAheadActivity or the cast that follows throws
			// ClassCastException; registering is what lets cartStatusChange receive bag events.
			this.session = AppServices.getBag();

			((OrderAheadActivity) getContext()).register(this);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Runs here rather than in the constructor because refresh looks up child views by id,
		// which exist only after inflation.
		refresh();
	}

	@Subscribe
	public void cartStatusChange(ArgumentHolders.BagHolder value) {
		refresh();
	}

	private void refresh() {
		if (!isInEditMode()) {
			if (session.isGroupMember()) {

				// A store without menu hours is hidden here, but the done callback below still
				// sets the bar VISIBLE once availability arrives.
				if (!session.getGroup().getStore().hasMenuHours()) {
					setVisibility(GONE);
				}

				// The done callback runs only if the fetch resolves; if it fails, the bar keeps
				// whatever visibility it already had.
				session.getGroup().getStore().fetchAvailability().done(new DoneCallback<StoreMenu>() {
					@Override
					public void onDone(StoreMenu menu) {
						final Store store = menu.getStore();

						ImageView storeLogo = (ImageView) ButterKnife.findById(GroupOrderBar.this, R.id.store_logo);

						Ion.with(storeLogo).load(store.getLogoThumbUrl());

						storeLogo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityNavigator.openStore(((Activity) getContext()), store);
							}
						});

						ViewUtils.setTextByIdOptional(GroupOrderBar.this, R.id.store_name, store.getDisplayName());

						OnClickListener editListener = new OnClickListener() {
							@Override
							public void onClick(View view) {
								// Editing makes the bag editable again before opening the store; the
								// logo click opens the store without touching it.
								session.setEditable(true);

								ActivityNavigator.openStore(((Activity) getContext()), store);
							}
						};
						Button editOrderButton = (Button) ButterKnife.findById(GroupOrderBar.this, R.id.edit_order_button);
						editOrderButton.setOnClickListener(editListener);

						// Tapping the text area behaves exactly like the edit button.
						findViewById(R.id.text_container).setOnClickListener(editListener);

						ViewRenderer.setBackgroundRes(editOrderButton, R.drawable.button_green_custom);
						setVisibility(VISIBLE);
					}
				});
			} else {
				setVisibility(GONE);
			}
		}
	}
}
