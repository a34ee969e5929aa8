/*
 * Draws an underline under a text view in one of two ways, chosen by styled attributes: as the
 * paint's built-in text underline, or as a drawable strip behind the text. The attributes are read
 * once in init. onSizeChanged places the drawable over the bottom quarter of the view and tints
 * it, and onDraw paints it before the text whenever showUnderline is set or the view is selected.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

class UnderlineTextView(context: Context?, attrs: AttributeSet?) : AppCompatTextView(context!!, attrs) {
    private val underline = ContextCompat.getDrawable(context!!, R.drawable.title_underline)!!
    private var showUnderline = true
    private var paintUnderline = false
    private var underlineColor = 0

    init {
        val a = getContext().theme.obtainStyledAttributes(attrs, R.styleable.UnderlineTextView, 0, 0)
        showUnderline = a.getBoolean(R.styleable.UnderlineTextView_showUnderline,
                showUnderline)
        paintUnderline = a.getBoolean(R.styleable.UnderlineTextView_paintUnderline,
                paintUnderline)
        underlineColor = a.getColor(R.styleable.UnderlineTextView_underlineColor,
                underlineColor)
        a.recycle()
        // In paint mode the text underline is all that is drawn; the drawable is never sized or
        // painted.
        if (paintUnderline) paint.isUnderlineText = true
    }

    override fun onDraw(canvas: Canvas) {
        // The strip is drawn before super.onDraw so the text sits on top of it, and a selected
        // view shows it even when showUnderline is false.
        if (!paintUnderline && (showUnderline || isSelected)) underline.draw(canvas)
        super.onDraw(canvas)
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (paintUnderline) return
        // Example: with h = 40, padding is 10, so the strip covers y from 30 to 40 across the full
        // width.
        val padding = h / 4
        // A color of 0 (the default) keeps the drawable's own colors; otherwise SRC mode replaces
        // its pixels with underlineColor.
        if (underlineColor != 0) underline.setColorFilter(underlineColor, PorterDuff.Mode.SRC)
        underline.setBounds(0, h - padding, w, h)
    }
}
