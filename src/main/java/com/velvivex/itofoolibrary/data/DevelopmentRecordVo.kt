/*
 * Holds one completion entry for a development item, with a nested Record and GregorianCalendar
 * create and modify times; every field is mutable and may be null.
 */
package com.velvivex.itofoolibrary.data

import java.util.GregorianCalendar

/**
 * 宝宝发育动作完成情况记录表
 */
data class DevelopmentRecordVo(
    var recordid: Int?,
    var devepmentid: Int?,
    var record: Record?,
    var subtype: String?,
    var createtime: GregorianCalendar?,
    var userid: Int?,
    var modifytime: GregorianCalendar?
) {


    /**
     * Nested value for the record field; as a data class it compares equal when ischeck, userid
     * and identity all match.
     */
    data class Record(
        var ischeck: Int?,
        var userid: Int?,
        var identity: Int?
    )
}
