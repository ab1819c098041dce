/*
 * Gates both touch handling and touch interception on one flag. While the flag is false the view
 * neither scrolls under a finger nor takes drags away from its children. setScrollEnabled may flip
 * it at any time and takes effect on the next event.
 */
package com.syriro.botao_trick_ff;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that scrolls by touch only while enabled. It starts disabled, since the controls
 * stay locked until the overlay is switched on.
 */
public class CustomScrollView extends ScrollView {
    private boolean scrollEnabled = false;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This short-circuits when disabled: false is returned without reaching ScrollView, so the
        // event is left unconsumed.
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting while disabled keeps touches with the child controls, so buttons
        // inside still receive them.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }
}
