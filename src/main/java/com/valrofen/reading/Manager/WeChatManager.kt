/*
 * Runs a WeChat SDK sign-in and turns its result into an app login. init builds and registers the
 * SDK handle. login checks that handle and the installed WeChat app before sending an
 * authorization request. onAuthSuccess posts the returned code and the user's temporary signature
 * to the login endpoint and decodes the reply as WechatLoginResponse. A status of 0 stores the
 * formal signature and calls loginFinish; any other status or any exception sets
 * isVerifyLoginFailed. isWaiting and isVerifyLoginFailed are Compose state, so UI that reads them
 * recomposes when they change.
 */
package com.valrofen.reading.Manager

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Util.networkJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WeChatManager {
    /**
     * Null until init runs, and the private setter means only init assigns it.
     */
    var api: IWXAPI? = null
        private set
    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed login coroutine from cancelling the scope, so later
     * onAuthSuccess calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tag = "WeChatManager"

    val appID: String = "YOUR_WECHAT_APP_ID"
    /**
     * Set true before the request starts and set false again on both the success and the failure
     * paths.
     */
    var isWaiting by mutableStateOf(false)
    var isVerifyLoginFailed by mutableStateOf(false)
    
    companion object {
        // Process-wide instance whose api handle and state are shared by every caller.
        val shared = WeChatManager()
    }

    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context, appID, true)
        api?.registerApp(appID)
    }

    /**
     * Initiate WeChat login flow
     */
    fun login() {
        // Copied to a local because api is a mutable property and cannot be smart-cast after the
        // null check.
        val currentApi = api
        if (currentApi == null) {
            Log.e(tag, "WeChat API not initialized, call init() first")
            return
        }

        if (!currentApi.isWXAppInstalled()) {
            Log.e(tag, "WeChat is not installed on this device")
            return
        }

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The millisecond timestamp suffix gives each request a distinct state value.
            state = "wechat_sdk_login_${System.currentTimeMillis()}"
        }

        currentApi.sendReq(req)
        Log.d(tag, "WeChat login request sent, state=${req.state}")
    }

    /**
     * Called when WeChat authorization succeeds and returns the code
     * Sends the code to the login server and updates the login state from the reply
     */
    fun onAuthSuccess(code: String) {
        Log.d(tag, "=== WeChat Auth Success ===")
        Log.d(tag, "Authorization Code received")
        Log.d(tag, "You can use this code to exchange for access_token on your server")
        isWaiting = true
        scope.launch {
            try {
                // The blocking execute call runs on the IO dispatcher, and its response is
                // returned here to be closed by use below.
                val result = withContext(Dispatchers.IO) {
                    val payload = buildJsonObject {
                        put("code", code)
                        put("temporary_token", MainViewModel.shared.userSignature)
                    }
                    val requestBody = payload.toString()
                                            .toRequestBody("application/json".toMediaType())
                    
                    val request = Request.Builder()
                        .url("${requestDomain}api/login/v1/wechat/login")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .build()
                    
                    client.newCall(request).execute()
                }
                
                // use closes the response even when a check below throws, and those exceptions go
                // to the catch block.
                result.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    
                    val responseBody = response.body?.string()
                        ?: throw IOException("Empty response")
                    
                    val decodedData = networkJson.decodeFromString<WechatLoginResponse>(responseBody)
                    
                    // State changes and loginFinish run on the main thread.
                    withContext(Dispatchers.Main) {
                        // Only status 0 counts as success; any other status marks the login as
                        // failed without throwing.
                        if (decodedData.status == 0) {
                            MainViewModel.shared.userFormalSignature = decodedData.signature
                            ViewLogicManager.shared.loginFinish()
                        } else {
                            isVerifyLoginFailed = true
                        }
                        isWaiting = false
                    }
                }
            } catch (e: Exception) {
                // Catches network errors, non-2xx codes, an empty body and JSON decode failures
                // alike.
                isVerifyLoginFailed = true
                isWaiting = false
                println("login failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when user denies the WeChat authorization
     */
    fun onAuthDenied() {
        Log.w(tag, "=== WeChat Auth Denied ===")
        Log.w(tag, "User denied the WeChat authorization request")
    }

    /**
     * Called when user cancels the WeChat authorization
     */
    fun onAuthCancel() {
        Log.w(tag, "=== WeChat Auth Cancelled ===")
        Log.w(tag, "User cancelled the WeChat authorization request")
    }
}
