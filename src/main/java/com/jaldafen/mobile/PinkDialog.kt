/*
 * Builds one dialog per show call: Menus labels and buttons on a rounded panel, with an optional
 * EditText. Each button passes the trimmed input, or "" when there is no input, to its handler,
 * then dismisses the dialog unless keepOpen is set. The window background is made transparent so
 * only the rounded panel shows.
 */
package com.jaldafen.mobile

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

/** Modal dialog in the pink menu style: title, optional message and text input, then its buttons. */
class PinkDialog(private val a: MainActivity) {
    fun show(title: String, message: String?, input: DialogInput?, buttons: List<DialogButton>) {
        val m = Menus(a)
        val d = Dialog(a)
        // 16 dp in pixels, used for the padding and the corner radius.
        val pad = (16 * a.resources.displayMetrics.density).toInt()
        val edit = input?.let {
            EditText(a).apply {
                hint = it.hint; setText(it.initial); isSingleLine = true
                // Typing stops at maxLen, so a 16 cap cuts a longer name to its first 16
                // characters.
                filters = arrayOf(InputFilter.LengthFilter(it.maxLen))
                setTextColor(Pink.text); setHintTextColor(Pink.buttonDim)
            }
        }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { setColor(Pink.panel); cornerRadius = pad.toFloat() }
            addView(m.label(title, 20f, Pink.title, bold = true))
            message?.let { addView(m.label(it, 14f)) }
            edit?.let { addView(it) }
            for (b in buttons) addView(m.button(b.label, b.primary, 320) {
                // The handler runs before the dismiss, so it can open the next dialog itself, as
                // the admin sign-in does.
                b.onClick(edit?.text?.toString()?.trim() ?: "")
                if (!b.keepOpen) d.dismiss()
            })
        }
        d.setContentView(col)
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.show()
    }
}
