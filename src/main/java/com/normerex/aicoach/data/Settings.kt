package com.normerex.aicoach.data

/** Setting keys, their defaults and their allowed values. */
object Settings {
    const val AI_CONSENT = "ai_consent"
    const val AI_SHARE_PROFILE = "ai_share_profile"
    const val CLOUD_BACKUP = "cloud_backup"
    /**
     * These keys have no entry in DEFAULTS or WRITABLE, so they have no default and no
     * allowed-value set.
     */
    const val LAST_EXPORT_AT = "last_export_at"
    const val NEEDS_REINDEX = "needs_reindex"
    const val LEGACY_IMPORTED = "legacy_imported"
    const val RECOVERY_NOTICE = "recovery_notice"

    /** Default values per key. */
    val DEFAULTS = mapOf(
        AI_CONSENT to "ask",
        AI_SHARE_PROFILE to "true",
        CLOUD_BACKUP to "false",
    )

    /** Allowed values per writable key. */
    val WRITABLE: Map<String, Set<String>> = mapOf(
        AI_CONSENT to setOf("ask", "always", "never"),
        AI_SHARE_PROFILE to setOf("true", "false"),
        CLOUD_BACKUP to setOf("true", "false"),
    )
}
