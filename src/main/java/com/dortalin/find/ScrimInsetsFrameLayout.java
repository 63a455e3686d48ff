/*
 * A FrameLayout that paints a scrim drawable over the system-window inset strips, on top of its
 * children. fitSystemWindows stores the insets and schedules a redraw, and draw then fills the
 * top, bottom, left and right bands with the drawable from the first ScrimInsetsFrameLayout
 * styleable attribute.
 */
package com.dortalin.find;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} which draws a scrim over system bar areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Null when the attribute is unset; then draw paints nothing and fitSystemWindows keeps
     * drawing off.
     */
    private Drawable               scrimDrawable;
    /**
     * Null until the first fitSystemWindows call, so nothing is painted before insets arrive.
     */
    private Rect                   insets;
    /**
     * Reused for every band and frame to avoid allocating during draw.
     */
    private Rect                   tempRect        = new Rect();
    private InsetsCallback         insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            // Check for working styleable first
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing starts off; fitSystemWindows turns it on once a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the bands at the visible edges when the content
            // is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands span only between the top and bottom bands, so corners are not painted
            // twice. A 1080 by 1920 view with insets top 63, bottom 126, sides 0 gets bands
            // (0,0,1080,63) and (0,1794,1080,1920) plus two empty side rectangles.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

			canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not dispatched further down.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
        	// Lets the drawable ask this view to redraw; cleared on detach so the drawable holds
        	// no reference to a detached view.
        	scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
        	scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
    	
    }

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
