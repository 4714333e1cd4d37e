/*
 * Holds a board's rows together with its updated string, immutable.
 */
package com.pridenix.ltzapis

data class TBoard(val rows: List<TRow>, val updated: String)
