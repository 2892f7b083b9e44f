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
import belrano.windowswallpaper.helpers.MediaScanHelper;
import belrano.windowswallpaper.helpers.ThumbnailHelper;
import belrano.windowswallpaper.imaging.ImageManager;
import belrano.windowswallpaper.listener.ImageLoadListener;
import belrano.windowswallpaper.loading.LoadFailure;
import belrano.windowswallpaper.message.MessageHelper;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.belrano.windowswallpaper.DownloadsActivity;

import java.io.File;

/**
 * Shows one downloaded image by its file path, with share, set-wallpaper and delete actions. Each
 * action is forwarded only when the host is a DownloadsActivity; otherwise the tap does nothing.
 */
public class DownloadDetailsFragment extends Fragment
{
    private String logTag=DownloadDetailsFragment.class.getSimpleName();

    public static String getName() {
        return "DownloadDetailsFragment";
    }

    private MessageHelper messageHelper=new MessageHelper();
    private ImageManager imageManager;
    private String imagePath;
    private AlertDialog deleteDialog;

    /**
     * Dismisses only a showing dialog, then cancels it and drops the reference so the next confirm
     * starts fresh. Errors are logged, never thrown.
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
     * If getInstance throws, imageManager stays null and the error is only logged.
     */
    private void initImageManager() {
        try {
            imageManager=ImageManager.getInstance();
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads_details, container, false);
        initImageManager();
        ((ImageView)view.findViewById(R.id.img_share_whats_app)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target app must be installed before handing off; otherwise a message asks
                // the user to install it first.
                if(NetworkUtils.isPackageInstalled(f(),"com.whatsapp")){
                    if(f() instanceof DownloadsActivity)
                        ((DownloadsActivity)f()).handleImageAction(f(),imagePath,"com.whatsapp");
                }
                else
                    messageHelper.showMessage(f(),getString(R.string.msg_install_application_first));
            }
        });
        ((ImageView)view.findViewById(R.id.img_share_instagram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetworkUtils.isPackageInstalled(f(),"com.instagram.android")){
                    if(f() instanceof DownloadsActivity)
                        ((DownloadsActivity)f()).handleImageAction(f(),imagePath,"com.instagram.android");
                }
                else
                    messageHelper.showMessage(f(),getString(R.string.msg_install_application_first));
            }
        });
        ((ImageView)view.findViewById(R.id.img_set_pics)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(f() instanceof DownloadsActivity)
                    ((DownloadsActivity)f()).handleImageAction(f(),imagePath,"set_wallpaper");
            }
        });
        ImageView imgDownload=(ImageView)view.findViewById(R.id.img_download);
        imgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button opens the delete confirmation for the file on screen.
                showDeleteConfirm(imagePath);
            }
        });

        ((ImageView)view.findViewById(R.id.img_share_default)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(f() instanceof DownloadsActivity)
                    ((DownloadsActivity)f()).handleImageAction(f(),imagePath,"");
            }
        });

        final ImageView img = (ImageView) view.findViewById(R.id.img_wallpaper);
        final ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_dialog);
        try {
            // Clears any earlier image so nothing stale shows while the new one loads.
            img.setImageResource(0);
            img.setImageBitmap(null);
            mProgressBar.setVisibility(View.VISIBLE);
            Logger.logWarning(logTag,"image_path:"+imagePath);

            // The progress bar stays visible until loading ends in any way
            imageManager.displayImage("file:///" + imagePath, img,
                    new ImageLoadListener() {
                        @Override
                        public void onLoadStarted(String imageUri, View view) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadCancelled(String imageUri, View view) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(String imageUri, View view, LoadFailure failReason) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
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
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // The path must arrive under the "image_path" key. Without it imagePath stays null and
        // f().onBackPressed() is called instead.
        if(k()!=null&&k().containsKey("image_path"))
        {
            imagePath=k().getString("image_path");
        }
        else
            f().onBackPressed();
    }


    /**
     * Any earlier dialog is closed first, so deleteDialog only ever holds the newest one.
     */
    private void showDeleteConfirm(final String path){
        try {
            dismissDeleteDialog();
            final AlertDialog.Builder builder=new AlertDialog.Builder(f());
            builder.b(R.string.title_image_delete);
            builder.a(R.string.msg_image_delete);
            builder.a(true);
            builder.b(R.string.label_del, (dialog, id) -> {
                try {
                    if (dialog != null)
                        dialog.dismiss();
                    // If the file is already gone, nothing is deleted and the screen stays open.
                    if(NetworkUtils.fileExists(path)){

                        final File imageLoc = new File(path);
                        /** Delete the file */
                        NetworkUtils.deleteFile(f(), imageLoc);
                        // Cache cleanup has its own catch, so a failure here still leads to
                        // onBackPressed below.
                        try {
                            MediaScanHelper.remove(imageLoc.getAbsolutePath(), imageManager.getMediaCache());
                            ThumbnailHelper.remove(imageLoc.getAbsolutePath(), imageManager.getThumbnailCache());
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        f().onBackPressed();
                    }
                }
                catch (Exception e) {
                    Logger.logException(e);
                }
            });
            builder.a(R.string.label_cancel, (dialog, id) -> {
                if(dialog!=null)
                {
                    try {dialog.dismiss();}
                    catch (Exception e){Logger.logException(e);}
                }
            });
            deleteDialog = builder.a();
            deleteDialog.show();
            // Buttons are styled after show(), since AlertDialog creates its buttons only when the
            // dialog is shown.
            Button posButton=deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            posButton.setTextColor(androidx.core.content.ContextCompat.getColor(f(),R.color.bg_theme_system));
            Button negButton=deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negButton.setTextColor(androidx.core.content.ContextCompat.getColor(f(),R.color.txt_light_gray));
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }
}
