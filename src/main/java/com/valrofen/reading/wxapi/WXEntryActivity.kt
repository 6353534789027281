/*
 * Receives WeChat's callback intents. A fresh start and a relaunch of a running instance both pass
 * the intent to the SDK handler, which calls back onReq or onResp. Every path ends by finishing
 * the activity. Only authorization responses are forwarded to WeChatManager.shared, and they are
 * split by error code.
 */
package com.valrofen.reading.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.valrofen.reading.Manager.WeChatManager

/**
 * WeChat starts this activity with its answer to WeChatManager.login; the SDK decodes the intent
 * and the authorization result is handed on to WeChatManager.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent in step with the one being handled, so later reads
        // of intent see the newest one.
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    private fun handleWeChatIntent(intent: Intent) {
        // The api is the one MainActivity registered. An intent that is not from WeChat reaches
        // neither callback, so the activity closes at once.
        if (WeChatManager.shared.api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            // Error codes other than these three never reach the manager, though the activity
            // still closes below.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> WeChatManager.shared.onAuthSuccess(resp.code)
                BaseResp.ErrCode.ERR_AUTH_DENIED -> WeChatManager.shared.onAuthDenied()
                BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatManager.shared.onAuthCancel()
            }
        }
        finish()
    }
}
