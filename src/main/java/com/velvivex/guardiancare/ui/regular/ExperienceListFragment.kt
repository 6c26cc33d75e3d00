/*
 * Fetches a baby's experience entries from the server and shows each one as a list section, with a
 * header giving its date range and a single row giving the community logo and name. onViewCreated
 * builds the list and attaches the adapter, and queries the server only on the first view creation
 * after onCreate. The network callback stores the parsed array in mExperienceArray, and the
 * adapter reads that field on every bind. A response with no entries reveals a placeholder, one
 * entry replaces this screen with that entry's detail, and tapping a row opens the detail for that
 * row.
 */
package com.velvivex.guardiancare.ui.regular

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.velvivex.guardiancare.R
import com.velvivex.itofoolibrary.common.WebImageView
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyEvent
import com.velvivex.itofoolibrary.grouplist.GroupIndex
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter
import com.velvivex.itofoolibrary.network.Network
import com.velvivex.itofoolibrary.util.BabyUtility

import java.text.DateFormat

import org.json.JSONArray

class ExperienceListFragment : ZFragment() {

    var babyId: Int = 0
    var mExperienceArray: JSONArray = JSONArray()
    /**
     * Set in onCreate and cleared after the first query, so a recreated view reuses
     * mExperienceArray instead of fetching again.
     */
    var isFirst = false
    lateinit var listView: ListView
    lateinit var emptyView: View
    lateinit var adapter: ExperienceListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isFirst = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.listview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setBackButton()
        super.setCustomTitle(R.string.event_babyfile_experience)

        listView = view.findViewById<View>(R.id.list) as ListView
        // The placeholder is added hidden to the list's parent and is attached as the ListView's
        // empty view only after a response with zero entries, so it does not appear while loading.
        emptyView = requireActivity().layoutInflater.inflate(R.layout.list_empty_view_top, null, false)
        emptyView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        (emptyView.findViewById<View>(R.id.emptyText) as TextView).setText(R.string.experience_baby_not_in_community)
        emptyView.visibility = View.GONE
        (listView.parent as ViewGroup).addView(emptyView)

        adapter = ExperienceListAdapter()
        listView.adapter = adapter

        // babyId stays 0 without arguments; newInstance always supplies them.
        if (arguments != null) {
            babyId = requireArguments().getInt(BABY_ID)
        }

        if (isFirst) {
            queryExperienceList()
            isFirst = false
        }
    }

    private fun setEmptyView() {
        // Attaches only once; after that the ListView shows or hides the placeholder itself
        // according to the adapter's count.
        if (listView != null && listView.emptyView == null) {
            listView.emptyView = emptyView
        }
    }

    /**
     * Load baby's experience list
     */
    fun queryExperienceList() {
        // The same tag is passed to hideProgress in the callback to close this dialog.
        ZDialogFragment.ZProgressDialogFragment.showProgress(fragmentManager, "query_experience_progress", false)
        // For babyId 42 the path part becomes "/v1/baby/42/experience/".
        val url = Network.getInstance().domainSSLService + "/v1" +
                "/baby/{babyid}/experience/".replace("{babyid}", babyId.toString())
        Network.getInstance().jsonMethodGet(url, null) { arg1, arg2, isCache ->
            runOnResume {
                ZDialogFragment.ZProgressDialogFragment.hideProgress(fragmentManager, "query_experience_progress")
                // Only a response with isCache equal to 0 is parsed; any other value keeps the
                // previously stored array.
                if (isCache == 0) {
                    val json = Network.parseJSONObject(arg2)
                    mExperienceArray = Network.parseJSONArrayValue(json, "experience")
                }
                // Zero entries attach the placeholder and then refresh; exactly one entry skips
                // the list; two or more simply refresh the adapter.
                if (mExperienceArray != null && mExperienceArray!!.length() == 0) {
                    setEmptyView()
                } else if (mExperienceArray != null && mExperienceArray!!.length() == 1) {
                    // Popping first keeps a one-entry list off the back stack beneath the detail,
                    // and the return skips the refresh for the removed list.
                    popSelfFragment()
                    pushZFragment(
                        ExperienceDetailFragment.newInstance(
                            babyId,
                            mExperienceArray!!.optJSONObject(0)
                        )
                    )
                    return@runOnResume
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each experience is one section holding exactly one row, so a section index and a row's
     * gindex.header both index straight into mExperienceArray.
     */
    inner class ExperienceListAdapter : GroupListAdapter() {

        inner class ViewHolderSection {
            var title: TextView? = null
            var detail: TextView? = null
        }

        override fun numOfSections(): Int {
            return if (mExperienceArray != null) {
                mExperienceArray!!.length()
            } else {
                0
            }
        }

        override fun numOfRowsInSection(section: Int): Int {
            return 1
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getSectionView(section: Int, convertView: View?, parent: ViewGroup?): View? {
            var v = convertView
            val holder: ViewHolderSection
            if (v == null) {
                v = requireActivity().layoutInflater.inflate(R.layout.growth_listitem_header, null)
                holder = ViewHolderSection()
                holder.title = v!!.findViewById<View>(R.id.title) as TextView
                holder.detail = v.findViewById<View>(R.id.detail) as TextView
                v.tag = holder
            } else {
                holder = v.tag as ViewHolderSection
            }

            // Draw experience section
            val _experience = if (mExperienceArray != null)
                mExperienceArray!!.optJSONObject(section) else null
            val startTimeData = BabyEvent.parseDateTimeValue(
                _experience?.optJSONObject("starttime")
            )
            val endTimeData = BabyEvent.parseDateTimeValue(
                _experience?.optJSONObject("endtime")
            )
            val endtime: String = if (endTimeData != null) {
                DateFormat.getDateInstance(DateFormat.LONG).format(endTimeData.time)
            } else {
                getString(R.string.experience_community_time_to_today)
            }
            val showtime: String = DateFormat.getDateInstance(
                DateFormat.LONG
            ).format(
                startTimeData!!.time
            ) + "~" + endtime
            if (holder.title != null) {
                holder.title!!.text = showtime
            }

            return v
        }

        override fun getSectionRowView(
            gindex: GroupIndex?,
            convertView: View?,
            parent: ViewGroup?
        ): View? {
            var v = convertView
            val holder: ViewHolderRow
            if (v == null) {
                v = requireActivity().layoutInflater.inflate(
                    R.layout.listitem_photo_like,
                    parent, false
                )
                holder = ViewHolderRow()
                holder.imageView = v!!.findViewById(R.id.image)
                holder.name = v.findViewById(R.id.name)
                holder.arrow = v.findViewById(R.id.arrow)
                v.tag = holder
            } else {
                holder = v.tag as ViewHolderRow
            }
            // Set on every bind so recycled views always show the arrow.
            if (holder.arrow != null) {
                holder.arrow!!.visibility = View.VISIBLE
            }

            // Draw experience item
            val _experience = if (gindex != null && mExperienceArray != null) {
                mExperienceArray!!.optJSONObject(
                    gindex.header
                )
            } else {
                null
            }
            val communityLogo = _experience?.optString("communitylogo")
            if (holder.imageView != null) {
                holder.imageView!!.setImageURL(
                    BabyUtility.formatPhotoUrl(communityLogo),
                    R.drawable.nursery, R.drawable.photos_broken
                )
            }
            val communityName = _experience?.optString("communityname")
            if (holder.name != null) {
                holder.name!!.text = communityName
            }

            // Listen experience item click
            if (v != null) {
                // The listener is replaced on every bind, so a recycled row opens the entry it
                // currently shows; a row with no entry does nothing.
                v.setOnClickListener {
                    _experience?.also {
                        pushZFragment(
                            ExperienceDetailFragment.newInstance(
                                babyId,
                                it
                            )
                        )
                    }
                }
            }
            return v
        }

        inner class ViewHolderRow {
            var imageView: WebImageView? = null
            var name: TextView? = null
            var arrow: ImageView? = null
        }
    }

    companion object {

        /**
         * Key shared by newInstance when writing the id and onViewCreated when reading it.
         */
        private const val BABY_ID = "baby_id"

        @JvmStatic
        fun newInstance(babyId: Int): ExperienceListFragment {
            val args = Bundle()
            args.putInt(BABY_ID, babyId)
            val fragment = ExperienceListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
