/*
 * Selects which icon shapes generate renders: rounded, square, or both.
 */
package hydraulic.conveyor.tools.icon

enum class IconStyleOption {
    ROUNDED, SQUARE, BOTH
}
