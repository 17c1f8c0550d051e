/*
 * Builds the home-screen widget views for prayer times. Each update reads a stored JSON snapshot
 * and works out which prayer comes next by the clock in a fixed zone. It then binds names, adhan
 * and iqamah times, a countdown and a color theme into one of three layouts. The provider
 * callbacks hand off to updateWidgets, which calls buildRemoteViews for each widget id.
 * buildRemoteViews calls resolveState, whose WidgetState drives the background, the text colors
 * and the per-row binding in bindRows. resolveState uses a chain of string helpers that turn raw
 * iqamah values (clock times, keywords, "adhan + N" offsets, lists) into "H:mm" strings before
 * formatClock renders them. Nothing is kept between updates except the two companion constants, so
 * every call recomputes everything from the snapshot and the current time.
 */
package com.fendaria.masjidly

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.RemoteViews
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A widget receiver that takes a size. A fixed size always inflates that layout, while RESPONSIVE
 * picks a layout from the widget's reported minimum dimensions. The class is open, so subclasses
 * can pass a different forcedSize through the constructor.
 */
open class PrayerWidgetProvider(
  private val forcedSize: PrayerWidgetSize = PrayerWidgetSize.SMALL
) : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    // Redraws every id the host asked for, using this instance's size choice.
    PrayerWidgetProvider.updateWidgets(context, appWidgetManager, appWidgetIds, forcedSize)
  }

  /**
   * A resize changes the min width and height stored in the widget options, which RESPONSIVE
   * relies on, so only the resized id is rebuilt before the base class is called.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle
  ) {
    PrayerWidgetProvider.updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId), forcedSize)
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
  }

  companion object {
    /**
     * All "now", today and tomorrow values are computed in this zone, not the device zone, so the
     * chosen day and the countdown follow this zone's wall clock.
     */
    private val zoneId: ZoneId = ZoneId.of("Europe/London")
    /**
     * The single "H" accepts one- or two-digit hours, so both "6:19" and "06:19" parse; text such
     * as "6:19pm" or "After Maghrib" does not.
     */
    private val clockFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")

    fun updateWidgets(
      context: Context,
      appWidgetManager: AppWidgetManager,
      appWidgetIds: IntArray,
      forcedSize: PrayerWidgetSize = PrayerWidgetSize.SMALL
    ) {
      // An empty id array means "refresh every instance": it then asks the manager for all ids
      // bound to the PrayerWidgetProvider class itself.
      val ids =
        appWidgetIds.takeIf { it.isNotEmpty() }
          ?: appWidgetManager.getAppWidgetIds(
               ComponentName(context, PrayerWidgetProvider::class.java))
      // Each id gets a freshly built RemoteViews; every id in one call shares the same forcedSize.
      ids.forEach { widgetId ->
        appWidgetManager.updateAppWidget(
          widgetId,
          buildRemoteViews(context, appWidgetManager, widgetId, forcedSize))
      }
    }

    private fun buildRemoteViews(
      context: Context,
      appWidgetManager: AppWidgetManager,
      widgetId: Int,
      forcedSize: PrayerWidgetSize
    ): RemoteViews {
      // These minimum sizes are in dp. A key that is missing reads as 0, which falls through to
      // the small layout under RESPONSIVE.
      val options = appWidgetManager.getAppWidgetOptions(widgetId)
      val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
      // Width must reach 220 for either larger layout, and height then splits them. For example,
      // 250×200 is large, 250×110 is medium, and 200×300 is small.
      val isLarge = width >= 220 && height >= 180
      val isMedium = width >= 220 && height < 180

      val layoutId =
        when (forcedSize) {
          PrayerWidgetSize.SMALL -> R.layout.masjidly_prayer_widget
          PrayerWidgetSize.MEDIUM -> R.layout.masjidly_prayer_widget_medium
          PrayerWidgetSize.LARGE -> R.layout.masjidly_prayer_widget_large
          PrayerWidgetSize.RESPONSIVE -> {
            when {
              isLarge -> R.layout.masjidly_prayer_widget_large
              isMedium -> R.layout.masjidly_prayer_widget_medium
              else -> R.layout.masjidly_prayer_widget
            }
          }
        }
      val views = RemoteViews(context.packageName, layoutId)
      // The snapshot may be null or malformed; resolveState turns that into a non-content state
      // instead of failing here.
      val snapshot = PrayerWidgetStorage.readSnapshot(context)
      val state = resolveState(snapshot)

      // Dynamic background based on state
      val bgId = getThemeBackgroundResource(state.prayerId, state.kind)
      // The background is keyed on the upcoming prayer's id, so it changes as the day moves
      // through the prayers.
      views.setInt(R.id.widget_root, "setBackgroundResource", bgId)

      val isLight = isLightTheme(state.prayerId, state.kind)
      // These are ARGB values read as Int; toInt keeps the bit pattern of the Long literal. The
      // alpha byte 0x80 gives about half opacity and 0xCC about 80%. A light background gets dark
      // text, and a dark background gets white text.
      val baseTextColor = if (isLight) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
      val secondaryTextColor = if (isLight) 0x80111111.toInt() else 0xCCFFFFFF.toInt()
      val goldAccent = if (isLight) 0xFF9E7B3B.toInt() else 0xFFFFE6B8.toInt()

      // Falls back to "english" both when there is no snapshot and when the key is absent.
      val language = snapshot?.optString("appLanguageRawValue", "english") ?: "english"
      val locale = resolveLocale(language)

      // Cross-layout binding
      if (layoutId == R.layout.masjidly_prayer_widget) {
        views.setTextViewText(R.id.widget_mosque, state.mosqueName)
        views.setTextViewText(R.id.widget_prayer_name, state.prayerName)
        views.setTextViewText(R.id.widget_adhan_time, state.adhanTime)
        views.setTextViewText(R.id.widget_iqamah_time, state.iqamahText)
        views.setTextViewText(R.id.widget_countdown, state.countdownText)

        views.setTextColor(R.id.widget_mosque, secondaryTextColor)
        views.setTextColor(R.id.widget_prayer_name, baseTextColor)
        views.setTextColor(R.id.widget_adhan_time, baseTextColor)
        views.setTextColor(R.id.widget_iqamah_time, secondaryTextColor)
        // Only a real content state gets the accent color on its countdown; the other states use
        // the muted secondary color.
        views.setTextColor(
          R.id.widget_countdown,
          if (state.kind == WidgetStateKind.CONTENT) goldAccent else secondaryTextColor
        )
      } else if (layoutId == R.layout.masjidly_prayer_widget_medium) {
        val nowDate = ZonedDateTime.now(zoneId)
        // The full weekday name, day number and short month name, in the language's locale,
        // uppercased in that same locale.
        val dateFormatted = nowDate.format(DateTimeFormatter.ofPattern("EEEE · d MMM", locale)).uppercase(locale)
        views.setTextViewText(R.id.widget_date_medium, dateFormatted)
        views.setTextColor(R.id.widget_date_medium, secondaryTextColor)

        bindRows(context, views, state, isLight, language)
      } else if (layoutId == R.layout.masjidly_prayer_widget_large) {
        val nowDate = ZonedDateTime.now(zoneId)
        // The large layout uses a longer form: full weekday, full month and day number.
        val dateFormatted = nowDate.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", locale)).uppercase(locale)
        views.setTextViewText(R.id.widget_date_large, dateFormatted)
        views.setTextColor(R.id.widget_date_large, secondaryTextColor)

        views.setTextViewText(R.id.widget_prayer_name, state.prayerName)
        views.setTextViewText(R.id.widget_adhan_time, state.adhanTime)
        views.setTextViewText(R.id.widget_iqamah_time, state.iqamahText)
        views.setTextViewText(R.id.widget_countdown, state.countdownText)

        // Unlike the small layout, the prayer name here is muted and the adhan time carries the
        // main color.
        views.setTextColor(R.id.widget_prayer_name, secondaryTextColor)
        views.setTextColor(R.id.widget_adhan_time, baseTextColor)
        views.setTextColor(R.id.widget_iqamah_time, secondaryTextColor)
        views.setTextColor(
          R.id.widget_countdown,
          if (state.kind == WidgetStateKind.CONTENT) goldAccent else secondaryTextColor
        )

        bindRows(context, views, state, isLight, language)
      }

      // Tapping the widget opens the app.
      val launchIntent =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
          ?: Intent(context, MainActivity::class.java)
      // Request code 0 with FLAG_UPDATE_CURRENT means every widget instance shares one
      // PendingIntent that is updated in place. Recent Android versions require an explicit
      // mutability flag such as FLAG_IMMUTABLE.
      val pendingIntent =
        PendingIntent.getActivity(
          context,
          0,
          launchIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

      return views
    }

    /**
     * Fills the header labels and the five prayer rows shared by the medium and large layouts. Row
     * data comes from state.rows and is matched by prayer id, not by position. Passed rows are
     * dimmed, and the upcoming row is bolded through getSpannableText.
     */
    private fun bindRows(context: Context, views: RemoteViews, state: WidgetState, isLight: Boolean, language: String) {
      val baseText = if (isLight) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
      val secondaryText = if (isLight) 0x80111111.toInt() else 0xCCFFFFFF.toInt()
      // Passed rows use the lowest alpha (0x40 or 0x55) so they recede behind the upcoming and
      // later rows.
      val mutedGray = if (isLight) 0x40111111.toInt() else 0x55FFFFFF.toInt()
      val dimHeader = if (isLight) 0x66111111.toInt() else 0x66FFFFFF.toInt()

      views.setTextViewText(R.id.header_prayer, widgetLS("widget.prayer", language))
      views.setTextViewText(R.id.header_adhan, widgetLS("widget.adhan", language))
      views.setTextViewText(R.id.header_iqamah, widgetLS("widget.iqamah", language))
      views.setTextColor(R.id.header_prayer, dimHeader)
      views.setTextColor(R.id.header_adhan, dimHeader)
      views.setTextColor(R.id.header_iqamah, dimHeader)

      // The keys must match the ids resolveState gives its ResolvedPrayer entries; a key with no
      // matching row leaves those views as they were inflated.
      val rowViewIds = mapOf(
        "fajr" to Triple(R.id.row_fajr_name, R.id.row_fajr_adhan, R.id.row_fajr_iqamah),
        "dhuhr" to Triple(R.id.row_dhuhr_name, R.id.row_dhuhr_adhan, R.id.row_dhuhr_iqamah),
        "asr" to Triple(R.id.row_asr_name, R.id.row_asr_adhan, R.id.row_asr_iqamah),
        "maghrib" to Triple(R.id.row_maghrib_name, R.id.row_maghrib_adhan, R.id.row_maghrib_iqamah),
        "isha" to Triple(R.id.row_isha_name, R.id.row_isha_adhan, R.id.row_isha_iqamah)
      )

      rowViewIds.forEach { (prayerId, triple) ->
        val row = state.rows.find { it.id == prayerId } ?: return@forEach
        val (nameViewId, adhanViewId, iqamahViewId) = triple

        val rowTextColor =
          if (row.isPassed) mutedGray else baseText

        val rowIqamahColor =
          if (row.isPassed) mutedGray else secondaryText

        // Several iqamahs are joined, so ["1:15pm", "2:00pm"] becomes "1:15pm, 2:00pm". A single
        // one is shown as is, and an empty list gives an empty cell.
        val iqamahText =
          if (row.iqamahs.size > 1) row.iqamahs.joinToString(", ")
          else row.iqamahs.firstOrNull() ?: ""

        views.setTextViewText(nameViewId, getSpannableText(row.name, row.isNext))
        views.setTextViewText(adhanViewId, getSpannableText(row.adhan, row.isNext))
        views.setTextViewText(iqamahViewId, getSpannableText(iqamahText, row.isNext))

        views.setTextColor(nameViewId, rowTextColor)
        views.setTextColor(adhanViewId, rowTextColor)
        views.setTextColor(iqamahViewId, rowIqamahColor)
      }
    }

    /**
     * Makes the whole string bold when isNext is true, and otherwise returns it unstyled. An empty
     * string gets a zero-length span and shows nothing.
     */
    private fun getSpannableText(text: String, isNext: Boolean): SpannableString {
      val spannable = SpannableString(text)
      if (isNext) {
        spannable.setSpan(
          StyleSpan(android.graphics.Typeface.BOLD),
          0,
          text.length,
          0
        )
      }
      return spannable
    }

    /**
     * Every non-content state gets the default background, whatever the prayer id.
     */
    private fun getThemeBackgroundResource(
      prayerId: String,
      kind: WidgetStateKind
    ): Int {
      if (kind != WidgetStateKind.CONTENT) return R.drawable.widget_bg_default
      // Matching uses the upcoming prayer's id, the same in every language; Friday's Jumu'ah has
      // the id dhuhr. Other ids get the default background.
      return when (prayerId.lowercase(Locale.ROOT)) {
        "fajr" -> R.drawable.widget_bg_fajr
        "sunrise" -> R.drawable.widget_bg_sunrise
        "dhuhr", "jumu'ah" -> R.drawable.widget_bg_dhuhr
        "asr" -> R.drawable.widget_bg_asr
        "maghrib" -> R.drawable.widget_bg_maghrib
        "isha" -> R.drawable.widget_bg_isha
        "tahajjud" -> R.drawable.widget_bg_tahajjud
        else -> R.drawable.widget_bg_default
      }
    }

    /**
     * Pairs with getThemeBackgroundResource. Non-content states and the Fajr, Isha and Tahajjud
     * backgrounds are dark and take white text; every other content state takes dark text. For
     * example, an upcoming Asr gives true.
     */
    private fun isLightTheme(
      prayerId: String,
      kind: WidgetStateKind
    ): Boolean {
      if (kind != WidgetStateKind.CONTENT) return false
      // Matching uses the same prayer ids as the background choice. Other ids get the light
      // theme.
      return when (prayerId.lowercase(Locale.ROOT)) {
        "fajr", "isha", "tahajjud" -> false
        else -> true
      }
    }

    /**
     * A linear scan that returns the first object whose "date" string equals the given yyyy-MM-dd
     * text exactly. Non-object entries are skipped, duplicates after the first are ignored, and no
     * match gives null.
     */
    private fun findDayEntry(days: JSONArray?, date: String): JSONObject? {
      if (days == null) return null
      for (i in 0 until days.length()) {
        val entry = days.optJSONObject(i)
        if (entry?.optString("date") == date) return entry
      }
      return null
    }

    /**
     * Turns the snapshot into what the widget shows. Only schemaVersion 1 is accepted; otherwise
     * missing() is returned. A missing days array, today's entry or today's prayers gives stale().
     * After that it builds today's five prayers, finds the upcoming one and what the countdown
     * targets, and marks each row.
     */
    private fun resolveState(snapshot: JSONObject?): WidgetState {
      if (snapshot == null || snapshot.optInt("schemaVersion") != 1) {
        return WidgetState.missing()
      }
      val days = snapshot.optJSONArray("days") ?: return WidgetState.stale()
      val now = ZonedDateTime.now(zoneId)
      // LocalDate.toString gives the yyyy-MM-dd form that findDayEntry compares against.
      val today = now.toLocalDate().toString()
      val use24Hour = snapshot.optBoolean("uses24HourTime", false)
      val lang = snapshot.optString("appLanguageRawValue", "english")
      // Only the value "second" changes Asr selection; anything else picks the first listed time.
      val asrPref = snapshot.optString("asrIqamahPreference", "first")

      val locale = resolveLocale(lang)
      // Without a slug the value is empty, so none of the mosque-specific Isha rules in
      // resolveIqamahRaw can match.
      val mosqueSlug = snapshot.optJSONObject("mosque")?.optString("slug", "") ?: ""
      val day = findDayEntry(days, today) ?: return WidgetState.stale()
      val prayers = day.optJSONObject("prayers") ?: return WidgetState.stale()
      // A missing iqamah object becomes an empty one, so each lookup returns "" and
      // resolveIqamahRaw falls back per prayer.
      val iqamah = day.optJSONObject("iqamah") ?: JSONObject()

      // Friday: show Jummah label and the jummah iqamah times for Dhuhr.
      val isFriday = now.dayOfWeek == DayOfWeek.FRIDAY
      // Built every day, not only on Fridays. When the jummah value is empty or blank, it falls
      // back to a one-item list holding the regular Dhuhr iqamah.
      val rawJummahIqamahTimes =
        splitJummahIqamahTimes(iqamah.optString("jummah", "").trim())
          .ifEmpty {
            listOf(resolveIqamahRaw("dhuhr", prayers.optString("dhuhr"), iqamah))
          }

      // ── Build all prayers with correct adhan/iqamah/name for the day ──────────
      val names = getLocalizedPrayerNames(lang)
      // Midnight today in the zone. Every "H:mm" string for today is placed on this day by
      // getWallClockTime.
      val todayStart = now.withHour(0).withMinute(0).withSecond(0).withNano(0)

      // Pick the display iqamah for Dhuhr by wall-clock: before dhuhr adhan use earliest jummah time,
      // after it advance to the next jummah time still in the future, fall back to the last.
      val jummahDisplayRaw =
        nextDisplayIqamahRaw("dhuhr", isFriday, rawJummahIqamahTimes, prayers.optString("dhuhr"), now) {
          getWallClockTime(it, todayStart)
        }

      val fajrAdhan = prayers.optString("fajr")
      // Every non-Friday prayer has exactly one iqamah entry; only Friday's Dhuhr row can hold
      // several.
      val fajrIqamahTimes = listOf(resolveIqamahRaw("fajr", fajrAdhan, iqamah))

      // On Friday the Dhuhr row carries the jummah time in place of the adhan.
      val dhuhrAdhan = if (isFriday) jummahDisplayRaw else prayers.optString("dhuhr")
      // On Friday the row keeps the full jummah list, so bindRows shows all the times joined with
      // commas.
      val dhuhrIqamahTimes =
        if (isFriday) rawJummahIqamahTimes
        else listOf(resolveIqamahRaw("dhuhr", prayers.optString("dhuhr"), iqamah))

      val asrAdhan = prayers.optString("asr")
      val rawAsrIqamah = iqamah.optString("asr")
      // Asr goes straight through selectAsrIqamahRaw with the user's preference, so a listed pair
      // like "15:30 / 16:15" keeps only one time.
      val asrIqamahTimes =
        listOf(selectAsrIqamahRaw(rawAsrIqamah, asrAdhan, asrPref))

      val maghribAdhan = prayers.optString("maghrib")
      val maghribIqamahTimes =
        listOf(resolveIqamahRaw("maghrib", maghribAdhan, iqamah))

      val ishaAdhan = prayers.optString("isha")
      // plusDays on the zoned midnight gives the next day's midnight in the same zone.
      val tomorrowStart = todayStart.plusDays(1)
      val tomorrowDate = tomorrowStart.toLocalDate().toString()

      // Isha is the only row given the slug, the date and Maghrib's adhan, because only the Isha
      // rules in resolveIqamahRaw use them.
      val ishaIqamahTimes =
        listOf(
          resolveIqamahRaw("isha", ishaAdhan, iqamah, mosqueSlug, now, maghribAdhan))

      // The order matters: the scan below takes the first upcoming prayer in this order, the rows
      // are shown in this order, and index 0 (Fajr) is the row replaced by tomorrow's Fajr once
      // the day is over.
      val todayPrayers = listOf(
        ResolvedPrayer("fajr",    names.fajr,    fajrAdhan,    fajrIqamahTimes,    getWallClockTime(fajrAdhan,    todayStart)),
        ResolvedPrayer("dhuhr",   if (isFriday) names.jummah else names.dhuhr, dhuhrAdhan, dhuhrIqamahTimes, getWallClockTime(dhuhrAdhan, todayStart)),
        ResolvedPrayer("asr",     names.asr,     asrAdhan,     asrIqamahTimes,     getWallClockTime(asrAdhan,     todayStart)),
        ResolvedPrayer("maghrib", names.maghrib, maghribAdhan, maghribIqamahTimes, getWallClockTime(maghribAdhan, todayStart)),
        ResolvedPrayer("isha",    names.isha,    ishaAdhan,    ishaIqamahTimes,    getWallClockTime(ishaAdhan,    todayStart)),
      )

      // The upcoming prayer is the first whose adhan is still ahead, or whose adhan has passed
      // while its displayed iqamah is still ahead; in that case the countdown targets the iqamah.
      var upcomingIndex = 0
      var foundToday = false
      var isIqamahPhase = false
      var targetDate: ZonedDateTime? = null
      // Worked example with Dhuhr adhan 13:00 and iqamah 13:30. At 12:50, Dhuhr is upcoming and
      // the countdown targets 13:00. At 13:20, the adhan has passed but the iqamah is ahead, so
      // Dhuhr stays upcoming in iqamah phase with target 13:30. At 13:40 the scan moves on to Asr.
      for ((index, prayer) in todayPrayers.withIndex()) {
        val rowAdhanMoment = prayer.adhanDate
        if (rowAdhanMoment != null && rowAdhanMoment.isAfter(now)) {
          upcomingIndex = index
          foundToday = true
          targetDate = rowAdhanMoment
          break
        }
        val displayIqamahTime =
          nextDisplayIqamahRaw(prayer.id, isFriday, prayer.iqamahs, prayer.adhan, now) { raw ->
            getWallClockTime(raw, todayStart)
          }
        // An iqamah that resolved to the adhan's own string (for example from "Entry Time") gives
        // no separate iqamah phase. Non-clock text such as "After Maghrib" fails the format check
        // and is skipped.
        if (displayIqamahTime.isParseableTime() &&
          displayIqamahTime != prayer.adhan
        ) {
          val iqamahMoment = getWallClockTime(displayIqamahTime, todayStart)
          if (iqamahMoment != null && iqamahMoment.isAfter(now)) {
            upcomingIndex = index
            foundToday = true
            isIqamahPhase = true
            targetDate = iqamahMoment
            break
          }
        }
      }

      // Once today's prayers are over, the upcoming prayer is tomorrow's Fajr.
      val tomorrowDay = if (foundToday) null else findDayEntry(days, tomorrowDate)
      // When today is finished and tomorrow's entry exists, a fresh Fajr built from tomorrow's
      // data and tomorrow's midnight becomes upcoming. Otherwise upcomingIndex is used, which is
      // still 0 when nothing was found and tomorrow is absent.
      val upcoming =
        if (!foundToday && tomorrowDay != null) {
          val tomorrowPrayers = tomorrowDay.optJSONObject("prayers") ?: JSONObject()
          val tomorrowIqamah = tomorrowDay.optJSONObject("iqamah") ?: JSONObject()
          val tomorrowFajrAdhan = tomorrowPrayers.optString("fajr")

          ResolvedPrayer(
            id = "fajr",
            name = names.fajr,
            adhan = tomorrowFajrAdhan,
            iqamahs = listOf(resolveIqamahRaw("fajr", tomorrowFajrAdhan, tomorrowIqamah)),
            adhanDate = getWallClockTime(tomorrowFajrAdhan, tomorrowStart)
          )
        } else {
          todayPrayers[upcomingIndex]
        }
      // When nothing is left today, the countdown targets tomorrow's Fajr adhan. If tomorrow is
      // missing from the snapshot, there is nothing to count down to and the countdown asks the
      // user to open the app.
      if (!foundToday && tomorrowDay != null) targetDate = upcoming.adhanDate

      // Day the upcoming prayer's clock times fall on.
      val upcomingBase = if (foundToday) todayStart else tomorrowStart

      // ── Resolve iqamah label for upcoming prayer ─────────────────────────────
      val upcomingIqamahTimes =
        if (isFriday && upcoming.id == "dhuhr") {
          // Friday Dhuhr uses the whole jummah list so that nextDisplayIqamahRaw can move through
          // it.
          rawJummahIqamahTimes
        } else {
          // tomorrowDay is non-null only when nothing was left today, so this reads tomorrow's
          // data for tomorrow's Fajr and today's data otherwise.
          val upcomingDay = tomorrowDay ?: day
          val upcomingIqamah = upcomingDay.optJSONObject("iqamah") ?: JSONObject()
          val upcomingPrayers = upcomingDay.optJSONObject("prayers") ?: JSONObject()
          // The date passed is tomorrow's midnight when the upcoming prayer is tomorrow's, so the
          // seasonal Isha checks test the right day.
          listOf(
            resolveIqamahRaw(
              upcoming.id,
              upcoming.adhan,
              upcomingIqamah,
              mosqueSlug,
              if (foundToday) now else tomorrowStart,
              upcomingPrayers.optString("maghrib"),
              asrPref))
        }
      // The raw "H:mm" iqamah for the header line. Friday Dhuhr and Asr with several times move to
      // the next one still ahead; every other prayer takes the first.
      val nextIqamahTimeRaw =
        nextDisplayIqamahRaw(upcoming.id, isFriday, upcomingIqamahTimes, upcoming.adhan, now) {
          getWallClockTime(it, upcomingBase)
        }
      val nextIqamahTime = getWallClockTime(nextIqamahTimeRaw, upcomingBase)

      // ── Previous adhan date ───────────────────────────────────────────────────
      val previousAdhanDate = when {
        isIqamahPhase -> upcoming.adhanDate
        upcomingIndex > 0 -> todayPrayers[upcomingIndex - 1].adhanDate
        !foundToday -> todayPrayers.lastOrNull()?.adhanDate
        else -> null
      }

      // ── Prayer after the upcoming one: name, adhan, iqamah ───────────────────
      val following: Triple<String, String, String>? =
        if (upcomingIndex < todayPrayers.size - 1) {
          if (!foundToday && tomorrowDay != null) {
            val tomorrowDhuhrAdhan = tomorrowDay.optJSONObject("prayers")?.optString("dhuhr") ?: ""
            val tomorrowIqamah = tomorrowDay.optJSONObject("iqamah") ?: JSONObject()
            val tomorrowDhuhrIqamah =
              if (isFriday) {
                val tomorrowJummahTimes =
                  splitJummahIqamahTimes(tomorrowIqamah.optString("jummah", ""))
                    .ifEmpty { listOf(resolveIqamahRaw("dhuhr", tomorrowDhuhrAdhan, tomorrowIqamah)) }
                nextDisplayIqamahRaw("dhuhr", true, tomorrowJummahTimes, tomorrowDhuhrAdhan, now) {
                  getWallClockTime(it, tomorrowStart)
                }
              } else {
                resolveIqamahRaw("dhuhr", tomorrowDhuhrAdhan, tomorrowIqamah)
              }
            Triple(if (isFriday) names.jummah else names.dhuhr, tomorrowDhuhrAdhan, tomorrowDhuhrIqamah)
          } else {
            val nextPrayer = todayPrayers[upcomingIndex + 1]
            val nextPrayerIqamah =
              if (nextPrayer.id == "dhuhr" && isFriday) jummahDisplayRaw
              else resolveIqamahRaw(nextPrayer.id, nextPrayer.adhan, iqamah, mosqueSlug, now, prayers.optString("maghrib"))
            Triple(nextPrayer.name, nextPrayer.adhan, nextPrayerIqamah)
          }
        } else if (tomorrowDay != null) {
          val tomorrowFajrAdhan = tomorrowDay.optJSONObject("prayers")?.optString("fajr") ?: ""
          val tomorrowIqamah = tomorrowDay.optJSONObject("iqamah") ?: JSONObject()
          Triple(names.fajr, tomorrowFajrAdhan, resolveIqamahRaw("fajr", tomorrowFajrAdhan, tomorrowIqamah))
        } else {
          null
        }

      // ── Mark each row: isNext, isPassed ──────────────────────────────────────
      val rows =
        todayPrayers.mapIndexed { index, prayer ->
          val adhanMoment = prayer.adhanDate
          // Only a prayer found today can be next, so once the day is over no row is bolded.
          val isNext = index == upcomingIndex && foundToday
          // A row counts as passed when its adhan is before now and it is not the next prayer.
          // Once the day is over, row 0 is never passed because it now shows tomorrow's Fajr.
          // Example: at 15:00 with Asr at 16:30, Fajr and Dhuhr are passed, Asr is next, and
          // Maghrib and Isha are neither.
          val isPassed = (foundToday || index != 0) &&
            !isNext && adhanMoment != null && adhanMoment.isBefore(now) &&
            (upcomingIndex != 0 || index != 0)

          // After today's prayers the first row shows tomorrow's Fajr.
          val tomorrowFajrDay = if (!foundToday && index == 0) tomorrowDay else null
          // Takes tomorrow's Fajr adhan, falling back to today's when tomorrow's prayers object is
          // missing.
          val rowAdhan =
            tomorrowFajrDay?.let { it.optJSONObject("prayers")?.optString("fajr") ?: prayer.adhan } ?: prayer.adhan
          val rowIqamahs =
            if (tomorrowFajrDay != null) {
              listOf(resolveIqamahRaw("fajr", rowAdhan, tomorrowFajrDay.optJSONObject("iqamah") ?: JSONObject()))
            } else {
              prayer.iqamahs
            }

          // Times stay as raw "H:mm" strings up to this point and are formatted only for display,
          // so the comparisons above work on raw values.
          WidgetPrayerRow(
            id = prayer.id,
            name = prayer.name,
            adhan = formatClock(rowAdhan, use24Hour, locale),
            iqamahs = rowIqamahs.map { formatClock(it, use24Hour, locale) },
            isPassed = isPassed,
            isNext = isNext
          )
        }

      // A missing or blank mosque name falls back to the fixed literal name.
      val mosqueName = snapshot.optJSONObject("mosque")?.optString("name")?.takeIf { it.isNotBlank() } ?: "Masjidly"
      val iqamahTextFormat = widgetLS("widget.iqamah_format", lang)
      // The header iqamah text fills a "%s" template with the formatted time. With no countdown
      // target (today over and tomorrow missing), the countdown shows the localized open-app
      // message.
      return WidgetState(
        kind = WidgetStateKind.CONTENT,
        mosqueName = mosqueName,
        prayerId = upcoming.id,
        prayerName = upcoming.name,
        adhanTime = formatClock(upcoming.adhan, use24Hour, locale),
        iqamahText = String.format(iqamahTextFormat, formatClock(nextIqamahTimeRaw, use24Hour, locale)),
        countdownText = targetDate?.let { formatCountdown(now, it) } ?: widgetLS("widget.open_app", lang),
        rows = rows
      )
    }

    /**
     * Splits a list of times. It first turns whitespace between two clock times into a comma, then
     * splits on commas, slashes, ampersands, pipes and newlines. "13:15 14:00" gives ["13:15",
     * "14:00"], and "1:15 & 2:00" gives ["1:15", "2:00"]. Blank input gives an empty list, and
     * text with no separators gives a single item.
     */
    private fun splitJummahIqamahTimes(raw: String): List<String> {
      val spacedTimesIntoSeparators =
        raw.trim().replace(Regex("""(\d{1,2}:\d{2})\s+(?=\d{1,2}:\d{2})"""), "$1,")
      if (spacedTimesIntoSeparators.isEmpty()) return emptyList()
      return spacedTimesIntoSeparators
        .split(Regex("""[,/&|\n]+"""))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    }

    /**
     * Raw strings for one prayer before display formatting. adhanDate is null when the adhan is
     * not in "h:mm" form.
     */
    private data class ResolvedPrayer(
      val id: String,
      val name: String,
      val adhan: String,
      val iqamahs: List<String>,
      val adhanDate: ZonedDateTime?,
    )

    /**
     * A positional constructor: callers must pass names in the order Fajr, Dhuhr, Asr, Maghrib,
     * Isha, Jumu'ah.
     */
    private data class LocalizedNames(
      val fajr: String,
      val dhuhr: String,
      val asr: String,
      val maghrib: String,
      val isha: String,
      val jummah: String,
    )

    /**
     * Accepts both the full language name and its two-letter code. Anything else, including
     * "english", uses the UK locale for date and time text.
     */
    private fun resolveLocale(lang: String): Locale {
      return when (lang.lowercase(Locale.ROOT)) {
        "arabic", "ar" -> Locale("ar")
        "urdu", "ur" -> Locale("ur")
        "indonesian", "id" -> Locale("id", "ID")
        else -> Locale.UK
      }
    }

    /**
     * Uses the same matching rules as resolveLocale, so the prayer names and the date text always
     * agree on the language.
     */
    private fun getLocalizedPrayerNames(lang: String): LocalizedNames {
      return when (lang.lowercase(Locale.ROOT)) {
        "arabic", "ar" ->
          LocalizedNames(
            "الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة",
          )
        "urdu", "ur" ->
          LocalizedNames(
            "فجر", "ظہر", "عصر", "مغرب", "عشاء", "جمعہ",
          )
        "indonesian", "id" ->
          LocalizedNames(
            "Fajr", "Dzuhur", "Asr", "Maghrib", "Isha", "Jumat",
          )
        else ->
          LocalizedNames(
            "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jumu'ah",
          )
      }
    }

    /**
     * Gives one prayer's raw iqamah for a day entry. Per-prayer keywords map to the adhan:
     * "Various" for Fajr, "sunset" for Maghrib, and "entry time" for Asr and Isha, where the match
     * ignores case. Relative offsets are then resolved against the adhan. Any other prayer id,
     * such as "sunrise", gives "". Note that date defaults to the moment of the call.
     */
    private fun resolveIqamahRaw(
      prayer: String,
      adhan: String,
      iqamah: JSONObject,
      mosqueSlug: String = "",
      date: ZonedDateTime = ZonedDateTime.now(zoneId),
      maghribAdhan: String = "",
      asrPreference: String = "first"
    ): String {
      val rawValue = iqamah.optString(prayer, "")
      val resolved =
        when (prayer) {
          "fajr" -> if (rawValue == "Various") adhan else rawValue
          "asr" -> if (rawValue.lowercase(Locale.ROOT) == "entry time") adhan else selectAsrIqamahRaw(rawValue, adhan, asrPreference)
          "dhuhr" -> rawValue
          "maghrib" -> if (rawValue == "sunset") adhan else rawValue
          "isha" -> {
            // Mosque-specific seasonal rules are checked before the raw value, so inside those
            // windows they win over whatever the snapshot says.
            if (isMasjidRisalah(mosqueSlug) && isRisalahIshaIqamahMatchesAdhanPeriod(date)) {
              adhan
            } else if (isMuslimWelfareHouse(mosqueSlug) && isSummerIshaPeriod(date)) {
              "After Maghrib"
            } else if (rawValue.equals("Straight after Maghrib", ignoreCase = true)) {
              // Uses Maghrib's adhan, or Isha's own adhan when no Maghrib time was passed.
              maghribAdhan.ifEmpty { adhan }
            } else if (rawValue.equals("Entry Time", ignoreCase = true)) {
              adhan
            } else {
              rawValue
            }
          }
          else -> ""
        }
      // Turns "adhan + 10" with adhan "20:05" into "20:15"; any other text, such as "After
      // Maghrib", passes through unchanged.
      return resolveRelativeIqamah(resolved, adhan)
    }

    /**
     * Splits the raw Asr value, resolves each part against the adhan, and picks one. With "15:30 /
     * 16:15", preference "second" gives "16:15" and any other preference gives "15:30". A single
     * time is returned whatever the preference. Empty input resolves to "".
     */
    private fun selectAsrIqamahRaw(
      rawValue: String,
      adhan: String,
      preference: String,
    ): String {
      if (rawValue.lowercase(Locale.ROOT) == "entry time") return adhan

      val options =
        splitJummahIqamahTimes(rawValue)
          .map { resolveRelativeIqamah(it, adhan) }
          .ifEmpty { listOf(resolveRelativeIqamah(rawValue, adhan)) }

      return if (preference == "second") {
        options.getOrNull(1) ?: options.firstOrNull() ?: ""
      } else {
        options.firstOrNull() ?: ""
      }
    }

    private fun isMasjidRisalah(slug: String): Boolean {
      // Matches the exact slug after trimming and lowercasing; any other spelling does not match.
      return slug.trim().lowercase(Locale.ROOT) == "masjid-risalah"
    }

    private fun isMuslimWelfareHouse(slug: String): Boolean {
      return slug.trim().lowercase(Locale.ROOT) == "muslim-welfare-house"
    }

    /**
     * The window is inclusive at both ends and starts and ends at noon on its bounding days in the
     * date's own year. A time before noon on the first day falls outside it.
     */
    private fun isSummerIshaPeriod(date: ZonedDateTime): Boolean {
      val year = date.year
      val start = ZonedDateTime.of(year, 5, 15, 12, 0, 0, 0, zoneId)
      val end = ZonedDateTime.of(year, 8, 15, 12, 0, 0, 0, zoneId)
      return !date.isBefore(start) && !date.isAfter(end)
    }

    /**
     * Same shape as isSummerIshaPeriod, with different bounds; both ends are inclusive and at
     * noon.
     */
    private fun isRisalahIshaIqamahMatchesAdhanPeriod(date: ZonedDateTime): Boolean {
      val year = date.year
      val start = ZonedDateTime.of(year, 5, 1, 12, 0, 0, 0, zoneId)
      val end = ZonedDateTime.of(year, 7, 31, 12, 0, 0, 0, zoneId)
      return !date.isBefore(start) && !date.isAfter(end)
    }

    /**
     * Accepts two shapes, compared after lowercasing: "adhan + N" with an optional min, mins,
     * minute or minutes, and "N min(s)/minute(s) after adhan", where the unit is required. A match
     * adds N minutes through addMinutes. A number too large for Int fails toIntOrNull and the
     * value is returned as given.
     */
    private fun resolveRelativeIqamah(value: String, adhan: String): String {
      val normalized = value.trim().lowercase(Locale.ROOT)
      val regex = Regex("^adhan\\s*\\+\\s*(\\d+)\\s*(?:mins?|minutes?)?$")
      val reverseRegex = Regex("^(\\d+)\\s*(?:mins?|minutes?)\\s*after\\s*adhan$")
      val match = regex.matchEntire(normalized)
      if (match != null) {
        val minutesToAdd = match.groupValues[1].toIntOrNull()
        if (minutesToAdd != null) {
          return addMinutes(adhan, minutesToAdd)
        }
      }
      val reverseMatch = reverseRegex.matchEntire(normalized)
      if (reverseMatch != null) {
        val minutesToAdd = reverseMatch.groupValues[1].toIntOrNull()
        if (minutesToAdd != null) {
          return addMinutes(adhan, minutesToAdd)
        }
      }
      return value
    }

    /**
     * Works in minutes since midnight and wraps across it with a double modulo, so "23:50" plus 20
     * gives 1450 % 1440 = 10, which is "00:10". Output is always zero-padded. An original without
     * exactly two numeric parts, such as "" or "13:15:00", is returned unchanged.
     */
    private fun addMinutes(original: String, minutesToAdd: Int): String {
      val parts = original.split(":").mapNotNull { it.toIntOrNull() }
      if (parts.size != 2) return original
      val totalMinutes = ((parts[0] * 60) + parts[1] + minutesToAdd)
      val normalizedMinutes = ((totalMinutes % (24 * 60)) + (24 * 60)) % (24 * 60)
      val hours = normalizedMinutes / 60
      val mins = normalizedMinutes % 60
      return String.format(Locale.US, "%02d:%02d", hours, mins)
    }

    private fun nextDisplayIqamahRaw(
      prayerId: String,
      isFriday: Boolean,
      rawIqamahs: List<String>,
      adhan: String,
      now: ZonedDateTime,
      wallClock: (String) -> ZonedDateTime?
    ): String {
      // && binds tighter than ||, so Asr moves through its times on any day, while Dhuhr does so
      // only on Friday.
      val advancesThroughIqamahs = prayerId == "dhuhr" && isFriday || prayerId == "asr"
      if (advancesThroughIqamahs && rawIqamahs.size > 1) {
        val adhanTime = wallClock(adhan)
        if (adhanTime == null) return rawIqamahs.firstOrNull() ?: ""
        if (now.isBefore(adhanTime)) return rawIqamahs.firstOrNull() ?: ""
        // Example with jummah ["13:15", "14:00"] and adhan 13:00. At 12:30, before the adhan, the
        // result is "13:15". At 13:40 it is "14:00". At 14:30 no time is ahead, so the last one,
        // "14:00", is kept.
        return rawIqamahs.find { wallClock(it)?.isAfter(now) == true } ?: rawIqamahs.lastOrNull() ?: ""
      }
      // Every other prayer, or a single time, takes the first entry; an empty list gives "".
      return rawIqamahs.firstOrNull() ?: ""
    }

    /** Places a clock string like "6:19" on the day of [baseDate]; null unless it has two numeric parts. */
    private fun getWallClockTime(time: String, baseDate: ZonedDateTime): ZonedDateTime? {
      val parts = time.split(":").mapNotNull { it.toIntOrNull() }
      if (parts.size != 2) return null
      // Seconds and nanos are cleared so comparisons with now work at minute precision.
      return baseDate.withHour(parts[0]).withMinute(parts[1]).withSecond(0).withNano(0)
    }

    /**
     * Accepts one- or two-digit hours followed by two-digit minutes. Placeholders and any text
     * fail, but the ranges are not checked.
     */
    private fun String.isParseableTime(): Boolean {
      if (this.isEmpty() || this == "-" || this == "--:--") return false
      return this.matches(Regex("^\\d{1,2}:\\d{2}$"))
    }

    /**
     * Text that is not a time (for example "After Maghrib") is shown as it is, and blank text
     * becomes "--:--". In 12-hour mode the AM/PM marker is lowercased in the locale, so "18:05"
     * shows as "6:05pm" under the UK locale.
     */
    private fun formatClock(value: String, use24Hour: Boolean, locale: Locale): String {
      val time = parseTime(value) ?: return value.ifBlank { "--:--" }
      val formatter =
        if (use24Hour) DateTimeFormatter.ofPattern("HH:mm", locale)
        else DateTimeFormatter.ofPattern("h:mma", locale)
      return time.format(formatter).lowercase(locale)
    }

    private fun parseTime(value: String): LocalTime? {
      // Any parse failure gives null instead of throwing, so callers can fall back to the raw
      // text.
      return runCatching { LocalTime.parse(value.trim(), clockFormatter) }.getOrNull()
    }

    /**
     * Truncates to whole minutes and clamps negatives to zero. For example, 125 minutes gives "in
     * 2h 5m", 120 gives "in 2h", 45 gives "in 45m", and under a minute gives "in <1m". The text is
     * English whatever the language setting.
     */
    private fun formatCountdown(now: ZonedDateTime, target: ZonedDateTime): String {
      val totalMinutes = (Duration.between(now, target).seconds.coerceAtLeast(0) / 60).toInt()
      return when {
        totalMinutes >= 60 ->
          if (totalMinutes % 60 == 0) "in ${totalMinutes / 60}h"
          else "in ${totalMinutes / 60}h ${totalMinutes % 60}m"
        totalMinutes > 0 -> "in ${totalMinutes}m"
        else -> "in <1m"
      }
    }

    private fun widgetLS(key: String, langCode: String): String {
      // Only the first two letters matter, so "english" becomes "en", "arabic" becomes "ar" and
      // "urdu" becomes "ur"; "indonesian" becomes "id". Values shorter than two letters fall back
      // to "en".
      val lang =
        if (langCode.equals("indonesian", ignoreCase = true)) "id"
        else if (langCode.length >= 2) langCode.substring(0, 2).lowercase() else "en"
      // An unknown key returns the key itself. Keys with no "id" branch fall to the English text
      // for Indonesian.
      return when (key) {
        "widget.adhan" -> when (lang) {
          "ar" -> "الأذان"; "ur" -> "اذان"; "id" -> "Azan"; else -> "Adhan"
        }
        "widget.iqamah" -> when (lang) {
          "ar" -> "الإقامة"; "ur" -> "اقامت"; else -> "Iqamah"
        }
        "widget.iqamah_format" -> when (lang) {
          "ar" -> "الإقامة %s"; "ur" -> "اقامت %s"; else -> "Iqamah %s"
        }
        "widget.open_masjidly_update" -> when (lang) {
          "ar" -> "افتح ماسجدلي للتحديث"; "ur" -> "اپ ڈیٹ کرنے کے لیے مسجدلی کھولیں"; "id" -> "Buka Masjidly untuk memperbarui"; else -> "Open Masjidly to update"
        }
        "widget.open_app" -> when (lang) {
          "ar" -> "افتح التطبيق للتحديث"; "ur" -> "اپ ڈیٹ کرنے کے لیے ایپ کھولیں"; "id" -> "Buka aplikasi untuk memperbarui"; else -> "Open app to update"
        }
        "widget.unavailable" -> when (lang) {
          "ar" -> "أوقات الصلاة غير متوفرة"; "ur" -> "نماز کے اوقات دستیاب نہیں ہیں"; "id" -> "Jadwal sholat tidak tersedia"; else -> "Prayer times unavailable"
        }
        "widget.prayer" -> when (lang) {
          "ar" -> "الصلاة"; "ur" -> "نماز"; "id" -> "Salat"; else -> "Prayer"
        }
        else -> key
      }
    }
  }
}
