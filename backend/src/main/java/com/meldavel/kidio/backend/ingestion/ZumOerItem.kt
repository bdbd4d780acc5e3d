package com.meldavel.kidio.backend.ingestion

/**
 * An omitted license defaults to CC BY-SA 4.0, and gradeLevel, library and jsonContent may be null.
 */
data class ZumOerItem(
    val id: String,
    val title: String,
    val subject: String, 
    val gradeLevel: Int? = null,
    val downloadUrl: String,
    val license: String = "CC BY-SA 4.0",
    val library: String? = null,
    val jsonContent: String? = null
)
