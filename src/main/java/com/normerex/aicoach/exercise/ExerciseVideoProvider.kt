package com.normerex.aicoach.exercise

/**
 * Look-up seam for verified exercise demo videos. Off-catalog exercises simply have no video.
 * [exerciseIds] lists which exercises have a video and [verifiedUrls] is the verified URL allowlist.
 */
interface ExerciseVideoProvider {
    /** The verified video for [exerciseId] (canonical exercise id), or `null` if none. */
    fun videoFor(exerciseId: String): ExerciseVideo?

    /** All canonical exercise ids for which a verified video is available. */
    fun exerciseIds(): Set<String> = emptySet()

    /** URLs of all verified videos. */
    fun verifiedUrls(): Set<String> = emptySet()
}
