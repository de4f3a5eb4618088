@file:JvmName("IconGenKt")

package hydraulic.conveyor.tools.icon

/**
 * Pixel sizes rendered for every generated icon set, from 16 up to 1024.
 */
val defaultImageSizes = listOf(16, 32, 44, 64, 128, 150, 256, 512, 1024)
