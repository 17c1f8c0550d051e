/*
 * Robolectric tests for the prayer widget: each test writes a JSON snapshot into the widget's
 * SharedPreferences, places a widget through the shadow AppWidgetManager, and checks the texts,
 * text colours, bold spans and backgrounds of the view it gets back. A snapshot must be saved
 * before a widget is placed, because placing renders once from whatever is stored at that moment.
 * Widgets that already exist show a new snapshot only after updateWidgets or
 * onAppWidgetOptionsChanged runs. The View helpers below read the rendered view tree, so the tests
 * never touch the provider's internals.
 */
package com.fendaria.masjidly

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Each snapshot is built from the real London date: "0:00" has passed and "23:59" is still ahead.
@RunWith(RobolectricTestRunner::class)
class PrayerWidgetProviderTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = AppWidgetManager.getInstance(context)
  private val launcher = shadowOf(manager)
  /**
   * Computed once per test instance, so each saved day and each expected date header come from the
   * same value.
   */
  private val today = LocalDate.now(ZoneId.of("Europe/London"))
  /**
   * Accepts an hours-only, hours-and-minutes or minutes-only countdown, such as "in 3h", "in 3h
   * 12m" or "in 45m", because the exact value depends on the real clock.
   */
  private val countdown = Regex("in \\d+h( \\d+m)?|in \\d+m")

  /**
   * Builds one day keyed by the five prayer ids, with the date in ISO form. Iqamahs default to the
   * adhan times. zip stops at the shorter list, so passing fewer than five times leaves out the
   * later prayers.
   */
  private fun day(date: LocalDate, adhans: List<String>, iqamahs: List<String> = adhans): JSONObject {
    val ids = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
    return JSONObject().put("date", date.toString())
      .put("prayers", JSONObject(ids.zip(adhans).toMap()))
      .put("iqamah", JSONObject(ids.zip(iqamahs).toMap()))
  }

  /**
   * Schema version 1 is the one the widget renders; the placeholder test shows that 2 is rejected.
   * commit writes synchronously, so the next place() already reads the new snapshot.
   */
  private fun save(
    vararg days: JSONObject,
    language: String = "english",
    schemaVersion: Int = 1,
    uses24HourTime: Boolean = false,
    asrIqamahPreference: String = "first"
  ) {
    val snapshot = JSONObject().put("schemaVersion", schemaVersion)
      .put("mosque", JSONObject().put("name", "East Street Mosque").put("slug", "east-street"))
      .put("appLanguageRawValue", language)
      .put("uses24HourTime", uses24HourTime)
      .put("asrIqamahPreference", asrIqamahPreference)
      .put("days", JSONArray(days.toList()))
    context.getSharedPreferences(PrayerWidgetStorage.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
      .putString(PrayerWidgetStorage.SNAPSHOT_KEY, snapshot.toString()).commit()
  }

  /**
   * Creating the widget runs the receiver's update, so the returned view reflects the snapshot
   * stored right now. The receiver and layout must match: the medium and large receivers are
   * paired with their own layouts.
   */
  private fun place(
    receiver: Class<out PrayerWidgetProvider> = PrayerWidgetProvider::class.java,
    layoutId: Int = R.layout.masjidly_prayer_widget
  ): View = launcher.getViewFor(launcher.createWidget(receiver, layoutId))

  /**
   * The !! makes a missing view id fail the test with an exception instead of returning empty
   * text.
   */
  private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

  private fun View.textColour(id: Int) = findViewById<TextView>(id)!!.currentTextColor

  /**
   * True only when the text is a Spanned that carries at least one StyleSpan. A plain String gives
   * null from as?, and == true turns that into false.
   */
  private fun View.isBold(id: Int) =
    (findViewById<TextView>(id)!!.text as? Spanned)?.let { it.getSpans(0, it.length, StyleSpan::class.java).isNotEmpty() } == true

  /**
   * Reads back the drawable resource id the background was inflated from, so it can be compared
   * with R.drawable ids.
   */
  private fun View.backgroundId() = shadowOf(background).createdFromResId

  // Fajr and Dhuhr have passed; Asr is upcoming.
  private val asrAhead = day(today, listOf("0:00", "0:00", "23:58", "23:59", "23:59"),
    listOf("0:00", "0:00", "23:59", "23:59", "23:59"))

  @Test
  fun smallWidgetShowsTheUpcomingPrayer() {
    save(asrAhead)
    val view = place()
    assertEquals("East Street Mosque", view.text(R.id.widget_mosque))
    assertEquals("Asr", view.text(R.id.widget_prayer_name))
    // 23:58 in the 12-hour form, with no leading zero and a lowercase suffix.
    assertEquals("11:58pm", view.text(R.id.widget_adhan_time))
    assertEquals("Iqamah 11:59pm", view.text(R.id.widget_iqamah_time))
    assertTrue(view.text(R.id.widget_countdown).matches(countdown))
    assertEquals(R.drawable.widget_bg_asr, view.backgroundId())
    assertEquals(0xFF111111.toInt(), view.textColour(R.id.widget_prayer_name))
  }

  @Test
  fun mediumWidgetShowsTheDateAndRows() {
    save(asrAhead)
    val view = place(PrayerWidgetMediumProvider::class.java, R.layout.masjidly_prayer_widget_medium)
    // Uses the medium layout's pattern of weekday, dot, day and short month, upper-cased; the
    // large layout uses a different pattern.
    val date = today.format(DateTimeFormatter.ofPattern("EEEE · d MMM", Locale.UK)).uppercase(Locale.UK)
    assertEquals(date, view.text(R.id.widget_date_medium))
    assertEquals("Prayer", view.text(R.id.header_prayer))
    assertEquals("Asr", view.text(R.id.row_asr_name))
    assertEquals("11:58pm", view.text(R.id.row_asr_adhan))
    assertEquals("11:59pm", view.text(R.id.row_asr_iqamah))
    // Only the upcoming prayer's row is bold; Isha is also ahead but stays plain.
    assertTrue(view.isBold(R.id.row_asr_name))
    assertTrue(!view.isBold(R.id.row_isha_name))
    // Passed rows are muted, later ones keep the base text colour.
    assertEquals(0x40111111, view.textColour(R.id.row_fajr_name))
    assertEquals(0xFF111111.toInt(), view.textColour(R.id.row_isha_name))
  }

  @Test
  fun largeWidgetShowsTheUpcomingPrayerAndRows() {
    save(asrAhead)
    val view = place(PrayerWidgetLargeProvider::class.java, R.layout.masjidly_prayer_widget_large)
    val date = today.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.UK)).uppercase(Locale.UK)
    assertEquals(date, view.text(R.id.widget_date_large))
    assertEquals("Asr", view.text(R.id.widget_prayer_name))
    assertEquals("Iqamah 11:59pm", view.text(R.id.widget_iqamah_time))
    assertTrue(view.text(R.id.widget_countdown).matches(countdown))
    assertEquals("Maghrib", view.text(R.id.row_maghrib_name))
    assertTrue(view.isBold(R.id.row_asr_adhan))
    assertEquals(R.drawable.widget_bg_asr, view.backgroundId())
  }

  @Test
  fun responsiveSizeFollowsTheReportedSize() {
    save(asrAhead)
    val id = launcher.createWidget(PrayerWidgetProvider::class.java, R.layout.masjidly_prayer_widget)
    fun resize(width: Int, height: Int) = Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
    }.also { manager.updateAppWidgetOptions(id, it) }

    // Each resize stores new options on the manager before the widget is rendered again, so the
    // layout is chosen from the latest reported width and height.
    resize(250, 110)
    PrayerWidgetProvider.updateWidgets(context, manager, intArrayOf(id), PrayerWidgetSize.RESPONSIVE)
    assertNotNull(launcher.getViewFor(id).findViewById(R.id.widget_date_medium))

    // A directly constructed RESPONSIVE provider is enough, because it reads both the snapshot and
    // the options from the manager and preferences.
    val responsive = PrayerWidgetProvider(PrayerWidgetSize.RESPONSIVE)
    responsive.onAppWidgetOptionsChanged(context, manager, id, resize(250, 250))
    assertNotNull(launcher.getViewFor(id).findViewById(R.id.widget_date_large))
    responsive.onAppWidgetOptionsChanged(context, manager, id, resize(110, 250))
    // widget_mosque is checked to confirm that the narrow, tall size falls back to the small
    // layout.
    assertNotNull(launcher.getViewFor(id).findViewById(R.id.widget_mosque))
  }

  @Test
  fun placeholdersShowWithoutUsableTimes() {
    // Nothing has been saved yet, because Robolectric gives each test a fresh application with
    // empty preferences.
    assertEquals("Open Masjidly", place().text(R.id.widget_prayer_name))
    save(asrAhead, schemaVersion = 2)
    assertEquals("Open Masjidly", place().text(R.id.widget_prayer_name))
    // Text that is not JSON makes readSnapshot return null, which leads to the same placeholder as
    // an empty store.
    context.getSharedPreferences(PrayerWidgetStorage.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
      .putString(PrayerWidgetStorage.SNAPSHOT_KEY, "not json").commit()
    assertEquals("Open Masjidly", place().text(R.id.widget_prayer_name))
    // A snapshot holding only yesterday is readable but has no usable day, so it gets the refresh
    // prompt and the default background.
    save(day(today.minusDays(1), listOf("5:00", "12:00", "14:00", "16:00", "18:00")))
    val stale = place()
    assertEquals("Open Masjidly to refresh", stale.text(R.id.widget_prayer_name))
    assertEquals(R.drawable.widget_bg_default, stale.backgroundId())
  }

  @Test
  fun tapOpensTheLaunchActivity() {
    save(asrAhead)
    // Clicking the root fires the widget's pending intent, and Robolectric records the activity it
    // starts.
    place().performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
  }

  @Test
  fun emptyIdListRefreshesEveryPlacedWidget() {
    // Both widgets exist before any snapshot is saved, so each shows "Asr" only if the later
    // update reaches it.
    val first = launcher.createWidget(PrayerWidgetProvider::class.java, R.layout.masjidly_prayer_widget)
    val second = launcher.createWidget(PrayerWidgetProvider::class.java, R.layout.masjidly_prayer_widget)
    save(asrAhead)
    // The empty id array makes the provider look up every placed widget itself; the size argument
    // is left at its default.
    PrayerWidgetProvider.updateWidgets(context, manager, intArrayOf())
    assertEquals("Asr", launcher.getViewFor(first).text(R.id.widget_prayer_name))
    assertEquals("Asr", launcher.getViewFor(second).text(R.id.widget_prayer_name))
  }

  @Test
  fun iqamahFormsResolveToClockTimes() {
    // Expected results: "Various" keeps the Fajr adhan 0:01; "adhan + 10" gives 0:02 + 10 = 0:12;
    // "Entry Time" keeps 0:03. "sunset" and "Straight after Maghrib" both resolve to the Maghrib
    // adhan 0:04.
    save(day(today, listOf("0:01", "0:02", "0:03", "0:04", "0:05"),
      listOf("Various", "adhan + 10", "Entry Time", "sunset", "Straight after Maghrib")))
    val view = place(PrayerWidgetMediumProvider::class.java, R.layout.masjidly_prayer_widget_medium)
    assertEquals("12:01am", view.text(R.id.row_fajr_iqamah))
    assertEquals("12:12am", view.text(R.id.row_dhuhr_iqamah))
    assertEquals("12:03am", view.text(R.id.row_asr_iqamah))
    assertEquals("12:04am", view.text(R.id.row_maghrib_iqamah))
    assertEquals("12:04am", view.text(R.id.row_isha_iqamah))
  }

  @Test
  fun asrPreferenceAnd24HourClockApplyToTheUpcomingPrayer() {
    // With preference "second", Asr's two-form entry uses "3 mins after adhan", giving 23:55 + 3 =
    // 23:58. The 24-hour clock drops the am/pm suffix.
    save(day(today, listOf("0:00", "0:00", "23:55", "23:59", "23:59"),
      listOf("0:00", "0:00", "adhan + 1, 3 mins after adhan", "23:59", "23:59")),
      uses24HourTime = true, asrIqamahPreference = "second")
    val view = place(PrayerWidgetLargeProvider::class.java, R.layout.masjidly_prayer_widget_large)
    assertEquals("23:55", view.text(R.id.widget_adhan_time))
    assertEquals("Iqamah 23:58", view.text(R.id.widget_iqamah_time))
    assertEquals("23:58", view.text(R.id.row_asr_iqamah))
  }

  @Test
  fun countdownTargetsTheIqamahOnceTheAdhanHasPassed() {
    // Asr's adhan 0:00 has passed but its iqamah 23:59 has not, so Asr stays upcoming and the
    // countdown runs to 23:59.
    save(day(today, listOf("0:00", "0:00", "0:00", "23:59", "23:59"), listOf("0:00", "0:00", "23:59", "23:59", "23:59")))
    val view = place()
    assertEquals("Asr", view.text(R.id.widget_prayer_name))
    assertEquals("Iqamah 11:59pm", view.text(R.id.widget_iqamah_time))
    assertTrue(view.text(R.id.widget_countdown).matches(countdown))
  }

  @Test
  fun afterTheLastPrayerTheNextDaysFajrIsUpcoming() {
    // All five prayers at 0:00 have passed, so the upcoming prayer must come from the following
    // day.
    val over = day(today, List(5) { "0:00" })
    save(over, day(today.plusDays(1), listOf("5:00", "12:00", "14:00", "16:00", "18:00"),
      listOf("5:30", "12:30", "14:30", "16:00", "18:30")))
    val view = place(PrayerWidgetLargeProvider::class.java, R.layout.masjidly_prayer_widget_large)
    assertEquals("Fajr", view.text(R.id.widget_prayer_name))
    assertEquals("Iqamah 5:30am", view.text(R.id.widget_iqamah_time))
    // Tomorrow's Fajr at 5:00 is always more than five hours after today's midnight, so the
    // countdown always has an hour part.
    assertTrue(view.text(R.id.widget_countdown).matches(Regex("in \\d+h.*")))
    // The rows now show tomorrow's times, but no row is bold.
    assertEquals("5:00am", view.text(R.id.row_fajr_adhan))
    assertTrue(!view.isBold(R.id.row_fajr_name))

    // With no next day there is nothing to count down to, in the snapshot's language.
    save(over, language = "indonesian")
    assertEquals("Buka aplikasi untuk memperbarui", place().text(R.id.widget_countdown))
  }

  @Test
  fun anotherLanguageNamesPrayersLabelsAndHeaders() {
    save(asrAhead, language = "urdu")
    val view = place(PrayerWidgetLargeProvider::class.java, R.layout.masjidly_prayer_widget_large)
    assertEquals("عصر", view.text(R.id.widget_prayer_name))
    assertTrue(view.text(R.id.widget_iqamah_time).startsWith("اقامت "))
    assertEquals("فجر", view.text(R.id.row_fajr_name))
    assertEquals("نماز", view.text(R.id.header_prayer))
    assertEquals("اذان", view.text(R.id.header_adhan))
    assertEquals("اقامت", view.text(R.id.header_iqamah))
  }

  @Test
  fun coloursFollowTheUpcomingPrayerInEveryLanguage() {
    val dhuhrAhead = day(today, listOf("0:00", "23:59", "23:59", "23:59", "23:59"))
    val ishaAhead = day(today, listOf("0:00", "0:00", "0:00", "0:00", "23:59"))
    // Places a small widget for one language and day, then checks its background and the text
    // colour of the prayer name.
    fun check(language: String, snapshotDay: JSONObject, background: Int, textColour: Int) {
      save(snapshotDay, language = language)
      val view = place()
      assertEquals(background, view.backgroundId())
      assertEquals(textColour, view.textColour(R.id.widget_prayer_name))
    }
    // Colours follow the upcoming prayer, not the language: Isha gets white text in both
    // languages, while Dhuhr gets the dark text also seen on Asr.
    check("english", ishaAhead, R.drawable.widget_bg_isha, 0xFFFFFFFF.toInt())
    check("arabic", dhuhrAhead, R.drawable.widget_bg_dhuhr, 0xFF111111.toInt())
    check("arabic", ishaAhead, R.drawable.widget_bg_isha, 0xFFFFFFFF.toInt())
  }
}
