/*
 * Small working replacement for the drag-sort list view (the served ones lack
 * DropListener.handleSelection and DragSortController.getIsDragging): a ListView whose rows a
 * DragSortController drags; a drop reports where the row came from and where it went.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);

        void handleSelection();
    }

    private DropListener dropListener;
    private DragSortController floatViewManager;
    private boolean dragEnabled;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    DropListener getDropListener() {
        return dropListener;
    }

    public void setFloatViewManager(DragSortController manager) {
        // Only kept for canDrag here; the library also uses it to build and draw the floating row.
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * Rows move only while dragging is on, and only for the controller that manages them.
     */
    boolean canDrag(DragSortController controller) {
        return dragEnabled && floatViewManager == controller;
    }
}
