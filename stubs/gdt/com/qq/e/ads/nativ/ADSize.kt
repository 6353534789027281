// Stand-in for the Tencent GDT ad SDK's ad size (see GDTAdSdk.kt).
package com.qq.e.ads.nativ

class ADSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
        const val AUTO_HEIGHT = -2
    }
}
