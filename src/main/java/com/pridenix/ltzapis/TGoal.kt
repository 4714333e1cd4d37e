package com.pridenix.ltzapis

/**
 * Pool figures: nextPool, left and progress may be null; max is a flag.
 */
data class TGoal(val poolNow: Double, val nextPool: Double?, val left: Double?, val progress: Double?, val max: Boolean)
