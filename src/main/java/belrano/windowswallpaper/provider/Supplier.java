/*
 * Declares a generic one-method interface that produces a value of type T.
 */
package belrano.windowswallpaper.provider;

public interface Supplier<T> {

	T get();
}
