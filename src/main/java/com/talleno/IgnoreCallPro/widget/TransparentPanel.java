/*
 * Draws a translucent dark rounded rectangle with a thin white outline over the full measured size
 * of a LinearLayout, then lets the children draw on top of it. Both constructors call init, which
 * builds the two paints once so every draw reuses them.
 */
package com.talleno.IgnoreCallPro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The sliding panel of the home and black list screens: a LinearLayout that draws a translucent
 * rounded background behind its children.
 */
public class TransparentPanel extends LinearLayout {
	private Paint mInnerPaint, mBorderPaint;

	public TransparentPanel(Context context) {
		super(context);
		init();
	}

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mInnerPaint = new Paint();
		// An alpha of 225 out of 255 leaves the grey fill slightly see-through.
		mInnerPaint.setARGB(225, 75, 75, 75);
		mInnerPaint.setAntiAlias(true);
		mBorderPaint = new Paint();
		mBorderPaint.setARGB(255, 255, 255, 255);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rectangle is rebuilt on each draw from the measured size, so the background follows
		// layout changes. Both passes use a 5 px corner radius.
		RectF drawRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(drawRect, 5, 5, mInnerPaint);
		canvas.drawRoundRect(drawRect, 5, 5, mBorderPaint);
		// Children are drawn after the background so they sit above it. A ViewGroup with no
		// background usually skips onDraw, which is why the drawing happens in dispatchDraw.
		super.dispatchDraw(canvas);
	}
}
