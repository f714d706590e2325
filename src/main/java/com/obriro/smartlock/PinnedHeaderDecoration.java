package com.obriro.smartlock;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws over the list, pinned at its top, the nearest item at or above the first visible one whose
 * view type is registered and whose creator answers true. The next such item pushes it up.
 */
public class PinnedHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface PinnedHeaderCreator {
        boolean create(RecyclerView parent, int adapterPosition);
    }

    private final SparseArray<PinnedHeaderCreator> mCreators = new SparseArray<>();
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.ViewHolder mHeaderHolder;

    public void registerTypePinnedHeader(int viewType, PinnedHeaderCreator creator) {
        mCreators.put(viewType, creator);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }

        // getChildAdapterPosition gives -1 for a child without a position, which skips the search
        // and draws nothing.
        int first = parent.getChildAdapterPosition(parent.getChildAt(0));
        int position = first;
        // Walks back from the first visible item to the nearest pinned one, which may be scrolled
        // off above.
        while (position >= 0 && !isPinned(parent, adapter, position)) {
            position--;
        }
        if (position < 0) {
            return;
        }

        View header = getHeaderView(parent, adapter, position);
        int top = parent.getPaddingTop();

        // The next pinned item on screen pushes the header up when it reaches it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition > position && isPinned(parent, adapter, childPosition)) {
                // Top only moves up from the padding. For example, a 40 px header with the next
                // pinned child at 30 px is drawn at -10.
                top = Math.min(top, child.getTop() - header.getHeight());
                break;
            }
        }

        // Save and restore keep the translation from reaching later drawing on the canvas.
        c.save();
        c.translate(parent.getPaddingLeft(), top);
        header.draw(c);
        c.restore();
    }

    private boolean isPinned(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
        PinnedHeaderCreator creator = mCreators.get(adapter.getItemViewType(position));
        // The creator decides per position, so an item of a registered type may still not be
        // pinned.
        return creator != null && creator.create(parent, position);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, RecyclerView.Adapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // One holder is reused while the adapter and view type stay the same; otherwise a new
        // holder is created.
        if (mHeaderHolder == null || mAdapter != adapter || mHeaderHolder.getItemViewType() != type) {
            mAdapter = adapter;
            mHeaderHolder = adapter.createViewHolder(parent, type);
        }
        // Bound on every draw, so the header follows changes of the item's data.
        adapter.bindViewHolder(mHeaderHolder, position);

        // Measure and lay out the header to the list's width.
        View header = mHeaderHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A fixed layout height is used exactly; otherwise the header wraps, capped at the list's
        // height.
        int heightSpec = (lp != null && lp.height > 0)
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
