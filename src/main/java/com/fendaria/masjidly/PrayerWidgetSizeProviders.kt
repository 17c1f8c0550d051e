package com.fendaria.masjidly

// Android builds a receiver through its no-argument constructor, so each size has its own class.
class PrayerWidgetMediumProvider : PrayerWidgetProvider(PrayerWidgetSize.MEDIUM)

/**
 * Like the medium one, this needs its own receiver entry in the manifest.
 */
class PrayerWidgetLargeProvider : PrayerWidgetProvider(PrayerWidgetSize.LARGE)
