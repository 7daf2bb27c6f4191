/*
 * Swaps the content of a LinearLayout, usually the activity's main_content_container, among
 * loading, list, empty and no-activity views. A StateViewFactory builds each view, and
 * DefaultStateViews inflates fixed layouts through StateLayouts. showState clears the container
 * and adds the single view chosen by an int state code. setContentText fills the primary and
 * secondary text views inside that same container.
 */
package com.calmevo.orderahead.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.ViewUtils;

public class StateViews {

    public interface StateViewFactory {
        View getLoadingView(ViewGroup emptyView);
        View getListView(ViewGroup emptyView);
        View getEmptyView(ViewGroup emptyView);
        View getNoActivityView(ViewGroup emptyView);

        /**
         * Each helper inflates with attachToRoot false, so the container supplies layout params
         * but the view is not added; showState adds it.
         */
        class StateLayouts {
            public static View inflateLoading(Context c, ViewGroup container) {
                return LayoutInflater.from(c).inflate(R.layout.state_loading, container, false);
            }

            public static View inflateList(Context c, ViewGroup container) {
                return LayoutInflater.from(c).inflate(R.layout.shared_view_list, container, false);
            }

            public static View inflateEmpty(Context c, ViewGroup container) {
                return LayoutInflater.from(c).inflate(R.layout.state_empty, container, false);
            }

            public static View inflateNoActivity(Context c, ViewGroup container) {
                return LayoutInflater.from(c).inflate(R.layout.state_no_activity, container, false);
            }
        }
    }

    public static void setPrimaryAndSecondary(LinearLayout container, String primary, String secondary) {
        // Looks up the views by id inside container, so the layout shown must contain primary_text
        // and secondary_text.
        ViewUtils.setTextById(container, R.id.primary_text, primary);
        ViewUtils.setTextById(container, R.id.secondary_text, secondary);
    }

    public static void setContentText(Activity activity,String primary, String secondary) {
        LinearLayout container = ButterKnife.findById(activity, R.id.main_content_container);

        // Does nothing when the activity has no main_content_container.
        if (container != null) {
            setPrimaryAndSecondary(container, primary, secondary);
        }
    }

    /**
     * Removes every child first, so only one state view is shown at a time. Codes are 0 loading, 1
     * no-activity, 2 list and 3 empty. Any other code adds a blank View, which leaves the
     * container empty. A null root does nothing.
     */
    public static void showState(LinearLayout root, StateViewFactory factory, int stateType) {
        if (root != null) {
            root.removeAllViews();

            View newView;

            switch(stateType) {
                case 0:
                    newView = factory.getLoadingView(root);
                    break;
                case 2:
                    newView = factory.getListView(root);
                    break;
                case 1:
                    newView = factory.getNoActivityView(root);
                    break;
                case 3:
                    newView = factory.getEmptyView(root);
                    break;
                default:
                    newView = new View(root.getContext());
                    break;
            }

            root.addView(newView);
        }
    }

    public static void showStateIn(Activity activity, StateViewFactory factory, int stateType) {
        // findViewById returns null when the id is absent, and showState then does nothing.
        LinearLayout root = (LinearLayout) activity.findViewById(R.id.main_content_container);
        StateViews.showState(root, factory, stateType);
    }

    /**
     * Inflates with the Context given to the constructor, not the container's own context.
     */
    public static class DefaultStateViews implements StateViewFactory {
        protected Context context;

        public DefaultStateViews(Context context) {
            this.context = context;
        }

        @Override
        public View getLoadingView(ViewGroup emptyView) {
            return StateLayouts.inflateLoading(context, emptyView);
        }

        @Override
        public View getListView(ViewGroup emptyView) {
            return StateLayouts.inflateList(context, emptyView);
        }

        @Override
        public View getEmptyView(ViewGroup emptyView) {
            return StateLayouts.inflateEmpty(context, emptyView);
        }

        @Override
        public View getNoActivityView(ViewGroup emptyView) {
            return StateLayouts.inflateNoActivity(context, emptyView);
        }
    }
}
