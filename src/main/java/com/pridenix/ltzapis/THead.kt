/*
 * Holds immutable header values: labels, an optional end timestamp, an optional goal and a
 * millisecond skew.
 */
package com.pridenix.ltzapis

data class THead(
    val label:String,
    val endTs:Long?,
    val goalLabel:String,
    val goal:TGoal?,
    val skewMs:Long
)
