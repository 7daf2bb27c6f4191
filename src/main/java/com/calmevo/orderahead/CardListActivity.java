/*
 * Lists the session's payment cards. onCreate closes the screen unless signed in, and refresh sets
 * list state 0 and fetches the cards; loadCallback closes the screen when there are none, sets
 * state 1 on failure, or sets state 2, attaches a CardAdapter with click handlers and rebuilds the
 * menu, which is inflated only in state 2. Tapping a row opens CardActivity with that row's
 * position. A long press clones the card, marks it active and sends it as an update, then
 * refetches the cards and reruns onResume to rebind the list.
 */
package com.calmevo.orderahead;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevo.orderahead.app.ActionBarTint;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.app.ViewRenderer;
import com.calmevo.orderahead.activitywrappers.ListStateActivity;
import com.calmevo.orderahead.lib.DialogUtils;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.PaymentCard;

public class CardListActivity extends ListStateActivity {

	/**
	 * Card source from AppServices.getSession(); all fetches and updates in this screen go through
	 * it.
	 */
	private AccountManager cardStore;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null, so the superclass never restores saved state.
		super.onCreate(null);

		if (!ActionBarTint.isSignedIn()) {
			finish();
			return;
		}
		setContentView(R.layout.activity_card_list);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}
		cardStore = AppServices.getSession();
		// refresh does not use its View, so null is passed.
		refresh(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only after a successful load has set state 2; before that this does
		// nothing. Afterwards it closes the screen if no cards remain, or points the adapter at
		// the store's current array and redraws the rows.
		if (getListState() == 2) {
			if (cardStore.hasNoCard()) {
				finish();
			} else {
				ListView itemList = (ListView)findViewById(R.id.shared_view_list);
				((CardAdapter)itemList.getAdapter()).setCards(cardStore.getCards());
				itemList.invalidateViews();
			}
		}
	}

	@Override
	public View createListView(ViewGroup parent) {
		return LayoutInflater.from(this).inflate(R.layout.shared_padded_view_list, parent, false);
	}

	/**
	 * Starts every load in state 0; loadCallback then moves to 1 or 2.
	 */
	public void refresh(View v) {
		setListState(0);
		cardStore.fetchCards(loadCallback);
	}

	private ResultCallback loadCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			if (success) {
				if (cardStore.hasNoCard()) {
					finish();
				} else {
					setListState(2);
					ListView itemList = (ListView)findViewById(R.id.shared_view_list);
					itemList.setAdapter(new CardAdapter(CardListActivity.this, cardStore.getCards()));
					itemList.setOnItemClickListener(itemClickListener);
					itemList.setOnItemLongClickListener(itemLongClickListener);
					// Rebuilds the options menu now that state 2 lets onCreateOptionsMenu inflate
					// it.
					supportInvalidateOptionsMenu();
				}
			} else {
				setListState(1);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
			updateCard(i);
			// Returning true consumes the long press, so the tap handler does not also run.
			return true;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(CardListActivity.this, CardActivity.class);
			// CardActivity reads this value as an index into the session manager's card array.
			intent.putExtra("com.calmevo.orderahead.CARD_POSITION", position);
			startActivity(intent);
		}
	};

	public void updateCard(int position) {
		// The clone is marked active and sent, so the array entry itself is not changed here.
		PaymentCard card = (PaymentCard)cardStore.getCards()[position].clone();
		progressDialog = ProgressDialog.show(CardListActivity.this, "", getString(R.string.card_list_default_progress));
		card.setActive(true);
		cardStore.updateCard(card, updateCallback);
	}

	private ResultCallback updateCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			if (success) {
				// On success the list is fetched again so the rows show the updated state before
				// updateDoneCallback runs.
				cardStore.fetchCards(updateDoneCallback);
			} else {
				dismissProgress();
				showError(getString(R.string.card_update_failure));
			}
		}
	};

	private ResultCallback updateDoneCallback = new ResultCallback() {
		@Override
		public void onResult(boolean success, Object data) {
			dismissProgress();
			Toast.makeText(getApplication(), getString(R.string.card_list_default_toast), Toast.LENGTH_SHORT).show();
			// Calls onResume directly to reuse its state-2 path, which closes the screen when no
			// cards remain or rebinds the adapter to the refetched array.
			onResume();
		}
	};

	private void dismissProgress() {
		if (DialogUtils.dismissSafely(progressDialog) != null) {
			progressDialog = null;
		}
	}

	/**
	 * Always returns false; the caller ignores it.
	 */
	private boolean showError(String message) {
		DialogUtils.showMessage(getSupportFragmentManager(), getString(R.string.card_failure_title), message, "Okay");
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_add_card:
				startActivity(new Intent(this, AddCardActivity.class));
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add-card menu appears only once the cards have loaded, in state 2.
		if (getListState() == 2) {
			getMenuInflater().inflate(R.menu.activity_card_list, menu);
		}
		return true;
	}

	/**
	 * Adapter over a PaymentCard array that onResume can swap with setCards; the array must be
	 * non-null.
	 */
	private class CardAdapter extends BaseAdapter {
		private final Context context;
		private PaymentCard[] cards;

		public void setCards(PaymentCard[] cards) {
			this.cards = cards;
		}

		public CardAdapter(Context context, PaymentCard[] cards) {
			this.context = context;
			this.cards = cards;
		}

		@Override
		public int getCount() {
			return cards.length;
		}

		@Override
		public Object getItem(int position) {
			return cards[position];
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the card id's hashCode, so getId() must not return null.
			return cards[position].getId().hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated only when there is no view to recycle; the holder stored as the
			// tag saves the findViewById lookups on reuse.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_icon_two_line_text_list, parent, false);
				viewHolder.primaryText = (TextView)convertView.findViewById(R.id.primary_text);
				viewHolder.secondaryText = (TextView)convertView.findViewById(R.id.secondary_text);
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			PaymentCard card = (PaymentCard)getItem(position);
			// The row position is passed along with the card to the renderer.
			ViewRenderer.bindCard(viewHolder.primaryText, viewHolder.secondaryText, viewHolder.icon, card, position);
			return convertView;
		}

		private class ViewHolder {
			private TextView primaryText;
			private TextView secondaryText;
			private ImageView icon;
		}
	}
}
