package com.fendaria.masjidly

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The project's start: plays the app's and the launcher's part on Robolectric's Android.
 * Run: mvn -B -q test -Dtest=WidgetStart [-Dsnapshot=<file>]
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
  @Test
  fun start() {
    val context = RuntimeEnvironment.getApplication()
    // The app's part: it saves the snapshot where PrayerWidgetStorage reads it.
    System.getProperty("snapshot")?.takeIf { it.isNotBlank() }?.let { path ->
      context.getSharedPreferences(PrayerWidgetStorage.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
        .putString(PrayerWidgetStorage.SNAPSHOT_KEY, File(path).readText()).commit()
    }
    // The launcher's part: one widget through each receiver that the manifest registers.
    val launcher = shadowOf(AppWidgetManager.getInstance(context))
    val receivers = listOf(
      PrayerWidgetProvider::class.java to R.layout.masjidly_prayer_widget,
      PrayerWidgetMediumProvider::class.java to R.layout.masjidly_prayer_widget_medium,
      PrayerWidgetLargeProvider::class.java to R.layout.masjidly_prayer_widget_large
    )
    // Each createWidget runs that receiver's update before its texts and background are printed.
    val views = receivers.map { (receiver, layoutId) ->
      val view = launcher.getViewFor(launcher.createWidget(receiver, layoutId))
      println("== ${receiver.simpleName}")
      printTexts(view)
      println("background: ${context.resources.getResourceEntryName(shadowOf(view.background).createdFromResId)}")
      view
    }
    // The tap goes to the first widget only; nextStartedActivity is null, and prints as null, when
    // no activity started.
    views.first().performClick()
    println("tap started: ${shadowOf(context).nextStartedActivity?.component?.className}")
  }

  private fun printTexts(view: View) {
    // Views without an id are skipped, because getResourceEntryName throws for View.NO_ID.
    if (view is TextView && view.id != View.NO_ID) {
      println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
    }
    if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
  }
}
