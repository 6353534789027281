/*
 * Holds the device type and orientation as Compose state, and hands out the view models and the
 * user-defaults store. Each accessor is lazy and picks a preview implementation when isPreview is
 * true, or the shared production instance otherwise. The choice is fixed on first access, so
 * isPreview must be set before any accessor is read.
 */
package com.valrofen.reading.Manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Dal.Article.ArticleViewModel
import com.valrofen.reading.Dal.Article.ArticleViewModelPreview
import com.valrofen.reading.Dal.Article.ArticlesTodayViewModel
import com.valrofen.reading.Dal.Article.ArticlesTodayViewModelPreview
import com.valrofen.reading.Dal.Article.IArticleViewModel
import com.valrofen.reading.Dal.Article.IArticlesTodayViewModel
import com.valrofen.reading.Dal.Article.IRecommendViewModel
import com.valrofen.reading.Dal.Article.IRecommendViewModelV2
import com.valrofen.reading.Dal.Article.RecommendViewModel
import com.valrofen.reading.Dal.Article.RecommendViewModelPreview
import com.valrofen.reading.Dal.Article.RecommendViewModelV2
import com.valrofen.reading.Dal.Article.RecommendViewModelV2Preview
import com.valrofen.reading.Dal.Word.IWordCollectViewModel
import com.valrofen.reading.Dal.Word.WordCollectViewModel
import com.valrofen.reading.Dal.Word.WordCollectViewModelPreview

/**
 * 设备管理器(单例)
 * 提供设备类型、ViewModel、工具类的访问
 */
class DeviceManager {

    companion object {
        val shared = DeviceManager()
    }

    /**
     * Starts as PHONE until SetDeviceType runs; isPad compares it with Pad.
     */
    var _deviceType by mutableStateOf(DeviceType.PHONE)
    /**
     * Starts as true (landscape) until SetDeviceOrientation reports the real orientation.
     */
    var isLandscape by mutableStateOf(true)
    /**
     * Plain field, not Compose state; it is only read when a lazy accessor first initializes.
     */
    var isPreview: Boolean = false

    /**
     * 是否平板
     */
    val isPad: Boolean get() {
        return _deviceType == DeviceType.Pad
    }

    /**
     * 设置设备类型
     */
    fun SetDeviceType(deviceType: DeviceType) {
        this._deviceType = deviceType
        // print writes to standard output, not to Logcat.
        print("device_type is $deviceType")
    }

    /**
     * 设置横竖屏
     */
    fun SetDeviceOrientation(isOrientationLandscape: Boolean) {
        isLandscape = isOrientationLandscape
        print("orientation is $isOrientationLandscape")
    }

    // ============ ViewModel 访问 ============

    val recommendViewModelV2: IRecommendViewModelV2 by lazy {
        if (isPreview) RecommendViewModelV2Preview() else RecommendViewModelV2.shared
    }

    /**
     * In preview mode, each of the three feed accessors creates its own separate
     * RecommendViewModelPreview.
     */
    val articlesFeedViewModel: IRecommendViewModel by lazy {
        if (isPreview) RecommendViewModelPreview() else RecommendViewModel.articlesFeedModel
    }

    val articlesTodayViewModel: IArticlesTodayViewModel by lazy {
        if (isPreview) ArticlesTodayViewModelPreview() else ArticlesTodayViewModel.shared
    }

    val easyArticlesViewModel: IRecommendViewModel by lazy {
        if (isPreview) RecommendViewModelPreview() else RecommendViewModel.easyArticlesModel
    }

    val fypViewModel: IRecommendViewModel by lazy {
        if (isPreview) RecommendViewModelPreview() else RecommendViewModel.fypModel
    }

    val articleViewModel: IArticleViewModel by lazy {
        if (isPreview) ArticleViewModelPreview() else ArticleViewModel.shared
    }

    val wordCollectViewModel: IWordCollectViewModel by lazy {
        if (isPreview) WordCollectViewModelPreview() else WordCollectViewModel.shared
    }

    // ============ 工具类访问 ============

    val userDefaultManager: IUserDefaultManager by lazy {
        // ArticleGuideManager reads and writes guide progress through this store.
        if (isPreview) UserDefaultManagerPreview() else UserDefaultManager.getInstance()
    }
}
