/*
 * Builds and shows a short, screen-centered toast with a custom view: a white, rounded row holding
 * the message text and, optionally, a warning icon. Both public functions call one builder and
 * differ only in the text and the icon flag.
 */
package com.torridor.media

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object ToastHelper {
    /**
     * Converts dp to pixels by scaling with the display density and adding 0.5 so truncation
     * rounds to nearest; for example, 16 dp at density 2.75 gives 44.5, which becomes 44.
     */
    private fun dp2px(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun showToast(context: Context, text: String, withIcon: Boolean) {
        val toast = Toast(context)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)

        val root = LinearLayout(context)
        root.orientation = LinearLayout.HORIZONTAL
        root.gravity = Gravity.CENTER
        root.setPadding(dp2px(context, 16), dp2px(context, 10), dp2px(context, 16), dp2px(context, 10))

        val bg = GradientDrawable()
        bg.setColor(Color.WHITE)
        bg.cornerRadius = dp2px(context, 8).toFloat()
        root.background = bg

        // The icon is added before the text, so it sits to its left as an 18 dp square with an 8
        // dp gap.
        if (withIcon) {
            val icon = ImageView(context)
            icon.setImageResource(R.drawable.native_media_ic_warning)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            val iconLp = LinearLayout.LayoutParams(dp2px(context, 18), dp2px(context, 18))
            iconLp.rightMargin = dp2px(context, 8)
            root.addView(icon, iconLp)
        }

        val tv = TextView(context)
        tv.text = text
        tv.setTextColor(Color.rgb(39, 38, 54))
        tv.textSize = 15f
        tv.includeFontPadding = false
        tv.gravity = Gravity.CENTER
        val tvLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        root.addView(tv, tvLp)

        // The custom view replaces the default toast layout and is set before show.
        toast.view = root
        toast.show()
    }

    /**
     * Shows a fixed message with the warning icon.
     */
    fun showUnsupportedFormatToast(context: Context) {
        showToast(context, "暂不支持该格式", true)
    }

    fun showMessage(context: Context, message: String) {
        showToast(context, message, false)
    }
}
