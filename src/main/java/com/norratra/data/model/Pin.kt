package com.norratra.data.model

/**
 * A single mood pin placed at [location].
 */
data class Pin(
    val id: String,
    val mood: Mood,
    val message: String,
    val location: Coordinate,
    val createdAt: Long,
    val expiresAt: Long,
    val isUser: Boolean = false,
)
