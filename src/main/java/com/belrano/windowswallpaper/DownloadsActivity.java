/*
 * Hosts the downloads screens in one container. onCreate puts the saved-image list there only on
 * the first create, since after recreation the fragment manager restores whatever was shown.
 * openDownloadDetails replaces the list with a detail fragment for one file path, passed under
 * "image_path", and pushes it on the back stack so Back returns to the list.
 */
package com.belrano.windowswallpaper;

import android.os.Bundle;

import belrano.windowswallpaper.R;
import belrano.windowswallpaper.downloads.DownloadDetailsFragment;
import belrano.windowswallpaper.downloads.DownloadListFragment;

/** The saved images, and one of them in detail. */
public class DownloadsActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_downloads, new DownloadListFragment(), DownloadListFragment.getName())
                    .commit();
        }
    }

    public void openDownloadDetails(String path) {
        Bundle args = new Bundle();
        args.putString("image_path", path);
        DownloadDetailsFragment fragment = new DownloadDetailsFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_downloads, fragment, DownloadDetailsFragment.getName())
                .addToBackStack(DownloadDetailsFragment.getName())
                .commit();
    }
}
