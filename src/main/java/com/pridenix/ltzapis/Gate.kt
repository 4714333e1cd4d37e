package com.pridenix.ltzapis

/** Решение гейта [ConfigLogic.gate]. */
enum class Gate { OK, KILLED, FORCE_UPDATE, SOFT_UPDATE }
