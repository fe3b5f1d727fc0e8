// Small replacement for the DynamicGrid library's adapter, which is not served: it keeps its own
// copy of the items in grid order and redraws the grid when two of them are swapped.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final List<Object> mItems;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void reorderItems(int originalPosition, int newPosition) {
        // This stub swaps the two items, whereas the library's adapter removes the item and
        // reinserts it at newPosition.
        Collections.swap(mItems, originalPosition, newPosition);
        notifyDataSetChanged();
    }
}
