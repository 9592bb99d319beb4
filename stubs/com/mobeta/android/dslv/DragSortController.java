/*
 * Small working replacement for the drag-sort controller (see DragSortListView): a press on a
 * row's drag handle, held for the long-press time in mode 2 (at once in other modes), picks the
 * row up; lifting the finger over another row drops it there. Rows are never removed.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView listView;
    private final int touchSlop;
    private int dragHandleId;
    private int dragInitMode;
    private boolean sortEnabled = true;

    private boolean dragging;
    private int dragFrom = AdapterView.INVALID_POSITION;
    private float downX;
    private float downY;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            // Only a flag is set: no floating copy of the row follows the finger as in the
            // library, and the list changes only on drop.
            dragging = true;
        }
    };

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /**
     * Empty here, so rows can never be removed; in the library this switch turns on fling or click
     * removal.
     */
    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
    }

    public boolean getIsDragging() {
        return dragging;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            dragFrom = handlePositionAt((int) downX, (int) downY);
            if (dragFrom != AdapterView.INVALID_POSITION && sortEnabled && listView.canDrag(this)) {
                if (dragInitMode == ON_LONG_PRESS) {
                    listView.postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                } else {
                    // Other modes start the drag on the press itself, whereas the library's
                    // ON_DRAG mode waits for the finger to move first.
                    startDrag.run();
                }
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                listView.removeCallbacks(startDrag);
            }
            return dragging;
        case MotionEvent.ACTION_UP:
            listView.removeCallbacks(startDrag);
            if (!dragging) {
                return false;
            }
            dragging = false;
            cancelListTouch(event);
            int to = dropPositionAt((int) event.getX(), (int) event.getY());
            DragSortListView.DropListener dropListener = listView.getDropListener();
            if (to != dragFrom && dropListener != null) {
                dropListener.drop(dragFrom, to);
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            listView.removeCallbacks(startDrag);
            dragging = false;
            return false;
        default:
            return dragging;
        }
    }

    /**
     * The list position whose drag handle is under the point, or INVALID_POSITION.
     */
    private int handlePositionAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        if (handle == null) {
            return AdapterView.INVALID_POSITION;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        listView.offsetDescendantRectToMyCoords(handle, handleRect);
        return handleRect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    /**
     * Above the first row drops first, below the last row drops last.
     */
    private int dropPositionAt(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position != AdapterView.INVALID_POSITION) {
            return position;
        }
        return y < 0 ? 0 : listView.getCount() - 1;
    }

    /**
     * The list saw the press go down; it must not take the release as a tap on a row.
     */
    private void cancelListTouch(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        listView.onTouchEvent(cancel);
        cancel.recycle();
    }
}
