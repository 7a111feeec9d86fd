package com.normerex.aicoach.exercise

/** Default provider that returns no video for anything — videos are opt-in. */
object NoExerciseVideos : ExerciseVideoProvider {
    /**
     * exerciseIds and verifiedUrls keep the interface's empty-set defaults.
     */
    override fun videoFor(exerciseId: String): ExerciseVideo? = null
}
