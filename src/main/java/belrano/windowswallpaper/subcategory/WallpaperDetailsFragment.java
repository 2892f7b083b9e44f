/*
 * Shows one wallpaper whose data arrives as JSON in the fragment arguments, loads its preview
 * through the Universal Image Loader, and offers download, delete, set-as-wallpaper and three
 * share actions. Each action checks connectivity and whether a local copy exists: with a copy it
 * passes the local path straight to the hosting WallpaperActivity; without one it builds a MyQueue
 * tagged with a share_type code and calls startDownload. startDownload evicts the download URL
 * from both caches and fetches a fresh bitmap, DownloadTask writes it to storage off the main
 * thread, and its onPostExecute hands the queue to handleDownloaded, which dispatches on
 * share_type. onCreate sets wallpaperData and onCreateView sets imageLoader and downloadIcon, so
 * the click handlers and download callbacks depend on both having run.
 */
package belrano.windowswallpaper.subcategory;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.api.ApiRequests;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.drawable.ProgressDrawable;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.MyQueue;
import com.android.objects.WallpaperData;
import com.belrano.windowswallpaper.LocalBaseActivity;
import com.belrano.windowswallpaper.WallpaperActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

public class WallpaperDetailsFragment extends Fragment {
    private String logTag = WallpaperDetailsFragment.class.getSimpleName();
    /**
     * Parsed from the "wallpaper_data" argument in onCreate; it stays null when that argument is
     * missing, and every action method receives it unchanged.
     */
    private WallpaperData wallpaperData;
    /**
     * The delete confirmation currently on screen, kept so dismissAlert can close it before
     * confirmDelete builds another.
     */
    private AlertDialog alertDialog;
    private DialogHelper messageHelper = new DialogHelper();
    /**
     * Shared loader singleton assigned in onCreateView; startDownload and confirmDelete call it
     * without a null check.
     */
    private ImageLoader imageLoader;
    /**
     * Created lazily on the first showProgress(true) and then reused for every later download.
     */
    private Dialog progressDialog;
    /**
     * Shows the download image when no local copy exists and the delete image when one does; the
     * same rule is applied in onCreateView and updateDownloadIcon.
     */
    private ImageView downloadIcon;

    /**
     * Skips the update when onCreateView has not yet assigned the icon, because the download
     * callbacks can call this.
     */
    private void updateDownloadIcon(WallpaperData photo) {
        if (downloadIcon != null) {
            if (!NetworkUtils.isDownloaded(getActivity(), photo)) {
                downloadIcon.setImageResource(R.drawable.img_download);
            } else {
                downloadIcon.setImageResource(R.drawable.img_delete);
            }
        }
    }

    /**
     * The first show builds an untitled, non-cancelable dialog with a transparent window and keeps
     * it. Later shows reuse it, and the isShowing check stops repeated loader callbacks from
     * showing it twice. Hiding calls cancel then hide but keeps the instance. Exceptions are only
     * printed, so a dialog failure never interrupts the download callbacks that call this.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    // When the window is null the dialog still shows, but with the layout's
                    // default message and progress drawable.
                    if (progressDialog.getWindow() != null) {
                        Window window = progressDialog.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) progressDialog.getWindow().findViewById(R.id.txt_message)).setText(getString(R.string.please_wait));
                        ProgressBar progressBar = progressDialog.getWindow().findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dismisses only when the dialog is showing, then cancels it and clears the reference so the
     * next confirmDelete starts from null.
     */
    private void dismissAlert() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * If getInstance throws, imageLoader stays null; the displayImage call in onCreateView is
     * inside its own try and only logs.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * A missing bundle or key triggers a back press but execution continues, so wallpaperData is
     * left null and the rest of onCreate still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("wallpaper_data")) {
                String json = getArguments().getString("wallpaper_data");
                wallpaperData = new Gson().fromJson(json, WallpaperData.class);
            } else {
                getActivity().onBackPressed();
            }
        } else {
            getActivity().onBackPressed();
        }
        if (getActivity() instanceof WallpaperActivity) {
            // The cast compiles only because WallpaperActivity is a LocalBaseActivity. The boolean
            // preference makes the level event fire only while the stored flag is false: the first
            // visit sets it to true and logs, and later visits skip.
            LocalBaseActivity localBaseActivity = (WallpaperActivity) getActivity();
            boolean isLevel = NetworkUtils.getBooleanPref(getActivity(), "mobile_level_achieved", false);
            if (!isLevel) {
                NetworkUtils.setBooleanPref(getActivity(), "mobile_level_achieved", true);
                localBaseActivity.logLevelAchieved("Image Details");
            }
        }
    }

    /**
     * Share with no target package (share_type 2). It is one of three near-identical share
     * methods; each differs only in its share_type code and target string, and handleDownloaded
     * must map each code to the same target so the download path and the local-copy path share the
     * same way.
     */
    private void shareDefault(WallpaperData photo) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!NetworkUtils.isDownloaded(getActivity(), photo)) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 2;
                try {
                    String storagePath = NetworkUtils.getStoragePath(getActivity(), true);
                    // A null or empty storage path ends the action with no message; the path is
                    // only checked here and is not passed on.
                    if (storagePath == null || storagePath.length() == 0) {
                        return;
                    }
                    startDownload(queue);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                String sdcardPath = NetworkUtils.getLocalPath(getActivity(), photo);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    if (getActivity() instanceof WallpaperActivity) {
                        WallpaperActivity activity = (WallpaperActivity) getActivity();
                        activity.shareImage(getActivity(), sdcardPath, "");
                    }
                }
            }
        }
    }

    /**
     * WhatsApp share, code 3 and package "com.whatsapp"; the click handler has already confirmed
     * that package is installed.
     */
    private void shareWhatsApp(WallpaperData photo) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!NetworkUtils.isDownloaded(getActivity(), photo)) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 3;
                try {
                    String storagePath = NetworkUtils.getStoragePath(getActivity(), true);
                    if (storagePath == null || storagePath.length() == 0) {
                        return;
                    }
                    startDownload(queue);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                String sdcardPath = NetworkUtils.getLocalPath(getActivity(), photo);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    if (getActivity() instanceof WallpaperActivity) {
                        WallpaperActivity activity = (WallpaperActivity) getActivity();
                        activity.shareImage(getActivity(), sdcardPath, "com.whatsapp");
                    }
                }
            }
        }
    }

    /**
     * Instagram share, code 4 and package "com.instagram.android", with the same installed check
     * done by its click handler.
     */
    private void shareInstagram(WallpaperData photo) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!NetworkUtils.isDownloaded(getActivity(), photo)) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 4;
                try {
                    String storagePath = NetworkUtils.getStoragePath(getActivity(), true);
                    if (storagePath == null || storagePath.length() == 0) {
                        return;
                    }
                    startDownload(queue);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                String sdcardPath = NetworkUtils.getLocalPath(getActivity(), photo);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    if (getActivity() instanceof WallpaperActivity) {
                        WallpaperActivity activity = (WallpaperActivity) getActivity();
                        activity.shareImage(getActivity(), sdcardPath, "com.instagram.android");
                    }
                }
            }
        }
    }

    /**
     * Wires every action button to wallpaperData and starts the preview load. The download icon's
     * click re-checks isDownloaded at click time, so the action taken follows the file's current
     * state rather than whichever image the icon shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wallpaper_details, container, false);
        initImageLoader();
        ImageView whatsApp = view.findViewById(R.id.img_share_whats_app);
        whatsApp.setOnClickListener(v -> {
            // The installed check runs before the network check inside shareWhatsApp, so a missing
            // app gives the toast even when offline.
            if (NetworkUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                shareWhatsApp(wallpaperData);
            } else {
                messageHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
            }
        });
        ImageView instagram = view.findViewById(R.id.img_share_instagram);
        instagram.setOnClickListener(v -> {
            if (NetworkUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                shareInstagram(wallpaperData);
            } else {
                messageHelper.showToast(getActivity(), getString(R.string.msg_install_application_first));
            }
        });
        ImageView setPics = view.findViewById(R.id.img_set_pics);
        setPics.setOnClickListener(v -> setAsWallpaper(wallpaperData));
        downloadIcon = view.findViewById(R.id.img_download);
        if (!NetworkUtils.isDownloaded(getActivity(), wallpaperData)) {
            downloadIcon.setImageResource(R.drawable.img_download);
        } else {
            downloadIcon.setImageResource(R.drawable.img_delete);
        }
        downloadIcon.setOnClickListener(v -> {
            if (!NetworkUtils.isDownloaded(getActivity(), wallpaperData)) {
                downloadPhoto(wallpaperData);
            } else {
                confirmDelete(wallpaperData);
            }
        });
        ImageView sharePic = view.findViewById(R.id.img_share_default);
        sharePic.setOnClickListener(v -> shareDefault(wallpaperData));
        final ImageView image = view.findViewById(R.id.img_wallpaper);
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar_dialog);
        try {
            // Clearing both the resource and the bitmap leaves the view empty instead of showing a
            // stale image, and the progress bar is made visible before the loader's own
            // onLoadingStarted fires.
            image.setImageResource(0);
            image.setImageBitmap(null);
            progressBar.setVisibility(View.VISIBLE);
            // The preview uses getImageUrl, a different ApiRequests method from the getDownloadUrl
            // used in startDownload. Cancelled, failed and complete each hide the progress bar, so
            // any outcome of the load clears it.
            imageLoader.displayImage(ApiRequests.getImageUrl(wallpaperData), image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return view;
    }

    /**
     * Download only (share_type 0). Unlike the other actions it does not check isDownloaded,
     * because the icon's click handler calls it only when no local copy exists.
     */
    private void downloadPhoto(WallpaperData photo) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            MyQueue queue = new MyQueue();
            queue.photo = photo;
            queue.share_type = 0;
            try {
                String storagePath = NetworkUtils.getStoragePath(getActivity(), true);
                if (storagePath == null || storagePath.length() == 0) {
                    return;
                }
                startDownload(queue);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Code 1; "set_wallpaper" is passed to shareImage in the place where the share methods pass a
     * package name.
     */
    private void setAsWallpaper(WallpaperData photo) {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
        } else {
            if (!NetworkUtils.isDownloaded(getActivity(), photo)) {
                MyQueue queue = new MyQueue();
                queue.photo = photo;
                queue.share_type = 1;
                try {
                    String storagePath = NetworkUtils.getStoragePath(getActivity(), true);
                    if (storagePath == null || storagePath.length() == 0) {
                        return;
                    }
                    startDownload(queue);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                String sdcardPath = NetworkUtils.getLocalPath(getActivity(), photo);
                if (sdcardPath != null && sdcardPath.length() > 0) {
                    if (getActivity() instanceof WallpaperActivity) {
                        WallpaperActivity activity = (WallpaperActivity) getActivity();
                        activity.shareImage(getActivity(), sdcardPath, "set_wallpaper");
                    }
                }
            }
        }
    }

    /**
     * Recomputes the path with getLocalPath rather than using the path DownloadTask saved, so the
     * two must name the same file. The file is added to the gallery first. The share_type dispatch
     * runs only in a WallpaperActivity; the icon is refreshed in either case. For example, code 3
     * shares to "com.whatsapp", and code 0 falls to the else branch and only shows the success
     * toast.
     */
    private void handleDownloaded(MyQueue queue) {
        String sdcardPath = NetworkUtils.getLocalPath(getActivity(), queue.photo);
        if (sdcardPath != null && sdcardPath.length() > 0) {
            Logger.logWarning("sdcardPath", sdcardPath);
            File file = new File(sdcardPath);
            NetworkUtils.addToGallery(getActivity(), file);
            if (getActivity() instanceof WallpaperActivity) {
                WallpaperActivity activity = (WallpaperActivity) getActivity();
                // share_type: 0 download only, 1 wallpaper, 2 share, 3 WhatsApp, 4 Instagram
                if (queue.share_type == 1) {
                    activity.shareImage(getActivity(), sdcardPath, "set_wallpaper");
                } else if (queue.share_type == 2) {
                    activity.shareImage(getActivity(), sdcardPath, "");
                } else if (queue.share_type == 3) {
                    activity.shareImage(getActivity(), sdcardPath, "com.whatsapp");
                } else if (queue.share_type == 4) {
                    activity.shareImage(getActivity(), sdcardPath, "com.instagram.android");
                } else {
                    messageHelper.showToast(getActivity(), getString(R.string.msg_downloaded_successfully));
                }
            }
            updateDownloadIcon(queue.photo);
        }
    }

    /**
     * Any earlier confirmation is closed first, so only one is open at a time. The positive action
     * re-checks isDownloaded, because the file's state may change between showing the prompt and
     * the tap. It then removes the gallery entry, evicts cache entries keyed by the file's
     * absolute path, and refreshes the icon.
     */
    private void confirmDelete(final WallpaperData photo) {
        try {
            dismissAlert();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_image_delete);
            builder.setMessage(R.string.msg_image_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.label_del, (dialog, which) -> {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (NetworkUtils.isDownloaded(getActivity(), photo)) {
                        String sdcardPath = NetworkUtils.getLocalPath(getActivity(), photo);
                        if (sdcardPath != null && sdcardPath.length() > 0) {
                            File file = new File(sdcardPath);
                            NetworkUtils.removeFromGallery(getActivity(), file);
                            try {
                                // These keys are file paths, not the download URL, so the URL
                                // entries that startDownload evicts are not touched here.
                                MemoryCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getMemoryCache());
                                DiskCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getDiskCache());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        updateDownloadIcon(photo);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            });
            builder.setNegativeButton(R.string.label_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
            // getButton returns the buttons only after show(), so the colours are set after
            // showing.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Evicting the URL from the memory and disk caches makes loadImage fetch a fresh bitmap
     * instead of returning a cached one. The progress dialog opens on onLoadingStarted, and each
     * callback except a successful completion closes it; on success DownloadTask closes it after
     * saving.
     */
    private void startDownload(MyQueue queue) {
        String url = ApiRequests.getDownloadUrl(queue.photo);
        Logger.logWarning(logTag, "url_path:" + url);
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
        imageLoader.loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                showProgress(false);
                // The failure toast is shown only while the fragment is attached, because
                // getString needs an attached fragment.
                if (isAdded()) {
                    messageHelper.showToast(getActivity(), getString(R.string.msg_no_images_found));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    // Saving runs in the background through AsyncTask; onPostExecute then returns
                    // to the main thread to close the progress dialog and dispatch the result.
                    new DownloadTask(queue, bitmap).execute();
                } else {
                    showProgress(false);
                    messageHelper.showToast(getActivity(), getString(R.string.msg_no_images_found));
                }
            }
        });
    }

    /**
     * Non-static inner task, so it holds the fragment and can call showProgress, handleDownloaded
     * and isAdded; the lint suppression covers that reference.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<String, Void, String> {
        private MyQueue queue;
        private Bitmap bitmap;

        DownloadTask(MyQueue queue, Bitmap bitmap) {
            this.queue = queue;
            this.bitmap = bitmap;
        }

        @Override
        protected String doInBackground(String... params) {
            String savedPath = null;
            try {
                // Builds the name from the photo's id and name, for example id 42 and name
                // "sunset" give "Windows Wallpaper_42_sunset". saveBitmap receives quality 100 and
                // format "jpg".
                String filename = "Windows Wallpaper_" + queue.photo.id + "_" + queue.photo.name;
                if (bitmap != null) {
                    try {
                        // A failed save is only printed, so savedPath stays null and onPostExecute
                        // reports the failed-save toast.
                        savedPath = NetworkUtils.saveBitmap(getActivity(), bitmap, filename, 100, "jpg");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            return savedPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Closes the progress dialog before the attachment check, so it closes even when the
         * result is then discarded.
         */
        @Override
        protected void onPostExecute(String savedPath) {
            super.onPostExecute(savedPath);
            try {
                showProgress(false);
                // The screen may have been left or recreated while the file was saved
                if (!isAdded()) {
                    return;
                }
                // A null or empty path means the save failed. A non-empty path whose file is
                // missing clears any gallery entry and shows the not-found toast instead of
                // dispatching.
                if (savedPath != null && savedPath.length() != 0) {
                    Logger.logWarning(logTag, "Wallpaper has been download successfully.");
                    File file = new File(savedPath);
                    if (file.exists()) {
                        handleDownloaded(queue);
                    } else {
                        NetworkUtils.removeFromGallery(getActivity(), file);
                        messageHelper.showToast(getActivity(), getString(R.string.msg_no_images_found));
                    }
                } else {
                    messageHelper.showToast(getActivity(), getString(R.string.msg_failed_to_save_image));
                }
            } catch (Exception ex) {
                // Any exception in the dispatch gives the same failed-save toast as an empty path,
                // and the exception is also logged.
                messageHelper.showToast(getActivity(), getString(R.string.msg_failed_to_save_image));
                Logger.logException(ex);
            }
        }
    }

    /**
     * Returns a fixed literal that matches the class's current simple name.
     */
    public static String getFragmentName() {
        return "WallpaperDetailsFragment";
    }
}
