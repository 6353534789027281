/*
 * A process-wide singleton that manages the user's sign-in signature and holds the Compose state
 * behind the top-level screens. On construction, the init block loads any stored signature through
 * the security manager. A stored signature is refreshed with the server; with none stored, a
 * temporary one is requested. Each request runs on a background scope, does network I/O on the IO
 * dispatcher and then updates the signature, isLoggedIn and isReady on Main. Setting, clearing and
 * deleting the formal signature all persist through the same security manager.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.ISecurityManager
import com.valrofen.reading.Manager.SecurityManager
import com.valrofen.reading.Manager.SecurityManagerPreview
import com.valrofen.reading.Util.networkJson
import com.valrofen.reading.View.Privacy.PrivacyConfirm
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MainViewModel {
    private var isUnitTest = false
    /**
     * The manager is chosen again on every call, so changing the unit-test flag affects every
     * later load, save and remove.
     */
    private fun getSecurityManager(): ISecurityManager{
        return if (DeviceManager.shared.isPreview || isUnitTest) {
            SecurityManagerPreview.shared
        } else {
            SecurityManager.shared
        }
    }

    /**
     * The shared instance's init block has already run by the time this can be called, so the
     * first load used the flag as false.
     */
    fun setIsUnitTest(){isUnitTest = true}


    /**
     * Null means no signature is held, for example between clearUserSignature and the
     * temporary-signature response; userSignature throws if it is read then.
     */
    private var _userSignature: String? = null
    var isLoggedIn: Boolean = false

    /**
     * A stored signature leads to a refresh; with none stored, a temporary signature is requested
     * instead.
     */
    private fun initUserSignature() {
        _userSignature = getSecurityManager().loadUserSignature()
        if (_userSignature != null) {
            refreshUserSignature()
        } else {
            getUserTmpSignature()
        }
    }


    private fun refreshUserSignature() {
        // A null signature is sent as an empty query value rather than skipping the request.
        val signature = _userSignature ?: ""
            scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/login/v1/refresh/signature?signature=$signature")
                            .header("Content-Type", "application/json")
                            .build()
                    ).execute()
                }

                // use closes the response even when the checks below throw.
                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }

                    val responseBody = response.body?.string() ?: throw IOException("Empty response body")
                    val resp = networkJson.decodeFromString<RefreshUserSignatureResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        // A rejected refresh discards the stored signature and falls back to a
                        // temporary one, which leaves isLoggedIn false.
                        if (resp.isSuccess) {
                            _userSignature = resp.newSignature
                            getSecurityManager().saveUserSignature(resp.newSignature)
                            isLoggedIn = resp.isFormalUser
                            isReady = true
                        } else {
                            clearUserSignature()
                            getUserTmpSignature()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including non-success codes and decode errors, still marks the app
                // ready while keeping the loaded signature and the current isLoggedIn value.
                isReady = true
                println("refreshUserFormalSignature failed: ${e.message}")
            }
        }
    }

    private fun getUserTmpSignature() {
        println("----getUserTmpSignature----")
            scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/login/v1/verify/signature/temporary?signature=")
                            .header("Content-Type", "application/json")
                            .build()
                    ).execute()
                }

                response.use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }

                    val responseBody = response.body?.string() ?: throw IOException("Empty response body")
                    val resp = networkJson.decodeFromString<GetUserTmpSignatureResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        _userSignature = resp.signature
                        getSecurityManager().saveUserSignature(resp.signature)
                        isLoggedIn = false
                        isReady = true
                    }
                }
            } catch (e: IOException) {
                // Non-success HTTP codes arrive here as well, because they are thrown as
                // IOException above, so they also trigger a retry.
                println("Network error: ${e.message}")
                handleNetworkError(e)
            } catch (e: Exception) {
                // Other failures, such as decode errors, end without a retry and without setting
                // isReady.
                println("getUserTmpSignature failed: ${e.message}")
                e.printStackTrace()

            }
        }
    }

    /**
     * Does nothing unless a signature is held and the user is logged in. On success, it drops the
     * formal signature, requests a temporary one and resets the tab to 0.
     */
    fun deleteUserInfo() {
        val signature = _userSignature ?: return
        if (!isLoggedIn) {
            return
        }
            scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("${requestDomain}api/user/v1/user/delete/info")
                            .post("".toRequestBody(null))
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer $signature")
                            .build()
                    ).execute()
                }
                response.use { response ->

                    if (!response.isSuccessful) {
                        throw IOException("HTTP error: ${response.code}")
                    }
                    withContext(Dispatchers.Main) {
                        deleteUserFormalSignature()
                        selectedTab = 0
                    }
                }
            } catch (e: Exception) {
                println("deleteUserInfo failed: ${e.message}")
            }
        }
    }

    /**
     * The error argument is not used. Every further IOException schedules another attempt, so
     * retries repeat every 500 ms for as long as failures continue.
     */
    private fun handleNetworkError(error: Throwable) {
        scope.launch {
            delay(500) // 简单延迟后重试
            getUserTmpSignature()
        }
    }

    /**
     * Reading this while logged out has a side effect: it sets isShowLoginView to true and returns
     * null.
     */
    var userFormalSignature: String?
        get() {
        if (!isLoggedIn){
            isShowLoginView = true
            return null
        }
        return _userSignature
    }
        set(s) {
        _userSignature = s
        // Throws on null after _userSignature has already been assigned, leaving the flags
        // unchanged.
        getSecurityManager().saveUserSignature(s!!)
        isLoggedIn = true
        isReady = true
    }
    val userSignature: String get() {
        return _userSignature!!
    }

    fun deleteUserFormalSignature() {
        clearUserSignature()
        getUserTmpSignature()
    }

    fun checkUserFormalSignatureExist(): Boolean {
        return isLoggedIn
    }

    /**
     * Resets memory, the login flag and storage together, so the old signature cannot be reloaded
     * on the next launch.
     */
    private fun clearUserSignature() {
        _userSignature = null
        isLoggedIn = false
        getSecurityManager().removeUserSignature()
    }

    companion object {
        val shared: MainViewModel = MainViewModel()
    }

    val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other requests on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var isShowArticleCollect by mutableStateOf(false)
    var isShowReadRecord by mutableStateOf(false)
    var isShowArticlesTodayList by mutableStateOf(false)
    var isShowEasyArticlesList by mutableStateOf(false)
    var isShowPhraseCollect by mutableStateOf(false)
    var isShowLoginView by mutableStateOf(false)
    var isShowSettingView by mutableStateOf(false)
    /**
     * The privacy view shows until the privacy confirmation is recorded as a finished guide.
     */
    var isShowPrivacyView by mutableStateOf(!DeviceManager.shared.userDefaultManager
        .finishedArticleUserGuides.getOrDefault(PrivacyConfirm.PRIVACY_CONFIRM, false))
    /**
     * Set true by a refresh outcome, a temporary signature or the formal-signature setter.
     */
    var isReady by mutableStateOf(false)

    /**
     * Index of the selected tab; a successful deleteUserInfo resets it to 0.
     */
    var selectedTab by mutableIntStateOf(0)

    // Runs after all properties above are initialized
    init {
        initUserSignature()
    }
}
