package com.calmevo.orderahead.views;

import android.app.SearchManager;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.StoreListActivity;
import com.calmevo.orderahead.StoreSearchProvider;
import com.calmevo.orderahead.activitywrappers.OrderAheadActivity;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.lib.DateTimeUtils;
import com.squareup.otto.Subscribe;

/**
 * The home screen's search form: query, address and ready time. It shows the shared search when
 * one is applied; while the user searches, edits go to a draft copy that is taken over only on
 * submit.
 */
public class SearchSectionView extends LinearLayout {

    private final EditText queryField;
    private final TextView addressField;
    private final TextView timeField;

    // The screen's search, given by setSearchData
    private StoreListActivity.SearchParams sharedSearch;
    // The search shown: the shared one, or the draft while editing
    private StoreListActivity.SearchParams shownSearch;
    private StoreListActivity.SearchParams draftSearch;

    public SearchSectionView(Context context) {
        this(context, null);
    }

    public SearchSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        AutoCompleteTextView query = new AutoCompleteTextView(context);
        queryField = query;
        queryField.setSingleLine(true);
        queryField.setInputType(InputType.TYPE_CLASS_TEXT);
        queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryField.setHint(R.string.store_list_search_hint);
        addView(queryField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Earlier queries, kept by StoreSearchProvider, are offered while typing
        SimpleCursorAdapter suggestions = new SimpleCursorAdapter(context,
                android.R.layout.simple_dropdown_item_1line, null,
                new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0);
        suggestions.setFilterQueryProvider(constraint -> context.getContentResolver().query(
                StoreSearchProvider.getSuggestionsUri(), null, null,
                new String[] {constraint == null ? "" : constraint.toString()}, null));
        suggestions.setCursorToStringConverter(cursor -> cursor.getString(
                cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        query.setAdapter(suggestions);
        query.setThreshold(1);

        addressField = createRow(context);
        timeField = createRow(context);

        // Tapping the query while the search is not edited starts the search
        queryField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (draftSearch == null) {
                    getActivity().startSearch();
                }
            }
        });
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    getActivity().submitSearch();
                }
                return true;
            }
        });
        addressField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openAddressSearch(v);
            }
        });
        timeField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().openDatePicker(v);
            }
        });

        setEditing(false);

        // Address and time changes of the shown search arrive as bus events
        if (context instanceof OrderAheadActivity) {
            ((OrderAheadActivity) context).register(this);
        }
    }

    private TextView createRow(Context context) {
        TextView row = new TextView(context);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setSingleLine(true);
        row.setClickable(true);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private StoreListActivity getActivity() {
        return (StoreListActivity) getContext();
    }

    /**
     * Sets the shared search the form starts with.
     */
    public void setSearchData(StoreListActivity.SearchParams search) {
        sharedSearch = search;
        setSearch(search);
    }

    /**
     * Shows the given search, dropping any draft.
     */
    public void setSearch(StoreListActivity.SearchParams search) {
        draftSearch = null;
        setEditing(false);
        show(search);
    }

    /**
     * Starts editing a draft copy of the given search.
     */
    public void startEditing(StoreListActivity.SearchParams search) {
        draftSearch = new StoreListActivity.SearchParams();
        draftSearch.copyFrom(search);
        show(draftSearch);
        setEditing(true);
    }

    /**
     * Drops the draft and shows the given search again.
     */
    public void restoreSearch(StoreListActivity.SearchParams search) {
        setSearch(search);
    }

    /**
     * The search as entered: the draft with the typed query.
     */
    public StoreListActivity.SearchParams getEnteredSearch() {
        StoreListActivity.SearchParams entered = getProtoTypeSearchData();
        entered.query = queryField.getText().toString();
        return entered;
    }

    /**
     * The search being edited (the draft while editing).
     */
    public StoreListActivity.SearchParams getProtoTypeSearchData() {
        return draftSearch != null ? draftSearch : shownSearch;
    }

    @Subscribe
    public void searchChanged(ArgumentHolders.SearchAddressChangedHolder holder) {
        onSearchChanged(holder.searchRequest);
    }

    @Subscribe
    public void searchTimeChanged(ArgumentHolders.SearchTimeChangedHolder holder) {
        onSearchChanged(holder.searchRequest);
    }

    private void onSearchChanged(StoreListActivity.SearchParams search) {
        if (search == sharedSearch && draftSearch != null) {
            // While editing, the shared search only changes when the entered search is submitted
            // into it: editing ends and the form shows it.
            setSearch(search);
        } else if (search == shownSearch) {
            showAddressAndTime();
        }
    }

    private void show(StoreListActivity.SearchParams search) {
        shownSearch = search;
        queryField.setText(search.query);
        showAddressAndTime();
    }

    private void showAddressAndTime() {
        // Shown while editing, or while a search or filter is applied
        setVisibility(draftSearch != null || !shownSearch.isEmpty() ? VISIBLE : GONE);

        addressField.setText(shownSearch.getAddressText());
        addressField.setHint(shownSearch.getAddressHint());

        if (shownSearch.readyTime == null) {
            timeField.setText(R.string.search_section_asap);
        } else {
            String format = DateTimeUtils.isToday(shownSearch.readyTime) ? "h:mm a" : "EEE h:mm a";
            timeField.setText(getContext().getString(R.string.search_section_by) + " "
                    + DateTimeUtils.formatCalendar(shownSearch.readyTime, format));
        }
    }

    /**
     * The query can be typed into only while editing; otherwise a tap on it starts the search.
     */
    private void setEditing(boolean editing) {
        queryField.setFocusable(editing);
        queryField.setFocusableInTouchMode(editing);
        queryField.setCursorVisible(editing);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (editing) {
            queryField.requestFocus();
            queryField.setSelection(queryField.getText().length());
            if (imm != null) {
                imm.showSoftInput(queryField, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            queryField.clearFocus();
            if (imm != null) {
                imm.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
            }
        }
    }
}
