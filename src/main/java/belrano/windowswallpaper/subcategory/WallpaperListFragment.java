/*
 * Shows a paged, vertically scrolling list of wallpapers for one category, filling it first from a
 * local database cache and then asking the server for further pages as the user nears the end.
 * onCreateView sets up the list and calls reloadWallpapers, which empties the shared list and runs
 * LocalLoadTask; if the cache gives nothing, that task calls fetchWallpapers. Each request posts
 * an offset equal to the current list size. ResponseHandler keeps the raw body in responseBody,
 * and its onFinish starts RemoteParseTask, which stores the new items, appends them and decides
 * whether more pages remain by comparing the list size with the stored total count. hasMore gates
 * the scroll listener: it is cleared before each request and set again only when a load reports
 * more items, and the list is mirrored into the application object after each change.
 */
package belrano.windowswallpaper.subcategory;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.adapter.WallpaperAdapter;
import belrano.windowswallpaper.api.ApiRequests;
import belrano.windowswallpaper.cache.WallpaperDatabaseHelper;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.drawable.ProgressDrawable;
import belrano.windowswallpaper.util.AppLinks;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.WallpaperData;
import com.android.objects.WallpaperDataList;
import com.belrano.windowswallpaper.MyApplication;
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
import java.util.Objects;

public class WallpaperListFragment extends Fragment {
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private DialogHelper dialogHelper;
    private Dialog progressDialog;
    private AsyncHttpClient httpClient;
    private Type listType;
    /**
     * responseBody carries the last successful response from ResponseHandler to RemoteParseTask;
     * parentId and categoryId key both the server request and the cached database rows.
     */
    private String responseBody, parentId, categoryId;
    private WallpaperDataList wallpaperDataList;
    private WallpaperAdapter adapter;
    /**
     * The one list shared by the adapter, both tasks and the application object; its size is also
     * the paging offset sent to the server.
     */
    private ArrayList<WallpaperData> wallpapers;
    private WallpaperDatabaseHelper wallpaperStore;
    private String tag = WallpaperListFragment.class.getSimpleName();
    /**
     * Read by the scroll listener and by ResponseHandler.onFinish; it becomes true only after a
     * local load or parse reports that items remain.
     */
    private boolean hasMore;
    private ImageLoader imageLoader;

    public WallpaperListFragment() {
        dialogHelper = new DialogHelper();
        wallpapers = new ArrayList<>();
        hasMore = false;
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set in onCreateView.
                LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layout.getItemCount();
                int firstVisibleItem = layout.findFirstVisibleItemPosition();
                // Request the next page once the list is within five items of its end
                boolean endHasBeenReached = firstVisibleItem + visibleItemCount >= totalItemCount - 5;
                // With 20 items, first visible position 12 and 4 rows on screen, 12 + 4 = 16 >=
                // 15, so the end counts as reached.
                if (endHasBeenReached) {
                    // onScrolled fires many times per gesture, so the flag check plus
                    // fetchWallpapers clearing it keeps one request in flight per page.
                    if (canLoadMore()) {
                        fetchWallpapers();
                    }
                }
            }
        };
    }

    /**
     * Swaps visibility between the empty message and the list by whether any wallpaper is held,
     * then hands the list to the adapter; it needs the views built in onCreateView.
     */
    private void updateEmptyState() {
        if (wallpapers != null && wallpapers.size() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
        }

        if (adapter != null) {
            adapter.setWallpapers(wallpapers);
        }
    }

    /**
     * The offset is the current item count, e.g. 20 items already shown sends "20". Any exception,
     * including the null check failing once the fragment is detached, is only logged.
     */
    private void fetchWallpapers() {
        try {
            Objects.requireNonNull(getActivity());
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                RequestParams params = ApiRequests.buildWallpaperParams(getActivity(), categoryId, String.valueOf(wallpapers.size()));
                Logger.logWarning(tag, "params:" + params);
                // Cleared before posting so further scroll events start no duplicate request, and
                // so onFinish sees false and starts the parse task.
                disableLoadMore();
                // Requests still pending for the host activity are cancelled, so only the newest
                // page writes responseBody.
                if (httpClient != null) {
                    Objects.requireNonNull(getActivity());
                    httpClient.cancelRequests(getActivity(), true);
                }
                // A fresh client is built for every page, using ports 80 and 443 for http and
                // https.
                httpClient = new AsyncHttpClient(false, 80, 443);
                Objects.requireNonNull(getActivity());
                NetworkUtils.attachClient(getActivity(), httpClient);
                Objects.requireNonNull(getActivity());
                httpClient.post(getActivity(), ApiRequests.getBaseUrl(), params, new ResponseHandler());
            } else {
                // Without a network only a message is shown; hasMore is left as it was, so a later
                // scroll may try again.
                Objects.requireNonNull(getActivity());
                dialogHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private boolean canLoadMore() {
        return hasMore;
    }

    /**
     * The list and its application copy are emptied before the local load, so the task's addAll
     * starts from nothing instead of appending the cached rows a second time.
     */
    private void reloadWallpapers() {
        try {
            wallpapers.clear();
            Objects.requireNonNull(getActivity());
            saveWallpapers(getActivity(), wallpapers);
            Objects.requireNonNull(getActivity());
            loadFromApplication(getActivity());
            LocalLoadTask task = new LocalLoadTask();
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableLoadMore() {
        hasMore = true;
    }

    private void disableLoadMore() {
        hasMore = false;
    }

    /**
     * Drops the parsed data and detaches the adapter. Failures here are printed, and
     * super.onDestroyView() still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Requests tied to the host activity are cancelled along with the view.
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            responseBody = null;
            listType = null;
            wallpaperDataList = null;
            wallpapers.clear();
            if (adapter != null) {
                adapter.clear();
            }
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Replaces the list's contents with the application's copy; if the application is not a
     * MyApplication, the cast throws, which is logged, and the list keeps its contents.
     */
    private void loadFromApplication(Context context) {
        try {
            MyApplication app = (MyApplication) context.getApplicationContext();
            wallpapers.clear();
            wallpapers.addAll(app.getWallpaperDataList());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The dialog is built once and reused. It cannot be cancelled, so a load cannot be dismissed
     * midway; it is closed only through a false call.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    Objects.requireNonNull(getActivity());
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window wnd = progressDialog.getWindow();
                    // With no window, the dialog still shows, but without the transparent
                    // background, message or custom drawable.
                    if (wnd != null) {
                        wnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtLoading = wnd.findViewById(R.id.txt_message);
                        txtLoading.setText(getString(R.string.loading));
                        ProgressBar mProgress = wnd.findViewById(R.id.custom_progress);
                        ProgressDrawable progressDrawable = new ProgressDrawable();
                        mProgress.setIndeterminateDrawable(progressDrawable);
                    }
                }
                // Three callers ask for the dialog in turn during one load, so it is shown only
                // when not already on screen.
                if (!progressDialog.isShowing()) progressDialog.show();
            } else {
                if (progressDialog != null) {
                    // The dialog object is kept after closing so the next load reuses it.
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An explicit parent_id argument wins; without it both ids fall back to the same AppLinks
        // value, so parentId then equals categoryId.
        if (getArguments() != null && getArguments().containsKey("parent_id")) {
            parentId = getArguments().getString("parent_id");
        } else {
            Objects.requireNonNull(getActivity());
            parentId = AppLinks.getCategoryId(getActivity());
        }

        if (getArguments() != null && getArguments().containsKey("category_id")) {
            categoryId = getArguments().getString("category_id");
        } else {
            Objects.requireNonNull(getActivity());
            categoryId = AppLinks.getCategoryId(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database helper and image loader are created before the adapter and before
        // reloadWallpapers, since the adapter takes the loader and LocalLoadTask reads the store.
        View view = inflater.inflate(R.layout.fragment_wallpaper_list, container, false);
        Objects.requireNonNull(getActivity());
        wallpaperStore = new WallpaperDatabaseHelper(getActivity());
        initImageLoader();
        emptyView = view.findViewById(R.id.txt_no_wallpaper);
        emptyView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.list_wallpaper);
        Objects.requireNonNull(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setHasFixedSize(true);
        adapter = new WallpaperAdapter(imageLoader);
        recyclerView.setAdapter(adapter);

        // Taps are ignored offline; otherwise the row's WallpaperData, taken from the view tag, is
        // turned into JSON with Gson and passed to the host's detail screen, and only the
        // lay_wallpaper view does this.
        adapter.setOnWallpaperClickListener((position, itemView) -> {

            Objects.requireNonNull(getActivity());
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                Objects.requireNonNull(getActivity());
                dialogHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);

                return;
            }

            WallpaperData data = (WallpaperData) itemView.getTag();
            if (data != null) {
                switch (itemView.getId()) {
                    case R.id.lay_wallpaper:
                        String jsonData = new Gson().toJson(data);
                        Objects.requireNonNull(getActivity());
                        if (getActivity() instanceof WallpaperActivity) {
                            Objects.requireNonNull(getActivity());
                            ((WallpaperActivity) getActivity()).openWallpaperDetail(jsonData);
                        }

                        break;
                }
            }
        });

        // Runs last because the tasks' onPostExecute touches recyclerView, emptyView and the
        // adapter, which must already exist.
        reloadWallpapers();

        return view;
    }

    /**
     * Stores the list in the application object; loadFromApplication reads it back.
     */
    private void saveWallpapers(Context context, ArrayList<WallpaperData> wallpapers) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.setWallpaperDataList(wallpapers);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static String getFragmentTag() {
        return "WallpaperListFragment";
    }

    @SuppressLint("StaticFieldLeak")
    private class LocalLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Appends the cached rows for this categoryId and parentId pair to the list that
                // reloadWallpapers emptied.
                wallpapers.addAll(wallpaperStore.getWallpapers(categoryId, parentId));
                Objects.requireNonNull(getActivity());
                saveWallpapers(getActivity(), wallpapers);
                Objects.requireNonNull(getActivity());
                loadFromApplication(getActivity());
                Logger.logWarning(tag, "wallpaperDataList size:" + wallpapers.size());
                boolean hasNoMore = false;
                int total = wallpaperStore.getCategoryTotalCount(categoryId, parentId);
                // With 20 cached rows and a stored total of 20 the result is false; with a stored
                // total of 45 it is true. An exception also yields false, which turns paging off.
                if (wallpapers != null && wallpapers.size() == total) {
                    hasNoMore = true;
                }
                return !hasNoMore;
            } catch (Exception e) {
                Logger.logException(e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setProgressVisible(false);
            Logger.logWarning(tag, "result:" + result);
            // Cached rows are shown at once; an empty cache instead starts the first server
            // request, which clears hasMore itself.
            if (wallpapers != null && wallpapers.size() > 0) {
                updateEmptyState();

                // The flag is changed in a runnable posted to the list's message queue, so it
                // takes effect after work already queued on the main thread.
                recyclerView.post(() -> {
                    if (!result) {
                        disableLoadMore();
                    } else {
                        enableLoadMore();
                    }
                });
            } else {
                // Nothing cached yet, load the first page from the server
                fetchWallpapers();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RemoteParseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (responseBody != null && responseBody.length() > 0) {
                    boolean hasNoMore = false;
                    listType = new TypeToken<WallpaperDataList>() {
                    }.getType();
                    wallpaperDataList = new Gson().fromJson(responseBody, listType);
                    // Status 0 returns false, which leaves hasMore off, so scrolling requests no
                    // further pages.
                    if (wallpaperDataList != null && wallpaperDataList.statuscode == 0) {
                        return false;
                    } else if (wallpaperDataList != null && wallpaperDataList.statuscode == 1 && wallpaperDataList.wallpaperData != null && !wallpaperDataList.wallpaperData.isEmpty()) {
                        int size = wallpaperDataList.wallpaperData.size();
                        for (int i = 0; i < size; i++) {
                            // Each item is written to the database before it is appended, so a
                            // later LocalLoadTask finds every page fetched so far.
                            wallpaperStore.saveWallpaper(wallpaperDataList.wallpaperData.get(i), categoryId, parentId);
                            wallpapers.add(wallpaperDataList.wallpaperData.get(i));
                        }
                        Objects.requireNonNull(getActivity());
                        saveWallpapers(getActivity(), wallpapers);
                        Objects.requireNonNull(getActivity());
                        loadFromApplication(getActivity());
                        // total_count arrives as a string and is stored only when non-empty;
                        // otherwise the previously stored total is used for the check.
                        if (wallpaperDataList.total_count != null && wallpaperDataList.total_count.length() != 0) {
                            wallpaperStore.updateCategoryTotalCount(categoryId, parentId, wallpaperDataList.total_count);
                        }
                        Logger.logWarning(tag, "wallpaperDataList.size():" + wallpapers.size());
                        int total = wallpaperStore.getCategoryTotalCount(categoryId, parentId);
                        // After a second page of 20 the list holds 40; a stored total of 40 gives
                        // false, a total of 45 gives true.
                        if (wallpapers != null && wallpapers.size() == total) {
                            hasNoMore = true;
                        }
                        return !hasNoMore;
                    } else if (wallpaperDataList != null && wallpaperDataList.statuscode == 1 && wallpaperDataList.wallpaperData != null) {
                        if (wallpaperDataList.total_count != null && wallpaperDataList.total_count.length() != 0) {
                            wallpaperStore.updateCategoryTotalCount(categoryId, parentId, wallpaperDataList.total_count);
                        }

                        Logger.logWarning(tag, "wallpaperDataList.size():" + wallpapers.size());
                        int total = wallpaperStore.getCategoryTotalCount(categoryId, parentId);
                        if (wallpapers != null && wallpapers.size() == total) {
                            hasNoMore = true;
                        }
                        return !hasNoMore;
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);

            }
            // A null or empty body, a null parse result or any other status code ends here with
            // false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setProgressVisible(false);
            Logger.logWarning(tag, "result:" + result);
            // Runs even when parsing failed, so an empty list shows the empty message.
            updateEmptyState();
            recyclerView.post(() -> {
                if (!result) {
                    disableLoadMore();
                } else {
                    enableLoadMore();
                }
            });
        }
    }

    /**
     * The library calls onStart, then onSuccess or onFailure, then onFinish.
     */
    private class ResponseHandler extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            setProgressVisible(true);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // fetchWallpapers cleared hasMore before posting, so normally the parse task runs;
            // after a failure responseBody is null and that task returns false.
            if (!canLoadMore()) {
                RemoteParseTask task = new RemoteParseTask();
                task.execute();
            } else {
                setProgressVisible(false);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {

            try {
                // The bytes are decoded with the charset named by the lbl_utf8 string resource.
                WallpaperListFragment.this.responseBody = new String(
                        responseBody, getString(R.string.lbl_utf8));

                if (WallpaperListFragment.this.responseBody.length() > 0) {
                    Logger.logWarning(tag, "getWallpaperDataList response:" + WallpaperListFragment.this.responseBody);

                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {

            try {
                Logger.logWarning(tag, "error:" + error.getMessage());
                // No body for this page, so the parse task does not read the previous page's again
                WallpaperListFragment.this.responseBody = null;

                setProgressVisible(false);
            } catch (Exception e) {
                Logger.logException(e);
            }

        }

    }

}
