/*
 * Lists downloaded wallpaper files in a vertical RecyclerView and opens the chosen file in the
 * host DownloadsActivity. onCreateView builds the list and adapter, then loadFiles starts
 * FileLoadTask. On the main thread, that task clears fileList and shows a modal progress dialog.
 * It fills fileList from NetworkUtils.getDownloadedFiles in the background, then hides the dialog
 * and lets refreshList switch between the list and the empty message. The single fileList instance
 * is shared by the task, refreshList and onDestroyView, and is handed to the adapter through
 * setPaths.
 */
package belrano.windowswallpaper.downloads;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.adapter.DownloadsAdapter;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.drawable.ProgressDrawable;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.belrano.windowswallpaper.DownloadsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DownloadListFragment extends Fragment {

    private String logTag=DownloadListFragment.class.getSimpleName();

    private DialogHelper messageHelper=new DialogHelper();
    private ImageLoader imageLoader;
    private RecyclerView recyclerView;
    private DownloadsAdapter adapter;
    private TextView emptyView;
    /**
     * Created on the first show and reused afterwards, because hiding keeps the instance in this
     * field.
     */
    private Dialog progressDialog;
    /**
     * Never reassigned; it is cleared and refilled in place on every load.
     */
    private ArrayList<String> fileList =new ArrayList<>();

    public static String getName() {
        return "DownloadListFragment";
    }

    /**
     * Builds the dialog lazily: no title, not cancellable, and a transparent window background so
     * only the custom layout shows, with a ProgressDrawable as the spinner. Show is skipped while
     * the dialog is already visible. Hiding calls cancel and then hide on the same instance.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if(visible){
                if(progressDialog==null) {
                    progressDialog=new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if(window!=null)
                    {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtLoading=window.findViewById(R.id.txt_message);
                        txtLoading.setText(getString(R.string.loading));
                        ProgressBar progress=window.findViewById(R.id.custom_progress);
                        progress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if(!progressDialog.isShowing())
                    progressDialog.show();
            }
            else {
                if(progressDialog!=null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty list shows the RecyclerView and hides emptyView, while an empty or null list
     * does the reverse; each visibility changes only when it differs. For example, with 3 paths
     * emptyView goes GONE, the list goes VISIBLE, and the adapter receives those 3 paths. An empty
     * list is passed on too, so old rows are replaced.
     */
    private void refreshList(){
        if (fileList!=null&&fileList.size()>0) {
            Logger.logWarning(logTag,"filelist.size():"+fileList.size());
            if (emptyView.getVisibility() == View.VISIBLE)
                emptyView.setVisibility(View.GONE);
            if (recyclerView.getVisibility() == View.GONE)
                recyclerView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView.getVisibility() == View.GONE)
                emptyView.setVisibility(View.VISIBLE);
            if (recyclerView.getVisibility() == View.VISIBLE)
                recyclerView.setVisibility(View.GONE);
        }
        if(adapter!=null)
            adapter.setPaths(fileList);
    }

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

        View view = inflater.inflate(R.layout.fragment_downloads_list, container, false);
        // Must run before the adapter is built, because the adapter takes imageLoader in its
        // constructor.
        initImageLoader();
        recyclerView = view.findViewById(R.id.list_downloads);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Tells RecyclerView that changes in its content do not change its own size, so it can
        // skip measuring itself again.
        recyclerView.setHasFixedSize(true);

        adapter = new DownloadsAdapter(imageLoader);
        recyclerView.setAdapter(adapter);
        // Each item carries its file path as the view tag
        adapter.setOnItemClickListener((position, itemView) -> {
            String imagePath = (String) itemView.getTag();
            // Null or empty tags are ignored, and a path whose file no longer exists shows a toast
            // instead of opening.
            if (imagePath != null && imagePath.length() != 0) {
                if (NetworkUtils.fileExists(imagePath)) {
                    // Only clicks from the lay_downloads view open the details; clicks from other
                    // view ids do nothing.
                    switch (itemView.getId()) {
                        case R.id.lay_downloads:
                            if(getActivity() instanceof DownloadsActivity)
                                ((DownloadsActivity)getActivity()).openDownloadDetails(imagePath);
                            break;
                    }
                } else  {
                    messageHelper.showToast(getActivity(),getString(R.string.msg_picture_exist_in_memory_card));
                }
            }
        });
        emptyView = view.findViewById(R.id.txt_no_downloads);
        // Kept hidden until the first load finishes, so the empty message does not flash before
        // files arrive.
        emptyView.setVisibility(View.GONE);
        loadFiles();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Empties the list and adapter and detaches the adapter. Any error is printed, and
        // super.onDestroyView() still runs afterwards.
        try {
            fileList.clear();
            if(adapter!=null)
                adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Clears the list before the task starts, and onPreExecute clears it again. An error while
     * starting the task is only printed, which leaves the list empty and the views unchanged.
     */
    private void loadFiles(){
        try {
            fileList.clear();
            FileLoadTask task=new FileLoadTask();
            task.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class that reads the enclosing fragment's getActivity() and fileList; the
     * annotation silences lint's warning about that outer reference.
     */
    @SuppressLint("StaticFieldLeak")
    private class FileLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // If getDownloadedFiles throws, the error is logged and fileList stays empty, so
                // onPostExecute shows the empty view.
                fileList.addAll(NetworkUtils.getDownloadedFiles(getActivity()));
            }
            catch (Exception e) {
                Logger.logException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fileList.clear();
            setProgressVisible(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is hidden before the list is refreshed.
            setProgressVisible(false);
            refreshList();
        }
    }
}
