/*
 * Keeps app-wide state for the ordering client: one Bag of order state, an AccountManager session
 * wired to the bus field, and a map of periodic services that tick only while an activity is in
 * the foreground. The activity lifecycle callbacks keep currentActivity pointing at the resumed
 * activity. That value drives both the service ticks and the objects handed out by
 * getResumeDeferred and getStoppedDeferred. Group change events reaching groupChange stop that
 * group's ticking and queue a dialog until an activity is visible. Dismissing the dialog either
 * resets the store or leaves the group.
 */
package com.calmevo.orderahead;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.calmevo.orderahead.app.AppEventTracker;
import com.calmevo.orderahead.app.DeviceId;
import com.calmevo.orderahead.app.ArgumentHolders;
import com.calmevo.orderahead.lib.DelayedRunnable;
import com.calmevo.orderahead.lib.ResultCallback;
import com.calmevo.orderahead.lib.Tickable;
import com.calmevo.orderahead.model.AccountManager;
import com.calmevo.orderahead.model.Bag;
import com.calmevo.orderahead.model.Group;

import java.util.HashMap;
import java.util.Map;

public class OrderAheadApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    /**
     * Set on every resume and cleared on every pause, so it is non-null only while some activity
     * is resumed. showGroupDialog builds its dialog on whatever activity this holds when it runs.
     */
    public static Activity currentActivity = null;
    private static Context appContext;
    /**
     * Null until isInstrumentedTest first runs, then caches that answer for the life of the
     * process.
     */
    private static Boolean testMode = null;

    private Bag orderState = new Bag();
    private AccountManager sessionManager;
    /**
     * Set by onActivityStopped only when no activity is resumed, and cleared on the next resume
     * once stoppedCallback has been handled.
     */
    private boolean wasStopped;
    /**
     * Created lazily by getResumeDeferred while no activity is visible. onActivityResumed passes
     * this instance to it and drops it, so the next wait gets a fresh one.
     */
    private org.jdeferred.Deferred<OrderAheadApp, Exception, Number> resumeCallback;
    private org.jdeferred.Deferred<OrderAheadApp, Exception, Number> stoppedCallback;

    private String appVersion;
    private com.squareup.otto.Bus bus = new com.squareup.otto.Bus();

    private ResultCallback refreshListener = new ResultCallback() {
        @Override
        public void onResult(boolean success, Object details) {
            AppEventTracker.identifyUser();
        }
    };
    
    /**
     * Holds one DelayedRunnable per attached service, keyed by the service object, so attaching
     * twice is ignored and detaching cancels the matching handle.
     */
    private Map<Object, DelayedRunnable> serviceHandles = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the base context stored by attachBaseContext with the application context,
        // which getInstance casts to this class.
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);

        // Under instrumentation the bus is rebuilt with ThreadEnforcer.ANY before anything else
        // receives it, and analytics and RegistrationIntentService are skipped.
        if(isInstrumentedTest()){
            bus = new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY);
        } else {
            AppEventTracker.initAnalytics(getInstance());
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        loadVersionName();

        // The session and order state take the bus only after the test-mode choice above, so they
        // and the two bus.register calls all use the same instance.
        sessionManager = new AccountManager(this);
        sessionManager.setTarget(bus);
        orderState.attachSession(sessionManager);

        orderState.setBus(bus);

        bus.register(orderState);
        bus.register(this);
        
        // Starts ticking the session's currentOrders at once, even before any activity is visible;
        // those ticks are skipped until one resumes.
        attachService(sessionManager.currentOrders);

        if(!isInstrumentedTest()) {
            // The listener calls AppEventTracker.identifyUser whatever the success flag is, so the
            // user is identified after every refresh attempt.
            sessionManager.refreshUser(refreshListener);
        }

        DeviceId.getDeviceId();
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Stored here as well so that getAppContext returns a context even before onCreate runs.
        appContext = base;
    }

    @com.squareup.otto.Subscribe
    public void groupChange(ArgumentHolders.BagGroupHolder event) {
        final Group bagGroup = event.bagGroup;

        // Acts only when this bag is in a group and the event carries the very same Group
        // instance, compared by reference rather than equals.
        if(orderState.isGroupMember() && orderState.getGroup() == bagGroup){
            // The owner, or a member whose bag is still in the group (or not saved yet), stays in.
            // Anyone else has been removed, and the else branch's dialog leaves the group rather
            // than resetting the store.
            if(orderState.getGroupRole() == Bag.OrderType.GROUP_ORGANIZER || orderState.isNew() || bagGroup.hasBagFor(orderState.getId())){
                if(bagGroup.hasOrder()){
                    detachService(bagGroup);
                    String message;

                    // Picks the message: an empty bag gets text naming the owner; otherwise the
                    // text depends on whether the session is logged in.
                    if(orderState.getTotalCount() == 0){
                        message = String.format(getString(R.string.group_done_placed_text_empty), bagGroup.getOwnerName());
                    } else if(sessionManager.isLoggedIn()){
                        message = getString(R.string.group_done_placed_text_signed_in);
                    } else {
                        message = getString(R.string.group_done_placed_text);
                    }

                    showGroupDialog(message, true);
                }
            } else {
                detachService(bagGroup);
                showGroupDialog(getString(R.string.group_done_kicked_text), false);
            }
        }
    }

    private void loadVersionName(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "0.0" when the package manager cannot find this package.
            appVersion = "0.0";
        }
    }

    private void showGroupDialog(final String message, final boolean resetStore){
        // Waits on getResumeDeferred, so an event that arrives while the app is in the background
        // shows its dialog on the next activity resume.
        getResumeDeferred().done(new org.jdeferred.DoneCallback<OrderAheadApp>() {
            @Override
            public void onDone(OrderAheadApp result) {
                Dialog dialog = new AlertDialog.Builder(currentActivity)
                        .setTitle(R.string.group_done_group_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.okay, null)
                        .create();

                // The state change happens on dismiss, not on show, so the bag keeps its group
                // until the user closes the dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(resetStore) orderState.resetStore();
                        else orderState.leaveGroup();
                    }
                });

                dialog.show();
            }
        });
    }

    public com.squareup.otto.Bus getBus(){
        return bus;
    }

    public Bag getBag() { return orderState; }

    public AccountManager getSessionManager() { return sessionManager; }

    public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getAppVersion(){ return appVersion; }

    public String getDeviceName() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static OrderAheadApp getInstance(){
        return (OrderAheadApp) getAppContext();
    }

    public static int getAppThemeResId(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.style.Theme_OrderAhead_Material : R.style.Theme_OrderAhead;
    }

    public boolean isActivityVisible(){
        return currentActivity != null;
    }

    /**
     * With an activity visible, it returns a new object built from this instance at once.
     * Otherwise every caller shares resumeCallback until the next resume.
     */
    public org.jdeferred.Promise<OrderAheadApp, Exception, Number> getResumeDeferred() {
        org.jdeferred.Promise<OrderAheadApp, Exception, Number> promise;

        if(isActivityVisible()){
            promise = new org.jdeferred.impl.DeferredObject<OrderAheadApp, Exception, Number>().resolve(this).promise();
        } else {
            if(resumeCallback == null) {
                resumeCallback = new org.jdeferred.impl.DeferredObject<OrderAheadApp, Exception, Number>();
            }

            promise = resumeCallback;
        }

        return promise;
    }

    /**
     * Shared by all callers until onActivityResumed, after a stop, passes it this instance and
     * clears it.
     */
    public org.jdeferred.Promise<OrderAheadApp, Exception, Number> getStoppedDeferred() {
        if(stoppedCallback == null) {
            stoppedCallback = new org.jdeferred.impl.DeferredObject<OrderAheadApp, Exception, Number>();
        }

        return stoppedCallback;
    }

    public static boolean isCurrentActivity(Activity activity){
        return currentActivity == activity;
    }

    public void attachService(final Tickable service) {
        if(!serviceHandles.containsKey(service)){
            // Ticks the service only while an activity is in the foreground
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Checked on each run, so a service attached while the app is in the
                    // background does nothing until an activity resumes.
                    if(isActivityVisible()){
                        service.execute();
                    }
                }
            };
            // The first run happens immediately through runNow, using the delay the service
            // reports.
            DelayedRunnable wrapper = new DelayedRunnable(task, service.getDelayMillis());
            serviceHandles.put(service, wrapper);
            wrapper.runNow();
        }
    }

    public void detachService(Tickable service) {
        DelayedRunnable handle = serviceHandles.get(service);

        if(handle != null){
            serviceHandles.remove(service);
            handle.cancel();
        }
    }

    private static boolean isInstrumentedTest() {
        if (testMode == null) {
            try {
                // The indicator class only needs to be loadable. Any exception, not just
                // ClassNotFoundException, counts as not testing.
                Class.forName("com.calmevo.orderahead.test.InstrumentationTestIndicator");
                testMode = true;
            } catch (Exception e) {
                testMode = false;
            }
        }

        return testMode;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

        // Every dialog queued while in the background runs on this resume, and then the field is
        // cleared.
        if(resumeCallback != null){
            resumeCallback.resolve(this);
            resumeCallback = null;
        }

        // Fires stoppedCallback only on the first resume after the whole app went to the
        // background.
        if(wasStopped){
            if(stoppedCallback != null) {
                stoppedCallback.resolve(this);
                stoppedCallback = null;
            }

            wasStopped = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When switching between activities, Android resumes the new one before stopping the old
        // one, so currentActivity is non-null here and wasStopped stays false. It is set only when
        // nothing replaced the stopped activity.
        if (currentActivity == null) {
            wasStopped = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
