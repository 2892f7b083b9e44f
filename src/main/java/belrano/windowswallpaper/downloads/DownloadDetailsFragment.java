/*
 * Shows one downloaded wallpaper and offers share, set-as-wallpaper and delete actions on it. The
 * file path comes from the fragment arguments in onCreate, which the fragment lifecycle runs
 * before onCreateView, so imagePath is set by the time the view loads the image through the shared
 * ImageLoader and the click handlers pass it on. Share and set actions hand the path to the
 * hosting DownloadsActivity's shareImage together with a target string, and do nothing when the
 * host is another activity. Deleting goes through a confirmation dialog kept in deleteDialog,
 * which each call to showDeleteConfirm first dismisses and replaces.
 */
package belrano.windowswallpaper.downloads;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.belrano.windowswallpaper.DownloadsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

public class DownloadDetailsFragment extends Fragment
{
    private String logTag=DownloadDetailsFragment.class.getSimpleName();

    public static String getName() {
        return "DownloadDetailsFragment";
    }

    private DialogHelper messageHelper=new DialogHelper();
    private ImageLoader imageLoader;
    private String imagePath;
    /**
     * Holds at most one delete confirmation: showDeleteConfirm sets it and dismissDeleteDialog
     * clears it.
     */
    private AlertDialog deleteDialog;

    /**
     * Calls dismiss only while the dialog is showing but always calls cancel, so a hidden dialog
     * still gets cancelled; nulling the field makes a repeated call a no-op, and any error is
     * logged rather than thrown.
     */
    private void dismissDeleteDialog() {
        try {
            if(deleteDialog!=null){
                if(deleteDialog.isShowing())
                    deleteDialog.dismiss();
                deleteDialog.cancel();
                deleteDialog=null;
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * If getInstance throws, imageLoader stays null and the error is only logged.
     */
    private void initImageLoader() {
        try {
            imageLoader=ImageLoader.getInstance();
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads_details, container, false);
        initImageLoader();
        // Shares only when NetworkUtils.isAppInstalled reports the target package; otherwise a
        // toast asks the user to install it. The instanceof check keeps the cast from failing when
        // the fragment is hosted elsewhere.
        view.findViewById(R.id.img_share_whats_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isAppInstalled(getActivity(),"com.whatsapp")){
                    if(getActivity() instanceof DownloadsActivity)
                        ((DownloadsActivity)getActivity()).shareImage(getActivity(),imagePath,"com.whatsapp");
                }
                else
                    messageHelper.showToast(getActivity(),getString(R.string.msg_install_application_first));
            }
        });
        // Same flow as the previous button, with a different target package name.
        view.findViewById(R.id.img_share_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isAppInstalled(getActivity(),"com.instagram.android")){
                    if(getActivity() instanceof DownloadsActivity)
                        ((DownloadsActivity)getActivity()).shareImage(getActivity(),imagePath,"com.instagram.android");
                }
                else
                    messageHelper.showToast(getActivity(),getString(R.string.msg_install_application_first));
            }
        });
        // Passes "set_wallpaper" in the slot that otherwise carries a package name, with no
        // install check.
        view.findViewById(R.id.img_set_pics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof DownloadsActivity)
                    ((DownloadsActivity)getActivity()).shareImage(getActivity(),imagePath,"set_wallpaper");
            }
        });
        // This icon opens the delete confirmation for the current file rather than starting a
        // download.
        ImageView imgDownload=view.findViewById(R.id.img_download);
        imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(imagePath);
            }
        });

        // An empty target string is passed, and no install check is made.
        view.findViewById(R.id.img_share_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof DownloadsActivity)
                    ((DownloadsActivity)getActivity()).shareImage(getActivity(),imagePath,"");
            }
        });

        final ImageView img = view.findViewById(R.id.img_wallpaper);
        final ProgressBar mProgressBar = view.findViewById(R.id.progress_bar_dialog);
        // Any exception thrown while preparing or starting the load is logged and the view is
        // still returned, with the progress bar left in whatever state it had reached.
        try {
            // Clears both the resource and the bitmap so an earlier image is not visible while the
            // new one loads.
            img.setImageResource(0);
            img.setImageBitmap(null);
            mProgressBar.setVisibility(View.VISIBLE);
            Logger.logWarning(logTag,"image_path:"+imagePath);

            // The progress bar stays visible until loading ends in any way
            imageLoader.displayImage("file:///" + imagePath, img,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path must arrive under the "image_path" key. Without it imagePath stays null and
        // getActivity().onBackPressed() is called instead.
        if(getArguments()!=null&&getArguments().containsKey("image_path"))
        {
            imagePath=getArguments().getString("image_path");
        }
        else
            getActivity().onBackPressed();
    }


    /**
     * Dismisses any earlier dialog first, so deleteDialog never points at two dialogs in turn that
     * are both open. If the file exists, the positive button calls removeFromGallery, drops the
     * path from the image loader's memory and disk caches so a cached bitmap is not shown for it
     * again, and then leaves the screen through onBackPressed.
     */
    private void showDeleteConfirm(final String path){
        try {
            dismissDeleteDialog();
            final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_image_delete);
            builder.setMessage(R.string.msg_image_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.label_del, (dialog, id) -> {
                try {
                    if (dialog != null)
                        dialog.dismiss();
                    // If the file is already gone, the dialog just closes and the screen stays
                    // open.
                    if(NetworkUtils.fileExists(path)){

                        final File imageLoc = new File(path);
                        /** Delete the file */
                        NetworkUtils.removeFromGallery(getActivity(), imageLoc);
                        // A failure while clearing the caches is only printed and does not stop
                        // the onBackPressed call below.
                        try {
                            MemoryCacheUtils.removeFromCache(imageLoc.getAbsolutePath(), imageLoader.getMemoryCache());
                            DiskCacheUtils.removeFromCache(imageLoc.getAbsolutePath(), imageLoader.getDiskCache());
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        getActivity().onBackPressed();
                    }
                }
                catch (Exception e) {
                    Logger.logException(e);
                }
            });
            // Cancel only closes the dialog; deleteDialog keeps the reference until the next
            // dismissDeleteDialog.
            builder.setNegativeButton(R.string.label_cancel, (dialog, id) -> {
                if(dialog!=null)
                {
                    try {dialog.dismiss();}
                    catch (Exception e){Logger.logException(e);}
                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
            // getButton returns the dialog's buttons only after show(), so the colours are applied
            // after it.
            Button posButton=deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            posButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(),R.color.bg_theme_system));
            Button negButton=deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negButton.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(),R.color.txt_light_gray));
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }
}
