package com.syririx.ime.view

import com.syririx.ime.model.KeyModel

/** 单元格半径：hexR 大于 0 时取 hexR，否则取 radius。 */
internal object HexRadiusSelector : (KeyModel) -> Float {
    /**
     * Zero, negative or NaN hexR all fall back to radius.
     */
    override fun invoke(k: KeyModel): Float = if (k.hexR > 0f) k.hexR else k.radius
}
