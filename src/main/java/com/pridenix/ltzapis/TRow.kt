/*
 * Holds one immutable row, where place, usd and prize may be null and bx and bxPct default to null
 * when omitted.
 */
package com.pridenix.ltzapis

data class TRow(
    val place:Int?,
    val nick:String,
    val value:Double,
    val usd:Double?,
    val extra:String,
    val prize:Double?,
    val bx:Double?=null,
    val bxPct:Double?=null
)
