/*
 * Keeps in-memory caches of development items and of a baby's development records, filled from
 * responses to posts sent through Network to the toolbox/service path. queryDevelopment clears and
 * rebuilds mDevelopmentMap, grouping items by start/end range and then by sortid.
 * getDevelopmentMap reads that map, either whole or filtered into the shared mSubtypeMap.
 * queryDevelopmentRecord rebuilds mDevelopmentRecordMap keyed by development id. The edit and save
 * calls read that map to attach existing record ids before posting, then merge the response back
 * into it. Each request hands the raw response to the optional callback after any cache update,
 * and onLogout empties every cache.
 */
package com.velvivex.itofoolibrary.data

import android.text.TextUtils
import android.util.SparseBooleanArray
import com.velvivex.itofoo.protocol.ItofooProtocol
import com.velvivex.itofoolibrary.network.Network
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Comparator
import java.util.HashMap
import java.util.TreeMap

object DevelopmentProcess {
    /**
     * Development items grouped by start/end range, each group ordered by sortid ascending;
     * getDevelopmentMap returns this same object for an empty subtype, so callers see later clears
     * and rebuilds.
     */
    private val mDevelopmentMap: TreeMap<DevelopmentKey, TreeMap<Int, DevelopmentVo>>
    /**
     * Scratch result of subtype filtering; it is cleared and refilled on every non-empty call to
     * getDevelopmentMap, so a map returned earlier changes under whoever holds it.
     */
    private val mSubtypeMap: TreeMap<DevelopmentKey, TreeMap<Int, DevelopmentVo>>
    /**
     * Records keyed by developmentid rather than recordid, so at most one record per development
     * item is kept and a later record with the same developmentid replaces the earlier one.
     */
    private val mDevelopmentRecordMap: HashMap<Int, DevelopmentRecordVo>
    // Orders keys by start, then by end; timespan is not compared.
    private val comparator = object : Comparator<DevelopmentKey> {
        override fun compare(left: DevelopmentKey, right: DevelopmentKey): Int {
            if (left.start == right.start && left.end == right.end) {
                return 0
            }
            // Example: (0,3) vs (0,6) has equal starts and 3 < 6, so it returns -1; (3,6) vs
            // (0,12) returns 1 because start 3 > 0, whatever the ends.
            if (left.start > right.start || (left.start == right.start && left.end > right.end)) {
                return 1
            }
            return -1
        }
    }

    init {
        // Both keyed maps share this comparator, so lookups match on start and end alone and keys
        // that differ only in timespan fall into the same entry.
        mDevelopmentMap = TreeMap(comparator)
        mSubtypeMap = TreeMap(comparator)
        mDevelopmentRecordMap = HashMap()
    }

    /**
     * An empty subtype returns the live full cache. Otherwise items whose DevelopmentVo.subtype
     * equals it exactly are copied into mSubtypeMap under the same key objects, and ranges with no
     * match are left out.
     */
    fun getDevelopmentMap(subtype: String): TreeMap<DevelopmentKey, TreeMap<Int, DevelopmentVo>> {
        if (TextUtils.isEmpty(subtype)) {
            return mDevelopmentMap
        }
        mSubtypeMap.clear()
        for ((key, map) in mDevelopmentMap) {
            for ((key1, value) in map) {
                if (value.subtype == subtype) {
                    var tempMap = mSubtypeMap[key]
                    if (tempMap == null) {
                        // Inner maps use natural Int order, so filtered items stay sorted by
                        // sortid as in the source map.
                        tempMap = TreeMap()
                        mSubtypeMap[key] = tempMap
                    }
                    tempMap[key1] = value
                }
            }
        }
        return mSubtypeMap
    }

    fun queryDevelopment(subtype: String, callback: Network.OnOpResult? = null) {
        val bodyObj = JSONObject()
        // An empty subtype is left out of the request body rather than sent as an empty string.
        if (!TextUtils.isEmpty(subtype)) {
            bodyObj.put("subtype", subtype)
        }

        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYDEVELOPMENT.command, "toolbox/service", bodyObj) { cmd, errCode, bodyObj1, account ->
            if (account == 0) {
                // The cache is replaced only when the callback's account argument is 0, and any
                // other value keeps the old contents. After the clear, a response with no records
                // array leaves the cache empty.
                mDevelopmentMap.clear()
                val recordJsonArray = bodyObj1?.optJSONArray("records")
                if (recordJsonArray != null) {
                    for(i in 0..recordJsonArray.length() - 1) {
                        val devolopmentJsonObj = recordJsonArray.optJSONObject(i)
                        val developmentid = devolopmentJsonObj.optInt("developmentid")
                        val sortId = devolopmentJsonObj.optInt("sortid")
                        val content = devolopmentJsonObj.optString("content")
                        val subtype = devolopmentJsonObj.optString("subtype")
                        val timespan = devolopmentJsonObj.optString("timespan", "")
                        // Missing start or end values default to 0, so such items group under a
                        // range starting or ending at 0.
                        val start = devolopmentJsonObj.optInt("start", 0)
                        val startUnit = devolopmentJsonObj.optString("startunit")
                        val end = devolopmentJsonObj.optInt("end", 0)
                        val endUnit = devolopmentJsonObj.optString("endunit")
                        val key = DevelopmentKey(timespan, start, end)
                        // Looking up before inserting keeps the first key object seen for a
                        // start/end pair, so its timespan is the one stored. Example: keys
                        // ("a",0,3) then ("b",0,3) share one group keyed by "a".
                        var map = mDevelopmentMap[key]
                        if (map == null) {
                            map = TreeMap()
                            mDevelopmentMap[key] = map
                        }
                        val vo = DevelopmentVo(developmentid, sortId, content, subtype, timespan, start, startUnit, end, endUnit)
                        // Items with the same sortid inside one range overwrite each other, so the
                        // last one in the array wins.
                        map[sortId] = vo
                    }
                }
            }
            // The callback runs whatever the account value, and only after the cache has been
            // rebuilt.
            callback?.onOpResult(cmd, errCode, bodyObj1, account)
        }
    }

    /**
     * Returns null when the last record query returned nothing for this development item, or when
     * no query has run since startup or onLogout.
     */
    fun getDevelopmentRecord(developmentid: Int): DevelopmentRecordVo? {
        return mDevelopmentRecordMap[developmentid]
    }

    /**
     * babyid is always sent and subtype only when non-empty. On account 0 the whole record cache
     * is cleared first, so records from an earlier query with a different subtype are gone
     * afterwards.
     */
    fun queryDevelopmentRecord(babyid: Int, subtype: String, callback: Network.OnOpResult? = null) {
        val bodyObj = JSONObject()
        bodyObj.put("babyid", babyid)
        if (!TextUtils.isEmpty(subtype)) {
            bodyObj.put("subtype", subtype)
        }

        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYBABYDEVELOPMENTRECORD.command, "toolbox/service", bodyObj) { cmd, errCode, bodyObj1, account ->
            if (account == 0) {
                mDevelopmentRecordMap.clear()
                val recordJsonArray = bodyObj1?.optJSONArray("records")
                if (recordJsonArray != null) {
                    for(i in 0..recordJsonArray.length() - 1) {
                        val recordJsonObj = recordJsonArray.optJSONObject(i)
                        val recordid = recordJsonObj.optInt("recordid")
                        val devolopmentJsonObj = recordJsonObj.optJSONObject("developmentcontent")
                        // A missing developmentcontent object files the record under developmentid
                        // 0. The check state, user and identity likewise fall back to 0 when the
                        // record object is missing.
                        val developmentid = devolopmentJsonObj?.optInt("developmentid")?:0
                        // Query responses carry the check state under "record", while the edit and
                        // save handlers read it from "recordcontent".
                        val infoJsonObj = recordJsonObj.optJSONObject("record")
                        val ischeck = infoJsonObj?.optInt("ischeck")?:0
                        val userid = infoJsonObj?.optInt("userid")?:0
                        val identity = infoJsonObj?.optInt("identity")?:0;
                        val subtype = recordJsonObj.optString("subtype")
                        val createTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("createtime"))
                        val modifyTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("modifytime"))
                        // userid fills both the nested Record and a separate constructor argument.
                        val vo = DevelopmentRecordVo(
                                recordid,
                                developmentid,
                                DevelopmentRecordVo.Record(ischeck, userid, identity),
                                subtype,
                                createTime,
                                userid,
                                modifyTime)
                        mDevelopmentRecordMap[developmentid] = vo
                    }
                }
            }
            callback?.onOpResult(cmd, errCode, bodyObj1, account)
        }
    }

    /**
     * Posts a one-element records array with the check flag as 1 or 0 and the user id and identity
     * read from Network at call time. A recordid is added only when the cache already holds a
     * record for developmentid; otherwise the record goes without one.
     */
    @Throws(JSONException::class)
    fun editDevelopmentRecord(babyid: Int, developmentid: Int, ischeck: Boolean, callback: Network.OnOpResult? = null) {
        val bodyObj = JSONObject()
        bodyObj.put("babyid", babyid);
        val recordsJsonArray = JSONArray()
        val recordJsonObj = JSONObject()
        // vo is read once here, before posting, and the response handler reuses it instead of
        // looking it up again.
        val vo = mDevelopmentRecordMap[developmentid]
        if (vo != null) {
            recordJsonObj.put("recordid", vo.recordid)
        }
        recordJsonObj.put("developmentid", developmentid)
        val recordContentJsonObj = JSONObject()
        recordContentJsonObj.put("ischeck", if (ischeck) 1 else 0)
        recordContentJsonObj.put("userid", Network.getInstance().userId)
        recordContentJsonObj.put("identity", Network.getInstance().userIdentity)
        recordJsonObj.put("recordcontent", recordContentJsonObj)
        recordsJsonArray.put(recordJsonObj)
        bodyObj.put("records", recordsJsonArray)
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EDITBABYDEVELOPMENTRECORD.command, "toolbox/service", bodyObj) { cmd, errCode, bodyObj1, account ->
            if (account == 0) {
                val recordJsonArray = bodyObj1?.optJSONArray("records")
                if (recordJsonArray != null) {
                    for (i in 0..recordJsonArray.length() - 1) {
                        val recordJsonObj = recordJsonArray.optJSONObject(i)
                        val recordid = recordJsonObj.optInt("recordid")
                        val developmentid = recordJsonObj.optInt("developmentid")
                        val infoJsonObj = recordJsonObj.optJSONObject("recordcontent")
                        val ischeck = infoJsonObj?.optInt("ischeck")?:0
                        val userid = infoJsonObj?.optInt("userid")?:0
                        val identity = infoJsonObj?.optInt("identity")?:0;
                        val subtype = recordJsonObj.optString("subtype")
                        val createTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("createtime"))
                        val modifyTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("modifytime"))
                        // When vo existed before the request, each returned element replaces
                        // vo.record and leaves its recordid and times as they were. Otherwise each
                        // element is cached as a new record under its returned developmentid.
                        if (vo != null) {
                            vo.record = DevelopmentRecordVo.Record(ischeck, userid, identity)
                        } else {
                            val tempvo = DevelopmentRecordVo(
                                    recordid,
                                    developmentid,
                                    DevelopmentRecordVo.Record(ischeck, userid, identity),
                                    subtype,
                                    createTime,
                                    userid,
                                    modifyTime)
                            mDevelopmentRecordMap[developmentid] = tempvo
                        }
                    }
                }
            }
            callback?.onOpResult(cmd, errCode, bodyObj1, account)
        }
    }

    /**
     * Batch form of editDevelopmentRecord that uses the same command; each SparseBooleanArray
     * entry maps a developmentid to its checked state. Example: {12→true, 15→false} posts two
     * records with ischeck 1 and 0. An empty array posts an empty records list.
     */
    fun saveDevelopmentRecord(babyid: Int, array: SparseBooleanArray, callback: Network.OnOpResult? = null) {
        val bodyObj = JSONObject()
        bodyObj.put("babyid", babyid);
        val recordsJsonArray = JSONArray();
        for (i in 0..array.size() - 1) {
            val developmentid = array.keyAt(i)
            val check = if (array.valueAt(i)) 1 else 0
            val recordJsonObj = JSONObject()
            // As in the single edit, recordid is attached only for developmentids that already
            // have a cached record.
            val vo = mDevelopmentRecordMap[developmentid]
            if (vo != null) {
                recordJsonObj.put("recordid", vo.recordid)
            }
            recordJsonObj.put("developmentid", developmentid)
            val recordContentJsonObj = JSONObject()
            recordContentJsonObj.put("ischeck", check)
            recordContentJsonObj.put("userid", Network.getInstance().userId)
            recordContentJsonObj.put("identity", Network.getInstance().userIdentity)
            recordJsonObj.put("recordcontent", recordContentJsonObj)
            recordsJsonArray.put(recordJsonObj)
        }
        bodyObj.put("records", recordsJsonArray)
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EDITBABYDEVELOPMENTRECORD.command, "toolbox/service", bodyObj) { cmd, errCode, bodyObj1, account ->
            if (account == 0) {
                val recordJsonArray = bodyObj1?.optJSONArray("records")
                if (recordJsonArray != null) {
                    for (i in 0..recordJsonArray.length() - 1) {
                        val recordJsonObj = recordJsonArray.optJSONObject(i)
                        val recordid = recordJsonObj.optInt("recordid")
                        val developmentid = recordJsonObj.optInt("developmentid")
                        val infoJsonObj = recordJsonObj.optJSONObject("recordcontent")
                        val ischeck = infoJsonObj?.optInt("ischeck")?:0
                        val userid = infoJsonObj?.optInt("userid")?:0
                        val identity = infoJsonObj?.optInt("identity")?:0;
                        val subtype = recordJsonObj.optString("subtype")
                        val createTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("createtime"))
                        val modifyTime = BabyEvent.parseDateTimeValue(recordJsonObj.optJSONObject("modifytime"))
                        // The cached entry is looked up per returned element here, so each update
                        // lands on the record for that element's developmentid. Only its record
                        // field changes; recordid and times stay as first cached.
                        val vo = mDevelopmentRecordMap[developmentid]
                        if (vo != null) {
                            vo.record = DevelopmentRecordVo.Record(ischeck, userid, identity)
                        } else {
                            val tempvo = DevelopmentRecordVo(
                                    recordid,
                                    developmentid,
                                    DevelopmentRecordVo.Record(ischeck, userid, identity),
                                    subtype,
                                    createTime,
                                    userid,
                                    modifyTime)
                            mDevelopmentRecordMap[developmentid] = tempvo
                        }
                    }
                }
            }
            callback?.onOpResult(cmd, errCode, bodyObj1, account)
        }
    }

    /**
     * Sends recordidList as the recordids array. These are record ids, not the developmentids that
     * key the cache. The callback receives the raw response.
     */
    @Throws(JSONException::class)
    fun deleteDevelopmentRecord(babyid: Int, recordidList: List<Int>, callback: Network.OnOpResult? = null) {
        val bodyObj = JSONObject()
        bodyObj.put("babyid", babyid);
        val recordIdJsonArray = JSONArray();
        for (recordid in recordidList) {
            recordIdJsonArray.put(recordid)
        }
        bodyObj.put("recordids", recordIdJsonArray)
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELETEBABYDEVELOPMENTRECORD.command, "toolbox/service", bodyObj) { cmd, errCode, bodyObj1, account ->
            if (account == 0) {
                for (recordid in recordidList) {
                }
            }
            callback?.onOpResult(cmd, errCode, bodyObj1, account)
        }
    }

    /**
     * Empties all three caches. The maps already handed out by getDevelopmentMap are these same
     * objects, so whoever holds them sees them empty.
     */
    fun onLogout() {
        mDevelopmentMap.clear()
        mSubtypeMap.clear()
        mDevelopmentRecordMap.clear()
    }
}
