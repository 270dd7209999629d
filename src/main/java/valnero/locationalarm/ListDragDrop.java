package valnero.locationalarm;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Drags a list row by its handle. Pressing the handle starts the drag of that row, the row follows
 * the finger through dragMove and goes back in place at dragStop. The activity's
 * dispatchTouchEvent drives it and moves the item to the row PointToPosition gives.
 */
public class ListDragDrop {
    public int dragStartPoint = 0;
    public boolean dragStart = false;
    public int dragStartPosition = 0;
    private View dragView = null;
    private Toast toast = null;

    public void DragEventListenerOnAdapter(final Context context, final View row, ViewGroup list, ImageButton drag, final int position) {
        drag.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragStart = true;
                    dragStartPosition = position;
                    dragView = row;
                    row.setDrawingCacheEnabled(true);
                    toast = Toast.makeText(context, R.string.drag_msg, Toast.LENGTH_SHORT);
                    toast.show();
                }
                return false;
            }
        });
    }

    public void dragMove(int y) {
        if (dragView != null) dragView.setTranslationY(y - dragStartPoint);
    }

    public void dragStop() {
        dragStart = false;
        if (dragView != null) {
            dragView.setTranslationY(0);
            dragView.setDrawingCacheEnabled(false);
            dragView = null;
        }
    }

    /**
     * The position of the row at y (relative to the list's top): -1 above the first row shown,
     * -2 below the last.
     */
    public int PointToPosition(AbsListView list, int x, int y) {
        int count = list.getChildCount();
        if (count == 0 || y < list.getChildAt(0).getTop()) return -1;
        for (int i = 0; i < count; i++) {
            if (y < list.getChildAt(i).getBottom()) return list.getFirstVisiblePosition() + i;
        }
        return -2;
    }

    public void ToastDisable() {
        if (toast != null) toast.cancel();
    }
}
