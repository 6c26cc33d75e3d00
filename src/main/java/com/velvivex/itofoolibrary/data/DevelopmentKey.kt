/*
 * Defines the start and end range used to group development items, with a timespan label attached.
 */
package com.velvivex.itofoolibrary.data

data class DevelopmentKey(
        var timespan: String,
        var start: Int,
        var end: Int
)
