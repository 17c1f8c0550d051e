package com.fendaria.masjidly

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * The app saves its snapshot as JSON text in these SharedPreferences; the widget reads it back.
 */
object PrayerWidgetStorage {
  const val PREFERENCES_NAME = "masjidly_widget"
  const val SNAPSHOT_KEY = "snapshot"

  // Nothing saved, or text that is not a JSON object, gives null.
  fun readSnapshot(context: Context): JSONObject? {
    val text =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getString(SNAPSHOT_KEY, null) ?: return null
    // Text that is not a JSON object is treated like a missing snapshot, so the widget shows its
    // placeholder.
    return try {
      JSONObject(text)
    } catch (e: JSONException) {
      null
    }
  }
}
