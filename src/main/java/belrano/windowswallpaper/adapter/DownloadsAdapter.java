package belrano.windowswallpaper.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.util.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder>{

    private String logTag = DownloadsAdapter.class.getSimpleName();

    public interface OnItemClickListener {

        void onItemClick(int position, View view);

    }

    private ImageLoader imageLoader;

    /**
     * Owned copy of file system paths; `setPaths` copies elements in, so later changes to the
     * caller's list are not reflected.
     */
    private ArrayList<String> paths = new ArrayList<>();

    private OnItemClickListener listener;

    public DownloadsAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        paths.clear();
    }

    /**
     * Exceptions are printed rather than propagated.
     */
    public void clear(){
        try{
            paths.clear();
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clearing first means the adapter ends up with exactly the given paths in the given order.
     */
    public void setPaths(ArrayList<String> paths){
        try {
            this.paths.clear();
            this.paths.addAll(paths);
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_downloads, vg, false);
        return new DownloadViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(final DownloadViewHolder holder, int position) {

        try {

            // The raw path (not the URI) is kept as the container's tag.
            holder.container.setTag(paths.get(position));

            // Resets the recycled view to the rounded placeholder so the previous row's image does
            // not flash before the new one loads.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(R.drawable.rounded_corner_);
            // Every row has a path to load, so, unlike the category rows, the spinner is always
            // shown here and hidden by the listener below.
            holder.progressBar.setVisibility(View.VISIBLE);
            Logger.logWarning(logTag, "my_album_path:" + paths.get(position));
            imageLoader.displayImage("file:///" + paths.get(position), holder.image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            // Unlike the other adapters in this package, failures here go to `Logger.logException`
            // instead of the stack trace printer.
            Logger.logException(e);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class DownloadViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout container;
        private ImageView image;
        private ProgressBar progressBar;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // May be `RecyclerView.NO_POSITION` (-1) while an update is pending; it is passed
                // on unchanged.
                final int position = getAdapterPosition();
                if (listener != null) {
                    listener.onItemClick(position, view);
                }
            }
        };

        private DownloadViewHolder(View vi) {
            super(vi);
            image = vi.findViewById(R.id.img_downloads);
            progressBar = vi.findViewById(R.id.progress_bar_downloads);
            container = vi.findViewById(R.id.lay_downloads);
            container.setOnClickListener(clickListener);
        }
    }

    /**
     * The id is the position itself, so an item's id moves with its index.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

}
