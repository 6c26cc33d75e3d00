package com.velvivex.picturepicker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;

/**
 * The picker's first page: one row per album (its first picture, name and picture count);
 * tapping a row opens the album's grid. The host must be a PicturePickerActivity.
 */
public class AlbumsFragment extends Fragment
{
    private ListView mListView;
    private AlbumsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // A plain ListView built in code, with no layout resource.
        mListView = new ListView(inflater.getContext());
        return mListView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        mAdapter = new AlbumsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                getPickerActivity().launchFolderGallery(mAdapter.getItem(position));
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        // Cleared with the view, so reloadData does nothing while the fragment has no view, for
        // example on the back stack.
        mListView = null;
        mAdapter = null;
        super.onDestroyView();
    }

    private PicturePickerActivity getPickerActivity()
    {
        // Null while detached. A host of another type fails here with ClassCastException.
        return (PicturePickerActivity) getActivity();
    }

    /**
     * Shows the activity's albums again, after it has (re)read them; does nothing without a view.
     */
    public void reloadData()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    private class AlbumsAdapter extends BaseAdapter
    {
        /**
         * The adapter keeps no copy and reads the activity's list on every call, so
         * notifyDataSetChanged shows a re-read list. Without an activity the list is empty.
         */
        private ArrayList<Album> getAlbums()
        {
            PicturePickerActivity activity = getPickerActivity();
            return activity != null ? activity.getAlbums() : new ArrayList<Album>();
        }

        @Override
        public int getCount()
        {
            return getAlbums().size();
        }

        @Override
        public Album getItem(int position)
        {
            return getAlbums().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // The cover is a square of gallery_size, and the title padding is a quarter of it;
                // for example, 120 px gives 30 px on each side.
                int size = (int) parent.getResources().getDimension(R.dimen.gallery_size);
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                holder = new ViewHolder();
                holder.cover = new ImageView(parent.getContext());
                holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.title = new TextView(parent.getContext());
                holder.title.setPadding(size / 4, 0, size / 4, 0);
                row.addView(holder.cover, new LinearLayout.LayoutParams(size, size));
                // Width 0 with weight 1 gives the title all of the row width left beside the
                // cover.
                row.addView(holder.title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Reused rows keep their holder on the tag, so getView finds the views without
                // building them again.
                row.setTag(holder);
                convertView = row;
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Album album = getItem(position);
            // A null folderItems counts as an empty album.
            int count = album.folderItems != null ? album.folderItems.size() : 0;
            holder.title.setText(album.name + " (" + count + ")");
            ImageLoader imageLoader = getPickerActivity().getImageLoader();
            if (count > 0 && imageLoader != null)
            {
                imageLoader.displayImage("file://" + album.folderItems.get(0).sdcardPath, holder.cover);
            }
            else
            {
                // Setting the placeholder also clears the cover a reused row still shows from its
                // previous album.
                holder.cover.setImageResource(R.drawable.no_media);
            }
            return convertView;
        }
    }

    private static final class ViewHolder
    {
        ImageView cover;
        TextView title;
    }
}
