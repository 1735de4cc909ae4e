/*
 * Lets library code start an activity for a result without owning an activity. open stores the
 * listener in a static map under a fresh id and starts this proxy with that id in its intent.
 * onCreate hands the proxy to the listener to launch from. Receiving a result, or finishing
 * without one, removes the listener and reports to it once. The map is static so that entries
 * outlive proxy instances the system recreates.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An invisible activity that starts another one for a result on behalf of a listener, so that the
 * result reaches the library instead of the app's activity.
 */
public final class ProxyActivity extends Activity {

    private static final String EXTRA_LISTENER_ID = "com.privonor.android.mobile.ProxyActivity.listener_id";
    /**
     * incrementAndGet starts ids at 1, so the default 0 returned by getListenerId never matches a
     * stored listener.
     */
    private static final AtomicInteger lastListenerId = new AtomicInteger();
    /**
     * A concurrent map keeps registration and removal consistent when they run on different
     * threads.
     */
    private static final Map<Integer, IListener> listeners = new ConcurrentHashMap<>();

    interface IListener {
        /** The proxy is created: start the activity for a result from it */
        void onProxyActivityOpened(Activity activity);

        /** The proxy is finished, with the result, or null when none came */
        void onProxyActivityClosed(Result result);
    }

    /**
     * The result that the proxy received.
     */
    static final class Result {
        private final int requestCode;
        private final int code;
        private final Intent data;

        Result(int requestCode, int code, Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        public int getRequestCode() { return requestCode; }

        public int getCode() { return code; }

        public Intent getData() { return data; }
    }

    /**
     * Starts the proxy from the caller's activity, keeping the listener for that start.
     */
    static void open(Activity activity, IListener listener) {
        final int listenerId = lastListenerId.incrementAndGet();
        listeners.put(listenerId, listener);
        activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_LISTENER_ID, listenerId));
    }

    private int getListenerId() { return getIntent().getIntExtra(EXTRA_LISTENER_ID, 0); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no listener, e.g. when the process restarted and the static map is empty, nobody is
        // waiting, so the proxy closes at once.
        final IListener listener = listeners.get(getListenerId());

        if (listener == null) {
            finish();
        } else if (savedInstanceState == null) {
            // Runs only on first creation. A proxy recreated with saved state still has its
            // earlier request pending, and opening again would launch a second one.
            listener.onProxyActivityOpened(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish comes before close so that onDestroy, which then sees isFinishing, finds the
        // listener already removed and reports no second, null result.
        finish();
        close(new Result(requestCode, resultCode, data));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing without a result, such as backing out, reports null. A destroy for a
        // configuration change is not finishing, so the listener is kept for the recreated proxy.
        if (isFinishing()) close(null);
    }

    private void close(Result result) {
        // remove rather than get, so the listener is called at most once even if close runs twice.
        final IListener listener = listeners.remove(getListenerId());
        if (listener != null) listener.onProxyActivityClosed(result);
    }
}
