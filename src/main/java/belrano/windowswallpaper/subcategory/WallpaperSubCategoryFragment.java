/*
 * Shows the sub-categories under one parent id in a two-column grid, reading the local cache first
 * and asking the server only when the cache has none. onCreate takes the parent id from the
 * arguments, and onCreateView builds the grid and starts LoadLocalTask. On a cache miss
 * loadFromServer posts a request, the response handler keeps the body in a field, and its onFinish
 * starts ParseResponseTask, which saves each parsed item to the cache before refreshing the view.
 * Background tasks and the main thread share the categories list and the responseBody field.
 * Tapping an item asks the hosting WallpaperActivity to open that category.
 */
package belrano.windowswallpaper.subcategory;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.cache.WallpaperDatabaseHelper;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;
import belrano.windowswallpaper.adapter.CategoryAdapter;
import belrano.windowswallpaper.api.ApiRequests;
import belrano.windowswallpaper.drawable.ProgressDrawable;

import com.android.objects.WallpaperCategoryData;
import com.android.objects.WallpaperCategoryDataList;
import com.belrano.windowswallpaper.WallpaperActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WallpaperSubCategoryFragment extends Fragment {
    /**
     * Log tag; equals the literal returned by getFragmentTag.
     */
    private String tag;
    private Dialog progressDialog;
    private ImageLoader imageLoader;
    private DialogHelper dialogHelper;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private AsyncHttpClient httpClient;
    /**
     * Created once in the constructor and only cleared or refilled afterwards, so the same list is
     * filled by both background tasks and read by updateViewVisibility.
     */
    private ArrayList<WallpaperCategoryData> categories;
    /**
     * Written by the response handler's onSuccess, read by ParseResponseTask, and cleared in
     * onDestroyView.
     */
    private String responseBody;
    private Type responseType;
    private WallpaperCategoryDataList categoryList;
    private CategoryAdapter adapter;
    private WallpaperDatabaseHelper cacheStore;
    /**
     * Taken from the "parent_id" argument and used for the cache lookup, the cache writes, the
     * request parameters and the click navigation.
     */
    private String parentId;

    public WallpaperSubCategoryFragment() {
        this.dialogHelper = new DialogHelper();
        this.tag = WallpaperSubCategoryFragment.class.getSimpleName();
        this.categories = new ArrayList<>();
    }

    public static String getFragmentTag() {
        return "WallpaperSubCategoryFragment";
    }

    /**
     * Chooses between the grid and the empty-state text from the list size, and hands the list to
     * the adapter only when it has items. It uses views created in onCreateView, so it must not
     * run before that.
     */
    private void updateViewVisibility() {

        if (this.categories != null && this.categories.size() > 0) {
            if (this.emptyView.getVisibility() == View.VISIBLE) {
                this.emptyView.setVisibility(View.GONE);
            }

            if (this.recyclerView.getVisibility() == View.GONE) {
                this.recyclerView.setVisibility(View.VISIBLE);
            }


            this.adapter.setCategories(this.categories);
        } else {
            if (this.emptyView.getVisibility() == View.GONE) {
                this.emptyView.setVisibility(View.VISIBLE);
            }

            if (this.recyclerView.getVisibility() == View.VISIBLE) {
                this.recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a network it shows a message dialog and sends nothing, which leaves the empty grid
     * as it is. With a network the result arrives later through
     * WallpaperSubCategoryResponseHandler.
     */
    private void loadFromServer() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            try {
                RequestParams requestParams = ApiRequests.buildSubCategoryParams(this.parentId);
                // Drop any request still running from an earlier load
                if (this.httpClient != null) {
                    // The true flag lets running requests be interrupted, not just queued ones.
                    this.httpClient.cancelRequests(getActivity(), true);
                }
                // Uses the standard ports, 80 for HTTP and 443 for HTTPS.
                this.httpClient = new AsyncHttpClient(false, 80, 443);
                NetworkUtils.attachClient(getActivity(), this.httpClient);
                this.httpClient.post(getActivity(), ApiRequests.getSubCategoryUrl(), requestParams, new WallpaperSubCategoryResponseHandler());
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else {
            this.dialogHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        }
    }

    /**
     * If getInstance throws, imageLoader stays null and the adapter is built with null. This must
     * run before the adapter is created in onCreateView.
     */
    private void initImageLoader() {
        try {
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void loadLocalCategories() {
        try {
            // Emptied first, so a recreated view does not append cached rows to items left from
            // before.
            this.categories.clear();
            new LoadLocalTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the response, the parsed result and the adapter's items before calling super. Errors
     * are swallowed so that super.onDestroyView() always runs.
     */
    @Override
    public void onDestroyView() {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (this.httpClient != null) {
                this.httpClient.cancelRequests(getActivity(), true);
            }
            this.responseBody = null;
            this.responseType = null;
            this.categoryList = null;
            this.categories.clear();
            if (this.adapter != null) {
                this.adapter.clear();
            }
            // Detaching the adapter lets the grid drop its hold on it once the view is gone.
            this.recyclerView.removeAllViewsInLayout();
            this.recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * The dialog is built once on the first show and reused, because onStart, LoadLocalTask and
     * ParseResponseTask all call this around one load.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (this.progressDialog == null) {
                    this.progressDialog = new Dialog(getActivity());
                    this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.progressDialog.setContentView(R.layout.custom_dialog_progress);
                    // Not cancelable, so the user cannot close it while a load is running.
                    this.progressDialog.setCancelable(false);
                    Window window = this.progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.please_wait));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // Skips show() when the dialog is already visible, as happens when the server
                // response follows straight after the local read.
                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                if (this.progressDialog != null) {
                    this.progressDialog.cancel();
                    this.progressDialog.hide();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("parent_id")) {
            this.parentId = getArguments().getString("parent_id");
        } else { getActivity().onBackPressed(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentWallpaperSubcategory = inflater.inflate(R.layout.fragment_wallpaper_sub_category, container, false);
        this.cacheStore = new WallpaperDatabaseHelper(getActivity());
        initImageLoader();
        this.recyclerView = fragmentWallpaperSubcategory.findViewById(R.id.list_wallpaper_sub_category);
        // Two columns, scrolling vertically.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(mLayoutManager);

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new CategoryAdapter(getActivity(), this.imageLoader);
        this.recyclerView.setAdapter(this.adapter);
        // Checks the network before navigating. The tapped item is read from the view's tag rather
        // than from the position.
        this.adapter.setOnCategoryClickListener((position, view) -> {

                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    dialogHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                } else {
                    WallpaperCategoryData categoryDataItem = (WallpaperCategoryData) view.getTag();
                    // The instanceof test also fails for a null activity, so a detached fragment
                    // does nothing.
                    if (categoryDataItem != null && getActivity() instanceof WallpaperActivity) {
                        ((WallpaperActivity) getActivity()).openSubCategory(parentId, categoryDataItem.category_id);
                    }
                }
        });
        this.emptyView = fragmentWallpaperSubcategory.findViewById(R.id.txt_no_wallpaper_sub_category);
        // Stays hidden until a load decides between the list and the empty text.
        this.emptyView.setVisibility(View.GONE);
        // Started last, because the task's result needs the adapter and both views set above.
        loadLocalCategories();

        return fragmentWallpaperSubcategory;
    }

    /** Reads cached sub-categories; falls back to the server when none are stored. */
    @SuppressLint("StaticFieldLeak")
    private class LoadLocalTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * Runs off the main thread. An exception here is logged and leaves the list empty, which
         * leads to the server fallback below.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                categories.addAll(cacheStore.getWallpaperCategories(parentId));
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            // A screen left or recreated meanwhile has no activity to load into
            if (!isAdded()) {
                return;
            }
            // For example, three cached rows show the grid at once, while zero rows start a server
            // request.
            if (categories.size() > 0) {
                updateViewVisibility();
            } else {
                loadFromServer();
            }
        }
    }

    /** Parses the server response and stores each sub-category in the local cache. */
    @SuppressLint("StaticFieldLeak")
    private class ParseResponseTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        /**
         * The list is replaced only when the status code is 1 and the item list is present and
         * non-empty. Any other reply leaves the categories as they were, which after a cache miss
         * means the empty text is shown.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // responseBody is null after onDestroyView() and is never set by a failed request.
                // In that case the categories are left untouched.
                if (responseBody != null && responseBody.length() > 0) {
                    Logger.log(tag, "response:" + responseBody);
                    responseType = new TypeToken<WallpaperCategoryDataList>() {
                    }.getType();
                    categoryList = new Gson().fromJson(responseBody, responseType);
                    if (!(categoryList == null || categoryList.statuscode != 1 || categoryList.wallpaperCategoryData == null || categoryList.wallpaperCategoryData.isEmpty())) {
                        categories.clear();
                        for (int i = 0; i < categoryList.wallpaperCategoryData.size(); i++) {
                            // Saving under parentId is what lets LoadLocalTask find these items on
                            // the next visit. For example, three items with status 1 become three
                            // cached rows and three grid cells.
                            cacheStore.saveWallpaperCategory(categoryList.wallpaperCategoryData.get(i), parentId);
                            categories.add(categoryList.wallpaperCategoryData.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            updateViewVisibility();
        }
    }

    private class WallpaperSubCategoryResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            // Shown again for the network phase, since LoadLocalTask hid it before calling
            // loadFromServer.
            showProgress(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Decodes the bytes with the charset name held in a string resource. A decoding
                // error is logged and the field keeps its earlier value.
                WallpaperSubCategoryFragment.this.responseBody = new String(responseBody, getString(R.string.lbl_utf8));
                if (WallpaperSubCategoryFragment.this.responseBody.length() > 0) {
                    Logger.log(tag, "WallpaperSubCategoryResponseHandler response:" + WallpaperSubCategoryFragment.this.responseBody);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                Logger.log(tag, "error:" + error.getMessage());
                // Only hides the progress, so responseBody is not changed by a failed request.
                showProgress(false);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Runs after success or failure; parsing handles a missing response
        @Override
        public void onFinish() {
            super.onFinish();
            // Parsing goes to a background task because the handler's callbacks are not meant for
            // JSON work and database writes.
            new ParseResponseTask().execute();
        }
    }
}
