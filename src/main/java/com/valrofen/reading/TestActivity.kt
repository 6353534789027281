/*
 * Starts up the same way as the main activity. onCreate initializes the SecurityManager,
 * SoundPlayer, UserDefaultManager and ADManager singletons with this activity, enables
 * edge-to-edge drawing, then sets the content to the themedTestContent lambda held by
 * ComposableSingletonsTestActivity. It sets up ADManager where the main activity sets up
 * WeChatManager. onDestroy releases the sound player, and Greeting2 and its preview repeat the
 * main file's sample composables.
 */
package com.valrofen.reading

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.valrofen.reading.Manager.ADManager
import com.valrofen.reading.Manager.SecurityManager
import com.valrofen.reading.Manager.UserDefaultManager
import com.valrofen.reading.Util.SoundPlayer
import com.valrofen.reading.ui.theme.EnReaderTheme

class TestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(this)
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsTestActivity.themedTestContent)
    }

    private fun init(context: Context){
        SecurityManager.shared.init(this)
        SoundPlayer.shared.init(this)
        UserDefaultManager.init(this)
        ADManager.shared.init(this)
    }

    override fun onDestroy() {
        // Pairs with the SoundPlayer init call in onCreate.
        SoundPlayer.shared.release()
        super.onDestroy()
    }
}

@Composable
fun Greeting2(
    name: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview2() {
    EnReaderTheme {
    }
}
