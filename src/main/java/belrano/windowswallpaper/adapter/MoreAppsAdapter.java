/*
 * Builds one RecyclerView list that mixes promoted-app entries (`MoreAppData`) and StartApp native
 * ads (`NativeAdDetails`) in a single `Object` list. `getItemViewType` picks view type 1 for ads
 * and 0 for apps by checking each element's runtime class. That type chooses the inflated layout,
 * the holder class and the bind method. Both `setMoreApps` and `addNativeAds` shuffle the whole
 * list, so ads end up at random positions among the apps. Call `setMoreApps` first, because it
 * clears everything, including ads added earlier.
 */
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

import com.android.objects.MoreAppData;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;

public class MoreAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String logTag = MoreAppsAdapter.class.getSimpleName();

    public interface OnMoreAppClickListener {

        void onMoreAppClick(MoreAppData moreAppData);

    }

    /**
     * Holds both element kinds; every element must be either `MoreAppData` or `NativeAdDetails`,
     * since binding casts by view type.
     */
    private ArrayList<Object> items = new ArrayList<>();

    private OnMoreAppClickListener listener;

    private ImageLoader imageLoader;

    public MoreAppsAdapter(ImageLoader imageLoader) {
        items.clear();
        this.imageLoader = imageLoader;
    }

    /**
     * Clearing removes any ads as well, so a later `addNativeAds` call is needed to bring them
     * back.
     */
    public void setMoreApps(ArrayList<MoreAppData> moreApps) {
        try {
            items.clear();
            items.addAll(moreApps);
            Collections.shuffle(items);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without clearing, so repeated calls accumulate ads. The following shuffle also
     * reorders the apps already placed.
     */
    public void addNativeAds(ArrayList<NativeAdDetails> adDetails) {
        try {
            items.addAll(adDetails);
            Collections.shuffle(items);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            items.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 1 for native ads, 0 for more-app entries
    @Override
    public int getItemViewType(int position) {
        try {
            // If the lookup throws (for example an index out of range), the error is printed and
            // type 0 is returned.
            return items.get(position) instanceof NativeAdDetails ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnMoreAppClickListener(OnMoreAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        // Type 0 gets the app row layout; any other value gets the ad layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.row_more_apps, vg, false);
            return new MoreAppViewHolder(v);
        } else {
            View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.row_ad_row, vg, false);
            return new AdViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's own view type, so the cast always matches the holder class that
        // `onCreateViewHolder` made for it.
        if (holder.getItemViewType() == 0) {
            ((MoreAppViewHolder) holder).bind(items.get(position));
        } else {
            ((AdViewHolder) holder).bindAd(items.get(position));
        }
    }

    /**
     * The id is the position, which no longer identifies the same item after a shuffle.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

    class MoreAppViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private ProgressBar progressBar;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up at click time. After a shuffle, that is whatever now sits
                // at the reported position; while a change is pending there is none.
                final int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onMoreAppClick((MoreAppData) items.get(position));
                }
            }
        };

        /**
         * The icon is cleared and the spinner shown before loading, so a recycled row does not
         * keep the previous app's icon. The spinner is hidden on cancel, failure or completion.
         */
        private void bind(Object item) {
            MoreAppData moreAppData = (MoreAppData) item;
            icon.setImageResource(0);
            icon.setImageBitmap(null);
            progressBar.setVisibility(View.VISIBLE);
            Logger.logWarning(logTag, "app_icon_url:" + moreAppData.app_icon_url);
            imageLoader.displayImage(moreAppData.app_icon_url, icon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        private MoreAppViewHolder(View vi) {
            super(vi);

            icon = vi.findViewById(R.id.img_more_app);
            // Only the icon is clickable in app rows. Ad rows get no listener here and rely on the
            // ad SDK's registration instead.
            icon.setOnClickListener(clickListener);

            progressBar = vi.findViewById(R.id.pg_bar_sponsored_app);

        }

    }

    /**
     * Static because it touches no adapter state: the ad supplies its own bitmap and handles its
     * own taps.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout container;
        private ImageView icon;

        private void bindAd(Object item) {
            NativeAdDetails nativeAdDetails = (NativeAdDetails) item;
            // The resource is cleared before the ad's bitmap is set, so an earlier resource does
            // not remain under a null bitmap.
            icon.setImageResource(0);
            icon.setImageBitmap(nativeAdDetails.getImageBitmap());
            // Hands the container to the ad object, which then handles impressions and clicks for
            // this view.
            nativeAdDetails.registerViewForInteraction(container);
        }

        private AdViewHolder(View vi) {
            super(vi);
            container =  vi.findViewById(R.id.container);
            icon = vi.findViewById(R.id.ivIcon);
        }
    }

}
