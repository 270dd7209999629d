/*
 * Swallows move events when scrolling is off, so the list stays put while a dragged row is moved.
 */
package valnero.locationalarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose scrolling can be switched off while a row is dragged.
 */
public class MyListView extends ListView {
    private boolean scrollEnable = true;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnable(boolean enable) {
        scrollEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While off, the list never takes a gesture from its rows.
        return scrollEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only moves are swallowed; presses and releases still reach the ListView.
        if (!scrollEnable && ev.getAction() == MotionEvent.ACTION_MOVE) return true;
        return super.onTouchEvent(ev);
    }
}
