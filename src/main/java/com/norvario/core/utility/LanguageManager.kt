/*
 * Supported languages with code and display name; unknown or null codes look up to null.
 */
package com.norvario.core.utility

enum class LanguageManager(val code: String, val languageName: String) {
    ENGLISH("en", "English"),
    SPANISH("es", "Español"),
    FRENCH("fr", "Français"),
    ITALIAN("it", "Italiano");

    companion object {
        fun getLanguageFromCode(code: String?): LanguageManager? = entries.find { it.code == code }
    }
}
