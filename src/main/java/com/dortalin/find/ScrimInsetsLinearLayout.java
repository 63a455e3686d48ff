/*
 * A LinearLayout that paints a scrim drawable over the system-window inset strips after its
 * children are drawn. It reads the same ScrimInsetsFrameLayout styleable attributes as the frame
 * variant; fitSystemWindows stores the insets and schedules a redraw, and draw fills the four
 * bands.
 */
package com.dortalin.find;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Null when the attribute is unset, in which case draw paints nothing.
     */
    private Drawable               scrimDrawable;
    /**
     * Stays null until fitSystemWindows supplies insets, so no scrim appears before then.
     */
    private Rect                   insets;
    /**
     * One rectangle reused for all four bands to avoid allocating during draw.
     */
    private Rect                   tempRect        = new Rect();
    private InsetsCallback         insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            // Check for working styleable first
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Kept off until fitSystemWindows finds a drawable to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
			int saveCount = canvas.save();
            // The scroll offset is added so the bands stay at the visible edges of scrolled
            // content.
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
            // Left and right bands run from the bottom of the top band to the top of the bottom
            // band; with insets top 63 and bottom 126 in a 1920-high view, they cover y 63 to
            // 1794.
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
        // Returning true marks the insets consumed, so they go no further down the hierarchy.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
        	// The callback lets the drawable request redraws of this view; detaching clears it
        	// again.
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
