/*
 * Edits one saved payment card. onCreate closes the screen unless the user is signed in and
 * verified, then takes a clone() of the card at the position passed in the intent from the session
 * manager's card array, and the switch and radio buttons change only that clone. updateCard sends
 * the clone to the session manager; on success the returned card replaces the field and the card
 * list is fetched again before the toast and finish. removeCard asks for confirmation, calls
 * updateCardUsage with the clone and, on success, refetches cards the same way. Each request shows
 * a progress dialog that is dismissed on failure or when the refetch returns.
 */
package com.calmevo.orderahead;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.PaymentCard;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;

public class CardActivity extends OrderAheadActivity {

	/**
	 * Working clone of the selected card; replaced by the server's card after a successful update.
	 */
	private PaymentCard card;
	private ProgressDialog progressDialog;

	private CompoundButton.OnCheckedChangeListener usageListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only the clone's active flag changes here; nothing is sent until updateCard runs.
			card.setActive(isChecked);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null, so the superclass never restores saved state.
		super.onCreate(null);
		if (!ActionBarTint.isSignedIn() || !ActionBarTint.isAccountVerified()) {
			finish();
			return;
		}
		AccountManager s = ((OrderAheadApp)getApplication()).getSessionManager();
		// A missing extra selects position 0, and a position outside the array throws; the clone()
		// result is cast back to PaymentCard.
		card = (PaymentCard)s.getCards()[getIntent().getIntExtra("com.calmevo.orderahead.CARD_POSITION", 0)].clone();
		setContentView(R.layout.activity_card);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("Edit " + card.getCardLabel());
			actionBar.setDisplayShowHomeEnabled(false);
		}
		populateViews();
	}

	private void populateViews() {
		((TextView)findViewById(R.id.card_number_long)).setText(card.getMaskedNumber());

		CompoundButton uses = (CompoundButton)findViewById(R.id.compound_button);
		// An inactive card leaves the switch at its layout default instead of unchecking it.
		if (card.isActive()) {
			uses.setChecked(true);
		}
		// The listener is attached after the initial setChecked, so filling in the view never
		// calls setActive.
		uses.setOnCheckedChangeListener(usageListener);

		// Any usage type other than exactly "Personal" selects Business; a null type would throw
		// here.
		if (card.getUsageType().equals("Personal")) {
			((RadioButton)findViewById(R.id.card_personal)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.card_business)).setChecked(true);
		}

		((ImageView)findViewById(R.id.card_type_image)).setImageDrawable(getResources().getDrawable(card.getOutlineIconRes()));
	}

	/**
	 * Takes the clicked radio button; only a button that is now checked changes the usage type,
	 * and any other view id leaves the card as it was.
	 */
	public void onUsageTypeClicked(View v) {
		boolean checked = ((RadioButton)v).isChecked();
		switch (v.getId()) {
			case R.id.card_personal:
				if (checked)
					card.setUsageType("Personal");
				break;
			case R.id.card_business:
				if (checked)
					card.setUsageType("Business");
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remove_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.remove:
				// The View argument is not used by removeCard, so null is enough.
				removeCard(null);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void removeCard(View v) {
		DialogUtils.showConfirm(getSupportFragmentManager(), getString(R.string.card_remove_card_title),
				"Are you sure you want to remove the payment card ending " + card.getLast4() + "?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The progress dialog appears only after the user confirms; removeCallback
						// dismisses it on failure and removeDoneCallback after the refetch.
						progressDialog = ProgressDialog.show(CardActivity.this, "", getString(R.string.card_remove_card_progress));
						((OrderAheadApp)getApplicationContext()).getSessionManager().updateCardUsage(card, removeCallback);
					}
				}
		);
	}

	public void updateCard(View v) {
		progressDialog = ProgressDialog.show(CardActivity.this, "", getString(R.string.card_update_progress));
		((OrderAheadApp)getApplicationContext()).getSessionManager().updateCard(card, updateCallback);
	}

	/**
	 * First step of the update chain: a success stores the returned card and refetches the card
	 * list, and the progress dialog stays up until updateDoneCallback.
	 */
	private ResultCallback updateCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			if (success) {
				AccountManager s = ((OrderAheadApp)getApplicationContext()).getSessionManager();
				// data is cast to PaymentCard, so a successful update must return the updated
				// card.
				CardActivity.this.card = (PaymentCard)data;
				s.fetchCards(updateDoneCallback);
			} else {
				dismissProgress();
				showError(getString(R.string.card_update_failure));
			}
		}
	};

	private ResultCallback removeCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			if (success) {
				OrderAheadApp app = ((OrderAheadApp)getApplicationContext());
				app.getSessionManager().fetchCards(removeDoneCallback);
			} else {
				dismissProgress();
				showError(getString(R.string.card_remove_failure));
			}
		}
	};

	/**
	 * The success flag is not checked, so a failed refetch still ends with the toast and finish.
	 */
	private ResultCallback updateDoneCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			dismissProgress();
			Toast.makeText(getApplicationContext(), getString(R.string.card_update_toast), Toast.LENGTH_SHORT).show();
			finish();

		}
	};

	private ResultCallback removeDoneCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			dismissProgress();
			Toast.makeText(getApplicationContext(), getString(R.string.card_remove_toast), Toast.LENGTH_SHORT).show();
			finish();

		}
	};

	/**
	 * The field is cleared only when dismissSafely returns non-null; otherwise it keeps its old
	 * value.
	 */
	private void dismissProgress() {
		if (DialogUtils.dismissSafely(progressDialog) != null) {
			progressDialog = null;
		}
	}

	/**
	 * Always returns false; the callers here ignore the result.
	 */
	private boolean showError(String message) {
		DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.card_failure_title), message, "Okay");
		return false;
	}
}
