/*
 * Static helpers for Android views: alpha, height and background setting; text, colour and image
 * updates found by id; view recycling with tags; a click counter; dividers shown only before
 * Lollipop; bitmap rendering and scaling; multi-colour text; and a parallax scroll effect. The
 * methods work on their own, except that focusFirstEmpty hands off to AppUtils keyboard helpers,
 * and addDivider uses addViewAfter, setViewHeight and AppUtils.dpToPx. Most calls must run on the
 * UI thread, because they touch views directly.
 */
package com.calmevo.orderahead.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.views.ObservableScrollView;

public class ViewUtils {

    @SuppressLint("NewApi")
    public static void setViewAlpha(View view, Float alpha) {
        // Below Honeycomb there's no setAlpha, so a zero-length AlphaAnimation from 1.0 with
        // fillAfter holds the view at the target alpha.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation animation = new AlphaAnimation(1.0f, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    public static void setViewHeight(View view, int height) {
        // The view must already have layout parameters, normally from its parent; the height is in
        // pixels.
        LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static String getTextById(Activity activity, int id) {
        return getText(activity.findViewById(id));
    }

    public static String getText(View textView) {
        // A null view gives ""; a view that isn't a TextView throws ClassCastException.
        return textView == null ? "" : ((TextView) textView).getText().toString();
    }

    private static void setTextIfPresent(TextView view, String text, boolean checkForErrors) {
        // With checkForErrors true, a null view is skipped; with false, the text is written
        // unconditionally.
        if (!checkForErrors || view != null)
            view.setText(text);
    }

    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

    public static void setTextById(View view, int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        // Passes true, so an id that isn't found is ignored instead of throwing.
        setTextIfPresent(textView, text, true);
    }

    public static void setTextByIdOptional(View view, int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        setTextIfPresent(textView, text, true);
    }

    public static void setActivityTextById(Activity activity, int id, String text) {
        TextView textView = (TextView) activity.findViewById(id);
        // No null check is made, so an id missing from the activity throws NullPointerException.
        textView.setText(text);
    }

    public static void setTextColorById(View parent, int id, int colorId) {
        TextView textView = (TextView) parent.findViewById(id);
        // The third argument is a color resource id, resolved to a color value before
        // setTextColor.
        textView.setTextColor(ContextCompat.getColor(parent.getContext(), colorId));
    }

    public static void setImageResById(View parent, int id, int drawableId) {
        ImageView imageView = (ImageView) parent.findViewById(id);
        // The drawable is loaded from the resource id through the parent's context.
        imageView.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), drawableId));
    }

    public static void setEndDrawable(TextView view, Drawable drawable) {
        // Only the end (right) slot is set; the other three compound drawables are cleared to
        // null.
        view.setCompoundDrawablesWithIntrinsicBounds(null,
                null, drawable, null);
    }

    public static void scrollToView(final ScrollView scrollView,
                                    final EditText editText)
    {
        editText.requestFocus();
        // Scrolls 400 ms later, after the focus request. getTop is relative to the field's direct
        // parent, so the offset lines up only when that parent is the scroll view's content.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, editText.getTop());
            }
        }, 400L);
    }

    public interface TagFactory {
        Object createTag(View view);
    }

    public static View inflateWithTag(Context context, TagFactory tagFactory, View view,
                                      ViewGroup parent, int layoutId)
    {
        // A non-null view is reused as it is, so the tag is created only once, at first inflation.
        // attachToRoot is false, so the caller is left to add the view to its parent.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutId, parent, false);
            view.setTag(tagFactory.createTag(view));
        }
        return view;
    }

    public static class ClickCounter {
        private int clickCount = 0;

        /**
         * Replaces any existing click listener on the view. The runnable fires once, on the click
         * that makes the count equal target, and never again, because the count keeps rising; a
         * target below 1 never fires.
         */
        public ClickCounter(View view, final Runnable runnable, final int target) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCount++;
                    if (clickCount == target) runnable.run();
                }
            });
        }
    }

    public static void addViewAfter(View anchor, View view) {
        ViewGroup parent = (ViewGroup) anchor.getParent();
        // The anchor must already sit in a ViewGroup; the new view goes directly after it.
        parent.addView(view, parent.indexOfChild(anchor) + 1);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void addDivider(View view) {
        // Adds a divider only before Lollipop. Its height is 0.5 dp rounded, so at densities 1.0,
        // 1.5 and 2.0 the dpToPx rounding gives 1 pixel.
        if (!isLollipop()) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            View divider = inflater.inflate(R.layout.shared_divider, null, false);
            ViewUtils.addViewAfter(view, divider);
            ViewUtils.setViewHeight(divider, (int) AppUtils.dpToPx(0.5f));
        }
    }

    public static Bitmap scaleBitmapForNotification(Context context, Bitmap bitmap) {
        // Scales to the system's large-icon size without filtering; before Honeycomb, the bitmap
        // is returned as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Resources res = context.getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        } else {
            return bitmap;
        }
    }

    public static android.graphics.Bitmap viewToBitmap(View view){
        // Replaces the layout params with WRAP_CONTENT and measures with UNSPECIFIED, so the view
        // takes its natural size. It then lays out at that size before drawing. A view that
        // measures zero wide or high makes createBitmap throw IllegalArgumentException.
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        int spec = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    public static android.graphics.Bitmap scaleDrawable(Drawable image, double scaleFactor) {
        // The drawable must be a BitmapDrawable. Sizes are truncated; for example, 101×60 scaled
        // by 0.5 gives 50×30.
        android.graphics.Bitmap bitmapOrig = ((BitmapDrawable)image).getBitmap();
        int width = (int) (bitmapOrig.getWidth() * scaleFactor);
        int height = (int) (bitmapOrig.getHeight() * scaleFactor);
        return android.graphics.Bitmap.createScaledBitmap(bitmapOrig, width, height, true);
    }

    public static void focusFirstEmpty(EditText... fields) {
        // Focuses the first field with no text; if none is empty, the first field is used, so at
        // least one field must be passed.
        for (EditText field : fields)
            if (field.getText().length() == 0) {
                AppUtils.focusAndShowKeyboardFor(field);
                return;
            }
        AppUtils.focusAndShowKeyboardFor(fields[0]);
    }

    public static Spannable buildColoredText(Context context, String part1, int colorId1,
                                             String part2, int colorId2,
                                             String part3, int colorId3)
    {
        // The three spans cover consecutive ranges; for example, parts "Ab", "c" and "de" get
        // [0,2), [2,3) and [3,5).
        Spannable spannable = new SpannableString(part1 + part2 + part3);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorId1)),
                0, part1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorId2)),
                part1.length(), part1.length() + part2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorId3)),
                part1.length() + part2.length(), part1.length() + part2.length() + part3.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void parallaxImage(ObservableScrollView scrollView,
                                     final ImageView imageView,
                                     final float factor)
    {
        // The starting matrix is copied once. Each scroll rebuilds from that copy, so translations
        // don't pile up: at scrollY 200 and factor 0.5, the image sits 100 px lower than its base.
        final Matrix baseMatrix = new Matrix(imageView.getImageMatrix());
        scrollView.addScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScroll(ObservableScrollView view, int x, int y, int oldX, int oldY) {
                Matrix matrix = new Matrix(baseMatrix);
                matrix.postTranslate(0, view.getScrollY() * factor);
                imageView.setImageMatrix(matrix);
            }
        });
    }
}
