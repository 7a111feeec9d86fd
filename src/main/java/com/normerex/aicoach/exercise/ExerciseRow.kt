package com.normerex.aicoach.exercise

/** A stored exercise: its id, its name and its JSON form. */
data class ExerciseRow(val id: String, val name: String, val json: String)
