package ru.tortatix.krona.data

import kotlin.math.abs

/**
 * Расчёты значений датчиков для отображения: убывающая шкала у
 * инвертированных чартов и реальные единицы при заданной realLength.
 */
object Calc {
    // 32767*0.1 = 3276.7 — значение «ошибки датчика наклона»
    const val TILT_ERROR_VALUE = 3276.7

    /**
     * The tolerance of 0.05 absorbs floating rounding of 32767*0.1, so 3276.70001 still counts as
     * the error value.
     */
    fun isTiltError(v: Double?) = v != null && abs(v - TILT_ERROR_VALUE) < 0.05
    fun validTilt(v: Double?): Double? = if (v == null || isTiltError(v)) null else v

    fun sensorCurrent(s: Sensor): Double? = s.current ?: s.baseline
    fun liveDeviation(s: Sensor): Double? {
        val cur = sensorCurrent(s) ?: return null
        // A missing baseline counts as zero, so the deviation then equals the raw current value.
        return cur - (s.baseline ?: 0.0)
    }

    fun hasRealLength(c: ChartData): Boolean = c.realLength != null

    /** Скорректированное значение точки: для инвертированного — pistonMax − current. */
    fun correctedPiston(c: ChartData, p: ChartPoint): Double {
        val cur = p.current ?: c.baseline
        return if (c.invert) c.pistonMax - cur else cur
    }

    /** Смещение скорректированного значения от базовой линии. */
    fun pointDeviation(c: ChartData, p: ChartPoint): Double = correctedPiston(c, p) - c.baseline

    /**
     * Реальное значение точки: при заданной realLength — realLength плюс смещение,
     * иначе значение в единицах датчика.
     */
    fun pointRealValue(c: ChartData, p: ChartPoint): Double {
        val rl = c.realLength
        if (c.invert) {
            val start = c.pistonMax - c.baseline
            // Example: pistonMax 100, baseline 30, current 25 gives corrected 75, start 70, pl 5;
            // realLength 12 yields 17.
            val pl = correctedPiston(c, p) - start
            // Инверт без realLength → отображается скорректированное значение датчика.
            return if (rl != null) rl + pl else correctedPiston(c, p)
        }
        // Without realLength this reduces to corrected − baseline + baseline, i.e. the current
        // value itself.
        return (rl ?: c.baseline) + pointDeviation(c, p)
    }

    /** Базовый ноль в тех же единицах, что и pointRealValue. */
    fun effectiveBaseline(c: ChartData): Double {
        val rl = c.realLength
        return if (c.invert) rl ?: (c.pistonMax - c.baseline)
        else rl ?: c.baseline
    }

    /** Пороги: приоритет у значений ChartData, иначе глобальные. */
    fun thresholds(c: ChartData, global: Thresholds): Thresholds = Thresholds(
        green = c.colorGreen ?: global.green,
        yellow = c.colorYellow ?: global.yellow,
        redAbove = c.colorRedAbove ?: global.redAbove,
        redBelow = c.colorRedBelow ?: global.redBelow,
        max = c.colorMax ?: global.max,
    )

    /**
     * Bounds are inclusive: a value equal to lo or hi is an alarm; a null bound never triggers.
     */
    private fun outOf(v: Double, lo: Double?, hi: Double?) =
        (lo != null && v <= lo) || (hi != null && v >= hi)

    /** Датчик трещины: вне [criticalLow, criticalHigh]. */
    fun crackAlarm(c: ChartData, p: ChartPoint): Boolean =
        outOf(pointRealValue(c, p), c.criticalLow, c.criticalHigh)

    /** Датчики наклона: вне своих [tiltCritLow, tiltCritHigh]; значение ошибки игнорируется. */
    fun tiltAlarm(c: ChartData, p: ChartPoint): Boolean {
        val x = validTilt(p.tiltX)
        val y = validTilt(p.tiltY)
        val xa = x != null && outOf(x, c.tiltXCritLow, c.tiltXCritHigh)
        // An axis reporting the error value is skipped, so it alone never raises an alarm.
        val ya = y != null && outOf(y, c.tiltYCritLow, c.tiltYCritHigh)
        return xa || ya
    }

    /** Общий аларм строки. */
    fun rowAlarm(c: ChartData, p: ChartPoint): Boolean = crackAlarm(c, p) || tiltAlarm(c, p)

    /** Точки чарта в пределах периода просмотра. */
    fun visiblePoints(c: ChartData): List<ChartPoint> {
        // A null start shows all points; otherwise a point exactly at the start is kept.
        val s = c.viewPeriodStart ?: return c.points
        return c.points.filter { it.t >= s }
    }
}
