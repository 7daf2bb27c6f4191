/*
 * Picks action bar and status bar colours from the shared bag's group-order state and applies them
 * to an activity, optionally faded by an alpha value. It also offers static checks on the bag and
 * session held by AppServices. Every style method ends in styleActionBarForOrder, which chooses a
 * colour pair and hands it to applyActionBarColors.
 */
package com.calmevo.orderahead.app;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.model.Bag;

public class ActionBarTint {
    /**
     * Supplies the fade factor for the action bar colour and an optional view that gets the same
     * alpha, so the two stay in step.
     */
    public interface AlphaSource {
        float getAlpha();
        View getTargetView();
    }

    /**
     * hasStore runs first, so getItemCount is only reached once the bag and its store are
     * non-null.
     */
    public static boolean hasCartItems() {
        return hasStore() && AppServices.getBag().getItemCount() > 0;
    }

    public static boolean hasStore() {
        return AppServices.getBag() != null && AppServices.getBag().getStore() != null;
    }

    public static boolean hasCurrentGroup() {
        return AppServices.getBag() != null && AppServices.getBag().getGroup() != null;
    }

    public static boolean isSignedIn() {
        return AppServices.getSession() != null && AppServices.getSession().isLoggedIn();
    }

    /**
     * True only for a signed-in session whose hasCards check also passes.
     */
    public static boolean isAccountVerified() {
        return isSignedIn() && AppServices.getSession().hasCards();
    }

    public static void styleActionBar(AppCompatActivity activity) {
        styleActionBarWithAlpha(activity, null);
    }

    public static void styleActionBarWithAlpha(AppCompatActivity activity, AlphaSource alphaSource) {
        styleActionBarForOrder(activity, alphaSource, true);
    }

    /**
     * The locked-participant test must come before the plain participant test; otherwise locked
     * group orders would fall into the ordinary group palette.
     */
    public static void styleActionBarForOrder(AppCompatActivity activity, AlphaSource alphaSource, boolean includeStatusBar) {
        if (AppServices.getBag().getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT && AppServices.getBag().isGroupLocked()) {
            applyActionBarColors(activity, R.color.oa_ab_group_done, R.color.oa_ab_group_done_dark, alphaSource, includeStatusBar);
        } else if (AppServices.getBag().getGroupRole() == Bag.OrderType.GROUP_PARTICIPANT) {
            applyActionBarColors(activity, R.color.oa_ab_group, R.color.oa_ab_group_dark, alphaSource, includeStatusBar);
        } else {
            applyActionBarColors(activity, R.color.oa_ab_standard, R.color.oa_ab_standard_dark, alphaSource, includeStatusBar);
        }
    }

    public static void styleActionBarNoStatus(AppCompatActivity activity, AlphaSource alphaSource) {
        styleActionBarForOrder(activity, alphaSource, false);
    }

    /**
     * Alpha applies only to the action bar and target view; the status bar colour is always used
     * as resolved, and only when includeStatusBar is true.
     */
    private static void applyActionBarColors(AppCompatActivity activity, int actionBarColor, int statusBarColor, AlphaSource alphaSource, boolean includeStatusBar) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            int resolvedColor = ContextCompat.getColor(activity, actionBarColor);
            if (alphaSource != null) {
                float alpha = alphaSource.getAlpha();
                resolvedColor = blendAlpha(resolvedColor, alpha);
                View targetView = alphaSource.getTargetView();
                if (targetView != null) {
                    targetView.setAlpha(alpha);
                }
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(resolvedColor));
        }

        int resolvedStatusColor = ContextCompat.getColor(activity, statusBarColor);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (includeStatusBar && Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(resolvedStatusColor);
        }
    }

    // Replaces the color's alpha channel with the given alpha; a zero alpha yields 0.
    private static int blendAlpha(int color, float alpha) {
        if (alpha == 0) {
            return 0;
        }
        int colorAlpha = color & 0xFF000000;
        // For colour 0xFF336699 and alpha 0.5, round(127.5) gives 128, so the result is
        // 0x80336699; int wrap-around keeps the subtraction correct even though the alpha mask is
        // negative.
        int blendedAlpha = Math.round(0xFF * alpha) << 24;
        return color - colorAlpha + blendedAlpha;
    }
}
