/*
 * Screen for tip defaults, where a ViewPager holds one ListView page per order type and each page
 * shows three option rows. Row 0 is no default, row 1 sends a notification, and row 2 is a default
 * tip with percentage radio buttons and a custom amount field. Every click, radio change, edit or
 * slider move is written straight to the AccountManager session. The adapters then keep the radio
 * group, the custom field and the check boxes in step with what was written. Leaving through Done
 * or Up goes through the inherited runAfterTipCheck, then logs the stored choices and finishes.
 */
package com.calmevo.orderahead;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calmevo.orderahead.activitywrappers.TipModalActivity;
import com.calmevo.orderahead.app.AccountNotifications;
import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.lib.AppUtils;
import com.calmevo.orderahead.lib.ViewUtils;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.views.SlidingTabLayout;
import com.calmevo.orderahead.views.TipSplitView;

public class TipSettingsActivity extends TipModalActivity {
	/**
	 * Binds the three fixed option rows of one order type's page. Row 2 has its own layout and
	 * carries the percentage controls.
	 */
	private class TipOptionsAdapter extends BaseAdapter {
		private final AccountNotifications.TipNotificationType orderType;
		private final AccountManager prefs = AppServices.getSession();
		/**
		 * Held only in memory for this adapter. While it is true, getCheckedRadioId returns the
		 * custom button whatever percent is stored. Choosing any preset clears it.
		 */
		private boolean customAmountSelected = false;
		/**
		 * The page's ListView, used to look up the custom amount field when the keyboard is shown.
		 */
		private ListView listView;

		private class TipRowViewHolder {
			private CheckBox checkBox;
			private TextView primaryText;
		}

		/**
		 * Reacts to the user changing the percentage group. The check boxes are refreshed only
		 * when the stored option actually changes. Preset buttons write their percent at once. The
		 * custom button writes nothing itself, because the amount field's TextWatcher stores the
		 * typed number.
		 */
		private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// picking a percentage also selects the default tip option (2)
				if (prefs.readTipOption(orderType) != 2) {
					prefs.writeTipOption(orderType, 2);

					refreshCheckBoxes((ListView) getListView().findViewById(R.id.tip_settings_list));
				}

				switch (checkedId) {
					case R.id.tip_ten_percent:
						customAmountSelected = false;
						setCustomAmountVisible(radioGroup, false);

						prefs.writeTipPercent(orderType, 10);
						break;
					case R.id.tip_fifteen_percent:
						customAmountSelected = false;
						setCustomAmountVisible(radioGroup, false);

						prefs.writeTipPercent(orderType, 15);
						break;
					case R.id.tip_twenty_percent:
						customAmountSelected = false;
						setCustomAmountVisible(radioGroup, false);

						prefs.writeTipPercent(orderType, 20);
						break;
					case R.id.tip_twenty_five_percent:
						customAmountSelected = false;
						setCustomAmountVisible(radioGroup, false);

						prefs.writeTipPercent(orderType, 25);
						break;
					case R.id.tip_custom:
						customAmountSelected = true;
						setCustomAmountVisible(radioGroup, true);
						showKeyboard();
						break;
				}
			}
		};

		private View getListView() {
			return this.listView;
		}

		public TipOptionsAdapter(AccountNotifications.TipNotificationType orderType, ListView listView) {
			this.orderType = orderType;
			this.listView = listView;
		}

		@Override
		public int getCount() {
			// Only the option rows are counted. Footers added by TipPagerAdapter sit outside this
			// adapter.
			return 3;
		}

		@Override
		public Object getItem(int i) {
			// Rows carry no data object, because their text and check state come from the stored
			// tip option.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			final AccountManager accountManager = AppServices.getSession();
			TipRowViewHolder viewHolder;

			// Two view types are declared, so a recycled view always has the layout its position
			// needs. The holder is kept in the view's tag to avoid repeated lookups.
			if (view == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(TipSettingsActivity.this);
				int layout = getItemViewType(position) == 0 ? R.layout.item_text_with_checkbox_group : R.layout.custom_tip_settings_row;
				view = layoutInflater.inflate(layout, viewGroup, false);

				viewHolder = new TipRowViewHolder();
				viewHolder.primaryText = (TextView) view.findViewById(R.id.primary_text);
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
				view.setTag(viewHolder);
			} else {
				viewHolder = (TipRowViewHolder) view.getTag();
			}

			// Read on every bind, so a rebound row shows the stored option rather than a stale
			// check state.
			int option = accountManager.readTipOption(orderType);

			// options: 0 = no default, 1 = send a notification, 2 = default tip
			switch (position) {
				// Position 0, and any position outside 1 and 2, shows the no-default row.
				default:
					viewHolder.primaryText.setText(R.string.tip_settings_no_default);
					viewHolder.checkBox.setChecked(option == 0);
					break;
				case 1:
					viewHolder.primaryText.setText(R.string.tip_settings_send_notification);
					viewHolder.checkBox.setChecked(option == 1);
					break;
				case 2:
					viewHolder.primaryText.setText(R.string.tip_settings_default_tip);
					viewHolder.checkBox.setChecked(option == 2);

					final RadioGroup percentageGroup = (RadioGroup) view.findViewById(R.id.tip_percentage);

					final EditText amountField = (EditText) view.findViewById(R.id.tip_amount);
					// Shows the stored percent as plain digits, for example 15 becomes "15".
					amountField.setText(String.valueOf(accountManager.readTipPercent(orderType)));

					amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
							// A null event comes from an IME action button and is handled. Only
							// the ACTION_DOWN of a hardware Enter acts, and the matching up event
							// is consumed without acting again.
							if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) return true;
							AppUtils.debugLog(this, "testing: " + shouldShowZeroTipModal());

							runAfterTipCheck(new Runnable() {
								@Override
								public void run() {
									// Empty text never parses in the TextWatcher, so the stored
									// percent is still the last valid number, and that number is
									// put back in the field.
									if (amountField.getText().length() == 0) {
										amountField.setText(String.valueOf(accountManager.readTipPercent(orderType)));
									}

									hideKeyboardFor(amountField);
								}
							});

							return true;
						}
					});

					amountField.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
						}

						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
						}

						@Override
						public void afterTextChanged(Editable editable) {
							int percent;

							try {
								// For example, "18" stores 18. Empty or non-numeric text throws,
								// and the stored percent is left as it was.
								percent = Integer.parseInt(editable.toString());
								accountManager.writeTipPercent(orderType, percent);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					});

					// The radio group is synced only when the default tip is the stored option.
					// Otherwise the group is left as the layout inflates it.
					if (option == 2) {
						updateRadioGroup(2, view);
					}

					// Attached in every case, so tapping a percentage while another option is
					// stored switches the page to option 2.
					percentageGroup.setOnCheckedChangeListener(radioListener);

					view.findViewById(R.id.tip_amount_container).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showKeyboard();
						}
					});
					break;
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the values 0 and 1 returned by getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 2 ? 1 : 0;
		}

		/**
		 * Syncs the percentage group to an option without triggering writes. The listener is
		 * detached first, so check() and clearCheck() do not run radioListener and write prefs.
		 * Any option other than 2 clears the group and hides the custom field. Option 2 checks a
		 * button derived from prefs only when none is checked, then shows the custom field if that
		 * button is the custom one.
		 */
		private void updateRadioGroup(int option, View view) {
			RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.tip_percentage);
			radioGroup.setOnCheckedChangeListener(null);

			if (option != 2) {
				radioGroup.clearCheck();
				setCustomAmountVisible(radioGroup, false);
			} else {
				// -1 means no button in the group is checked.
				if (radioGroup.getCheckedRadioButtonId() == -1) {
					radioGroup.check(getCheckedRadioId());
				}

				if (getCheckedRadioId() == R.id.tip_custom) {
					setCustomAmountVisible(radioGroup, true);
				} else {
					setCustomAmountVisible(radioGroup, false);
				}
			}

			radioGroup.setOnCheckedChangeListener(radioListener);
		}

		/**
		 * Updates the check boxes of the on-screen children in place, without rebinding through
		 * getView. List positions include header views, so the header count is subtracted to get
		 * the row index. For example, with firstVisible 0, lastVisible 5 and no headers, children
		 * 0 to 5 map to rows 0 to 5. Children without a check_box view are skipped.
		 */
		private void refreshCheckBoxes(ListView listView) {
			int firstVisible = listView.getFirstVisiblePosition();
			int headerCount = listView.getHeaderViewsCount();
			int lastVisiblePosition = listView.getLastVisiblePosition();

			int option = prefs.readTipOption(orderType);

			for (int i = firstVisible; i <= lastVisiblePosition; i++) {
				// child views are indexed from the first visible position
				CheckBox checkBox = (CheckBox) listView.getChildAt(i - firstVisible).findViewById(R.id.check_box);

				if (checkBox != null) {
					setCheckedForRow(option, checkBox, i - headerCount);
				}
			}
		}

		/**
		 * Uses the same position-to-option mapping as getView, so refreshed rows agree with
		 * freshly bound ones.
		 */
		private void setCheckedForRow(int option, CheckBox checkBox, int position) {
			switch (position) {
				default:
					checkBox.setChecked(option == 0);
					break;
				case 1:
					checkBox.setChecked(option == 1);
					break;
				case 2:
					checkBox.setChecked(option == 2);
					break;
			}
		}

		/**
		 * Focus is cleared as well, so the field does not keep its cursor after the keyboard
		 * closes.
		 */
		private void hideKeyboardFor(EditText editText) {
			AppUtils.hideKeyboard(TipSettingsActivity.this, editText);
			editText.clearFocus();
		}

		/**
		 * Looks up the first tip_amount field in this page's list and gives it focus and the
		 * keyboard.
		 */
		public void showKeyboard() {
			EditText editText = (EditText) getListView().findViewById(R.id.tip_amount);
			AppUtils.focusAndShowKeyboard(getListView().getContext(), editText);
		}

		/**
		 * The custom amount field and the custom radio button swap visibility, so only one of them
		 * shows at a time. Hiding the field also dismisses its keyboard.
		 */
		private void setCustomAmountVisible(RadioGroup group, boolean visible) {
			if (visible) {
				group.findViewById(R.id.tip_amount_container).setVisibility(View.VISIBLE);
				group.findViewById(R.id.tip_custom).setVisibility(View.GONE);
			} else {
				group.findViewById(R.id.tip_amount_container).setVisibility(View.GONE);
				group.findViewById(R.id.tip_custom).setVisibility(View.VISIBLE);
				hideKeyboardFor((EditText) group.findViewById(R.id.tip_amount));
			}
		}

		/**
		 * Maps the stored percent to a preset button. For example, 15 gives tip_fifteen_percent.
		 * Any percent outside 10, 15, 20 and 25, such as 18, or a custom selection made in this
		 * session, falls back to tip_custom.
		 */
		private int getCheckedRadioId() {
			int checkedId = R.id.tip_custom;

			if (!customAmountSelected) {
				switch (prefs.readTipPercent(orderType)) {
					case 10:
						checkedId = R.id.tip_ten_percent;
						break;
					case 15:
						checkedId = R.id.tip_fifteen_percent;
						break;
					case 20:
						checkedId = R.id.tip_twenty_percent;
						break;
					case 25:
						checkedId = R.id.tip_twenty_five_percent;
						break;
				}
			}

			return checkedId;
		}
	}

	/**
	 * A view pager adapter with one page of tip settings per order type.
	 */
	public class TipPagerAdapter extends PagerAdapter {
		/**
		 * Page order follows this array. Positions index it directly, so a position past its
		 * length throws.
		 */
		private final AccountNotifications.TipNotificationType[] orderTypes;
		private final AccountManager prefs = AppServices.getSession();

		public TipPagerAdapter(AccountNotifications.TipNotificationType[] orderTypes) {
			this.orderTypes = orderTypes;
		}

		@Override
		public int getCount() {
			return orderTypes.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			AccountNotifications.TipNotificationType orderType = getOrderType(position);
			String label = orderType.label;

			return label;
		}

		private AccountNotifications.TipNotificationType getOrderType(int position) {
			return orderTypes[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * The tag is built from the page position through AppUtils.format. The page-change
		 * listener in onCreate later finds the page's ListView with findViewWithTag using this
		 * same tag.
		 */
		public String getPageTag(int position) {
			return AppUtils.format("tip-prep-types%d", position);
		}

		/**
		 * The inflated ListView is both the page view and the key object, which is why
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final AccountNotifications.TipNotificationType orderType = getOrderType(position);

			LayoutInflater layoutInflater = getLayoutInflater();
			final ListView listView = (ListView) layoutInflater.inflate(R.layout.fragment_tip_settings, container, false);
			listView.setTag(getPageTag(position));
			container.addView(listView);

			int padding = listView.getPaddingLeft();
			// Keeps the left padding on the left, right and bottom sides and removes the top
			// padding.
			listView.setPadding(padding, 0, padding, padding);

			// Footers are added after setAdapter, so the ListView wraps this adapter in a
			// HeaderViewListAdapter. That is why the click handler unwraps it before use.
			listView.setAdapter(new TipOptionsAdapter(orderType, listView));
			listView.setFooterDividersEnabled(false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					int headerCount = ((ListView) adapterView).getHeaderViewsCount();
					int clickedPosition = i - headerCount;

					// Clicks on footer rows land at positions 3 and above, and on headers below 0.
					// These are ignored, so only option rows write prefs.
					if (clickedPosition < 0 || clickedPosition > 2) {
						return;
					}

					// The option is stored first, so the radio-group sync and the check-box
					// refresh both read the new value.
					prefs.writeTipOption(orderType, clickedPosition);

					HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) ((ListView) adapterView).getAdapter();
					TipOptionsAdapter adapter = (TipOptionsAdapter) headerViewListAdapter.getWrappedAdapter();
					// The whole list is passed, and findViewById searches its children for the
					// percentage group of row 2.
					adapter.updateRadioGroup(clickedPosition, (ListView) adapterView);
					adapter.refreshCheckBoxes((ListView) adapterView);
				}
			});

			View centeredView = layoutInflater.inflate(R.layout.item_centered_paragraph, listView, false);
			String paragraph;

			// Only pickup pages get the store-split slider. Footers are added in the order slider,
			// divider, paragraph, which sets their order on screen.
			if (orderType == AccountNotifications.TipNotificationType.PICKUP) {
				View tipSplitView = layoutInflater.inflate(R.layout.custom_tip_split_row, listView, false);

				TextView splitTipText = (TextView) tipSplitView.findViewById(R.id.primary_text);
				splitTipText.setText(R.string.tip_settings_default_tip_split);

				final TipSplitView splitView = (TipSplitView) tipSplitView.findViewById(R.id.tip_split_section);
				splitView.setupWithLogoResource(true, false, prefs.readTipStorePercent(orderType), new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// The value percentToProgress returns for the raw slider position is what
						// gets stored as the store's share.
						int percent = splitView.percentToProgress(i);

						prefs.writeTipStorePercent(orderType, percent);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				}, R.drawable.default_merchant_logo);

				listView.addFooterView(tipSplitView);
				paragraph = getString(R.string.tip_settings_pickup_message);
			} else {
				paragraph = getString(R.string.tip_settings_delivery_message);
			}

			View dividerView = layoutInflater.inflate(R.layout.shared_divider, listView, false);
			listView.addFooterView(dividerView);

			ViewUtils.setTextByIdOptional(centeredView, R.id.primary_text, paragraph);
			listView.addFooterView(centeredView);

			return listView;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return o == view;
		}
	}

	/**
	 * Logs the stored choices before finish, while the activity is still running. It is run only
	 * through runAfterTipCheck.
	 */
	private Runnable doneAction = new Runnable() {
		@Override
		public void run() {
			saveTipPreferences();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.ic_activity_title_account);
			actionBar.setElevation(0);
		}

		setContentView(R.layout.activity_tip_settings);

		final ViewPager pager = (ViewPager) findViewById(R.id.tip_settings_pager);
		// Only a pickup page is created, so the tab strip shows a single tab.
		final TipPagerAdapter adapter = new TipPagerAdapter(new AccountNotifications.TipNotificationType[] {
				AccountNotifications.TipNotificationType.PICKUP,
		});
		pager.setAdapter(adapter);

		SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		tabs.setDistributeEvenly(true);

		// The same color is used for the tab indicator and for the tab text.
		final int tabColor = android.support.v4.content.ContextCompat.getColor(this, R.color.font_primary_color);

		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorSource() {
			@Override
			public int getIndicatorColor(int position) {
				return tabColor;
			}
		});

		tabs.setCustomTextColorizer(new SlidingTabLayout.TabTextColorSource() {
			@Override
			public int getTextColor(int position) {
				return tabColor;
			}
		});

		tabs.setViewPager(pager);

		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The page shown before the change. Its tagged list is looked up so the keyboard
			// opened from the page being left is closed before the position is updated.
			private int currentPosition = 0;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				final ListView listView = (ListView) pager.findViewWithTag(adapter.getPageTag(currentPosition));

				if (listView != null) {
					EditText amountField = (EditText) listView.findViewById(R.id.tip_amount);

					if (amountField != null) {
						TipOptionsAdapter tipAdapter;

						// Handles both the bare adapter and the HeaderViewListAdapter wrapper that
						// appears once footers are added.
						if (listView.getAdapter() instanceof TipOptionsAdapter) {
							tipAdapter = (TipOptionsAdapter) listView.getAdapter();
						} else {
							HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
							tipAdapter = (TipOptionsAdapter) headerAdapter.getWrappedAdapter();
						}

						tipAdapter.hideKeyboardFor(amountField);
					}
				}

				currentPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// On API levels below Lollipop, a divider view is inserted directly after the tab strip in
		// the content container.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			LinearLayout container = (LinearLayout) ButterKnife.findById(this, R.id.main_content_view);

			for (int i = 0; i < container.getChildCount(); i++) {
				if (container.getChildAt(i) == tabs) {
					LayoutInflater inflater = LayoutInflater.from(this);
					View dividerView = inflater.inflate(R.layout.shared_divider, container, false);
					container.addView(dividerView, i+1);
					break;
				}
			}
		}

		// Called after setContentView, so the inherited modal setup runs with the layout already
		// in place.
		initTipModal();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppEventTracker.trackEvent("tips_preferences_viewed");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu layout is shared with the pickup-time screen. Its activity_done item is handled
		// below.
		getMenuInflater().inflate(R.menu.activity_pickup_time, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// Done and the Up arrow both save and close only after the inherited zero-tip check
			// has run.
			case R.id.activity_done:
			case android.R.id.home:
				runAfterTipCheck(doneAction);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * True only when the delivery type stores option 2 with a zero percent. Any other option or
	 * percent skips the modal.
	 */
	@Override
	protected boolean shouldShowZeroTipModal() {
		AccountManager accountManager = AppServices.getSession();

		// default tip option (2) with a zero percentage
		return accountManager.readTipOption(AccountNotifications.TipNotificationType.DELIVERY) == 2 &&
				accountManager.readTipPercent(AccountNotifications.TipNotificationType.DELIVERY) == 0;
	}

	@Override
	protected String getViewedEventName() {
		return "zero_tip_modal_preferences_viewed";
	}

	@Override
	protected String getAcceptedEventName() {
		return "zero_tip_modal_preferences_accepted";
	}

	/**
	 * Turns a stored option into the name sent to analytics. Option 1 is reported as "later", and
	 * any unknown value as "no_default".
	 */
	private String tipSelectionName(int option) {
		String optionName;

		switch (option) {
			case 0:
				optionName = "no_default";
				break;
			case 2:
				optionName = "default";
				break;
			case 1:
				optionName = "later";
				break;
			default:
				optionName = "no_default";
				break;
		}

		return optionName;
	}

	/**
	 * Reads both order types plus the pickup store share and sends them as a single tracked event.
	 */
	private void saveTipPreferences() {
		AccountManager prefs = AppServices.getSession();

		String deliveryTipSelection = tipSelectionName(prefs.readTipOption(AccountNotifications.TipNotificationType.DELIVERY));
		String pickupTipSelection = tipSelectionName(prefs.readTipOption(AccountNotifications.TipNotificationType.PICKUP));
		int deliveryTipValue = prefs.readTipPercent(AccountNotifications.TipNotificationType.DELIVERY);
		int pickupTipValue = prefs.readTipPercent(AccountNotifications.TipNotificationType.PICKUP);
		int pickupTipPercentToStore = prefs.readTipStorePercent(AccountNotifications.TipNotificationType.PICKUP);

		AppEventTracker.trackEvent("tips_preferences_saved", new com.segment.analytics.Properties()
			.putValue("delivery_tip_selection", deliveryTipSelection)
			.putValue("pickup_tip_selection", pickupTipSelection)
			.putValue("delivery_tip_percentage", deliveryTipValue)
			.putValue("pickup_tip_percentage", pickupTipValue)
			.putValue("pickup_tip_percent_to_store", pickupTipPercentToStore)
		);
	}
}
