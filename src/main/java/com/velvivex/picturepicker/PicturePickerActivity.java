/*
 * Hosts the picture picker: it reads the mode and limit from the launching intent, shows the album
 * list and swaps in a GalleryFragment for a chosen album. On start a background thread queries the
 * media store for image paths, groups them by parent folder, sorts folders with DCIM first and
 * posts the result to the main thread for the album list to reload. The activity owns its image
 * loader, sized to a share of the heap, and the fragments reach it, the mode and the limit through
 * its getters; the loader is destroyed with the activity.
 */
package com.velvivex.picturepicker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvivex.itofoolibrary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PicturePickerActivity extends AppCompatActivity
{
    private static final boolean DEBUG = false;

    private ImageLoader mImageLoader;
    /**
     * False unless the caller passes EXTRA_ALLOW_MULTIPLE as true.
     */
    private boolean     mAllowMultiple;
    /**
     * 0, the default, means no limit to the GalleryFragment text and selection checks.
     */
    private int         mMultipleLimited;

    /**
     * Starts empty and is replaced as a whole once the background scan finishes.
     */
    private ArrayList<Album> mData = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_picker);
        mAllowMultiple = getIntent().getBooleanExtra(Action.EXTRA_ALLOW_MULTIPLE, false);
        mMultipleLimited = getIntent().getIntExtra(Action.EXTRA_MULTIPLE_LIMITED, 0);
        // The album fragment is requested before the scan starts, because the scan's result looks
        // the fragment up by its tag.
        initWidget();
        initImageLoader();
        init();
    }

    @Override
    protected void onDestroy()
    {
        destroyImageLoader();
        super.onDestroy();
    }

    private void initWidget()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root, new AlbumsFragment(), "AlbumsFragment");
        transaction.commit();
    }

    private AlbumsFragment getAlbumsFragment()
    {
        return (AlbumsFragment) getSupportFragmentManager().findFragmentByTag("AlbumsFragment");
    }

    /**
     * Added to the back stack so Back returns to the album list; the album is set before the
     * commit so the fragment has its items when its view is built.
     */
    public void launchFolderGallery(Album album){
        GalleryFragment fragment = new GalleryFragment();
        fragment.setAlbum(album);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root, fragment, GalleryFragment.TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initImageLoader()
    {
        try
        {
            // A private subclass instance gives the activity its own loader instead of the shared
            // getInstance one, so destroying it in onDestroy touches nothing else.
            mImageLoader = new PicturePickerImageLoader();
            mImageLoader.init(PicturePickerImageLoader.getConfiguration(getBaseContext()));
        }
        catch (Exception e)
        {
            // On failure mImageLoader stays null, which getImageLoader then returns.
            e.printStackTrace();
        }
    }

    private void destroyImageLoader(){
        if (mImageLoader != null)
        {
            // The memory cache is emptied before destroy so decoded thumbnails are released with
            // the activity.
            mImageLoader.getMemoryCache().clear();
            mImageLoader.destroy();
        }
    }

    public ImageLoader getImageLoader()
    {
        return mImageLoader;
    }

    public boolean getAllowMultipel(){
        return mAllowMultiple;
    }
    public int getMultipleLimited(){
        return mMultipleLimited;
    }

    /**
     * Returns the live list, which is only replaced on the main thread.
     */
    public ArrayList<Album> getAlbums(){
        return mData;
    }


    /**
     * The query and grouping run on the new thread and only the result is posted back to the main
     * thread; the fragment must already be attached by then or getAlbumsFragment returns null.
     */
    private void init()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // The handler is bound to the main looper so the posted runnable runs on the UI
                // thread, not on this worker.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                final ArrayList<Album> albums = generateAlbumArray(getGalleryPhotos());
                mainHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // The assignment happens on the main thread, so fragments reading
                        // getAlbums never see a half-built list.
                        mData = albums;
                        getAlbumsFragment().reloadData();
                    }
                });
            }
        }.start();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }


    private static class PicturePickerImageLoader extends ImageLoader
    {
        /**
         * Builds the loader configuration with a frequency-limited memory cache and small cached
         * bitmaps.
         */
        private static ImageLoaderConfiguration getConfiguration(Context context)
        {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
            long memoryCache = Runtime.getRuntime().maxMemory();
            // Thirty percent of the maximum heap, e.g. a 256 MB heap gives about 76.8 MB.
            int memoryCacheSize = (int) (memoryCache * 0.3f);
            config.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize));
            config.memoryCacheExtraOptions(120, 120);
            ImageLoaderConfiguration configuration = config.build();
            return configuration;
        }
    }

    private ArrayList<String> getGalleryPhotos()
    {
        ArrayList<String> galleryList = new ArrayList<String>();
        try
        {
            final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            final String orderBy = MediaStore.Images.Media._ID;
            // Asks the media store for every external image's file path, ordered by ascending _ID.
            Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
            if (imagecursor != null && imagecursor.getCount() > 0)
            {
                while (imagecursor.moveToNext())
                {
                    int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String picPath = imagecursor.getString(dataColumnIndex);
                    // Rows without a path are skipped so no entry has an empty path.
                    if (!TextUtils.isEmpty(picPath))
                    {
                        galleryList.add(picPath);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failing query is only logged; the paths collected so far are still returned,
            // possibly none.
            e.printStackTrace();
        }

        // Reversing puts the highest _ID first, so each album lists its pictures in that order.
        Collections.reverse(galleryList);

        return galleryList;
    }


    /**
     * Groups paths by parent folder into albums, keeping each folder's pictures in input order,
     * and orders the albums with folders under DCIM first.
     */
    private ArrayList<Album> generateAlbumArray(final ArrayList<String> paths)
    {
        final ArrayList<Album> folderList = new ArrayList<>();

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        Map<String, Album> dictFolder = new HashMap<>();
        for (String path : paths)
        {
            File file = new File(path);
            // File.length returns 0 both for empty files and for files that do not exist, so both
            // are left out.
            if (file.length() == 0)
            {
                continue;
            }
            File parent = file.getParentFile();
            if (parent == null)
            {
                continue;
            }
            String folderPath = parent.getAbsolutePath();
            String folderName = parent.getName();
            addFolderFile(dictFolder, folderPath, folderName, path);
        }

        ArrayList<String> keys = new ArrayList<>(dictFolder.keySet());
        Comparator<String> comparator = new Comparator<String>()
        {

            @Override
            public int compare(String lhs, String rhs)
            {
                // Example: paths under DCIM, such as ".../DCIM/Camera", come before any other
                // path; within each group folders sort by plain string comparison of their
                // absolute paths.
                boolean lhsInDCIM = lhs.startsWith(dcim.getAbsolutePath());
                boolean rhsInDCIM = rhs.startsWith(dcim.getAbsolutePath());
                if (lhsInDCIM && rhsInDCIM)
                {
                    return lhs.compareTo(rhs);
                }
                if (lhsInDCIM)
                {
                    return -1;
                }
                if (rhsInDCIM)
                {
                    return 1;
                }
                return lhs.compareTo(rhs);
            }
        };
        Collections.sort(keys, comparator);
        for (String key : keys)
        {
            folderList.add(dictFolder.get(key));
        }
        return folderList;
    }

    /**
     * The first path seen for a folder creates its Album with a one-entry list; later paths are
     * appended to that album's list.
     */
    private static void addFolderFile(Map<String, Album> dict, String folderPath, String folderName, String path)
    {
        Album folderInfo = dict.get(folderPath);
        if (folderInfo == null)
        {
            folderInfo = new Album();
            folderInfo.sdcardPath = new String(folderPath);
            folderInfo.name = new String(folderName);
            Gallary info = new Gallary();
            info.sdcardPath = path;
            folderInfo.folderItems = new ArrayList<>();
            folderInfo.folderItems.add(info);
            dict.put(folderPath, folderInfo);
        }
        else
        {
            Gallary info = new Gallary();
            info.sdcardPath = path;
            folderInfo.folderItems.add(info);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Only the memory cache is cleared; the loader stays usable.
        if(mImageLoader != null){
            mImageLoader.clearMemoryCache();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true shows the options menu, which has no items.
        return true;
    }

}
