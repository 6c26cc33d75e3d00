/*
 * Shows one album's pictures in a grid and returns the chosen file or files to the caller as the
 * activity result. In single mode a tap sets the result and finishes the activity at once. In
 * multi mode each tap toggles a flag on the fragment's own copy of the items, a status bar shows
 * the count and any limit, and Done packs every flagged path into the result intent. A layout
 * listener derives the column count and square cell size from the grid's width. The image loader,
 * the mode and the limit are read from the hosting PicturePickerActivity, and setAlbum must run
 * before the view is created.
 */
package com.velvivex.picturepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends Fragment
{
    public static final String TAG = "GalleryFragment";

    GalleryAdapter                 mAdapter;
    Album                          mAlbum;
    /**
     * Fragment-owned copies of the album's items, read and mutated by the adapter, so selection
     * flags live here and not in the activity's albums.
     */
    ArrayList<Gallary>             mData    = new ArrayList<>();
    GridView                       mGridView;
    LinearLayout                   mMultiLayer;
    TextView                       mTextSelected;
    Button                         mBtnDone;
    /**
     * Multi mode: toggles the tapped item; when the limit refuses a new selection, changeSelection
     * returns false and the status bar is left unchanged.
     */
    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (!mAdapter.changeSelection(view, position))
            {
                return;
            }
            changeStatus();
        }
    };

    /**
     * Single mode: the first tap ends the picker with that picture.
     */
    AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Gallary gallary = mAdapter.getItem(position);
            onSingleChoosed(gallary);
        }
    };

    public GalleryFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies each item with isSeleted reset to false, so every opening of an album starts with
     * nothing selected and the Album's shared items are never flagged; a null album or null
     * folderItems throws here.
     */
    public void setAlbum(Album album)
    {
        mAlbum = album;

        mData.clear();
        for (Gallary gallary : mAlbum.folderItems)
        {
            Gallary galleryNew = new Gallary();
            galleryNew.sdcardPath = gallary.sdcardPath;
            galleryNew.isSeleted = false;
            mData.add(galleryNew);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.gallery_picker, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        mGridView = (GridView) view.findViewById(R.id.gridView);
        mAdapter = new GalleryAdapter();
        mGridView.setAdapter(mAdapter);
        // The mode is read once when the view is built, and it decides which click listener the
        // grid gets.
        if (getAllowMultipel())
        {
            mGridView.setOnItemClickListener(mItemMulClickListener);
        }
        else
        {
            mGridView.setOnItemClickListener(mItemSingleClickListener);
        }
        // Recomputes the columns and cell size from the grid's actual width, since the width is
        // only known after layout.
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                int width = right - left;
                int oldWidth = oldRight - oldLeft;
                // Only a width change matters; a change of height or position keeps the current
                // columns.
                if (oldWidth == width)
                {
                    return;
                }
                int galleryWidth = (int) getResources().getDimension(R.dimen.gallery_size);
                int numColumns = width / galleryWidth;
                // A grid narrower than one nominal cell still gets one column.
                if (numColumns <= 0)
                {
                    numColumns = 1;
                }
                // Add one more column when the leftover space per column is large enough
                int extra = width % galleryWidth;
                if (extra > 0)
                {
                    // Example with a nominal cell of 300: width 800 gives 2 columns and 200 left
                    // over, 100 per column, 300 / 100 = 3, so a third column is added; width 1000
                    // gives 3 columns, 33.3 per column, ratio 9, so it stays at 3.
                    if (galleryWidth / ((float) extra / numColumns) <= 3)
                    {
                        numColumns++;
                    }
                }
                // The width is split evenly across the final columns, so in the 800 example each
                // cell becomes 266 pixels wide and, through getView, as tall.
                galleryWidth = width / numColumns;
                mAdapter.setGalleryWidth(galleryWidth);
                mGridView.setNumColumns(numColumns);
                // The refresh is posted so it runs as a later message on the UI thread instead of
                // inside this layout callback; rebinding makes every cell pick up the new height.
                mGridView.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mAdapter.notifyDataSetChanged();

                    }
                });
            }
        });
        mMultiLayer = (LinearLayout) view.findViewById(R.id.linearLayout);
        mTextSelected = (TextView) view.findViewById(R.id.textView);
        mBtnDone = (Button) view.findViewById(R.id.done);
        mBtnDone.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onMultiDone();
            }
        });
        // Sets the initial status, showing or hiding the bar for the current mode.
        changeStatus();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * These helpers cast the host, so the fragment throws ClassCastException under any activity
     * other than PicturePickerActivity.
     */
    private ImageLoader getImageLoader()
    {
        return ((PicturePickerActivity) getActivity()).getImageLoader();
    }

    private boolean getAllowMultipel()
    {
        return ((PicturePickerActivity) getActivity()).getAllowMultipel();
    }
    private int getMultipleLimited()
    {
        return ((PicturePickerActivity) getActivity()).getMultipleLimited();
    }

    /**
     * Refreshes the status bar after the view is created and after each accepted toggle; a limit
     * of 0 selects the text with only the count, any other value the text with the count and the
     * limit.
     */
    private void changeStatus()
    {
        if (getAllowMultipel())
        {
            mMultiLayer.setVisibility(View.VISIBLE);
            int limitedForMulChoose = getMultipleLimited();
            if(limitedForMulChoose == 0){
                mTextSelected.setText(String.format(getString(R.string.picture_picker_selected), mAdapter.getSelected().size()));
            }else{
                mTextSelected.setText(String.format(getString(R.string.picture_picker_selected_with_limited), mAdapter.getSelected().size(),limitedForMulChoose));
            }
            // INVISIBLE views get no clicks, so onMultiDone is only reached through the button
            // with at least one selection, which keeps selected.get(0) valid.
            mBtnDone.setVisibility(!mAdapter.getSelected().isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
        else
        {
            mMultiLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The result data is the URI that FileProviderUtility.fixUri returns for the picture's file;
     * the intent is also handed to fixUri.
     */
    private void onSingleChoosed(Gallary gallary)
    {
        Intent i = new Intent();
        i.setData(FileProviderUtility.fixUri(getContext(), new File(gallary.sdcardPath), i));
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    /**
     * One pick goes into setData just as in single mode; several picks go into ClipData on API 16
     * and up, or into a "clipdata" extra of file URIs on older versions.
     */
    private void onMultiDone()
    {
        ArrayList<Gallary> selected = mAdapter.getSelected();
        Intent intent = new Intent();
        if (selected.size() == 1)
        {
            intent.setData(FileProviderUtility.fixUri(getContext(), new File(selected.get(0).sdcardPath), intent));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // The first URI creates the ClipData with the label "Selected", and the loop appends
            // the rest in grid order.
            ClipData clipData = ClipData.newUri(getActivity().getContentResolver(),
                    "Selected",
                    FileProviderUtility.fixUri(getContext(), new File(selected.get(0).sdcardPath), intent));
            for (int i = 1; i < selected.size(); i++)
            {
                clipData.addItem(new ClipData.Item(FileProviderUtility.fixUri(getContext(), new File(selected.get(i).sdcardPath), intent)));
            }
            intent.setClipData(clipData);
        }
        else
        {
            // This branch builds plain file URIs with Uri.fromFile and does not pass them through
            // fixUri.
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < selected.size(); i++)
            {
                uris.add(Uri.fromFile(new File(selected.get(i).sdcardPath)));
            }
            intent.putParcelableArrayListExtra("clipdata", uris);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Binds mData to grid cells, holds the current cell height and the per-item selection logic.
     */
    private class GalleryAdapter extends BaseAdapter
    {
        private int             galleryWidth;
        private DisplayImageOptions options;

        public GalleryAdapter()
        {
            // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and EXIF parameters
            // let rotated photos display upright.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Nominal size from resources until the layout listener sets the measured width.
            galleryWidth = (int) getResources().getDimension(R.dimen.gallery_size);
        }

        public void setGalleryWidth(int width)
        {
            galleryWidth = width;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Gallary getItem(int position)
        {

            return mData.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // The holder is created once per inflated cell and reused when the grid recycles the
            // view.
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.gallery_picker_item, null);
                holder = new ViewHolder();
                holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
                holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);
                // The selection indicator's visibility is set only at inflation, because the mode
                // does not change while the fragment lives.
                if (getAllowMultipel())
                {
                    holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.imgQueueMultiSelected.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imgQueue.setTag(position);
            // Pictures are decoded at about 120 by 120, matching the activity's
            // memoryCacheExtraOptions.
            ImageSize targetSize = new ImageSize(120, 120);
            try
            {
                getImageLoader().displayImage("file://" + mData.get(position).sdcardPath, new ImageViewAware(holder.imgQueue), options, targetSize, new SimpleImageLoadingListener()
                {

                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                        if (view != null && view instanceof ImageView)
                        {
                            ImageView iv = (ImageView) view;
                            iv.setImageResource(R.drawable.no_media);
                        }
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        if (view != null && view instanceof ImageView)
                        {
                            ImageView iv = (ImageView) view;
                            iv.setImageResource(R.drawable.no_media);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                    }
                }, null);
                // The flag is applied on every bind because a recycled cell may still show another
                // position's state.
                if (getAllowMultipel())
                {
                    holder.imgQueueMultiSelected.setSelected(mData.get(position).isSeleted);
                }
            }
            catch (Exception e)
            {
                // Any failure here, including a null loader when its setup failed, is only logged;
                // sizing below still runs.
                e.printStackTrace();
            }

            View queue = convertView.findViewById(R.id.imgQueue);
            ViewGroup.LayoutParams params = queue.getLayoutParams();
            // Width fills the column and height equals the cell width, so cells come out square.
            if (params == null)
            {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, galleryWidth);
            }
            else
            {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = galleryWidth;
            }
            queue.setLayoutParams(params);

            return convertView;
        }

        /**
         * Deselecting is always allowed; selecting is refused when a positive limit is already
         * reached, e.g. limit 3 with 3 selected returns false and leaves the flag unset.
         */
        public boolean changeSelection(View view, int position)
        {
            if (mData.get(position).isSeleted)
            {
                mData.get(position).isSeleted = false;
            }
            else
            {
                int limitedForMulChoose = getMultipleLimited();
                if (limitedForMulChoose > 0 && mAdapter.getSelected().size() >= limitedForMulChoose)
                {
                    return false;
                }
                mData.get(position).isSeleted = true;
            }
            // Only the tapped cell's indicator is updated through its holder, without a full
            // refresh; the view must be the one bound to this position.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.imgQueueMultiSelected.setSelected(mData.get(position).isSeleted);
            return true;
        }

        /**
         * Builds a new list on each call by scanning all items, in grid order; the entries are the
         * same objects as in mData.
         */
        public ArrayList<Gallary> getSelected()
        {
            ArrayList<Gallary> list = new ArrayList<>();
            for (int i = 0; i < mData.size(); i++)
            {
                if (mData.get(i).isSeleted)
                {
                    list.add(mData.get(i));
                }
            }
            return list;
        }

        public final class ViewHolder
        {
            ImageView imgQueue;
            ImageView imgQueueMultiSelected;
        }
    }
}
