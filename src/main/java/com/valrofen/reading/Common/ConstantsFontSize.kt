/*
 * Font sizes: base 19, translation text three smaller at 16, step 1.
 */
package com.valrofen.reading.Common

object ConstantsFontSize {
    const val NORMAL = 19
    const val TRANSLATE_NORMAL = NORMAL - 3
    const val STEP = 1
}
