/*
 * Declares package-private getters typed for a service component name and its binder.
 */
package belrano.windowswallpaper.service;

import android.content.ComponentName;
import android.os.IBinder;

public final class ServiceBinding {
	ComponentName getComponentName() {
		throw null;
	}

	IBinder getBinder() {
		throw null;
	}
}
