package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import belrano.windowswallpaper.analytics.EventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the analytics SDK's measurement client, which is not served: it has only the
 * members that EventTracker calls, keeps what it is given in memory and answers from it. Nothing
 * is sent anywhere; each logged event also goes to android.util.Log under the tag "Measurement".
 */
public class nd {

    private static nd instance;

    private final Context context;
    private final EventTracker tracker = new EventTracker(this);
    private final String appInstanceId = UUID.randomUUID().toString();
    private final Bundle defaultParameters = new Bundle();
    private final List<Bundle> events = new ArrayList<>();
    private final List<Bundle> conditionalProperties = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private String gmpAppId;
    private String screenName;
    private String minimumSessionDuration;
    private long timestamp;

    private nd(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized nd a(Context context) {
        if (instance == null) {
            instance = new nd(context);
        }
        return instance;
    }

    /** The instance for an app id (gmpAppId); the defaults are added to every event's parameters. */
    public static synchronized nd a(Context context, String origin, String name, String gmpAppId, Bundle defaults) {
        nd client = a(context);
        if (gmpAppId != null) {
            client.gmpAppId = gmpAppId;
        }
        if (defaults != null) {
            client.a(defaults);
        }
        return client;
    }

    public EventTracker a() {
        return tracker;
    }

    /** Logs an event: origin, name and the default parameters merged with params. */
    public synchronized void a(String origin, String name, Bundle params) {
        b(origin, name, params);
        Log.i("Measurement", "event " + origin + "/" + name + " " + events.get(events.size() - 1));
    }

    /** Records an event without logging it, as the SDK does for events it reports on its own. */
    public synchronized void b(String origin, String name, Bundle params) {
        Bundle event = a(params, true);
        event.putString("_origin", origin);
        event.putString("_name", name);
        events.add(event);
        timestamp = System.currentTimeMillis();
    }

    public synchronized void a(Bundle defaults) {
        defaultParameters.putAll(defaults);
    }

    /**
     * With merge, returns the default parameters with params over them; else stores params as a
     * conditional user property and returns null.
     */
    public synchronized Bundle a(Bundle params, boolean merge) {
        if (!merge) {
            conditionalProperties.add(new Bundle(params));
            return null;
        }
        Bundle merged = new Bundle(defaultParameters);
        if (params != null) {
            merged.putAll(params);
        }
        return merged;
    }

    /** Conditional user properties of an origin (any when null) whose name starts with prefix. */
    public synchronized List<Bundle> a(String origin, String namePrefix) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            boolean sameOrigin = origin == null || origin.equals(property.getString("origin"));
            if (sameOrigin && (namePrefix == null || String.valueOf(property.getString("name")).startsWith(namePrefix))) {
                found.add(property);
            }
        }
        return found;
    }

    public synchronized void a(String origin, String name, Object value) {
        userProperties.put(name, value);
    }

    /** User properties whose name starts with prefix; internal ones (leading "_") when asked. */
    public synchronized Map<String, Object> a(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> found = new HashMap<>();
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            String name = entry.getKey();
            if ((prefix == null || name.startsWith(prefix)) && (includeInternal || !name.startsWith("_"))) {
                found.put(name, entry.getValue());
            }
        }
        return found;
    }

    public synchronized void b(String userId) {
        userProperties.put("_id", userId);
    }

    public synchronized void a(String minimumSessionDuration) {
        this.minimumSessionDuration = minimumSessionDuration;
    }

    public synchronized void a(Activity activity, String screenName, String screenClass) {
        this.screenName = screenName != null ? screenName : activity.getClass().getSimpleName();
    }

    public synchronized String b() {
        return screenName;
    }

    public String c() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String g() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The most user properties that an origin may set. */
    public int c(String origin) {
        return 25;
    }

    /** When the last event was logged, in milliseconds; 0 before the first. */
    public synchronized long d() {
        return timestamp;
    }

    public synchronized String e() {
        return gmpAppId;
    }

    public String f() {
        return appInstanceId;
    }
}
