package com.pridenix.ltzapis

/** Рекламный баннер; в Pro не показывается (см. [ConfigLogic.banners]). */
data class AdBanner(
    val text: String,
    val sub: String,
    val imageUrl: String,
    val link: String,
    val color: String,
)
