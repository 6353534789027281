package com.valrofen.reading

import com.valrofen.reading.Dal.MainViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Starts the app, accepts the privacy policy if asked, and logs in with [phone] through the login screen. */
fun startLoggedIn(phone: String): AppRobot = AppRobot.start().apply {
    if (hasText("不同意")) click("同意", exact = true)
    if (MainViewModel.shared.userFormalSignature != null) return@apply
    click("我的", exact = true)
    waitForText("验证并登录")
    type(0, phone)
    click("验证并登录")
    waitUntil("SMS code") { AppRobot.server.smsCode(phone) != null && hasText("请输入验证码") }
    type(1, AppRobot.server.smsCode(phone)!!)
    click("登录", exact = true)
    waitUntil("login") { MainViewModel.shared.userFormalSignature != null && !hasText("验证并登录") && !hasText("请输入验证码") }
}

/** The signed-in user's own request to the stand-in server, for reading back what the app stored. */
fun serverCall(method: String, path: String, body: String? = null): String {
    val request = Request.Builder().url(AppRobot.server.baseUrl + path)
        .method(method, body?.toRequestBody("application/json".toMediaType()))
        .header("Authorization", "Bearer ${MainViewModel.shared.userFormalSignature}")
        .build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

/**
 * Waits for [text] while also drawing the window: under Robolectric nothing draws on its own, and
 * a lazy list's later items only run their effects once a frame has been drawn.
 */
fun AppRobot.waitDrawn(text: String) = waitUntil("\"$text\"") {
    activity.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)))
    hasText(text)
}
