package com.normerex.aicoach.exercise

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored exercise: its id, its name and its JSON form. */
@Entity(tableName = "exercises")
data class ExerciseRow(@PrimaryKey val id: String, val name: String, val json: String)
