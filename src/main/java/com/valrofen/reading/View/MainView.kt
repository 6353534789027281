/*
 * Builds the app's root screen: a full-size box that stacks the current page, a view-state overlay
 * and a notice banner, with a tab bar along the bottom. MainPageView reads isReady and selectedTab
 * from the shared MainViewModel to decide which page to compose. CustomTabBar writes selectedTab
 * back through its callback, so the bar and the page area both depend on that one field. The last
 * two tabs check userFormalSignature first and, when it is null, set isShowLoginView instead of
 * switching. TabBarItem draws one entry and marks the selected one with a purple top stripe and
 * tint.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PermIdentity
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PermIdentity
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.View.Article.ArticlesFeedViewV2
import com.valrofen.reading.View.MyPage.MyPageView
import com.valrofen.reading.View.Word.WordCollectView
import com.valrofen.reading.ui.theme.purple

@Composable
fun MainView(
    modifier: Modifier = Modifier
) {
    // Both objects come from shared singletons, so every composition of MainView works on the same
    // view model and device manager.
    val mainViewModel = MainViewModel.shared
    val deviceManager = DeviceManager.shared
    val tabBarItems = listOf("")

    // Box draws its children in order, so ViewStateView and NoticeView are layered above the page
    // content and tab bar.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        MainPageView(model = mainViewModel, manager = deviceManager)
        ViewStateView()
        // Only the notice gets systemBarsPadding here, which keeps it clear of the status and
        // navigation bars.
        NoticeView(Modifier.systemBarsPadding())
    }
}

@Composable
private fun MainPageView(
    modifier: Modifier = Modifier,
    model: MainViewModel,
    manager: DeviceManager
) {


    // BottomCenter alignment pins the tab bar, which is declared last, to the bottom edge on top
    // of the page area.
    Box(modifier = modifier
        .fillMaxSize(),
        contentAlignment = Alignment.BottomCenter) {

        // Until isReady is true no page is composed, but the tab bar below is still shown and can
        // be tapped.
        if (model.isReady) {
            Box(modifier = Modifier
                .fillMaxSize(),
                contentAlignment = Alignment.TopStart) {
                // A selectedTab outside 0 to 3 matches no branch and leaves the page area empty.
                // The feed and word pages get view models held by the device manager rather than
                // new ones.
                when (model.selectedTab) {
                    0 -> { HomePageView() }
                    1 -> { ArticlesFeedViewV2(
                        viewModel = manager.recommendViewModelV2,
                        modifier = Modifier.systemBarsPadding()
                    )}
                    2 -> { WordCollectView(
                        viewModel = manager.wordCollectViewModel,
                        modifier = Modifier.systemBarsPadding()
                    )}
                    3 -> {
                        MyPageView() }
                }
            }
        }
        // The callback writes straight into the view model, and the when block above reads that
        // new value to choose the page.
        CustomTabBar(selectedTab = model.selectedTab, onTabSelected = { model.selectedTab = it }, model = model)
    }
}

@Composable
fun CustomTabBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    model: MainViewModel = MainViewModel.shared
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        // Tabs 0 and 1 switch without any login check, and weight(1f) gives each of the four items
        // an equal share of the row width.
        TabBarItem(
            iconUnselected = Icons.Outlined.Home,
            iconSelected = Icons.Filled.Home,
            text = "主页",
            selected = selectedTab == 0,
            onClick = { onTabSelected(0) },
            modifier = Modifier.weight(1f)
        )

        TabBarItem(
            iconUnselected = Icons.AutoMirrored.Outlined.Article,
            iconSelected = Icons.AutoMirrored.Filled.Article,
            text = "短文",
            selected = selectedTab == 1,
            onClick = { onTabSelected(1) },
            modifier = Modifier.weight(1f)
        )

        TabBarItem(
            iconUnselected = Icons.Outlined.AutoStories,
            iconSelected = Icons.Filled.AutoStories,
            text = "生词",
            selected = selectedTab == 2,
            onClick = {
                if (model.userFormalSignature == null) {
                    // With no formal signature, selectedTab is left unchanged and the login view
                    // is requested, so the bar cannot move to tab 2 in that state.
                    model.isShowLoginView = true
                } else {
                    onTabSelected(2)
                }
            },
            modifier = Modifier.weight(1f)
        )

        TabBarItem(
            iconUnselected = Icons.Outlined.PermIdentity,
            iconSelected = Icons.Filled.PermIdentity,
            text = "我的",
            selected = selectedTab == 3,
            onClick = {
                if (model.userFormalSignature == null) {
                    // The personal page is guarded by the same signature check as the word tab.
                    model.isShowLoginView = true
                } else {
                    onTabSelected(3)
                }
            },
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun TabBarItem(
    iconUnselected: ImageVector,
    iconSelected: ImageVector,
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable and drawBehind are applied before padding, so the whole item responds to taps and
    // the stripe sits at the item's outer top edge.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .drawBehind {
                if (selected) {
                    // The stripe spans the full width and is 2dp tall, which is 6 px at a density
                    // of 3.
                    drawRect(
                        color = purple,
                        topLeft = Offset.Zero,
                        size = Size(size.width, 2.dp.toPx())
                    )
                }
            }
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = if (selected) iconSelected else iconUnselected,
            contentDescription = text,
            modifier = Modifier.size(28.dp),
            tint = if (selected) purple else Color.Gray
        )
        // The -3dp offset pulls the label up toward the icon, and navigationBarsPadding adds the
        // navigation bar inset around the label so the bar extends over that area.
        Text(
            text = text,
            fontSize = 11.sp,
            color = if (selected) purple else Color.Gray,
            modifier = Modifier
                .offset(y = (-3).dp)
                .navigationBarsPadding()
        )
    }
}

/**
 * The preview turns on isPreview and forces isReady, so the page branch renders without the normal
 * start-up.
 */
@Preview(showBackground = true)
@Composable
fun MainViewPreview() {
    DeviceManager.shared.isPreview = true
    MainViewModel.shared.isReady = true
    MainView()

}
