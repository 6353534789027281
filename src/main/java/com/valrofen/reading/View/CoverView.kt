/*
 * Draws a full-screen startup splash: the app icon, a bold serif title in the theme's purple and a
 * Chinese tagline, stacked and centred both ways in one Column. It holds no state and calls
 * nothing, so the caller decides when it appears and disappears; fillMaxSize is appended to the
 * modifier passed in, so size limits the caller set earlier in the chain still apply.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.R
import com.valrofen.reading.ui.theme.purple

/**
 * The splash that ContentView shows while the app starts.
 */
@Composable
fun CoverView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // skip it; the title text below carries the meaning.
        Image(
            painter = painterResource(R.drawable.app_icon),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = "English Reading",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily(Font(R.font.source_serif4_bold)),
            color = purple
        )
        Spacer(Modifier.height(8.dp))
        Text(text = "读英文，学英语", fontSize = 16.sp)
    }
}
