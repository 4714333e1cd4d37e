/*
 * Immutable value record for one news entry; its media are held as NewsMedia records.
 */
package com.pridenix.ltzapis

/**
 * Theses defaults to an empty list, so callers may omit it.
 */
data class NewsItem(
    val id: String,
    val rubric: String,
    val icon: String,
    val color: String,
    val title: String,
    val script: String,
    val bullets: List<String>,
    val keywords: List<String>,
    val coin: String,
    val media: List<NewsMedia>,
    val sourceName: String,
    val theses: List<Thesis> = emptyList()
)
