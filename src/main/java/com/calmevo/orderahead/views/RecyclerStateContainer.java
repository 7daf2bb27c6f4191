/*
 * Switches between a recycler view and an empty-state container that has an optional refresh
 * button. It tracks the current mode so that repeating the same mode skips visibility changes,
 * while texts, button label and listener are still rewritten on each call. Children are looked up
 * by id, so the inflated layout must contain recycler_view, empty_container and
 * no_activity_refresh_button.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.lib.ViewUtils;

public class RecyclerStateContainer extends LinearLayout {

    private enum ContainerState {SHOWN, EMPTY, EMPTY_BUTTON}

    /**
     * Null until the first show call, so that first call always applies visibilities.
     */
    private ContainerState state;

    public RecyclerStateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setState(ContainerState newState) {
        if (state != newState) {
            int emptyVisibility, recyclerVisibility;
            state = newState;

            // Both empty modes hide the list and show the container; they differ only in the
            // refresh button.
            switch (state) {
                case EMPTY:
                case EMPTY_BUTTON:
                    emptyVisibility = VISIBLE;
                    recyclerVisibility = GONE;
                    break;
                case SHOWN:
                default:
                    emptyVisibility = GONE;
                    recyclerVisibility = VISIBLE;
                    break;
            }

            findViewById(R.id.recycler_view).setVisibility(recyclerVisibility);
            findViewById(R.id.empty_container).setVisibility(emptyVisibility);
            // The button is changed only in the empty modes; in SHOWN it is hidden anyway because
            // its container is GONE.
            if (state != ContainerState.SHOWN) {
                findViewById(R.id.no_activity_refresh_button).setVisibility(state == ContainerState.EMPTY_BUTTON ? VISIBLE : GONE);
            }
        }
    }

    private Button getButton() {
        // Searches only inside empty_container.
        return (Button) ButterKnife.findById(findViewById(R.id.empty_container), R.id.no_activity_refresh_button);
    }

    public void showContent() {
        setState(ContainerState.SHOWN);
    }

    private void setEmptyText(String caption, String body) {
        ViewUtils.setTextByIdOptional(findViewById(R.id.empty_container), R.id.primary_text, caption);
        ViewUtils.setTextByIdOptional(findViewById(R.id.empty_container), R.id.secondary_text, body);
    }

    public void showEmptyWithButton(String caption, String body, String buttonText, View.OnClickListener listener) {
        setState(ContainerState.EMPTY_BUTTON);
        // Texts are set after the state check, so they update even when the mode is unchanged.
        setEmptyText(caption, body);

        Button b = getButton();
        b.setText(buttonText);
        b.setOnClickListener(listener);
    }

    /**
     * Independent of the current mode, so it can run before or after showEmptyWithButton.
     */
    public void styleButton() {
        Button b = getButton();
        b.setBackgroundResource(R.drawable.button_green_custom);
        b.setTextColor(getResources().getColor(android.R.color.white));
    }

    public void showEmpty(String caption, String body) {
        setState(ContainerState.EMPTY);
        setEmptyText(caption, body);
    }

    public RecyclerView getRecylerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }
}
