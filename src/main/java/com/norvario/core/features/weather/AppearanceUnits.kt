package com.norvario.core.features.weather

/**
 * The app's light/dark appearance, saved under "Weather"/"Appearance".
 */
enum class AppearanceUnits {
    /**
     * The enum holds only the choices; what each one does is decided where it is read.
     */
    LIGHT,
    DARK,
    AUTO,
    SYSTEM
}
