/*
 * Keeps a list of talk groups and opens the chat of the one tapped. newInstance stores the group
 * array as text in the arguments, and onCreate parses it back into mGroups before any view exists.
 * HistoryAdapter and the click listener both read mGroups by list position, so row n and its click
 * refer to the same entry. Each row's photo comes from the child found through the group's
 * extra.basicinfo.id in BabyList, and its title from InterlocutionGroup.getIMGroupName.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.im.IMGroup;
import com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The closed talk groups of the children (history); a row opens the group chat, read only since
 * the group is closed.
 */
public class HistoryListFragment extends ZFragment {
    private static final String ARG_KEY_GROUPS = "arg_key_groups";

    private JSONArray mGroups = new JSONArray();

    public static HistoryListFragment newInstance(JSONArray groups) {
        Bundle args = new Bundle();
        // A null array is stored as "[]", so onCreate always has text to parse.
        args.putString(ARG_KEY_GROUPS, groups != null ? groups.toString() : "[]");
        HistoryListFragment f = new HistoryListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On a parse failure or missing arguments the exception is caught and mGroups stays
            // the empty array from its declaration, so the list simply shows no rows.
            mGroups = new JSONArray(getArguments().getString(ARG_KEY_GROUPS, "[]"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(new HistoryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // optJSONObject gives null for an entry that is not an object; a group with a null
                // or empty id opens nothing.
                JSONObject group = mGroups.optJSONObject(position);
                String groupId = IMGroup.getGroupId(group);
                if (groupId == null || groupId.isEmpty()) {
                    return;
                }
                GroupChatFragment fragment = new GroupChatFragment();
                fragment.setArguments(GroupChatFragment.createArgument(groupId));
                pushZFragment(fragment);
            }
        });
    }

    /**
     * Walks group, then extra, then basicinfo; a null at any level gives null. A basicinfo without
     * "id" makes optInt return 0, and BabyList is asked for id 0.
     */
    private static BabyInformation getBaby(JSONObject group) {
        JSONObject extra = (group != null) ? group.optJSONObject("extra") : null;
        JSONObject basicInfo = (extra != null) ? extra.optJSONObject("basicinfo") : null;
        return (basicInfo != null) ? BabyList.getInstance().getBabyById(basicInfo.optInt("id")) : null;
    }

    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Every entry of the array is a row, including entries that are not objects; those
            // rows get a null group.
            return mGroups.length();
        }

        @Override
        public Object getItem(int position) {
            return mGroups.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated once and its child views are cached in a ViewHolder tag;
            // a recycled view reuses the cached holder.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_webimage_title_detail_arrow, null);
                holder = new ViewHolder();
                holder.photo = (WebImageView) view.findViewById(R.id.photo);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.detail = (TextView) view.findViewById(R.id.detail);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JSONObject group = mGroups.optJSONObject(position);
            BabyInformation baby = getBaby(group);
            // With no matching child the photo view is not touched, so a recycled row keeps the
            // image it had before.
            if (baby != null) {
                BabyUtility.displayBabyImageView(baby, holder.photo);
            }
            holder.title.setText(InterlocutionGroup.getIMGroupName(group));
            // Cleared on every bind so a recycled row does not keep earlier text.
            holder.detail.setText("");
            return view;
        }
    }

    private static final class ViewHolder {
        WebImageView photo;
        TextView title;
        TextView detail;
        ImageView arrow;
    }
}
