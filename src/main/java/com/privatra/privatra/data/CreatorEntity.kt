package com.privatra.privatra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A persona: its prompt is put in front of every chat opened from it.
 */
@Entity(tableName = "creators")
data class CreatorEntity(
    @PrimaryKey val id: String,
    val name: String,
    val personaPrompt: String,
    val createdAt: Long
)
