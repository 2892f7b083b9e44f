/*
 * Shows the top-level wallpaper categories in a two-column grid, built from JSON held in the
 * "meta_data" preference; nothing is requested from the network here. onCreateView fills the
 * category list before creating the adapter and hands the list to it, and taps are routed to the
 * hosting WallpaperActivity depending on whether the tapped category is a parent. onDestroyView
 * drops the parsed data and detaches the adapter.
 */
package belrano.windowswallpaper.subcategory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.adapter.CategoryAdapter;
import belrano.windowswallpaper.dialog.DialogHelper;
import belrano.windowswallpaper.util.Logger;
import belrano.windowswallpaper.util.NetworkUtils;

import com.android.objects.MetaDataCategory;
import com.android.objects.WallpaperCategoryData;
import com.belrano.windowswallpaper.WallpaperActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class WallpaperMainCategoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private ImageLoader imageLoader;
    /**
     * Filled by loadCategories, handed to the adapter in onCreateView and emptied in
     * onDestroyView.
     */
    private ArrayList<WallpaperCategoryData> categories;
    private Type metaType;
    private String metaJson;
    private MetaDataCategory metaData;
    private CategoryAdapter categoryAdapter;
    private DialogHelper dialogHelper;
    private String tag = WallpaperMainCategoryFragment.class.getSimpleName();

    public WallpaperMainCategoryFragment() {
        categories = new ArrayList<>();
        dialogHelper = new DialogHelper();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    // Builds the category list from the stored "meta_data" JSON
    private void loadCategories() {
        // Cleared first so a recreated view does not append the same categories twice.
        categories.clear();
        Objects.requireNonNull(getActivity());
        metaJson = NetworkUtils.getStringPreference(getActivity(), "meta_data", "");
        // A missing or empty preference, a null parse result or an empty category array leaves the
        // list empty, so the grid shows no rows.
        if (metaJson != null && metaJson.length() > 0) {
            Logger.logWarning(tag, "response:" + metaJson);
            metaType = new TypeToken<MetaDataCategory>() {
            }.getType();
            metaData = new Gson().fromJson(metaJson, metaType);
            if (metaData != null) {
                if (metaData.wallpaperCategoryDataArrayList != null && !metaData.wallpaperCategoryDataArrayList.isEmpty()) {
                    Logger.logWarning(tag, "wallpaperCategoryDataArrayList:" + metaData.wallpaperCategoryDataArrayList.size());
                    categories.addAll(metaData.wallpaperCategoryDataArrayList);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // If the view was never created, the null adapter or list throws inside the try; the
        // exception is printed and super.onDestroyView() still runs.
        try {
            metaJson = null;
            metaType = null;
            metaData = null;
            categories.clear();
            categoryAdapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpaper_main_category, container, false);
        initImageLoader();
        loadCategories();
        recyclerView = view.findViewById(R.id.list_wallpaper_main_category);
        Objects.requireNonNull(getActivity());
        // Two columns that scroll vertically.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        Objects.requireNonNull(getActivity());
        categoryAdapter = new CategoryAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setCategories(categories);
        // Taps need a network connection and a WallpaperActivity host. The tag on itemView must hold
        // the row's WallpaperCategoryData.
        categoryAdapter.setOnCategoryClickListener((position, itemView) -> {
            Objects.requireNonNull(getActivity());
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                Objects.requireNonNull(getActivity());
                dialogHelper.showMessageDialog(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);

                return;
            }
            WallpaperCategoryData data = (WallpaperCategoryData) itemView.getTag();
            if (data != null) {
                // A parent category opens its subcategories, with category_id passed as both
                // arguments; any other category opens through openParentCategory with its id.
                if (data.is_parent_id) {
                    Objects.requireNonNull(getActivity());
                    if (getActivity() instanceof WallpaperActivity) {
                        Objects.requireNonNull(getActivity());
                        ((WallpaperActivity) getActivity()).openSubCategory(data.category_id, data.category_id);
                    }
                } else {
                    Objects.requireNonNull(getActivity());
                    if (getActivity() instanceof WallpaperActivity) {
                        Objects.requireNonNull(getActivity());
                        ((WallpaperActivity) getActivity()).openParentCategory(data.category_id);
                    }

                }
            }
        });
        return view;
    }

    /**
     * Fixed tag string, likely used by the host when adding or finding this fragment.
     */
    public static String getFragmentTag() {
        return "WallpaperMainCategoryFragment";
    }

}
