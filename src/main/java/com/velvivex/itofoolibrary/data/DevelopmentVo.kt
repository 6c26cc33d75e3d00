package com.velvivex.itofoolibrary.data

/**
 * 宝宝发育动作对照表
 */
data class DevelopmentVo(
    var developmentid: Int?,
    var sortid: Int?,
    var content: String?,
    var subtype: String?,
    var timespan: String?,
    var start: Int?,
    var startunit: String?,
    var end: Int?,
    var endunit: String?
)
