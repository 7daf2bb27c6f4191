package com.calmevo.orderahead.activitywrappers;

import android.view.View;
import android.view.ViewGroup;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.StateViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen whose main_content_container shows one of four states: 0 loading, 1 failed (retry), 2 the
 * list, 3 empty. The views come from the overridable create*View factories.
 */
public class ListStateActivity extends OrderAheadActivity {

    // -1 until a state is shown
    protected int listState = -1;

    // Views of main_content_container kept above the state view when the state changes
    private final List<View> stateViews = new ArrayList<>();

    private final StateViews.StateViewFactory stateViewFactory = new StateViews.StateViewFactory() {
        @Override
        public View getLoadingView(ViewGroup emptyView) {
            return createLoadingView(emptyView);
        }

        @Override
        public View getListView(ViewGroup emptyView) {
            return createListView(emptyView);
        }

        @Override
        public View getEmptyView(ViewGroup emptyView) {
            return createEmptyView(emptyView);
        }

        @Override
        public View getNoActivityView(ViewGroup emptyView) {
            return createNoActivityView(emptyView);
        }
    };

    public View createLoadingView(ViewGroup parent) {
        return StateViews.StateViewFactory.StateLayouts.inflateLoading(this, parent);
    }

    public View createListView(ViewGroup parent) {
        return StateViews.StateViewFactory.StateLayouts.inflateList(this, parent);
    }

    public View createEmptyView(ViewGroup parent) {
        return StateViews.StateViewFactory.StateLayouts.inflateEmpty(this, parent);
    }

    public View createNoActivityView(ViewGroup parent) {
        return StateViews.StateViewFactory.StateLayouts.inflateNoActivity(this, parent);
    }

    /**
     * Shows the given state; the views are only rebuilt when the state changes.
     */
    public void setListState(int state) {
        if (state != listState) {
            resetListState(state);
        }
    }

    /**
     * Shows the given state with new views even when it is already shown (e.g. a fresh list).
     */
    public void resetListState(int state) {
        listState = state;
        StateViews.showStateIn(this, stateViewFactory, state);

        // The state change removed every child of the container; registered views that were
        // among them go back on top.
        ViewGroup container = (ViewGroup) findViewById(R.id.main_content_container);
        if (container != null) {
            int index = 0;
            for (View view : stateViews) {
                if (view.getParent() == null) {
                    container.addView(view, index++);
                }
            }
        }
    }

    public int getListState() {
        return listState;
    }

    /**
     * Forgets the shown state, so the next set shows its views.
     */
    public void initListState() {
        listState = -1;
    }

    public void setViewState(int state) {
        setListState(state);
    }

    public int getViewState() {
        return getListState();
    }

    public void setState(int state) {
        setListState(state);
    }

    public int getState() {
        return getListState();
    }

    /**
     * Sets the title and subtitle of the empty state (state 3).
     */
    public void setEmptyText(String title, String subtitle) {
        StateViews.setContentText(this, title, subtitle);
    }

    public void setEmptyMessage(String title, String subtitle) {
        setEmptyText(title, subtitle);
    }

    public void showEmptyMessage(String title, String subtitle) {
        setEmptyText(title, subtitle);
    }

    /**
     * Registers a view that stays in place across state changes.
     */
    public void registerStateView(View view) {
        stateViews.add(view);
    }
}
