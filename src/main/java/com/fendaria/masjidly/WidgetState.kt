/*
 * Holds the text one widget shows for the upcoming prayer, tagged by kind; the companion builds
 * placeholder states that have no colour id or rows.
 */
package com.fendaria.masjidly

internal data class WidgetState(
    val kind: WidgetStateKind,
    val mosqueName: String,
    val prayerName: String,
    val adhanTime: String,
    val iqamahText: String,
    val countdownText: String,
    // The upcoming prayer's id ("fajr" … "isha"), which picks the colours; empty in placeholders.
    val prayerId: String = "",
    val rows: List<WidgetPrayerRow> = emptyList()
) {
    /**
     * Drops a leading "Iqamah" and any spaces after it, so "Iqamah 13:30" gives "13:30"; text
     * without that prefix, as in the placeholders, passes through unchanged.
     */
    val iqamahTime: String
        get() = iqamahText.replace(Regex("^Iqamah\\s*"), "")

    companion object {
        fun missing() = WidgetState(
            kind = WidgetStateKind.MISSING,
            mosqueName = "Masjidly",
            prayerName = "Open Masjidly",
            adhanTime = "--:--",
            iqamahText = "Prayer times unavailable",
            countdownText = "Tap to update widget"
        )

        // Same as missing() except for the kind and the prayer line.
        fun stale() = WidgetState(
            kind = WidgetStateKind.STALE,
            mosqueName = "Masjidly",
            prayerName = "Open Masjidly to refresh",
            adhanTime = "--:--",
            iqamahText = "Prayer times unavailable",
            countdownText = "Tap to update widget"
        )
    }
}
