/*
 * Keeps running raw moments of a multi-dimensional sensor sample, updated one sample at a time
 * under the instance lock. Row k of the matrix holds the mean of each value raised to the power
 * k+1.
 */
package com.brinetia.brinetia.utils

import kotlin.math.pow

class SensorSampleStatistic(private val momentOrder: Int, private val dimensionSize: Int) {

    private var sampleSize: Int = 0
    /**
     * momentOrder rows by dimensionSize columns, all starting at zero.
     */
    private var valueMatrix = List(momentOrder) { MutableList(dimensionSize) { 0f } }

    fun computeRollingMean(oldMean: Float, newValue: Float, newSize: Int): Float {
        // Incremental mean: values 2 then 4 give 2, then 2 + (4 − 2) / 2 = 3.
        return oldMean + (newValue - oldMean) / newSize
    }

    @Synchronized
    fun getSampleSize (): Int {
        return sampleSize
    }

    @Synchronized
    fun getValues (): List<List<Float>> {
        // Returns copies, so callers cannot change the stored means.
        return valueMatrix.map { it.toList() }
    }

    @Synchronized
    fun resetStatistic () {
        sampleSize = 0
        valueMatrix = List(momentOrder) { MutableList(dimensionSize) { 0f } }
    }

    @Synchronized
    fun updateValues (newValues: FloatArray) {
        // newValues must not be longer than dimensionSize; a shorter array leaves its missing
        // dimensions unchanged while the count still rises.
        sampleSize++
        for (momentIdx in 0 until momentOrder)
            newValues.forEachIndexed { dimensionIdx, _ ->
                valueMatrix[momentIdx][dimensionIdx] = computeRollingMean(
                    valueMatrix[momentIdx][dimensionIdx],
                    newValues[dimensionIdx].pow(momentIdx+1),
                    sampleSize
                )
            }
    }
}
