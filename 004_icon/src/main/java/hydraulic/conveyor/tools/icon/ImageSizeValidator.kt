/*
 * Checks a BufferedImage's pixel size against one policy from the Policy enum. isValid reads three
 * private fields: the policy, a single length, and a Dimension bound. A bounded policy whose limit
 * is unset throws IllegalArgumentException rather than returning false.
 */
package hydraulic.conveyor.tools.icon

import java.awt.Dimension
import java.awt.image.BufferedImage

class ImageSizeValidator : Validator<BufferedImage> {
    /**
     * For the width and height policies a non-zero length takes priority over dimension. The size
     * policies ignore it.
     */
    private var length: Int = 0
    private var dimension: Dimension = Dimension()
    /**
     * SQUARE, the default, needs no limit and only compares width with height.
     */
    private var policy: Policy = Policy.SQUARE

    enum class Policy { SQUARE, MINIMUM_WIDTH, MAXIMUM_WIDTH, MINIMUM_HEIGHT, MAXIMUM_HEIGHT, MINIMUM_SIZE, MAXIMUM_SIZE }

    override fun isValid(data: BufferedImage): Boolean {
        return when(policy) {
            Policy.SQUARE -> data.width == data.height
            Policy.MINIMUM_WIDTH -> {
                // Example: with length 0 and dimension 64x0, a 128-wide image passes and a 32-wide
                // one fails. If the bound width is also 0, the call throws. Limits are inclusive.
                if (length == 0)
                    if (dimension.width > 0) data.width >= dimension.width
                    else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds width! $dimension")
                else data.width >= length
            }
            Policy.MAXIMUM_WIDTH -> {
                if (length == 0)
                    if (dimension.width > 0) data.width <= dimension.width
                    else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds width!")
                else data.width <= length
            }
            Policy.MINIMUM_HEIGHT -> {
                if (length == 0)
                    if (dimension.height > 0) data.height >= dimension.height
                    else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds height!")
                else data.height >= length
            }
            Policy.MAXIMUM_HEIGHT -> {
                if (length == 0)
                    if (dimension.height > 0) data.height <= dimension.height
                    else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds height!")
                else data.height <= length
            }
            // Both bound sides must be positive. Each image side must then meet its bound
            // inclusively for the image to pass.
            Policy.MINIMUM_SIZE ->
                if (dimension.width > 0 && dimension.height > 0) data.width >= dimension.width && data.height >= dimension.height
                else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds!")
            Policy.MAXIMUM_SIZE ->
                if (dimension.width > 0 && dimension.height > 0) data.width <= dimension.width && data.height <= dimension.height
                else throw IllegalArgumentException("Image size validator not properly initialized, please specify a valid length or bounds!")
        }
    }
}
