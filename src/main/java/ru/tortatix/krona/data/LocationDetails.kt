/*
 * Groups a location with its schemes and sensors in one value.
 */
package ru.tortatix.krona.data

data class LocationDetails(val location: Location, val schemes: List<Scheme>, val sensors: List<Sensor>)
