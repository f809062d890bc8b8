/*
 * Plain JUnit tests of the data rules under the screens, with no Android UI involved. They check
 * Calc's value mapping, alarm bounds, visible period and thresholds, and the merges done by
 * Sensor, Location and ChartData. Each test builds its JSON or ChartData inline and asserts exact
 * numbers.
 */
package ru.tortatix.krona

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.tortatix.krona.data.Calc
import ru.tortatix.krona.data.ChartData
import ru.tortatix.krona.data.ChartPoint
import ru.tortatix.krona.data.Location
import ru.tortatix.krona.data.Sensor
import ru.tortatix.krona.data.Thresholds
import ru.tortatix.krona.data.parseIso

/** The rules under the screens: Calc's values and alarms, and the parsers' merges. */
class DataRulesTest {
    /**
     * A point that carries only current and tiltX at time t; its other tilt stays null.
     */
    private fun at(current: Double?, tiltX: Double? = null, t: Long = 0) = ChartPoint(t, current, tiltX, null)

    @Test
    fun realValueFollowsRealLengthAndInversion() {
        // Without realLength the reading is returned as is, so 25 stays 25.
        assertEquals(25.0, Calc.pointRealValue(ChartData(baseline = 30.0), at(25.0)), 1e-9)
        val real = ChartData(baseline = 30.0, realLength = 12.0)
        // With baseline 30 and realLength 12, a reading of 25 is expected as 12 + (25 − 30) = 7.
        assertEquals(7.0, Calc.pointRealValue(real, at(25.0)), 1e-9)
        // A point without a value stands at the baseline.
        assertEquals(12.0, Calc.pointRealValue(real, at(null)), 1e-9)
        val inverted = ChartData(baseline = 30.0, realLength = 12.0, invert = true, pistonMax = 100.0)
        // When inverted, the difference flips: 12 + (30 − 25) = 17.
        assertEquals(17.0, Calc.pointRealValue(inverted, at(25.0)), 1e-9)
        // When inverted without realLength, the expected value is pistonMax minus the reading, 100
        // − 25 = 75, and the baseline likewise becomes 100 − 30 = 70.
        assertEquals(75.0, Calc.pointRealValue(inverted.copy(realLength = null), at(25.0)), 1e-9)
        assertEquals(70.0, Calc.effectiveBaseline(inverted.copy(realLength = null)), 1e-9)
    }

    @Test
    fun alarmBoundsAreInclusiveAndTheTiltErrorValueNeverAlarms() {
        // Current is bounded by 20 and 40, and tiltX by −1 and 1.
        val c = ChartData(baseline = 30.0, criticalLow = 20.0, criticalHigh = 40.0, tiltXCritLow = -1.0, tiltXCritHigh = 1.0)
        // A value equal to either bound counts as an alarm, while 39.99 just inside does not.
        assertTrue(Calc.rowAlarm(c, at(40.0)))
        assertTrue(Calc.rowAlarm(c, at(20.0)))
        assertFalse(Calc.rowAlarm(c, at(39.99)))
        // Tilt bounds are inclusive too: a tiltX of exactly 1 alarms even when the current value
        // is fine.
        assertTrue(Calc.rowAlarm(c, at(30.0, tiltX = 1.0)))
        // The tilt error marker never raises an alarm, whatever the bounds are.
        assertFalse(Calc.rowAlarm(c, at(30.0, tiltX = Calc.TILT_ERROR_VALUE)))
        // With no bounds set, even extreme values raise no alarm.
        assertFalse(Calc.rowAlarm(ChartData(baseline = 30.0), at(1000.0, tiltX = 90.0)))
    }

    @Test
    fun periodAndThresholdsComeFromTheSensorFirst() {
        // With viewPeriodStart at 2, only the points at t = 2 and 3 stay visible; a null start
        // keeps all 3.
        val c = ChartData(points = listOf(at(1.0, t = 1), at(2.0, t = 2), at(3.0, t = 3)), viewPeriodStart = 2)
        assertEquals(listOf(2L, 3L), Calc.visiblePoints(c).map { it.t })
        assertEquals(3, Calc.visiblePoints(c.copy(viewPeriodStart = null)).size)
        // The sensor's own green of 2 wins over the default of 5, while yellow, which the sensor
        // does not set, comes from the defaults as 10.
        val t = Calc.thresholds(c.copy(colorGreen = 2.0), Thresholds(green = 5.0, yellow = 10.0))
        assertEquals(2.0, t.green, 0.0)
        assertEquals(10.0, t.yellow, 0.0)
    }

    @Test
    fun sensorMergeKeepsWhatAMessageLacks() {
        // created_at gives readingAt when the sensor is first parsed.
        val s = Sensor.parse(JSONObject("""{"device_id":"A","current_value":5,"created_at":"2024-01-01T00:00:00Z","scheme_id":3}"""))
        assertEquals(parseIso("2024-01-01T00:00:00Z"), s.readingAt)
        // created_at without a new value leaves the reading time; a decimal comma is read as a dot.
        val m = s.merge(JSONObject("""{"created_at":"2024-02-01T00:00:00Z","temperature":"1,5"}"""))
        assertEquals(s.readingAt, m.readingAt)
        assertEquals(1.5, m.temperature!!, 0.0)
        assertEquals(5.0, m.current!!, 0.0)
        assertEquals(3, m.schemeId)
        // An explicit reading_at wins over created_at.
        assertEquals(parseIso("2024-03-01T00:00:00Z"), s.merge(JSONObject("""{"reading_at":"2024-03-01T00:00:00Z","current_value":6,"created_at":"2024-02-01T00:00:00Z"}""")).readingAt)
        // An explicit null for scheme_id clears it, unlike a key that is missing.
        assertNull(s.merge(JSONObject("""{"scheme_id":null}""")).schemeId)
    }

    @Test
    fun locationMergeKeepsWhatAnUpdateLacks() {
        // A location with its full set of fields.
        val loc = Location.parse(JSONObject("""{"id":1,"name":"А","address":"Б","lat":60,"lng":30,"sensor_count":2,"has_modem":true,"modem_online":true}"""))
        // The null name is kept as "А", lat and lng change, and every other field stays.
        val moved = loc.merge(JSONObject("""{"id":1,"lat":61.5,"lng":31,"name":null}"""))
        assertEquals(Location(1, "А", "Б", 61.5, 31.0, 2, hasModem = true, modemOnline = true), moved)
        // An explicit false for modem_online does replace the true value.
        assertFalse(loc.merge(JSONObject("""{"modem_online":false}""")).modemOnline)
    }

    @Test
    fun chartParseDropsPointsWithoutTimeAndSensorRowsOverlaySettings() {
        // The point without created_at is dropped, so only the value 2 is left.
        val c = ChartData.parse(JSONObject("""{"baseline":30,"critical_low":20,"points":[{"current_value":1},{"created_at":"2024-01-01T00:00:00Z","current_value":2}]}"""))
        assertEquals(listOf(2.0), c.points.map { it.current })
        // The row overlays only the fields it carries: critical_low stays 20, baseline_value sets
        // baseline to 31, and the points stay the same.
        val row = c.applySensorRow(JSONObject("""{"critical_high":40,"baseline_value":31,"view_period_start":"2024-01-01T00:00:00Z"}"""))
        assertEquals(20.0, row.criticalLow!!, 0.0)
        assertEquals(40.0, row.criticalHigh!!, 0.0)
        assertEquals(31.0, row.baseline, 0.0)
        assertEquals(parseIso("2024-01-01T00:00:00Z"), row.viewPeriodStart)
        assertEquals(c.points, row.points)
    }
}
