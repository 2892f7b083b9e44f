/*
 * Shows wallpaper thumbnails in a RecyclerView, sizing each image's height from the wallpaper's
 * own width and height. `setWallpapers` replaces the adapter's list, and `onBindViewHolder` resets
 * a recycled row to a placeholder, sets its layout height and starts an asynchronous load. The URL
 * for each load comes from `ApiRequests.getImageUrl`. Taps on the container reach the registered
 * `OnWallpaperClickListener` with the adapter position.
 */
package belrano.windowswallpaper.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.api.ApiRequests;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.WallpaperData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder>{

    public interface OnWallpaperClickListener {

        void onWallpaperClick(int position, View view);

    }

    private ImageLoader imageLoader;

    private ArrayList<WallpaperData> wallpapers = new ArrayList<>();

    private OnWallpaperClickListener listener;

    /**
     * Computed once per adapter as the full screen width in pixels plus 10 dp; it is the width
     * used to scale every row's height.
     */
    private int thumbnailWidth;

    public WallpaperAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        // For example, on a 1080 px wide screen where `dpToPx(10)` returns 30, this is 1110.
        thumbnailWidth = Resources.getSystem().getDisplayMetrics().widthPixels + NetworkUtils.dpToPx(10);
    }

    public void clear(){
        try{
            wallpapers.clear();
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears first, so the adapter ends up holding exactly the given wallpapers in order.
     */
    public void setWallpapers(ArrayList<WallpaperData> wallpapers){
        try {
            this.wallpapers.clear();
            this.wallpapers.addAll(wallpapers);
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public WallpaperAdapter.WallpaperViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_wallpaper_list, vg, false);
        return new WallpaperAdapter.WallpaperViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    @Override
    public void onBindViewHolder(final WallpaperViewHolder holder, int position) {

        try {

            // The wallpaper object is tagged on both the container and the image so either view
            // can recover its item.
            holder.container.setTag(wallpapers.get(position));

            holder.image.setTag(wallpapers.get(position));

            // Scale the image height to keep the wallpaper's aspect ratio
            try {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // The product is divided in integer arithmetic, so the result is truncated before
                // `Math.round`. With width 1110, a 1920×1080 wallpaper gives 1110×1080/1920 = 624.
                // A zero width throws and is caught by the inner try.
                layoutParams.height = Math.round((thumbnailWidth * Integer.valueOf(wallpapers.get(position).height)) / Integer.valueOf(wallpapers.get(position).width));
                holder.image.setLayoutParams(layoutParams);
            } catch (Exception e) {
                Logger.logException(e);
            }

            // Clears any bitmap left from the previous row and shows the rounded placeholder until
            // the new image arrives.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(R.drawable.rounded_corner_);
            holder.progressBar.setVisibility(View.VISIBLE);

            imageLoader.displayImage(ApiRequests.getImageUrl(wallpapers.get(position)), holder.image, new ImageLoadingListener() {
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
                    // On failure the placeholder is set again, so the row shows the placeholder
                    // rather than a partial or stale image.
                    holder.image.setImageResource(R.drawable.rounded_corner_);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            Logger.logException(e);
        }

    }

    public void setOnWallpaperClickListener(WallpaperAdapter.OnWallpaperClickListener listener) {
        this.listener = listener;
    }

    class WallpaperViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout container;
        private ImageView image;
        private ProgressBar progressBar;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // May be `RecyclerView.NO_POSITION` (-1) while an update is pending; the listener
                // receives it unchanged.
                final int position = getAdapterPosition();
                if (listener != null) {
                    listener.onWallpaperClick(position, view);
                }
            }
        };

        private WallpaperViewHolder(View vi) {
            super(vi);
            image = vi.findViewById(R.id.img_wallpaper);
            progressBar = vi.findViewById(R.id.pg_bar_wallpaper);
            container = vi.findViewById(R.id.lay_wallpaper);
            container.setOnClickListener(clickListener);
        }
    }

    /**
     * The id is the position, so it identifies an index rather than a particular wallpaper.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

}
