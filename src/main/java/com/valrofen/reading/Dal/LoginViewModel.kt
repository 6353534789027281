/*
 * Runs a two-step phone login over HTTP and exposes each outcome as Compose state for a UI to
 * observe. getLoginCode posts the phone number to the send-code endpoint; a successful reply sets
 * isReady and isSuccess, and a refusal records how long to wait before asking again. login then
 * posts the phone number, the code and the temporary token held by MainViewModel.shared, and on
 * status 0 stores the returned signature there and calls ViewLogicManager.shared.loginFinish().
 * Both methods share one OkHttpClient and one coroutine scope, run the blocking call on the IO
 * dispatcher and apply normal results on the main dispatcher. Once either method sets one of its
 * own error flags, later calls to it return at once, because nothing in this class sets those
 * flags back to false.
 */
package com.valrofen.reading.Dal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valrofen.reading.Common.requestDomain
import com.valrofen.reading.Manager.ViewLogicManager
import com.valrofen.reading.Util.networkJson

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LoginViewModel {

    /**
     * Each method sets this to true before it sends a request and back to false when the request
     * ends, on success and on every failure path.
     */
    var isWaiting by mutableStateOf(false)
    var isReady by mutableStateOf(false)
    var isSuccess by mutableStateOf(false)

    /**
     * Copied from the server reply only when it refuses to send a code, so it keeps its last value
     * (0 at first) after a successful request.
     */
    var timeToNextCode by mutableIntStateOf(0)

    var isGetLoginCodeFailed by mutableStateOf(false)
    var isGetLoginCodeTooSoon by mutableStateOf(false)


    var isVerifyLoginFailed by mutableStateOf(false)
    var isLoginCodeExpired by mutableStateOf(false)
    var isLoginCodeNotMatch by mutableStateOf(false)


    var isShowPhoneNumberErrorView by mutableStateOf(false)
    var isShowCodeErrorView by mutableStateOf(false)

    private val client = OkHttpClient()

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later requests can
     * still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)



    fun getLoginCode(phoneNumber: String) {
        // A refusal or failure blocks every later request: after a refusal sets
        // isGetLoginCodeTooSoon, each further call returns here and sends nothing.
        if (isGetLoginCodeFailed || isGetLoginCodeTooSoon) {
            return
        }
        // The flag is set on the caller's thread before the coroutine starts, so observers see the
        // wait state before any network work begins.
        isWaiting = true
        scope.launch {
            try {
                val httpResponse = withContext(Dispatchers.IO) {
                    val json = buildJsonObject {
                        put("phone_number", phoneNumber)
                    }
                    val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url(requestDomain + "api/login/v1/send/code")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .build()
                    // execute() blocks until the reply arrives, which is why the call runs inside
                    // the IO dispatcher.
                    return@withContext client.newCall(request).execute()
                }

                // use closes the response after the body has been read, including when an
                // exception is thrown inside.
                httpResponse.use {
                    // A non-2xx status or a null body becomes an IOException, so the catch block
                    // below reports it the same way as a network or decoding error.
                    val responseBody = if (httpResponse.isSuccessful) {
                        httpResponse.body?.string() ?: throw IOException("Empty response")
                     } else {
                        throw IOException("HTTP error: ${httpResponse.code}")
                    }

                    val response: LoginCodeResponse =
                        networkJson.decodeFromString<LoginCodeResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        if (response.isSuccess) {
                            isReady = true
                            isSuccess = true
                        } else {
                            timeToNextCode = response.timeToNextCode
                            isGetLoginCodeTooSoon = true
                        }
                        isWaiting = false
                    }
                }
            } catch (e: Exception) {
                // This handler runs on the scope's Default dispatcher, not Main, and it covers
                // HTTP errors, missing bodies and JSON that does not decode.
                isGetLoginCodeFailed = true
                isWaiting = false
                println("getLoginCode failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    fun login(phoneNumber: String, code: String) {
        // Any of the three outcome flags stops further attempts, so after a code mismatch (status
        // 1) later calls do nothing.
        if (isVerifyLoginFailed || isLoginCodeExpired || isLoginCodeNotMatch) {
            return
        }
        isWaiting = true
        scope.launch {
            try {
                val httpResponse = withContext(Dispatchers.IO) {
                    val json = buildJsonObject {
                        put("phone_number", phoneNumber)
                        put("code", code)
                        // This reads whatever temporary token MainViewModel.shared holds when the
                        // request is built.
                        put("temporary_token", MainViewModel.shared.userSignature)
                    }
                    val requestBody = json.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url(requestDomain + "api/login/v1/verify/code")
                        .post(requestBody)
                        .header("Content-Type", "application/json")
                        .build()
                    return@withContext client.newCall(request).execute()
                }

                httpResponse.use {
                    val responseBody = if (httpResponse.isSuccessful) {
                        httpResponse.body?.string() ?: throw IOException("Empty response")
                    } else {
                        throw IOException("HTTP error: ${httpResponse.code}")
                    }

                    val response: VerifyLoginResponse =
                        networkJson.decodeFromString<VerifyLoginResponse>(responseBody)

                    withContext(Dispatchers.Main) {
                        // 0: verified, 1: code mismatch, 2: code expired, other: failure
                        val status = response.status
                        when (status) {
                            0 -> {
                                // Status 0 sets none of this class's flags; it saves the signature
                                // before handing control to ViewLogicManager.
                                MainViewModel.shared.userFormalSignature = response.signature
                                ViewLogicManager.shared.loginFinish()
                            }

                            1 -> {
                                isLoginCodeNotMatch = true
                            }

                            2 -> {
                                isLoginCodeExpired = true
                            }

                            else -> {
                                isVerifyLoginFailed = true
                            }
                        }
                        isWaiting = false
                    }
                }
            } catch (e: Exception) {
                isVerifyLoginFailed = true
                isWaiting = false
                println("login failed: ${e.message}")
                e.printStackTrace()
            }
        }
    }


}
