package com.pridenix.ltzapis

/**
 * Groups boards, settings and heads by string key; heads defaults empty.
 */
data class TData(val boards: Map<String, TBoard>, val settings: Map<String, String>, val heads: Map<String, THead> = emptyMap())
