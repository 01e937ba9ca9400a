package sk.galvira.agenda.settings

/**
 * Continuous widget text scale. The percent is the user-facing value; [scale] maps
 * 100% to the [SMALL_SCALE] baseline.
 */
object FontSizePercent {
    const val DEFAULT = 100
    const val MIN = 100
    const val MAX = 200
    const val STEP = 5
    private const val SMALL_SCALE = 1.18f

    fun clamp(percent: Int): Int {
        val clamped = percent.coerceIn(MIN, MAX)
        // Round to the nearest step.
        return ((clamped + STEP / 2) / STEP) * STEP
    }

    /**
     * 100% gives 1.18 and 200% gives 2.36.
     */
    fun scale(percent: Int): Float = clamp(percent) * SMALL_SCALE / 100f
}
