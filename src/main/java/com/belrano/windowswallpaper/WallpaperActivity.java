/*
 * Builds the launcher screen: a horizontal more-apps row and a container that hosts the category
 * fragments. On the first create it fetches the meta data when online, stores the raw JSON in
 * default preferences and then shows it. After recreation, when offline, or when the request
 * fails, it shows the stored copy instead. showMetaData parses that JSON with Gson, fills the row
 * with more apps and native ads, and adds the main-category fragment only into an empty container.
 * The open methods replace the container's fragment and push it on the back stack, so Back returns
 * to the previous level.
 */
package com.belrano.windowswallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.adapter.MoreAppsAdapter;
import belrano.windowswallpaper.api.ApiRequests;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.subcategory.WallpaperDetailsFragment;
import belrano.windowswallpaper.subcategory.WallpaperListFragment;
import belrano.windowswallpaper.subcategory.WallpaperMainCategoryFragment;
import belrano.windowswallpaper.subcategory.WallpaperSubCategoryFragment;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

/**
 * The launcher: fetches the meta data, keeps it under "meta_data" and shows the top-level
 * categories, with the more apps and native ads below them.
 */
public class WallpaperActivity extends LocalBaseActivity {

    /**
     * Created in onCreate before any load starts, so showMetaData always finds it.
     */
    private MoreAppsAdapter moreAppsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        RecyclerView moreApps = findViewById(R.id.list_more_apps);
        moreApps.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(ImageLoader.getInstance());
        // Each tap opens the store page for the tapped app's package.
        moreAppsAdapter.setOnMoreAppClickListener(app -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + app.app_package))));
        moreApps.setAdapter(moreAppsAdapter);
        // After recreation the stored JSON is shown without a new request. The fragment manager
        // has already restored the container, which the empty-container check in showMetaData
        // respects.
        if (savedInstanceState == null) {
            loadMetaData();
        } else {
            showMetaData();
        }
    }

    /** Offline, or when the server fails, the meta data stored last time is shown. */
    private void loadMetaData() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMetaData();
            return;
        }
        // A new client for each load. Its callbacks arrive after onCreate has returned, which is
        // why showMetaData checks whether the activity is finishing or destroyed.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        NetworkUtils.attachClient(this, httpClient);
        httpClient.get(this, ApiRequests.getMetaDataUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is stored as UTF-8 text before it is parsed, so a later offline start
                // or a server failure can reuse it.
                NetworkUtils.setStringPreference(WallpaperActivity.this, "meta_data",
                        new String(responseBody, StandardCharsets.UTF_8));
                showMetaData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.logWarning("WallpaperActivity", "meta_data: " + error);
                // The failure is only logged; whatever was stored earlier decides whether anything
                // shows.
                showMetaData();
            }
        });
    }

    /** The more apps and ads of the stored meta data, and the category grid unless it is there. */
    private void showMetaData() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String json = NetworkUtils.getStringPreference(this, "meta_data", "");
        // An empty string means nothing was ever stored, so parsing is skipped and metaData stays
        // null.
        MetaDataCategory metaData = json.isEmpty() ? null : new Gson().fromJson(json, MetaDataCategory.class);
        if (metaData == null) {
            // With nothing stored there is nothing to show, so the dialog cannot be cancelled and
            // closes the activity when its button is tapped.
            new DialogHelper().showMessageDialog(this, getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available), true);
            return;
        }
        if (metaData.moreAppDataArrayList != null) {
            moreAppsAdapter.setMoreApps(metaData.moreAppDataArrayList);
        }
        StartAppNativeAd nativeAd = new StartAppNativeAd(this);
        // Requests two native ads, and the next line hands whatever list the ad object holds to
        // the row's adapter.
        nativeAd.loadAd(2);
        moreAppsAdapter.addNativeAds(nativeAd.getNativeAds());
        // Adds the category fragment only to an empty container, so a repeated call or a restored
        // state does not stack a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.container_main) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_main, new WallpaperMainCategoryFragment(), WallpaperMainCategoryFragment.getFragmentTag())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The tag serves as both the fragment tag and the back-stack name. replace removes the current
     * fragment, and Back pops the transaction to bring it back.
     */
    private void open(Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_main, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** A category that has sub-categories. */
    public void openParentCategory(String parentId) {
        Bundle args = new Bundle();
        args.putString("parent_id", parentId);
        open(new WallpaperSubCategoryFragment(), args, WallpaperSubCategoryFragment.getFragmentTag());
    }

    public void openSubCategory(String parentId, String categoryId) {
        Bundle args = new Bundle();
        args.putString("parent_id", parentId);
        args.putString("category_id", categoryId);
        // Both ids are passed, so the list knows its parent as well as its own category.
        open(new WallpaperListFragment(), args, WallpaperListFragment.getFragmentTag());
    }

    /** json is the wallpaper's WallpaperData. */
    public void openWallpaperDetail(String json) {
        Bundle args = new Bundle();
        args.putString("wallpaper_data", json);
        open(new WallpaperDetailsFragment(), args, WallpaperDetailsFragment.getFragmentName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallpaper, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the downloads item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_downloads) {
            startActivity(new Intent(this, DownloadsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
