package com.fendaria.masjidly

/**
 * SMALL, MEDIUM and LARGE force a layout; RESPONSIVE picks one from the size the host reports.
 */
enum class PrayerWidgetSize {
  SMALL,
  MEDIUM,
  /**
   * Reported 250 by 110 gives MEDIUM, 250 by 250 LARGE, and 110 by 250 SMALL.
   */
  LARGE,
  RESPONSIVE
}
