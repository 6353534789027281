/*
 * Renders a phone-number login screen: the user types an 11-digit number, requests a code, then
 * enters a 6-digit code and logs in, with a WeChat button as a second route. LoginView owns the
 * screen's local state (phone, code, countdown, resend flag, animation frame) and hands it down
 * through mainView to the child composables. LoginViewModel owns the request status flags. Its
 * isReady flag switches the layout from the request button to the code field plus login button,
 * and isWaiting disables those buttons and swaps their labels for a three-frame dot animation.
 * verify and login check the input before any view-model call, and every failure flag they or the
 * model set becomes a dismissible alert in alertView.
 */
package com.valrofen.reading.View

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrofen.reading.Dal.LoginViewModel
import com.valrofen.reading.Dal.MainViewModel
import com.valrofen.reading.Manager.DeviceManager
import com.valrofen.reading.Manager.WeChatManager
import com.valrofen.reading.R
import com.valrofen.reading.Util.FloatingAlertView
import com.valrofen.reading.ui.theme.Red
import kotlinx.coroutines.delay

@Composable
fun LoginView(modifier: Modifier = Modifier) {
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // The model is created inside remember, so each time LoginView enters composition it gets a
    // fresh instance with its own flags. mainViewModel, by contrast, is a shared singleton.
    val model = remember { LoginViewModel() }
    val mainViewModel = MainViewModel.shared
    // Starts at 60 and is set back to 60 by verify and by the resend link. The countdown effect
    // below only ever decrements it while it is above 0.
    val countdown = remember { mutableIntStateOf(60) }
    // Resend-link enabled flag. It stays false until the countdown reaches 0 and is set back to
    // false by the resend click.
    val isButtonEnabled = remember { mutableStateOf(false) }
    // Frames of the waiting indicator shown on the red buttons. currentIndex selects the frame.
    val waitingSymbols = listOf(". · ·", "· . ·", "· · .")
    val currentIndex = remember { mutableIntStateOf(0) }
    // Keyed on model.isWaiting, so the effect restarts whenever that flag changes. While it is
    // true, the frame advances every 500 ms and wraps with modulo, giving 0 → 1 → 2 → 0.
    // currentIndex is not reset afterwards, so the next wait resumes from the last frame.
    LaunchedEffect(model.isWaiting) {
        while (model.isWaiting) {
            delay(500)
            currentIndex.intValue = (currentIndex.intValue + 1) % waitingSymbols.size
        }
    }
    // This effect restarts whenever isButtonEnabled or model.isReady changes and runs the
    // countdown only once a code has been sent, while the flag is false and seconds remain. The
    // flag starts false, so the first countdown starts with the first code. When it reaches 0 the
    // resend link is enabled. For example, it goes 60 → 59 → … → 0 over about 60 seconds.
    LaunchedEffect(isButtonEnabled.value, model.isReady) {
        if (model.isReady && !isButtonEnabled.value && countdown.intValue > 0) {
            while (countdown.intValue > 0) {
                delay(1000)
                countdown.intValue -= 1
                if (countdown.intValue == 0) {
                    // Setting the flag changes an effect key, so the effect restarts, but its
                    // guard fails because countdown is 0. A later resend click sets countdown to
                    // 60 and the flag to false, which restarts the effect and begins a fresh
                    // 60-second run.
                    isButtonEnabled.value = true
                }
            }
        }
    }
    // With a null indication, the empty clickable on the outer Box shows no ripple when the
    // background is tapped, and such taps trigger no action.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .background(Color.White)
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .clickable(interactionSource = interactionSource, indication = null) {},
        contentAlignment = Alignment.TopStart
    ) {
        // The form content is drawn first so that alerts, added later in the same Box, are drawn
        // above it.
        mainView(
            mainViewModel,
            model,
            phone,
            countdown,
            waitingSymbols,
            currentIndex,
            code,
            isButtonEnabled
        )
        alertView(model)
    }
}

/**
 * The field writes every edit straight into phone and does no filtering; KeyboardType.Number only
 * selects the keyboard. The length and digit check happens later, in verify and login.
 */
@Composable
private fun phoneTextFieldView(phone: MutableState<String>) {
    Box(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(Color.Gray.copy(alpha = 0.1f), shape = RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "+86",
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "|",
                modifier = Modifier.padding(start = 10.dp),
                color = Color.Gray,
                fontSize = 20.sp,
            )
            val textStyle = LocalTextStyle.current.copy(fontSize = 20.sp)
            // weight(1f) gives the field the row width left over after the "+86" prefix and the
            // separator. The transparent borders let only the grey rounded background show.
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it },
                modifier = Modifier.weight(1f),
                textStyle = textStyle,
                placeholder = { Text("请输入手机号", fontSize = 18.sp, color = Color.Gray) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent
                ),
            )
        }
    }

}

/**
 * Accepts the phone only if it is exactly 11 characters and all digits. For example, "1380013800"
 * has 10 characters, so it sets the error flag and no request is sent. On success it asks the
 * model for a code and resets countdown to 60. The countdown effect only starts counting once
 * model.isReady is true.
 */
private fun verify(
    model: LoginViewModel,
    phone: MutableState<String>,
    countdown: MutableIntState
) {
    // 验证手机号
    if (phone.value.length != 11 || !phone.value.all { it.isDigit() }) {
        model.isShowPhoneNumberErrorView = true
        return
    }
    // 发起请求
    model.getLoginCode(phone.value)
    countdown.intValue = 60
}

@Composable
private fun verifyView(
    model: LoginViewModel,
    phone: MutableState<String>,
    countdown: MutableIntState,
    waitingSymbols: List<String>,
    currentIndex: MutableIntState
) {
    // The click is disabled while model.isWaiting is true, so repeated taps cannot start a second
    // request while one is in flight.
    Box(
        modifier = Modifier
            .padding(top = 25.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(Red.copy(alpha = 0.7f), shape = RoundedCornerShape(10.dp))
            .clickable(enabled = !model.isWaiting) { verify(model, phone, countdown) },
        contentAlignment = Alignment.Center,
    ) {
        if (model.isWaiting) {
            Text(
                waitingSymbols[currentIndex.intValue],
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text(
                text = "验证并登录", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                style = TextStyle(letterSpacing = 1.sp)
            )
        }
    }
}

/**
 * Shown only after model.isReady is true. Label example: with countdown 42 and the flag false, it
 * reads "重新发送 (42s)" in grey; once the flag is true, it reads "重新发送" in blue.
 */
@Composable
private fun fillCodeView(
    model: LoginViewModel,
    code: MutableState<String>,
    isButtonEnabled: MutableState<Boolean>,
    countdown: MutableIntState,
    phone: MutableState<String>
) {
    Box(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(Color.Gray.copy(alpha = 0.1f), shape = RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val textStyle = LocalTextStyle.current.copy(fontSize = 20.sp)
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.weight(1f),
                textStyle = textStyle,
                placeholder = { Text("请输入验证码", fontSize = 18.sp, color = Color.Gray) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent
                ),
            )
            val text =
                if (isButtonEnabled.value) "重新发送" else "重新发送 (${countdown.intValue}s)"
            val color =
                if (isButtonEnabled.value) Color.Blue.copy(alpha = 0.8f) else Color.Gray
            Text(
                text = text,
                color = color,
                fontSize = 16.sp,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .clickable {
                        // Taps are ignored while the countdown runs. On an enabled tap, verify
                        // validates the phone and requests a new code. countdown and the flag are
                        // then reset even if verify returned early on a bad phone, so the link
                        // counts down again either way. Setting the flag to false also restarts
                        // the countdown effect.
                        if (isButtonEnabled.value) {
                            verify(model, phone, countdown)
                            countdown.intValue = 60
                            isButtonEnabled.value = false
                        }
                    },

                )
        }
    }
}

/**
 * Uses the same phone rule as verify, then requires exactly 6 digits for the code. For example,
 * "12345" sets isShowCodeErrorView and sends no request. If both inputs are invalid, only the
 * phone error is raised, because that check returns first.
 */
private fun login(
    model: LoginViewModel,
    phone: MutableState<String>,
    code: MutableState<String>
) {
    // 验证手机号
    if (phone.value.length != 11 || phone.value.any { !it.isDigit() }) {
        model.isShowPhoneNumberErrorView = true
        return
    }
    // 验证验证码格式
    if (code.value.length != 6 || code.value.any { !it.isDigit() }) {
        model.isShowCodeErrorView = true
        return
    }
    // 发起登录请求
    model.login(phone.value, code.value)
}

@Composable
private fun loginVerifyView(
    model: LoginViewModel,
    phone: MutableState<String>,
    code: MutableState<String>,
    waitingSymbols: List<String>,
    currentIndex: MutableIntState
) {
    // Same button pattern as verifyView: disabled while waiting and showing the dot animation, but
    // it submits the phone and code to login.
    Box(
        modifier = Modifier
            .padding(top = 25.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(Red.copy(alpha = 0.7f), shape = RoundedCornerShape(10.dp))
            .clickable(enabled = !model.isWaiting) { login(model, phone, code) },
        contentAlignment = Alignment.Center,
    ) {
        if (model.isWaiting) {
            Text(
                waitingSymbols[currentIndex.intValue],
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            )
        } else {
            Text(
                text = "登录", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                style = TextStyle(letterSpacing = 1.sp)
            )
        }
    }
}

/**
 * Column layout: close button, headings, phone field, then either the request button or the code
 * field with the login button, chosen by model.isReady, and finally the third-party section.
 */
@Composable
private fun mainView(
    mainViewModel: MainViewModel,
    model: LoginViewModel,
    phone: MutableState<String>,
    countdown: MutableIntState,
    waitingSymbols: List<String>,
    currentIndex: MutableIntState,
    code: MutableState<String>,
    isButtonEnabled: MutableState<Boolean>
) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            "✕",
            modifier = Modifier
                .padding(top = 10.dp)
                .clickable {
                    // Closing only sets the shared MainViewModel flag to false. The phone, code
                    // and countdown state are not cleared here.
                    mainViewModel.isShowLoginView = false
                },
            fontSize = 24.sp
        )
        Text(
            "登录后，体验完整功能",
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 30.dp),
        )
        Text(
            "未注册的手机号验证通过后将自动注册",
            fontSize = 17.sp,
            color = Color.Black.copy(alpha = 0.6f),
            modifier = Modifier.padding(top = 5.dp),
        )
        // The phone field stays visible in both states, so the number can still be edited after a
        // code was sent. login uses whatever phone holds at the moment of the tap.
        phoneTextFieldView(phone)
        if (!model.isReady) {
            verifyView(model, phone, countdown, waitingSymbols, currentIndex)
        } else {
            fillCodeView(model, code, isButtonEnabled, countdown, phone)
            loginVerifyView(model, phone, code, waitingSymbols, currentIndex)
        }
        ThirdPartyLoginView()
    }
}

/**
 * Each flag gets its own FloatingAlertView, so several alerts can be shown together if more than
 * one flag is true. Each onDismiss clears only its own flag.
 */
@Composable
private fun alertView(model: LoginViewModel) {
    if (model.isShowPhoneNumberErrorView) {
        FloatingAlertView(
            "请输入正确手机号",
            model.isShowPhoneNumberErrorView,
            onDismiss = { model.isShowPhoneNumberErrorView = false })
    }
    if (model.isShowCodeErrorView) {
        FloatingAlertView(
            "验证码格式不正确", model.isShowCodeErrorView,
            onDismiss = { model.isShowCodeErrorView = false }
        )
    }
    if (model.isGetLoginCodeFailed) {
        FloatingAlertView(
            "获取验证码失败，请稍后重试", model.isGetLoginCodeFailed,
            onDismiss = { model.isGetLoginCodeFailed = false }
        )
    }
    if (model.isGetLoginCodeTooSoon) {
        // Inserts model.timeToNextCode into the message exactly as the model provides it.
        FloatingAlertView(
            "请求太过频繁，请${model.timeToNextCode}后再试", model.isGetLoginCodeTooSoon,
            onDismiss = { model.isGetLoginCodeTooSoon = false }
        )
    }
    if (model.isVerifyLoginFailed) {
        FloatingAlertView(
            "登录失败，请稍后重试", model.isVerifyLoginFailed,
            onDismiss = { model.isVerifyLoginFailed = false }
        )
    }
    if (model.isLoginCodeExpired) {
        FloatingAlertView(
            "验证码已过期，请重新获取", model.isLoginCodeExpired,
            onDismiss = { model.isLoginCodeExpired = false }
        )
    }
    if (model.isLoginCodeNotMatch) {
        FloatingAlertView(
            "验证码错误", model.isLoginCodeNotMatch,
            onDismiss = { model.isLoginCodeNotMatch = false }
        )
    }
    // This alert reads the WeChatManager singleton rather than the login model, so WeChat login
    // failures surface on this screen too.
    if (WeChatManager.shared.isVerifyLoginFailed) {
        FloatingAlertView(
            "登录失败，请稍后重试", WeChatManager.shared.isVerifyLoginFailed,
            onDismiss = { WeChatManager.shared.isVerifyLoginFailed = false }
        )
    }
}

/**
 * A divider row with a label in the middle, then a circular WeChat button with its caption beneath
 * it.
 */
@Composable
private fun ThirdPartyLoginView(modifier: Modifier = Modifier) {

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                thickness = 0.5.dp,
                color = Color.Gray.copy(alpha = 0.4f)
            )
            Text(
                "第三方登录",
                color = Color.Gray.copy(alpha = 0.7f),
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 12.dp)
            )
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                thickness = 0.5.dp,
                color = Color.Gray.copy(alpha = 0.4f)
            )
        }
        Spacer(Modifier.height(20.dp))
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(Color(0xFF07C160))
                .clickable(enabled = !WeChatManager.shared.isWaiting) {
                    WeChatManager.shared.login()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.wx_icon_withoutbg),
                contentDescription = "微信登录",
                modifier = Modifier.size(40.dp),
                contentScale = ContentScale.FillHeight

            )
        }
        Text(
            "微信登录",
            color = Color.Gray.copy(alpha = 0.7f),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Writes isPreview and isReady on shared singletons before rendering, so the preview runs against
 * that preset shared state.
 */
@Composable
@Preview(widthDp = 720, heightDp = 1440)
fun LoginViewPreview() {
    DeviceManager.shared.isPreview = true
    MainViewModel.shared.isReady = true
    LoginView()
}
