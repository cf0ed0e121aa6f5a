/*
 * Holds one key's label, position, size and type, and tests whether a touch point lies inside its
 * shape.
 */
package com.syririx.ime.model

data class KeyModel(
    val id: String,
    var label: String,
    var cx: Float,
    var cy: Float,
    var radius: Float,
    val type: KeyType,
    val code: Int = 0,
    var tier: Int = 0,
    var rectW: Float = 0f,
    var hexR: Float = 0f,
    var hexFlat: Boolean = false,
    var altLabel: String = "",
    var hint: String = "",
    var enabled: Boolean = true,
    var labelLines: List<String> = emptyList(),
) {
    fun hit(x: Float, y: Float): Boolean {
        val dx = Math.abs(x - cx)
        val dy = Math.abs(y - cy)
        // A positive hexR selects a hexagon; 0.8660254 is sqrt(3)/2, so a flat key with hexR 10
        // reaches dy 8.66, and dx 10 at dy 0.
        return if (hexR > 0) {
            if (hexFlat) dy <= hexR * 0.8660254f && dx <= hexR - dy / 1.7320508f
            else dx <= hexR * 0.8660254f && dy <= hexR - dx / 1.7320508f
        } else if (rectW > 0) {
            // With rectW set, rectW is the full width and radius is the half height.
            dx <= rectW / 2f && dy <= radius
        } else {
            // The circle test compares squared distances, so no square root is needed.
            dx * dx + dy * dy <= radius * radius
        }
    }
}
