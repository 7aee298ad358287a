/*
 * Keyframe animation spec that turns a play time into a value or a velocity. timestamps holds
 * keyframe times in milliseconds and is binary-searched, so it must be ascending; easings maps
 * each time to its Keyframe. Both getters call prepareSplines first. That call allocates the
 * buffers once and, when some keyframe has a non-zero arc mode, builds splineData for the current
 * endpoints. With splines, results come from ArcSegment evaluation; without them, from eased
 * blending of neighbouring keyframes. Results go into reused buffers, so the next call overwrites
 * a returned result.
 */
package unnamed

import androidx.compose.animation.core.d
import androidx.compose.animation.core.g

class KeyframesVectorizedSpec(
    val timestamps: MutableIntSequence,
    val easings: MutableIntKeyMap,
    durationMillis: Int,
    val defaultEasing: g
) : DurationBasedVectorSpec {
    val durationMillis = durationMillis.toShort()
    /**
     * Both buffers are created from c() of the first initial value and velocity seen, and are then
     * reused as the output of every spline or interpolation result.
     */
    var valueBuffer: d? = null
    var velocityBuffer: d? = null
    /**
     * Arc mode of each keyframe, in timestamps order, filled on the first prepareSplines call.
     */
    var segmentIndices: IntArray = KeyframeDefaults.emptyInts
    var timesSeconds: FloatArray = KeyframeDefaults.emptyFloats
    /**
     * Work arrays sized to the dimension rounded up to even: scratchA collects values and scratchB
     * collects velocities. Both are reallocated on every spline rebuild.
     */
    var scratchA: FloatArray = KeyframeDefaults.emptyFloats
    var scratchB: FloatArray = KeyframeDefaults.emptyFloats
    var splineData: DataBox = KeyframeDefaults.emptySpline
    var lastStart: d? = null
    var lastEnd: d? = null

    override fun getVelocityFromNanos(realPlayTimeNanos: Long, initialValue: d, targetValue: d, initialVelocity: d): d {
        val nowMillis = realPlayTimeNanos / 1_000_000
        // Play time is converted from nanos and clamped to [0, durationMillis]; for example,
        // 1_500_000_000 ns with a 1000 ms duration becomes 1000.
        val playTimeMillis = nowMillis.coerceAtLeast(0).coerceAtMost(durationMillis.toLong())
        if (playTimeMillis < 0) return initialVelocity
        this.prepareSplines(initialValue, targetValue, initialVelocity)

        val resultVectors = velocityBuffer!!
        if (splineData !== KeyframeDefaults.emptySpline) {
            val playtime = playTimeMillis.toInt()
            val keyframeIndex = findKeyframeIndex(playtime)
            val fraction = computeFraction(keyframeIndex, playtime, false)
            val progressArray = scratchB
            @Suppress("UNCHECKED_CAST")
            val splines = splineData.content as Array<Array<ArcSegment>>
            // The fraction is clamped to the span from the first spline's start to the last
            // spline's end, so times outside that span take the slope at the nearest edge.
            val clampedFraction = fraction
                .coerceAtLeast(splines[0][0].startTime)
                .coerceAtMost(splines[splines.size - 1][0].endTime)
            var splineDone = false
            for (spline in splines) {
                var index = 0
                var segmentIndex = 0
                // Each segment covers a pair of components, so index advances by two per segment.
                // Once a spline has a segment ending at or after the fraction, the outer loop
                // stops after that spline.
                while (index < progressArray.size - 1) {
                    val segment = spline[segmentIndex]
                    if (clampedFraction <= segment.endTime) {
                        // For a linear segment, offsetX and offsetY are written directly as the
                        // slope, with no evaluation at the fraction.
                        if (segment.linear) {
                            progressArray[index] = segment.offsetX
                            progressArray[index + 1] = segment.offsetY
                        } else {
                            segment.setPoint(clampedFraction)
                            progressArray[index] = segment.slopeX()
                            progressArray[index + 1] = segment.slopeY()
                        }
                        splineDone = true
                    }
                    index += 2
                    segmentIndex++
                }
                if (splineDone) break
            }
            repeat(progressArray.size) {
                resultVectors.e(progressArray[it], it)
            }
            return resultVectors
        } else {
            // Without splines, the velocity is a one-millisecond difference scaled to per second.
            // At 250 ms it takes the values at 249 and 250 ms and multiplies their difference by
            // 1000.
            val previousPlayTime = (playTimeMillis - 1) * 1_000_000
            val currentPlayTime = playTimeMillis * 1_000_000
            // Both calls may return valueBuffer, so the earlier value is kept in resultVectors first.
            val previousVelocity = this.getValueFromNanos(previousPlayTime, initialValue, targetValue, initialVelocity)!!
            repeat(previousVelocity.b()) { resultVectors.e(previousVelocity.a(it), it) }
            val nextVelocity = this.getValueFromNanos(currentPlayTime, initialValue, targetValue, initialVelocity)!!
            repeat(previousVelocity.b()) {
                resultVectors.e((nextVelocity.a(it) - resultVectors.a(it)) * 1_000f, it)
            }
            return resultVectors
        }
    }

    override fun getDelayMillis(): Int {
        return 0
    }

    /**
     * Returns the index of the keyframe at [i], or of the last keyframe before it.
     */
    fun findKeyframeIndex(i: Int): Int {
        val size = timestamps.size
        if (size > 0) {
            val index = run {
                var low = 0
                var high = size - 1
                while (low <= high) {
                    val mid = (low + high).ushr(1)
                    val midVal = timestamps.content[mid]
                    when {
                        midVal < i -> low = mid + 1
                        midVal > i -> high = mid - 1
                        else -> return@run mid
                    }
                }
                -(low + 1)
            }
            // A miss gives -(insertion point + 1), which is mapped to insertion point - 1. With
            // timestamps [0, 100, 300] and i = 150, the search ends with low = 2, gives -3 and
            // returns 1; an i before the first timestamp gives -1.
            return if (index < -1) -(index + 2) else index
        }
        Checks.illegalArgument("")
        return 0
    }

    /**
     * Returns seconds, or, with forIntervalComputation, the eased 0..1 progress within the
     * interval. Past the last keyframe the result is playTime / 1000. Example: with keyframes at
     * 100 and 300 ms, playTime 200 and linear easing, progress is 0.5 and the time result is (200
     * * 0.5 + 100) / 1000 = 0.2.
     */
    fun computeFraction(
        index: Int,
        playTime: Int,
        forIntervalComputation: Boolean
    ): Float {
        if (index >= timestamps.size - 1) {
            return playTime / 1_000f
        }
        val startTime = timestamps.get(index)
        val endTime = timestamps.get(index + 1)
        if (playTime == startTime) {
            return startTime / 1_000f
        }
        val intervalDuration = endTime - startTime
        val easing: g = (easings.get(startTime) as Keyframe?)?.easing ?: defaultEasing
        val duration = intervalDuration.toFloat()
        val fractionScaled = easing.transform((playTime - startTime) / duration)
        if (forIntervalComputation) {
            return fractionScaled
        }
        return (duration * fractionScaled + startTime) / 1_000f
    }

    fun prepareSplines(
        _initialValue: d,
        _targetValue: d,
        _initialVelocity: d
    ) {
        // Starts true when splines already exist; on the first call it also becomes true if any
        // keyframe has a non-zero arc mode.
        var splineFinished = this.splineData !== KeyframeDefaults.emptySpline
        if (valueBuffer == null) {
            valueBuffer = _initialValue.c()
            velocityBuffer = _initialVelocity.c()
            timesSeconds = FloatArray(timestamps.size) { timestamps.get(it) / 1_000f }
            // A keyframe's arc mode other than linear (0) asks for splines.
            segmentIndices = IntArray(timestamps.size) { i ->
                val mode = (easings.get(timestamps.get(i)) as Keyframe?)?.arcMode ?: 0
                if (mode != 0) splineFinished = true
                mode
            }
        }
        // Nothing is rebuilt when no keyframe asks for arcs, or when the existing splines were
        // built for endpoints equal to these.
        if (!splineFinished || splineData !== KeyframeDefaults.emptySpline && _initialValue == lastStart && _targetValue == lastEnd) {
            return
        }
        lastStart = _initialValue
        lastEnd = _targetValue
        // Components are paired per segment, so the size is rounded up to even: 3 components give
        // 4 slots, and 2 give 2.
        val multiFactor = _initialValue.b() % 2
        val spaceSize = _initialValue.b() + multiFactor
        scratchA = FloatArray(spaceSize)
        scratchB = FloatArray(spaceSize)
        // One value array per keyframe. A missing keyframe at time 0 takes the initial value and
        // one at durationMillis takes the target; any other time requires a Keyframe with a
        // vector.
        val nListOfLists = Array(timestamps.size) { i ->
            val keyframeTime: Int = timestamps.get(i)
            val keyframe = easings.get(keyframeTime) as Keyframe?
            when {
                keyframeTime == 0 && keyframe == null -> FloatArray(spaceSize) { _initialValue.a(it) }
                keyframeTime == durationMillis.toInt() && keyframe == null -> FloatArray(spaceSize) { _targetValue.a(it) }
                else -> {
                    val vector = keyframe!!.vector
                    FloatArray(spaceSize) { vector!!.a(it) }
                }
            }
        }
        splineData = DataBox(segmentIndices, timesSeconds, nListOfLists)
    }

    /**
     * A keyframe exactly at the clamped time takes precedence, even at 0 or durationMillis, and
     * its vector is returned directly rather than through valueBuffer.
     */
    override fun getValueFromNanos(playTimeNanos: Long, initialValue: d, targetValue: d, initialVelocity: d): d? {
        val nowMillis = playTimeNanos / 1_000_000
        val playTimeMillis = nowMillis.coerceAtLeast(0).coerceAtMost(durationMillis.toLong()).toInt()
        (easings.get(playTimeMillis) as Keyframe?)?.let {
            return it.vector
        }
        if (playTimeMillis >= durationMillis) return targetValue
        if (playTimeMillis <= 0) return initialValue
        this.prepareSplines(initialValue, targetValue, initialVelocity)
        val resultVectors = valueBuffer!!
        if (splineData !== KeyframeDefaults.emptySpline) {
            val keyframeIndex = findKeyframeIndex(playTimeMillis)
            val fraction = computeFraction(keyframeIndex, playTimeMillis, false)
            @Suppress("UNCHECKED_CAST")
            val splines = splineData.content as Array<Array<ArcSegment>>
            val progressArray = scratchA
            var totalRemaining = splines.size - 1
            var currentKeyframe = splines[0][0].startTime
            val nextKeyframe = splines[totalRemaining][0].endTime
            val length = progressArray.size

            if (!(fraction < currentKeyframe) && !(fraction > nextKeyframe)) {
                var splineDone = false
                for (splineList in splines) {
                    var index = 0
                    var neighborIndex = 0
                    while (index < length - 1) {
                        val segment = splineList[neighborIndex]
                        if (fraction <= segment.endTime) {
                            if (segment.linear) {
                                val startTime = segment.startTime
                                val inverseDuration = segment.inverseDuration
                                val startX = segment.startX
                                // Linear interpolation between the segment ends: with startX 0,
                                // endX 10, startTime 0.1, inverseDuration 5 and fraction 0.2, the
                                // result is 10 * 0.5 + 0 = 5.
                                progressArray[index] = (segment.endX - startX) * ((fraction - startTime) * inverseDuration) + startX
                                val startY = segment.startY
                                progressArray[index + 1] = (segment.endY - startY) * ((fraction - startTime) * inverseDuration) + startY
                            } else {
                                segment.setPoint(fraction)
                                progressArray[index] = segment.radiusX * segment.factorX + segment.offsetX
                                progressArray[index + 1] = segment.radiusY * segment.factorY + segment.offsetY
                            }
                            splineDone = true
                        }
                        index += 2
                        neighborIndex++
                    }
                    if (splineDone) break
                }
            } else {
                // Extrapolate beyond the first or last spline from its edge point.
                if (fraction > nextKeyframe) {
                    // After the end, the last spline is extended from its end time. Before the
                    // start, spline 0 is extended from its start time and edgeScrap is negative.
                    currentKeyframe = nextKeyframe
                } else {
                    totalRemaining = 0
                }
                val edgeScrap = fraction - currentKeyframe
                var index = 0
                var step = 0
                while (index < length - 1) {
                    val segment = splines[totalRemaining][step]
                    val offsetY = segment.offsetY
                    val offsetX = segment.offsetX
                    if (segment.linear) {
                        val startTime = segment.startTime
                        val inverseDuration = segment.inverseDuration
                        val startX = segment.startX
                        // Edge point plus slope times the distance past the edge; for linear
                        // segments, offsetX and offsetY act as that slope, as in the velocity
                        // path.
                        progressArray[index] = offsetX * edgeScrap + ((segment.endX - startX) * ((currentKeyframe - startTime) * inverseDuration) + startX)
                        val startY = segment.startY
                        progressArray[index + 1] = offsetY * edgeScrap + ((segment.endY - startY) * ((currentKeyframe - startTime) * inverseDuration) + startY)
                    } else {
                        segment.setPoint(currentKeyframe)
                        val edgeX = segment.radiusX * segment.factorX + offsetX
                        progressArray[index] = segment.slopeX() * edgeScrap + edgeX
                        val edgeY = segment.radiusY * segment.factorY + offsetY
                        progressArray[index + 1] = segment.slopeY() * edgeScrap + edgeY
                    }
                    index += 2
                    step++
                }
            }
            repeat(progressArray.size) { resultVectors.e(progressArray[it], it) }
        } else {
            // Without splines, the value blends the keyframes around the play time by eased
            // progress, using initialValue or targetValue where a neighbour has no Keyframe. For
            // example, progress 0.25 from 0 to 8 gives 8 * 0.25 + 0.75 * 0 = 2.
            val startKeyframe = findKeyframeIndex(playTimeMillis)
            val fraction = computeFraction(startKeyframe, playTimeMillis, true)
            val targetStart = easings.get(timestamps.get(startKeyframe)) as Keyframe?
            val start = targetStart?.vector ?: initialValue
            val targetEnd = easings.get(timestamps.get(startKeyframe + 1)) as Keyframe?
            val target = targetEnd?.vector ?: targetValue
            repeat(resultVectors.b()) { i ->
                val startValue = start.a(i)
                resultVectors.e(target.a(i) * fraction + (1f - fraction) * startValue, i)
            }
        }
        return resultVectors
    }

    override fun getDurationMillis(): Int {
        return durationMillis.toInt()
    }
}
