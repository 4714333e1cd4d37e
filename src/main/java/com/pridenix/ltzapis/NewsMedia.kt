/*
 * Immutable value record describing one media attachment of a news entry.
 */
package com.pridenix.ltzapis

data class NewsMedia(
    val kind: String,
    val src: String,
    val symbol: String,
    val credit: String,
    val title: String,
    val licensed: Boolean
)
