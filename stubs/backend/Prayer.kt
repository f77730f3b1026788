/*
 * STAND-IN for the outside prayer-times service that FragmentDashboard asks by a fixed address
 * (GET v1/timings?latitude=..&longitude=..&method=..): part of the backend stand-in, not of the app.
 * The timings are computed for the place and date asked, with the served library
 * com.batoulapps.adhan:adhan, and answered in the service's shape (data.timings.Fajr, ... "HH:mm").
 */
package stub.backend

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.CalculationParameters
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object Prayer {
    private class Method(val id: Int, val name: String, val params: () -> CalculationParameters)

    private val methods = listOf(
        Method(1, "University of Islamic Sciences, Karachi") { CalculationMethod.KARACHI.parameters },
        Method(2, "Islamic Society of North America (ISNA)") { CalculationMethod.NORTH_AMERICA.parameters },
        Method(3, "Muslim World League") { CalculationMethod.MUSLIM_WORLD_LEAGUE.parameters },
        Method(4, "Umm Al-Qura University, Makkah") { CalculationMethod.UMM_AL_QURA.parameters },
        Method(5, "Egyptian General Authority of Survey") { CalculationMethod.EGYPTIAN.parameters },
        Method(9, "Kuwait") { CalculationMethod.KUWAIT.parameters },
        Method(10, "Qatar") { CalculationMethod.QATAR.parameters },
        Method(11, "Majlis Ugama Islam Singapura, Singapore") { CalculationMethod.SINGAPORE.parameters },
        Method(16, "Dubai") { CalculationMethod.DUBAI.parameters },
        // Kementerian Agama Republik Indonesia: Fajr 20°, Isha 18°
        Method(20, "Kementerian Agama Republik Indonesia") { CalculationParameters(20.0, 18.0) }
    )

    fun timings(c: Call): Reply {
        val lat = c.query["latitude"]?.toDoubleOrNull()
        val lon = c.query["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return Reply.json(jsonOf("code" to 400, "status" to "BAD_REQUEST",
                "data" to "Please specify a valid latitude and longitude."), 400)
        }
        // Without a valid timezonestring the zone is guessed here: inside a box around Indonesia
        // it is one of that country's three named zones, elsewhere a fixed offset of longitude /
        // 15 rounded and kept within -12..14 hours, with no daylight saving (longitude 2.35 gives
        // UTC+0), while the real service reports the place's named zone and its local clock.
        val zone: ZoneId = c.query["timezonestring"]?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: zoneFor(lat, lon)
        // the date comes as a path segment (v1/timings/DD-MM-YYYY) or ?date=, else today at that place
        val dateText = c.path.removePrefix("v1/timings").trim('/').ifEmpty { c.query["date"] ?: "" }
        val date: LocalDate = if (dateText.isNotEmpty()) {
            runCatching { LocalDate.parse(dateText, DateTimeFormatter.ofPattern("dd-MM-yyyy")) }.getOrNull()
                ?: return Reply.json(jsonOf("code" to 400, "status" to "BAD_REQUEST",
                    "data" to "Please specify a valid date in the DD-MM-YYYY format."), 400)
        } else LocalDate.now(zone)
        val methodId = c.query["method"]?.toIntOrNull() ?: 3
        val method = methods.firstOrNull { it.id == methodId } ?: methods.first { it.id == 3 }
        val params = method.params()
        if (c.query["school"] == "1") params.madhab = Madhab.HANAFI

        val times = PrayerTimes(Coordinates(lat, lon), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
        val hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        fun f(d: Date): String = hm.format(d.toInstant())
        val imsak = times.fajr.toInstant().minusSeconds(10 * 60)
        // midnight: halfway between sunset (maghrib) and the next day's fajr
        val next = date.plusDays(1)
        val nextFajr = PrayerTimes(Coordinates(lat, lon), DateComponents(next.year, next.monthValue, next.dayOfMonth), params).fajr.toInstant()
        val sunset = times.maghrib.toInstant()
        val midnight = Instant.ofEpochMilli((sunset.toEpochMilli() + nextFajr.toEpochMilli()) / 2)

        val timings = jsonOf(
            "Fajr" to f(times.fajr), "Sunrise" to f(times.sunrise), "Dhuhr" to f(times.dhuhr),
            "Asr" to f(times.asr), "Sunset" to f(times.maghrib), "Maghrib" to f(times.maghrib),
            "Isha" to f(times.isha), "Imsak" to hm.format(imsak), "Midnight" to hm.format(midnight)
        )
        val dateObj = jsonOf(
            "readable" to date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH)),
            "timestamp" to date.atStartOfDay(zone).toEpochSecond().toString(),
            "gregorian" to jsonOf("date" to date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                "format" to "DD-MM-YYYY", "day" to "%02d".format(date.dayOfMonth),
                "weekday" to jsonOf("en" to date.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)),
                "month" to jsonOf("number" to date.monthValue, "en" to date.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)),
                "year" to date.year.toString())
        )
        val meta = jsonOf(
            "latitude" to lat, "longitude" to lon, "timezone" to zone.id,
            "method" to jsonOf("id" to method.id, "name" to method.name,
                "params" to jsonOf("Fajr" to params.fajrAngle, "Isha" to params.ishaAngle)),
            "school" to if (params.madhab == Madhab.HANAFI) "HANAFI" else "STANDARD"
        )
        return Reply.json(jsonOf("code" to 200, "status" to "OK",
            "data" to jsonOf("timings" to timings, "date" to dateObj, "meta" to meta)))
    }

    /** The zone of a place from its longitude (Indonesia's three zones by name). */
    private fun zoneFor(lat: Double, lon: Double): ZoneId {
        val hours = Math.round(lon / 15.0).toInt().coerceIn(-12, 14)
        if (lat in -11.5..6.5 && lon in 94.0..141.5) {
            return when {
                lon < 112.5 -> ZoneId.of("Asia/Jakarta")
                lon < 127.5 -> ZoneId.of("Asia/Makassar")
                else -> ZoneId.of("Asia/Jayapura")
            }
        }
        return ZoneOffset.ofHours(hours)
    }
}
