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
     * Final and set only in the constructor, so every call on one instance reaches the same
     * delegate.
     */
    private final nd delegate;

    public EventTracker(nd delegate) {
        this.delegate = delegate;
    }

    /**
     * The result is whatever the chained calls return; no wrapper is built here with new.
     */
    public static EventTracker getInstance(Context context) {
        return nd.a(context).a();
    }

    public void logEvent(String str, String str2, Bundle bundle) {
        // Same arguments as recordEvent but a different delegate method, so the two are not
        // interchangeable.
        delegate.a(str, str2, bundle);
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

    public static EventTracker getInstanceFor(Context context, String str, String str2, String str3, Bundle bundle) {
        return nd.a(context, str, str2, str3, bundle).a();
    }

    public void setUserId(String str) {
        delegate.b(str);
    }

    public String getAppName() {
        return delegate.c();
    }

    public Bundle getEventParameters(Bundle bundle) {
        // Shares this two-argument delegate call with setConditionalUserProperty. The only
        // difference is the flag: true here, false there.
        return delegate.a(bundle, true);
    }

    public int getMaxUserProperties(String str) {
        // Whatever int the delegate returns is passed through unchanged.
        return delegate.c(str);
    }

    public void setUserProperty(String str, String str2, Object obj) {
        delegate.a(str, str2, obj);
    }

    public String getAppVersion() {
        return delegate.g();
    }

    public Map<String, Object> getUserProperties(String str, String str2, boolean z) {
        return delegate.a(str, str2, z);
    }

    public void recordEvent(String str, String str2, Bundle bundle) {
        delegate.b(str, str2, bundle);
    }

    public List<Bundle> getConditionalUserProperties(String str, String str2) {
        return delegate.a(str, str2);
    }

    public long getTimestamp() {
        return delegate.d();
    }

    public void setMinimumSessionDuration(String str) {
        // Same overload name as the Bundle call in setDefaultEventParameters. The argument type
        // alone selects the target.
        delegate.a(str);
    }

    public void setConditionalUserProperty(Bundle bundle) {
        delegate.a(bundle, false);
    }

    public void setCurrentScreen(Activity activity, String str, String str2) {
        delegate.a(activity, str, str2);
    }
}
