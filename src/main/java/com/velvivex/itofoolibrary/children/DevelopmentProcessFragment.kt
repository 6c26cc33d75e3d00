/*
 * Shows a baby's development milestones as a pull-to-refresh list grouped by age span, lets the
 * user tick milestones and saves the ticks for that baby. onCreate reads the baby id and starts a
 * chained query (records, then milestone definitions); handleQueryResult then rebuilds the
 * adapter's map for the current subtype. The spinner picks a subtype by position in subtypeArray,
 * so that array and spinnerList must keep the same order. Checkbox changes are kept in
 * editRecordArray by development id and take precedence in rows until the save button sends them.
 * Subclasses supply jump2BabyProfile, which runs when the title is tapped.
 */
package com.velvivex.itofoolibrary.children

import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.velvivex.itofoolibrary.R
import com.velvivex.itofoolibrary.common.ZDialogFragment
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment
import com.velvivex.itofoolibrary.common.ZFragment
import com.velvivex.itofoolibrary.data.BabyList
import com.velvivex.itofoolibrary.data.DevelopmentKey
import com.velvivex.itofoolibrary.data.DevelopmentProcess
import com.velvivex.itofoolibrary.data.DevelopmentRecordVo
import com.velvivex.itofoolibrary.data.DevelopmentVo
import com.velvivex.itofoolibrary.grouplist.GroupIndex
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter
import java.util.TreeMap

abstract class DevelopmentProcessFragment : ZFragment() {
    private lateinit var mPullToRefreshListView: PullToRefreshListView
    private lateinit var mListView: ListView
    private lateinit var adapter: DevelopmentProcessAdapter

    var mBabyid = 0
    var mSubtype = ""
    /**
     * Indexed by spinner position: position n selects entry n, so its order must match the labels
     * in spinnerList, e.g. position 2 gives "fine".
     */
    var subtypeArray: Array<String> = arrayOf("", "gross", "fine", "language", "social")

    /**
     * Pending checkbox states keyed by development id; rows read this before the saved record, and
     * the save button sends the whole array.
     */
    var editRecordArray: SparseBooleanArray = SparseBooleanArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            mBabyid = arguments.getInt(ARG_KEY_BABYID)
        }
        // Loads with the progress dialog; the result reaches handleQueryResult through
        // runOnResume, which uses the adapter created in onViewCreated.
        queryAllRecord(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_development_process, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setBackButton()
        // Tapping the title delegates to the subclass through jump2BabyProfile.
        super.setCustomTitle(
            BabyList.getInstance()
                .getBabyById(mBabyid).getTitle(activity)
        ) { v: View? -> jump2BabyProfile() }
        super.setRightTextButton(R.string.save) {
            // The tag must match the one passed to hideProgress in the callback, or the dialog
            // stays up.
            ZProgressDialogFragment.showProgress(
                requireFragmentManager(),
                "saveDevelopmentRecord", false
            )
            DevelopmentProcess.saveDevelopmentRecord(
                mBabyid,
                editRecordArray
            ) { babyid, type, operation, code ->
                runOnResume {
                    ZProgressDialogFragment.hideProgress(
                        requireFragmentManager(),
                        "saveDevelopmentRecord"
                    )
                    // Only a zero result code redraws the list, so rows show the saved state; on
                    // other codes the list is left as it was.
                    if (code == 0) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
        mPullToRefreshListView =
            view.findViewById<View>(R.id.pullToRefreshListView) as PullToRefreshListView
        mListView = mPullToRefreshListView.refreshableView

        // Uses only the start-side loading layout, the one shown in PULL_FROM_START mode set
        // below.
        val mLoadingLayoutProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false)
        mLoadingLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating))
        mLoadingLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading))
        mLoadingLayoutProxy.setRefreshingLabel(getString(R.string.main_loading))
        mPullToRefreshListView.setOnRefreshListener(object :
            PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(
                refreshView: PullToRefreshBase<ListView>
            ) {
                // Pull-down reloads without the dialog, so handleQueryResult ends the refresh
                // animation instead of hiding progress.
                queryAllRecord(false)
            }

            // Left empty because the mode only allows pulling from the start.
            override fun onPullUpToRefresh(
                refreshView: PullToRefreshBase<ListView>
            ) {
            }
        })
        mPullToRefreshListView.mode = PullToRefreshBase.Mode.PULL_FROM_START

        view.findViewById<ImageButton>(R.id.btn_info)
            .setOnClickListener { v: View? ->
                ZDialogFragment.showAlert(
                    this,
                    R.string.development_subtype_tips,
                    "development_subtype_tips"
                )
            }
        val spinner: Spinner = view.findViewById(R.id.spinner)
        // This local adapter shadows the list adapter field, which is why the listener below
        // qualifies it with this@DevelopmentProcessFragment.
        val adapter = ArrayAdapter<String?>(
            requireActivity(),
            android.R.layout.simple_spinner_item, spinnerList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Swaps the adapter's whole map for one filtered by the new subtype, then redraws.
                mSubtype = subtypeArray[position]
                val map = DevelopmentProcess.getDevelopmentMap(mSubtype)
                this@DevelopmentProcessFragment.adapter.mDevelopmentMap = map
                this@DevelopmentProcessFragment.adapter.notifyDataSetChanged()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
        this.adapter = DevelopmentProcessAdapter()
        mListView.adapter = this.adapter
    }

    /**
     * Queries the baby's records first, then the milestone definitions; only the second query's
     * code reaches handleQueryResult, and the first query's code is not read.
     */
    fun queryAllRecord(isShowProgress: Boolean) {
        if (isShowProgress) {
            // The tag "queryRecord" must match hideDelayedProgress in handleQueryResult.
            ZProgressDialogFragment.showProgressDelay(
                this, "queryRecord",
                false, 1000
            )
        }
        DevelopmentProcess.queryDevelopmentRecord(
            mBabyid,
            ""
        ) { babyid, type, operation, code ->
            DevelopmentProcess.queryDevelopment(
                ""
            ) { babyid1, type1, operation1, code1 ->
                runOnResume {
                    handleQueryResult(
                        isShowProgress,
                        this@DevelopmentProcessFragment,
                        code1
                    )
                }
            }
        }
    }

    /**
     * Codes 0 and -5 show the end label and every other code shows the failure label; completion
     * is posted 500 ms later so the label is visible before the header closes.
     */
    private fun setRefreshComplete(code: Int) {
        val label: String =
            if (code == -5 || code == 0) {
                getString(R.string.main_refreshend)
            } else {
                getString(R.string.main_refresh_failed)
            }
        val endLabelProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false)
        endLabelProxy.setImmediateLabel(label)
        mPullToRefreshListView.postDelayed({ mPullToRefreshListView.onRefreshComplete() }, 500)
    }

    /**
     * Sections are the outer TreeMap's keys in key order, and rows are the values of each inner
     * TreeMap in key order; each lookup turns these into a list, so section n means the nth key.
     */
    inner class DevelopmentProcessAdapter : GroupListAdapter() {
        var mDevelopmentMap: TreeMap<DevelopmentKey, TreeMap<Int, DevelopmentVo>> =
            DevelopmentProcess.getDevelopmentMap("")

        override fun numOfSections(): Int {
            return mDevelopmentMap.size
        }

        override fun numOfRowsInSection(section: Int): Int {
            // For example, section 1 returns the size of the second key's inner map.
            val listVo = mDevelopmentMap.values.toList()[section]
            return listVo.size
        }

        override fun getSectionView(section: Int, convertView: View?, parent: ViewGroup?): View? {
            var convertView = convertView
            val holder: ViewHolderSection
            // A new view is inflated only when none is recycled; otherwise the holder stored in
            // its tag is reused.
            if (convertView == null) {
                holder = ViewHolderSection()
                val inflater = requireActivity().layoutInflater
                convertView = inflater.inflate(R.layout.growth_listitem_header, null)
                holder.title = convertView.findViewById<View>(R.id.title) as TextView?
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolderSection
            }
            val key = mDevelopmentMap.keys.toList()[section]
            // The header text is the key's timespan.
            holder.title?.text = key.timespan
            return convertView
        }

        override fun getSectionRowView(
            gIndex: GroupIndex?,
            convertView: View?,
            parent: ViewGroup?
        ): View? {
            var convertView = convertView
            val holder: ViewHolderRow
            if (convertView == null) {
                holder = ViewHolderRow()
                val inflater = requireActivity().layoutInflater
                convertView = inflater.inflate(R.layout.devolopment_listitem_item, null)
                holder.checkbox = convertView.findViewById<View>(R.id.checkbox) as CheckBox?
                holder.title = convertView.findViewById<View>(R.id.title) as TextView?
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolderRow
            }
            // gIndex.header picks the key and gIndex.index picks the nth milestone in that key's
            // map; a null gIndex leaves the row with no title and an unchecked box.
            val key: DevelopmentKey? = if (gIndex != null) {
                mDevelopmentMap.keys.toList()[gIndex.header]
            } else {
                null
            }
            val o = mDevelopmentMap[key]
            // The value is cast back to a map whose values may be null, so vo below can be null.
            val map: TreeMap<Int, DevelopmentVo?>? = if (o is TreeMap<*, *>) o as TreeMap<Int, DevelopmentVo?>? else null
            val vo = if (gIndex != null && map != null) {
                map.values.toList()[gIndex.index]
            } else {
                null
            }
            holder.title?.text = vo?.content
            var recordVo: DevelopmentRecordVo? = null
            // The saved record is looked up by the milestone's development id, if it has one.
            vo?.developmentid?.let {
                recordVo = DevelopmentProcess.getDevelopmentRecord(it)
            }
            // Pending edits take precedence over the saved record state
            holder.checkbox?.isChecked = vo?.developmentid?.let { id ->
                if (editRecordArray.indexOfKey(id) >= 0) {
                    editRecordArray[id]
                } else {
                    // Without a pending edit, the box is checked only when the saved record's
                    // ischeck equals 1; a missing record leaves it unchecked.
                    recordVo?.record?.ischeck == 1
                }
            } ?: false
            // The framework has already toggled the box when this runs, so its current state is
            // stored as the pending edit.
            holder.checkbox?.setOnClickListener { v: View? ->
                val check = (v as CheckBox).isChecked
                vo?.developmentid?.let {
                    editRecordArray.put(it, check)
                }
            }
            // Tapping elsewhere in the row toggles the box by hand and records the edit. Both
            // listeners are set again on every bind because views are recycled, so each captures
            // the current vo.
            convertView?.setOnClickListener {
                val check = !holder.checkbox!!.isChecked
                holder.checkbox!!.isChecked = check
                vo?.developmentid?.let {
                    editRecordArray.put(it, check)
                }
            }
            return convertView
        }

        /**
         * Rows are resolved through GroupIndex, not through items or ids.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        inner class ViewHolderRow {
            var checkbox: CheckBox? = null
            var title: TextView? = null
        }

        inner class ViewHolderSection {
            var title: TextView? = null
        }
    }

    /**
     * Opens the profile of the baby whose title is shown; the subclass supplies it.
     */
    abstract fun jump2BabyProfile()

    /**
     * Builds a new list of the five subtype labels on each access, in the same order as
     * subtypeArray.
     */
    val spinnerList: MutableList<String?>
        get() {
            val list: MutableList<String?> = ArrayList()
            list.add(getString(R.string.development_subtype_all))
            list.add(getString(R.string.development_subtype_gross))
            list.add(getString(R.string.development_subtype_fine))
            list.add(getString(R.string.development_subtype_language))
            list.add(getString(R.string.development_subtype_social))
            return list
        }

    companion object {
        const val ARG_KEY_BABYID: String = "babyid"
        /**
         * The initial load (isShowProgress true) hides the delayed dialog, and a pull refresh ends
         * the animation with a status label.
         */
        private fun handleQueryResult(
            isShowProgress: Boolean,
            fragment: DevelopmentProcessFragment, code: Int
        ) {
            if (isShowProgress) {
                ZProgressDialogFragment.hideDelayedProgress(
                    fragment.requireFragmentManager(), "queryRecord"
                )
            } else {
                fragment.setRefreshComplete(code)
            }

            // On success the map is rebuilt for the current mSubtype, so the spinner's filter
            // stays in effect after a reload.
            if (code == 0) {
                val map = DevelopmentProcess.getDevelopmentMap(
                    fragment.mSubtype
                )
                fragment.adapter.mDevelopmentMap = map
                fragment.adapter.notifyDataSetChanged()
            }
        }
    }
}
