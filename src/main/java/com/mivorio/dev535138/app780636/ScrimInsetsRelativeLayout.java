/*
 * Relative layout that covers the system window inset areas with a scrim drawable. The drawable is
 * read from the insetForeground attribute at construction. When fitSystemWindows delivers insets,
 * a copy is stored, drawing is enabled if a scrim exists, and a redraw is posted. draw paints the
 * children first and then the scrim over the top, bottom, left and right strips. The drawable's
 * callback is bound to this view while it is attached.
 */
package com.mivorio.dev535138.app780636;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect frame = new Rect();

    public interface OnInsetsCallback {
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        // This reuses the FrameLayout styleable, in which insetForeground is the scrim drawable. A
        // null array leaves scrim null.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null)
            return;
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Own drawing stays disabled until insets are known, because draw paints nothing before
        // then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if((insets == null) || (scrim == null))
            return;
        final int sc = canvas.save();
        // The scroll offset is added so the strips stay at the visible edges rather than scrolling
        // away; restoreToCount reverts the canvas.
        canvas.translate(getScrollX(), getScrollY());

        // Draw top
        frame.set(0, 0, width, insets.top);
        scrim.setBounds(frame);
        scrim.draw(canvas);

        // Draw bottom
        frame.set(0, height - insets.bottom, width, height);
        scrim.setBounds(frame);
        scrim.draw(canvas);

        // Draw left
        frame.set(0, insets.top, insets.left, height - insets.bottom);
        scrim.setBounds(frame);
        // Side strips stop at the top and bottom strips to avoid double-painting corners; with
        // height 200, top 20 and bottom 30, each side strip spans y 20 to 170.
        scrim.draw(canvas);

        // Draw right
        frame.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrim.setBounds(frame);
        scrim.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Kept as a copy so the stored insets are independent of the passed rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null) {
            // The callback lets the scrim request redraws, and it is removed on detach so the
            // drawable no longer references this view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    private OnInsetsCallback insetsCallback;
}
