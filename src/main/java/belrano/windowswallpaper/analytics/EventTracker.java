/*
 * Wraps one delegate object and gives a named method to each of its calls. Every instance method
 * passes its arguments straight to a single delegate call and returns that call's result
 * unchanged, with no checks, caching or state of its own. The two static factories build an
 * instance through nd.a(...) followed by .a(), so callers never construct the delegate themselves.
 * Null or empty arguments reach the delegate exactly as given.
 */
package belrano.windowswallpaper.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.nd;

import java.util.List;
import java.util.Map;

/** Thin wrapper that forwards every call to the measurement client. */
public class EventTracker {
    /**
     * Set once in the constructor and never replaced; every instance method reads it.
     */
    private final nd delegate;

    public EventTracker(nd delegate) {
        this.delegate = delegate;
    }

    public static EventTracker getInstance(Context context) {
        return nd.a(context).a();
    }

    public void logEvent(String origin, String name, Bundle params) {
        delegate.a(origin, name, params);
    }

    public void setDefaultEventParameters(Bundle bundle) {
        delegate.a(bundle);
    }

    public String getAppInstanceId() {
        return delegate.f();
    }

    public String getGmpAppId() {
        return delegate.e();
    }

    public String getCurrentScreenName() {
        return delegate.b();
    }

    /**
     * Passes all five arguments through unchanged, where getInstance passes only the context.
     */
    public static EventTracker getInstanceFor(Context context, String origin, String name, String gmpAppId, Bundle defaults) {
        return nd.a(context, origin, name, gmpAppId, defaults).a();
    }

    public void setUserId(String userId) {
        delegate.b(userId);
    }

    public String getAppName() {
        return delegate.c();
    }

    /**
     * Shares the two-argument a(Bundle, boolean) call with setConditionalUserProperty, differing
     * only in passing true instead of false.
     */
    public Bundle getEventParameters(Bundle bundle) {
        return delegate.a(bundle, true);
    }

    public int getMaxUserProperties(String origin) {
        return delegate.c(origin);
    }

    public void setUserProperty(String origin, String name, Object value) {
        delegate.a(origin, name, value);
    }

    public String getAppVersion() {
        return delegate.g();
    }

    public Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
        return delegate.a(origin, prefix, includeInternal);
    }

    /**
     * Takes the same arguments as logEvent but reaches b rather than a on the delegate.
     */
    public void recordEvent(String origin, String name, Bundle params) {
        delegate.b(origin, name, params);
    }

    public List<Bundle> getConditionalUserProperties(String origin, String namePrefix) {
        return delegate.a(origin, namePrefix);
    }

    public long getTimestamp() {
        return delegate.d();
    }

    public void setMinimumSessionDuration(String duration) {
        delegate.a(duration);
    }

    /**
     * Same call as getEventParameters with the flag set to false, and its result is discarded.
     */
    public void setConditionalUserProperty(Bundle bundle) {
        delegate.a(bundle, false);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        delegate.a(activity, screenName, screenClass);
    }
}
