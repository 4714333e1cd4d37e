package com.pridenix.ltzapis

/** Тезис: заголовок, краткое ядро, заметки и список картинок. */
data class Thesis(
    val head: String,
    val short: String,
    val notes: List<String>,
    val images: List<String>
)
