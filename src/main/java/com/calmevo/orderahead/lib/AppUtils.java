/*
 * Static helpers used across the app for money, phone, date and duration text, unit conversion,
 * JSON and hashing, map URLs, soft keyboard control, clipboard access, jdeferred delivery, and
 * decoding prefixed check codes. Most methods are stateless and stand alone. Some build on each
 * other: phone checks call digitsOnly; the date formatters all go through parseCalendar and then
 * formatCalendar; check codes go through stripCheckPrefix and then computeCheckValue. Pixel
 * conversions and clipboard access read the running application's resources and services, so they
 * need the app to be initialised first. Debug logging is a no-op because isDebugEnabled always
 * returns false.
 */
package com.calmevo.orderahead.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.app.AppServices;
import com.calmevo.orderahead.model.Store;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.jdeferred.Deferred;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public interface Mapper<T, K> {
        K map(T i);
    }

    public interface Stringifier<T> {
        String stringify(T i);
    }

    public interface Combiner<T> {
        T combine(T acc, T v);
    }

    /**
     * Boolean conjunction for fold; a null operand throws NullPointerException when it is unboxed.
     */
    public static Combiner<Boolean> AND = new Combiner<Boolean>() {
        @Override
        public Boolean combine(Boolean a, Boolean b) {
            return a && b;
        }
    };

    public static void debugLog(Object o, String message) {
        if (isDebugEnabled()) {
            Log.i(o.getClass().getSimpleName(), message);
        }
    }

    public static void debugLogFormatted(Object o, String format, Object... args) {
        if (isDebugEnabled()) {
            debugLog(o, format(format, args));
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    public static String formatResource(int resourceId, Object... args) {
        return format(AppServices.getStringById(resourceId), args);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Divides by 100.0 so that integer division doesn't drop the cents; for example, 1234 becomes
     * "12.34", and 5 becomes "0.05".
     */
    public static String formatCents(int cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    public static String formatDollars(int cents) {
        return "$" + formatCents(cents);
    }

    public static String formatPrice(int cents) {
        // The double quotient equals the integer quotient only for whole dollars, so 500 gives
        // "$5", while 550 gives 5.5 against 5 and falls through to "$5.50".
        return (cents / 100.0) == (cents / 100) ?
                "$" + (cents / 100) :
                formatDollars(cents);
    }

    public static String digitsOnly(String s) {
        return s.replaceAll("[^\\d]","");
    }

    public static double metersToMiles(double meters) {
        // Uses 1609.344 metres per statute mile; milesToMeters multiplies by the same factor, so
        // the two calls invert each other.
        return meters / 1609.344;
    }

    public static double milesToMeters(double miles) {
        return miles * 1609.344;
    }

    public static double milesToNauticalMiles(double miles) {
        return miles * .868976;
    }

    public static double milesToDegrees(double miles) {
        // One nautical mile spans one minute of arc, so dividing nautical miles by 60 gives
        // degrees; for example, 10 miles is about 8.69 nautical miles, or about 0.145 degrees.
        return milesToNauticalMiles(miles) / 60;
    }

    public static double roundTo(double value, int decimalPlaces) {
        // Scales, rounds half up, then scales back; for example, roundTo(3.14159, 2) gives
        // round(314.159) = 314, which then becomes 3.14.
        return Math.round(value * Math.pow(10,decimalPlaces))/Math.pow(10,decimalPlaces);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    private static String formatPhoneDigits(String s) {
        // Only exactly ten digits get the (xxx) xxx-xxxx layout; any other length, including
        // numbers with a leading 1, is returned as bare digits.
        if (s.length() == 10) {
            return "(" + s.substring(0, 3) + ") " + s.substring(3, 6) + "-" + s.substring(6, 10);
        } else {
            return s;
        }
    }

    public static String formatPhoneNumber(String s) {
        return formatPhoneDigits(digitsOnly(s));
    }

    public static String formatAddress(Address address) {
        return address.getThoroughfare() != null ?
                address.getAddressLine(0) + " " + address.getAddressLine(1) :
                address.getAddressLine(0);
    }

    public static Calendar parseCalendar(String date, String inputFormat) {
        // The calendar starts at the current time and keeps it if parsing fails, so bad input
        // yields "now" and not an exception.
        Calendar calendar = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat(inputFormat, Locale.US);
        try {
            calendar.setTime(df.parse(date));
        } catch (ParseException ignored) {}
        return calendar;
    }

    public static boolean isValidPhone(String phone) {
        // Counts digits only, so "(555) 123-4567" passes, and so does any string with more than
        // ten digits.
        return digitsOnly(phone).length() >= 10;
    }

    private static String formatCalendar(Calendar calendar, String outputFormat) {
        return new SimpleDateFormat(outputFormat, Locale.US).format(calendar.getTime());
    }

    public static String reformatDate(String date, String inputFormat, String outputFormat) {
        return formatCalendar(parseCalendar(date, inputFormat), outputFormat);
    }

    public static String formatIsoDate(String date, String outputFormat) {
        // The pattern expects a numeric zone offset such as +0000 after the seconds; input that
        // doesn't parse formats as the current time, through parseCalendar.
        return reformatDate(date, "yyyy-MM-dd'T'HH:mm:ssZ", outputFormat);
    }

    public static String formatShortDate(String iso8601) {
        return formatIsoDate(iso8601, "M/d/yy");
    }

    public static String formatMonthYear(String iso8601) {
        return formatIsoDate(iso8601, "MMMM yyyy");
    }

    // Upper-cases a leading letter and each letter that directly follows whitespace.
    public static String capitalizeWords(String words) {
        // Only letters are raised, but any non-space character clears the flag; so "3rd st"
        // becomes "3rd St", because '3' ends the word start before 'r'.
        char[] chars = words.toCharArray();
        boolean afterSpace = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                afterSpace = true;
            } else {
                if (afterSpace && Character.isLetter(chars[i])) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                afterSpace = false;
            }
        }
        return String.valueOf(chars);
    }

    public static String capitalizeFirst(String word) {
        if (!isEmpty(word)) {
            char[] chars = word.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            return String.valueOf(chars);
        } else {
            return word;
        }
    }

    public static String decapitalizeFirst(String word) {
        if (!isEmpty(word)) {
            char[] chars = word.toCharArray();
            chars[0] = Character.toLowerCase(chars[0]);
            return String.valueOf(chars);
        } else {
            return word;
        }
    }
    
    public static float distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * Rounds @param dist to one decimal place, with a minimum of 0.1.
     */
    public static double roundToTenth(double dist) {
        // The floor applies before rounding, so 0.04 returns 0.1; above it, 1.26 becomes
        // round(12.6) = 13 and then 1.3.
        return dist < .1 ? .1 : Math.round(dist * 10) / 10.0;
    }

    public static Location createLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static String urlEncode(String s) {
        try {
            // If UTF-8 isn't supported the input is returned unencoded.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        return s;
    }

    public static JSONObject parseJsonObject(String jsonString) {
        JSONObject obj;
        try {
            // Construction goes through the instrumentation wrapper; malformed or null-rejecting
            // input yields an empty object instead of throwing.
            obj = JSONObjectInstrumentation.init(jsonString);
        } catch (JSONException e) {
            obj = new JSONObject();
        }
        return obj;
    }

    public static String pluralize(int n, String word) {
        // Any count other than exactly 1 takes an "s", so 0 gives "minutes".
        return word + (n != 1 ? "s" : "");
    }

    public static boolean parseBoolean(String s) {
        if (s == null) return false;
        // A non-null string must have at least one character, since the first one is read; values
        // starting with t, 1 or y, in any case, are true.
        char startChar = s.toLowerCase().charAt(0);
        return (startChar == 't' || startChar == '1' || startChar == 'y');
    }

    public static boolean isNotEmpty(CharSequence str) {
        return str != null && str.length() > 0;
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String formatDuration(int minutes, int deviation) {
        // With a deviation, the range is pluralised by its upper bound; for example, (10, 5) gives
        // "10 - 15 minutes".
        return deviation == 0 ? formatMinutes(minutes) :
                minutes + " - " + (minutes + deviation) + " " + pluralize(minutes + deviation, "minute");
    }

    public static String formatMinutes(int minutes) {
        // For 125 minutes, hours is 2 and mins is 5, giving "2 hours 5 minutes"; 60 gives "1
        // hour", and 0 gives an empty string.
        int hours = (int) Math.floor(minutes / 60.0);
        int mins = minutes % 60;
        String hourStr = (hours > 0 ? hours + " " + pluralize(hours, "hour") : "");
        String spaceStr = (hours > 0 && mins > 0 ? " " : "");
        String minStr = (mins > 0 ? mins + " " + pluralize(mins, "minute") : "");
        return String.format("%s%s%s", hourStr, spaceStr, minStr);
    }

    public static JSONArray appendAll(JSONArray array, JSONArray otherArray) {
        // Mutates and returns the first array; the second array is only read.
        for (int i = 0; i < otherArray.length(); i++) {
            try {
                array.put(otherArray.get(i));
            } catch (JSONException ignored) {}
        }
        return array;
    }

    public static JSONArray removeAt(int indexToRemove, JSONArray array) {
        // Builds a new array and leaves the input untouched; an index outside the range copies
        // every element.
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != indexToRemove) {
                newArray.put(array.opt(i));
            }
        }
        return newArray;
    }

    public static String escapeColons(String str) {
        return str.replaceAll(":", "%3A");
    }

    public static String buildSupportInfo(OrderAheadApp app) {
        StringBuilder sb = new StringBuilder();
        // Lines end with CRLF, and the user's email is added only while the session is logged in.
        sb.append("App version: ").append(app.getAppVersion()).append("\r\n");
        sb.append("Phone model: ").append(app.getDeviceName())
                .append(" - Android ").append(app.getOsVersion()).append("\r\n");
        if (app.getSessionManager().isLoggedIn())
            sb.append("User email: ").append(app.getSessionManager().getEmail()).append("\r\n");
        return sb.toString();
    }

    public static String staticMapUrl(double latitude, double longitude, int width, int height) {
        String markerUrl = "http://bit.ly/Wb7QTn";
        return staticMapUrlWithMarker(latitude, longitude, markerUrl, width, height, 15);
    }

    public static String staticMapUrlWithMarker(double latitude, double longitude,
                                                String markerUrl, int width, int height,
                                                int zoom)
    {
        StringBuilder url = new StringBuilder();
        // The host can be overridden by the orderahead.server system property; otherwise it is the
        // public static maps service. %7C is the URL-encoded '|' that separates the marker style
        // from its location.
        url.append(System.getProperty("orderahead.server", "http://maps.googleapis.com") + "/maps/api/staticmap");
        url.append("?center=").append(latitude).append(",").append(longitude);
        url.append("&zoom=").append(zoom);
        url.append("&size=").append(width).append("x").append(height);
        url.append("&markers=");
        url.append("icon:").append(markerUrl);
        url.append("%7C");
        url.append(latitude).append(",").append(longitude);
        url.append("&sensor=false");
        return url.toString();
    }

    public static String staticMapUrlTwoMarkers(double lat1, double lng1, String markerUrl1,
                                                double lat2, double lng2, String markerUrl2,
                                                int width, int height)
    {
        StringBuilder url = new StringBuilder();
        // Leaves out center and zoom, leaving the map service to frame both markers itself.
        url.append(System.getProperty("orderahead.server", "http://maps.googleapis.com") + "/maps/api/staticmap");
        url.append("?size=").append(width).append("x").append(height);

        // First marker
        url.append("&markers=");
        url.append("icon:").append(markerUrl1);
        url.append("%7C");
        url.append(lat1).append(",").append(lng1);

        // Second marker
        url.append("&markers=");
        url.append("icon:").append(markerUrl2);
        url.append("|shadow:false"); // Disable drop shadow
        url.append("%7C");
        url.append(lat2).append(",").append(lng2);
        url.append("&sensor=false");
        return url.toString();
    }

    /**
     * Get a map URL with markers at the start and end points
     */
    public static String staticMapUrlRoute(double lat1, double lng1, double lat2, double lng2,
                                           int width, int height)
    {
        // Uses a different marker icon for the start point and the end point.
        return staticMapUrlTwoMarkers(lat1, lng1, "http://bit.ly/Wb7QTn",
                                      lat2, lng2, "http://bit.ly/YnzsEn",
                                      width, height);
    }

    public static String venueMapUrl(Store store) {
        return mapsLink(store.getDisplayName(), store.getFullAddress());
    }

    // Build a Google Maps link for an address
    public static String mapsLink(String label, String address) {
        // If encoding fails, the bare maps URL is returned with no query.
        String url = "http://maps.google.com/maps";
        try {
            address = URLEncoder.encode(address,"UTF-8");
            url += "?q=" + address;
        } catch (UnsupportedEncodingException ignored) {}
        return url;
    }

    private static float getDensity() {
        return OrderAheadApp.getAppContext().getResources().getDisplayMetrics().density;
    }

    private static DisplayMetrics getDisplayMetrics() {
        return OrderAheadApp.getInstance().getResources().getDisplayMetrics();
    }

    public static int getScreenHeightPx() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenHeightDp() {
        return pxToDp(getScreenHeightPx());
    }

    public static int getScreenWidthPx() {
        return getDisplayMetrics().widthPixels;
    }

    public static float dpToPx(float dp) {
        // Rounds to the nearest pixel before returning it as a float; for example, 0.5 dp at
        // density 2.0 gives (int)(1.0 + 0.5) = 1.
        return (int)(dp * getDensity() + 0.5f);
    }

    public static int pxToDp(float px) {
        // Subtracts half a pixel and truncates, roughly reversing the rounding in dpToPx.
        return (int) ((px - 0.5f) / getDensity());
    }

    public static int roundUpTo(float value, int roundUpTo) {
        // Rounds up to the next multiple; for example, roundUpTo(23, 5) gives 5 × ceil(4.6) = 25,
        // while 20 stays 20.
        return (int) (roundUpTo * Math.ceil(value / (roundUpTo * 1.0)));
    }

    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        // Before Jelly Bean, setBackground doesn't exist, so the older setBackgroundDrawable call
        // is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboardThenFocus(Context context, EditText editText, View toFocus) {
        // Hides the keyboard for editText's window and then moves focus to toFocus; no keyboard is
        // shown.
        hideKeyboard(context, editText);
        toFocus.requestFocus();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        hideKeyboardFromWindow(context, editText.getWindowToken());
    }

    public static void hideKeyboardFromWindow(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard whether it was opened explicitly or implicitly.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    private static void postShowKeyboard(final Context context, final EditText field) {
        // Posting defers showKeyboard to a later pass of the view's UI message queue, rather than
        // calling it during the current one.
        field.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(context, field);
            }
        });
    }

    // Post a Runnable and show the keyboard asynchronously.
    public static void postShowKeyboardFor(EditText field) {
        // Takes the context from the field itself, so any attached EditText can be passed alone.
        postShowKeyboard(field.getContext(), field);
    }

    public static void focusAndShowKeyboardFor(EditText field) {
        focusAndShowKeyboard(field.getContext(), field);
    }

    public static void focusAndShowKeyboard(Context context, EditText field) {
        field.requestFocus();
        showKeyboard(context, field);
    }

    // Stringifies each element and joins the results with glue
    public static <T> String joinWith(String glue, List<T> elms, Stringifier<T> stringifier) {
        // Each element is stringified once, in list order; an empty list gives an empty string.
        String[] stringified = new String[elms.size()];
        for (int i = 0; i < elms.size(); i++) {
            stringified[i] = stringifier.stringify(elms.get(i));
        }
        return TextUtils.join(glue, stringified);
    }

    public static boolean isPlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(OrderAheadApp.getAppContext());
        return resultCode == ConnectionResult.SUCCESS;
    }

    private static String toHex(byte[] md5Bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // The mask turns signed bytes into 0–255, so -1 becomes "ff"; a single hex digit gets
            // a leading zero, so 10 becomes "0a".
            String hex = Integer.toHexString(0xFF & md5Bytes[i]).toLowerCase();
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static void runIfAlive(Activity activity, Runnable runnable) {
        // isDestroyed exists only from API 17, so older devices always run the runnable; a null
        // activity also runs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity == null || !activity.isDestroyed())
                runnable.run();

        } else {
            runnable.run();
        }
    }

    public static int concatInts(int x, int y) {
        // Joins the decimal strings; for example, (12, 3) gives 123. A result beyond the int
        // range, or a negative y, makes parseInt throw NumberFormatException.
        return Integer.parseInt(String.format("%d%d", x, y));
    }

    public static String md5(String s) {
        return hash(s, "MD5");
    }

    public static String hash(String s, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // The bytes use the platform default charset; an unknown algorithm name makes the
            // method return null.
            digest.update(s.getBytes());
            return toHex(digest.digest());

        } catch (NoSuchAlgorithmException ignored) {}
        return null;
    }

    public static int[] digitsOf(int i) {
        String nstr = Integer.toString(i);
        int[] result = new int[nstr.length()];
        for (int j = 0; j < nstr.length(); j++) {
            // Each character is turned into its digit by subtracting '0', so 405 gives {4, 0, 5}.
            result[j] = nstr.charAt(j) - '0';
        }
        return result;
    }

    public static Integer[] boxAll(int[] ints) {
        Integer[] result = new Integer[ints.length];
        for (int j = 0; j < result.length; j++) { result[j] = ints[j]; }
        return result;
    }

    public static int[] unboxAll(Integer[] objects) {
        int[] result = new int[objects.length];
        // A null element throws NullPointerException when it is unboxed.
        for (int j = 0; j < result.length; j++) { result[j] = objects[j]; }
        return result;
    }

    public static int[] unboxList(List<Integer> objects) {
        return unboxAll(objects.toArray(new Integer[objects.size()]));
    }

    public static <T,K> K[] mapArray(T[] in, Mapper<T,K> mapper, Class<K> clazz) {
        // Array.newInstance creates an array whose runtime component type is clazz, which an
        // erased generic array couldn't provide.
        K[] out = (K[])Array.newInstance(clazz, in.length);
        for (int i = 0; i < in.length; i++) { out[i] = mapper.map(in[i]); }
        return out;
    }

    private static <T> T foldFrom(T[] elms, Combiner<T> combiner, T acc, int start) {
        // Left fold using one recursive call per element, so very long arrays deepen the stack; an
        // empty array returns acc unchanged.
        return start < elms.length ?
                foldFrom(elms, combiner, combiner.combine(acc, elms[start]), start + 1) : acc;
    }

    public static <T> T fold(T[] elms, Combiner<T> combiner, T acc) {
        return foldFrom(elms, combiner, acc, 0);
    }

    public static boolean isNullOrDone(Deferred<?, ?, ?> task) {
        return task == null || !task.isPending();
    }

    public static <T> void deliverIfReady(Deferred<T, ?, ?> deliverable, T object) {
        // Only a pending deferred is resolved, so later deliveries to one that has already settled
        // are dropped.
        if (deliverable.isPending()) {
            deliverable.resolve(object);
        }
    }

    public static <T extends Exception> void deliverErrorIfReady(Deferred<?, T, ?> deliverable, T error) {
        if (deliverable.isPending()) {
            deliverable.reject(error);
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(String label, String text) {
        // Below Honeycomb the text-only clipboard is used and the label is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) AppServices.application().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AppServices.application().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static int parseCheckCode(String codeWithPrefix) {
        // The code is stripped of a valid prefix if it has one, then decoded; for example, "17jz"
        // strips to "z".
        return computeCheckValue(stripCheckPrefix(codeWithPrefix));
    }

    private static String stripCheckPrefix(String prefixedCode) {
        // Prefix is a number followed by a letter; both are checked against the rest of the code.
        Pattern pattern = Pattern.compile("^(\\d+)([a-zA-Z])([a-zA-Z0-9]+)$", Pattern.CASE_INSENSITIVE);
        // Group 3 is read as base 36 and taken modulo 26 to pick the expected letter; for "z", 35
        // % 26 = 9, which needs 'j' (9 + 97). The leading number must satisfy n − (25 − 9) ≤ 1, so
        // 17 passes and 18 does not. A group 3 too large for an int throws NumberFormatException.
        Matcher matcher = pattern.matcher(prefixedCode);
        if (matcher.matches()) {
            final int checkIndex = Integer.parseInt(matcher.group(3), 36) % 26;
            if (matcher.group(2).charAt(0) == (char) (checkIndex + 97) &&
                    Integer.parseInt(matcher.group(1)) - (25 - checkIndex) <= 1)
            {
                return matcher.group(3);
            }
        }
        // Otherwise return the code unchanged.
        return prefixedCode;
    }

    private static int computeCheckValue(String code) {
        // Removes non-alphanumerics and reads the code as base 36 into its decimal digits; for
        // example, "9ix" is 12345, giving the digits [1,2,3,4,5].
        Integer[] digits = boxAll(digitsOf(Integer.parseInt(code.toLowerCase().replaceAll("[^A-Za-z0-9]", ""), 36)));
        // Each round drops the first digit and rotates the rest left by its value. For example,
        // [1,2,3,4,5] becomes [3,4,5,2] and then [4,5,2], so the result is 452. The value needs at
        // least three decimal digits, or an index or parse exception is thrown. Adding next.length
        // × 10 keeps the index non-negative, because a rotation is at most 9.
        for (int i = 0; i < 2; i++) {
            int rotation = digits[0];
            Integer[] next = new Integer[digits.length - 1];
            for (int k = 1; k < digits.length; k++) {
                next[(k - 1 - rotation + next.length * 10) % next.length] = digits[k];
            }
            digits = next;
        }
        return Integer.parseInt(TextUtils.join("", digits));
    }

    // Shows the Google Play services error dialog for resolvable errors.
    public static void showPlayServicesErrorDialog(Activity activity) {
        // Only result codes 1, 2 and 3 show a dialog; any other code, including success, shows
        // nothing. The fixed request code is what the activity receives back when the dialog's
        // resolution finishes.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(activity);
        if (resultCode==1||resultCode==2||resultCode==3) {
            Dialog dialog = availability.getErrorDialog(activity, resultCode, 61867);
            if (dialog != null) dialog.show();
        }
    }
}
