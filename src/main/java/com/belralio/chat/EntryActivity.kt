/*
 * Consent screen shown before the main app. It displays the privacy policy text with tappable
 * links and asks for agreement once. Tapped links open in PolicyActivity rather than an outside
 * browser. Agreement is stored as a boolean in this activity's private preferences, so later
 * launches skip straight to MainActivity. Declining only closes the screen, so the question comes
 * back on the next launch.
 */
package com.belralio.chat

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class EntryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置系统UI
        setupSystemBars()

        setContentView(R.layout.activity_entry)
        val textView = findViewById<TextView>(R.id.textViewPrivacyPolicyDetails)
        textView.movementMethod = LinkMovementMethod.getInstance() // 启用链接点击
        // This listener runs before LinkMovementMethod. When a finger lifts over a URLSpan, it
        // starts PolicyActivity with that span's URL and returns true, which keeps the default
        // link handler from also opening it. Any other touch returns false and falls through.
        textView.setOnTouchListener { v, event ->
            val widget = v as TextView
            var consumed = false
            if (event.action == MotionEvent.ACTION_UP) {
                val offset = widget.getOffsetForPosition(
                    event.x,
                    event.y
                )
                // The cast throws ClassCastException if the text is not a Spannable.
                val buffer = widget.text as Spannable
                val link = buffer.getSpans(
                    offset,
                    offset,
                    URLSpan::class.java
                )
                // If several spans overlap at the offset, only the first one is used.
                if (link.isNotEmpty()) {
                    val url = link[0].url
                    val intent = Intent(
                        this@EntryActivity,
                        PolicyActivity::class.java
                    )
                    intent.putExtra("url", url)
                    startActivity(intent)
                    consumed = true
                }
            }
            consumed
        }
        // getPreferences is keyed to this activity's class, so the "agree" flag lives only in
        // EntryActivity's preferences.
        val prefs = getPreferences(MODE_PRIVATE)
        val agreed = prefs.getBoolean("agree", false)

        if (!agreed) {
            val buttonAgree = findViewById<Button>(R.id.buttonAgree)
            val buttonDisagree = findViewById<Button>(R.id.buttonDisagree)
            buttonAgree.setOnClickListener {
                val editor = prefs.edit()
                editor.putBoolean("agree", true)
                // apply writes to disk asynchronously, but the in-memory value is already updated
                // when gotoMain runs.
                editor.apply()
                gotoMain()
            }
            buttonDisagree.setOnClickListener { finish() }
        } else {
            gotoMain()
        }
    }

    /**
     * 设置系统UI（状态栏和导航栏）
     */
    private fun setupSystemBars() {
        // API 30 and above use the insets controller, while older versions set the matching
        // light-bar flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+) 使用新的API
            WindowCompat.setDecorFitsSystemWindows(window, true)

            val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetsController.let { controller ->
                // 显示系统栏
                controller.show(WindowInsetsCompat.Type.systemBars())

                // 设置状态栏和导航栏的图标颜色为深色（适用于浅色背景）
                controller.isAppearanceLightStatusBars = true
                controller.isAppearanceLightNavigationBars = true
            }
        } else {
            // Android 10 及以下版本使用旧的API
            @Suppress("DEPRECATION")
            run {
                // 稳定布局并使用浅色状态栏，清除全屏标志
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

                // 设置浅色导航栏用的flag
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        // 设置状态栏和导航栏为白色
        window.statusBarColor = Color.WHITE
        // The white bars pair with the dark icons requested above, so both bars stay readable on
        // either API path.
        window.navigationBarColor = Color.WHITE
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity exits the app
     * instead of returning here.
     */
    private fun gotoMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
