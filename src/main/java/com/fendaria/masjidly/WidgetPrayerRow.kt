package com.fendaria.masjidly

/**
 * One prayer's row in the medium and large layouts, with its clock times already formatted.
 */
internal data class WidgetPrayerRow(
  val id: String,
  val name: String,
  val adhan: String,
  val iqamahs: List<String>,
  val isPassed: Boolean,
  val isNext: Boolean
)
