package com.pridenix.ltzapis

/** Оформление полосы на ролике: текст, вторая строка, цвета, цвет текста и QR. */
data class VideoBanner(
    val text: String,
    val sub: String,
    val color: String,
    val color2: String = "",
    val fg: String = "",
    val qr: String = ""
)
