/*
 * Pairs a baseline value with its Thresholds and holds no logic itself.
 */
package ru.tortatix.krona.ui

import ru.tortatix.krona.data.Thresholds

class ColorZones(val baseline: Double, val t: Thresholds)
