/*
 * Immutable pair of horizontal and vertical angles with value-based equality.
 */
package com.altalin.audiovideo.models

data class AudioAngleData(
        val horizontal: Float,
        val vertical: Float
)
