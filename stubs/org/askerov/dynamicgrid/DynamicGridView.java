// Small replacement for the DynamicGrid library's grid, which is not served: in edit mode a touch
// that goes down on an item drags it, and each item it is moved onto swaps places with it.
// Outside edit mode it is a plain GridView.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    private boolean mEditModeEnabled;
    private boolean mEditMode;
    private int mDragPosition = INVALID_POSITION;
    private OnDragListener mDragListener;
    private OnDropListener mDropListener;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditModeEnabled(boolean enabled) {
        mEditModeEnabled = enabled;
    }

    public void startEditMode() {
        mEditMode = mEditModeEnabled;
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setOnDragListener(OnDragListener listener) {
        mDragListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditMode) {
            return super.onTouchEvent(event);
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragPosition = position;
                if (position != INVALID_POSITION && mDragListener != null) {
                    mDragListener.onDragStarted(position);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The stub swaps as soon as the touch point lands on another cell. The library's
                // grid instead drags a floating image of the cell, animates the shifted cells and
                // scrolls near the edges.
                if (mDragPosition != INVALID_POSITION && position != INVALID_POSITION && position != mDragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(mDragPosition, position);
                    if (mDragListener != null) {
                        mDragListener.onDragPositionsChanged(mDragPosition, position);
                    }
                    mDragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragPosition != INVALID_POSITION && mDropListener != null) {
                    mDropListener.onActionDrop();
                }
                mDragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
