/*
 * Builds the overlay banner settings from an optional JSON object and produces the list of banners
 * to display. When values are missing, it falls back to the video config's banners and rotation
 * interval. parse reads and bounds each field, and shown puts a leader banner in front when a
 * leader name is set.
 */
package com.pridenix.ltzapis

import org.json.JSONObject

data class OverlayCfg(
    val enabled: Boolean = true,
    val banners: List<VideoBanner> = VideoCfg.DEFAULT_VIDEO_BANNERS,
    val rotateSeconds: Int = 9,
    val leader: String = "",
    val leaderSub: String = "",
) {
    /**
     * Returns an empty list when disabled. Otherwise the leader banner, if any, comes first and
     * the configured banners follow in their order.
     */
    fun shown(): List<VideoBanner> {
        if (!enabled) return emptyList()
        val out = mutableListOf<VideoBanner>()
        if (leader.isNotBlank()) {
            out.add(VideoBanner("\uD83E\uDD47 Лидер турнира: $leader",
                leaderSub.ifBlank { "tournament.example/turnir-vpered.html" },
                "#F59E0B", "#B45309", "#FFFFFF"))
        }
        out.addAll(banners)
        return out
    }
    companion object {
        fun parse(o: JSONObject?, video: VideoCfg): OverlayCfg {
            // Returned whole for a null object. Otherwise it supplies the defaults.
            val fallback = OverlayCfg(banners = video.banners, rotateSeconds = video.rotateSeconds)
            if (o == null) return fallback
            // Without a "banners" array the video banners are kept
            var banners: List<VideoBanner> = fallback.banners
            val arr = o.optJSONArray("banners")
            if (arr != null) {
                val parsed = mutableListOf<VideoBanner>()
                for (i in 0 until arr.length()) {
                    val b = arr.optJSONObject(i) ?: continue
                    // Only an explicit false skips an entry. A missing key keeps it.
                    if (b.has("enabled") && !b.optBoolean("enabled", true)) continue
                    val txt = b.optString("text", "").trim(); if (txt.isBlank()) continue
                    parsed.add(VideoBanner(txt.take(80), b.optString("sub", "").trim().take(120),
                        b.optString("color", "#2EBD85"), b.optString("color2", ""), b.optString("fg", "")))
                }
                // An array that is present but empty, or has only invalid entries, gives no
                // banners rather than the fallback.
                banners = parsed
            }
            return OverlayCfg(
                enabled = o.optBoolean("enabled", true),
                banners = banners,
                rotateSeconds = o.optInt("rotate_seconds", fallback.rotateSeconds).coerceIn(3, 600),
                leader = o.optString("leader", "").trim().take(60),
                leaderSub = o.optString("leader_sub", "").trim().take(100))
        }
    }
}
