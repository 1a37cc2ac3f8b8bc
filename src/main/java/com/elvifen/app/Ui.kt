/*
 * Builds views and drawables in code, converting dp sizes to pixels with the context's display
 * density. field and button follow the same pattern. They make two rounded drawables, one for the
 * resting state and one for focus or press, and states combines them into a StateListDrawable.
 */
package com.elvifen.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Programmatic UI kit. */
object Ui {
    const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Truncates toward zero: at density 1.5, dp(c, 8) gives 12 and dp(c, 1) gives 1.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    // Background gradient colours
    private val BG = intArrayOf(0xFF3B1E9E.toInt(), 0xFF8E2DE2.toInt(), 0xFFFF6A88.toInt())

    fun background() = GradientDrawable(GradientDrawable.Orientation.TL_BR, BG)

    fun rounded(c: Context, fill: Int, stroke: Int, strokeW: Int): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(c, 8).toFloat()
            setColor(fill)
            // If strokeW is zero or less, no border is drawn and the stroke colour is ignored.
            if (strokeW > 0) setStroke(dp(c, strokeW), stroke)
        }

    private fun states(normal: GradientDrawable, focused: GradientDrawable) =
        StateListDrawable().apply {
            // StateListDrawable uses the first entry that matches, so the empty state set must
            // come last as the fallback. Focus and press both show the focused drawable.
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), focused)
            addState(intArrayOf(), normal)
        }

    fun field(c: Context, hint: String, password: Boolean = false) = EditText(c).apply {
        this.hint = hint
        setHintTextColor(0xCCFFFFFF.toInt())
        setTextColor(Color.WHITE)
        textSize = 16f
        isSingleLine = true
        // Password fields mask their input; other fields turn off keyboard suggestions.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        background = states(rounded(c, 0x33FFFFFF, 0x55FFFFFF, 1), rounded(c, 0x55FFFFFF, Color.WHITE, 3))
        setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12))
    }

    fun button(c: Context, label: String, light: Boolean = true) = Button(c).apply {
        text = label
        isAllCaps = true
        textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
        // Focusability lets the state_focused entry from states apply to this button.
        isFocusable = true
        if (light) {
            setTextColor(0xFF3B1E9E.toInt())
            background = states(rounded(c, 0xEEFFFFFF.toInt(), 0, 0), rounded(c, Color.WHITE, 0xFFFFD54F.toInt(), 4))
        } else {
            setTextColor(Color.WHITE)
            background = states(rounded(c, 0x33FFFFFF, 0x66FFFFFF, 1), rounded(c, 0x66FFFFFF, Color.WHITE, 3))
        }
        setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10))
    }

    fun text(c: Context, s: String, size: Float = 16f, bold: Boolean = false) = TextView(c).apply {
        text = s; textSize = size; setTextColor(Color.WHITE)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Weight only has an effect inside a LinearLayout; the default of 0 keeps the given width and
     * height.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
}
