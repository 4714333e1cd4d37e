package com.pridenix.ltzapis

// Выпуск новостей: дата, время генерации и элементы.
data class NewsEpisode(val date: String, val generatedAt: String, val items: List<NewsItem>)
