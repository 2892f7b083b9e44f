/*
 * Shows wallpaper categories as a RecyclerView list, each row holding a category title and an
 * image. `setCategories` replaces the adapter's own list, and `onBindViewHolder` fills a recycled
 * row from it. The title is parsed as HTML and given the app typeface. The image is loaded
 * asynchronously through Universal Image Loader, with a progress bar shown until the load ends.
 * Taps on a row's container reach the registered `OnCategoryClickListener` with the adapter
 * position at tap time.
 */
package belrano.windowswallpaper.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.WallpaperCategoryData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>{

    /**
     * Used only as the tag for the image URL log line in `onBindViewHolder`.
     */
    private String logTag = CategoryAdapter.class.getSimpleName();

    public interface OnCategoryClickListener {

        void onCategoryClick(int position, View view);

    }

    private ImageLoader imageLoader;

    /**
     * The adapter's own list; `setCategories` copies the caller's elements into it, so adding to
     * or removing from the caller's list later does not change what is shown.
     */
    private ArrayList<WallpaperCategoryData> categories = new ArrayList<>();

    private OnCategoryClickListener listener;

    /**
     * Needed only so `NetworkUtils.getTypeface` can be given a context when titles are bound.
     */
    private Activity activity;

    public CategoryAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    /**
     * Any exception is printed and not rethrown, so callers never see a failure.
     */
    public void clear(){
        try{
            categories.clear();
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears before adding, so the result holds exactly the given elements, in their order, with
     * duplicates kept.
     */
    public void setCategories(ArrayList<WallpaperCategoryData> categories){
        try {
            this.categories.clear();
            this.categories.addAll(categories);
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_wallpaper_category, vg, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {

        try {

            // The category object is stored as the tag on both the title and the container, so
            // code holding either view can recover its item.
            holder.title.setTag(categories.get(position));
            // From API 24 (N) the two-argument `fromHtml` with the legacy mode is used; older
            // devices only have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.title.setText(Html.fromHtml(categories.get(position).category_name, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.title.setText(Html.fromHtml(categories.get(position).category_name));
            }
            holder.title.setTypeface(NetworkUtils.getTypeface(activity));

            holder.container.setTag(categories.get(position));

            // The recycled row may still show the previous category's bitmap, so it is cleared and
            // the launcher icon is set as a placeholder before any load starts.
            holder.image.setImageBitmap(null);
            holder.image.setImageResource(R.mipmap.ic_launcher);
            // A null or empty URL skips loading entirely and takes the else branch, which hides
            // the spinner and keeps the launcher icon.
            if (categories.get(position).category_image_url != null && categories.get(position).category_image_url.length() > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                Logger.logWarning(logTag, "category_image_url:" + categories.get(position).category_image_url);
                // The spinner is hidden on every terminal outcome (cancelled, failed, complete),
                // so it never stays visible once the loader finishes with this view.
                imageLoader.displayImage(categories.get(position).category_image_url, holder.image, new ImageLoadingListener() {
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
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.image.setImageBitmap(null);
                holder.image.setImageResource(R.mipmap.ic_launcher);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView image;
        private LinearLayout container;
        private ProgressBar progressBar;

        /**
         * `getAdapterPosition` returns `RecyclerView.NO_POSITION` (-1) while an adapter update is
         * pending, and the listener receives that value as is.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = getAdapterPosition();
                if (listener != null) {
                    listener.onCategoryClick(position, view);
                }
            }
        };

        private CategoryViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.txt_wallpaper_category);
            container = v.findViewById(R.id.lay_wallpaper_category);
            image = v.findViewById(R.id.img_wallpaper_category);
            progressBar = v.findViewById(R.id.pg_bar_wallpaper_category);
            // Only the container is clickable here; taps on the title or image reach it only if
            // those views do not consume them.
            container.setOnClickListener(clickListener);
        }
    }

    /**
     * The id is the position itself, so an item's id changes whenever the list is replaced with a
     * different order.
     */
    @Override
    public long getItemId(int position){
        return position;
    }

}
