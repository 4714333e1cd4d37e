/*
 * Holds the showcase's rotation settings and maps a moment in time to the banner slot shown at
 * that moment. durMs gives each slot's length, and at walks the cumulative durations so that every
 * caller passing the same now lands on the same slot and offset.
 */
package com.pridenix.ltzapis

/** Настройки видео-витрины: ротируемые баннеры, две строки-подписи и дисклеймер.
 *  Баннер с QR показывается qrSeconds, остальные — rotateSeconds. */
data class VideoCfg(
    val banners: List<VideoBanner> = DEFAULT_VIDEO_BANNERS,
    val rotateSeconds: Int = 9,
    val strip1: String = "site.example",
    val strip2: String = "Бот: @examplebot",
    val disclaimer: String = "",
    val qrSeconds: Int = 15,
) {
    /**
     * Banners with a non-blank qr get qrSeconds and the rest get rotateSeconds. The seconds are
     * clamped to 3..600 before scaling, so 9 gives 9000 ms and 1 gives 3000 ms. An index outside
     * the list falls back to rotateSeconds.
     */
    fun durMs(i: Int): Long =
        (if (banners.getOrNull(i)?.qr?.isNotBlank() == true) qrSeconds else rotateSeconds)
            .coerceIn(3, 600) * 1000L

    /** Какой слот и смещение в нём (мс) приходятся на момент now при непрерывной ротации. */
    fun at(now: Long): Pair<Int, Long> {
        if (banners.isEmpty()) return -1 to 0L
        // With the default banners, only the third has a qr, so the total is 9000 + 9000 + 15000 =
        // 33000 ms. A now of 20000 then falls in slot 2 at offset 2000.
        val total = (0 until banners.size).sumOf { durMs(it) }
        // The double modulo keeps pos in 0 until total even for a negative now. With a total of
        // 33000, a now of -1000 gives 32000.
        var pos = ((now % total) + total) % total
        for (i in banners.indices) {
            val d = durMs(i)
            if (pos < d) return i to pos
            pos -= d
        }
        // The loop always returns because pos is below the sum of the durations. This line only
        // satisfies the compiler.
        return 0 to 0L
    }

    companion object {
        val DEFAULT_VIDEO_BANNERS = listOf(
            VideoBanner(
                "🏆 Турнир «Вперёд» Bitunix", "31.10–30.11 · site.example/turnir-vpered.html",
                "#2EBD85", "#16A34A", "#04130B"
            ),
            VideoBanner(
                "📊 Про-Терминал — 3 дня бесплатно", "Бот @examplebot",
                "#3B82F6", "#1D4ED8", "#FFFFFF"
            ),
            VideoBanner(
                "Присоединяйся к нам", "@ExampleChannel",
                "#0EA5E9", "#0369A1", "#FFFFFF", "https://t.me/ExampleChannel"
            ),
        )
    }
}
