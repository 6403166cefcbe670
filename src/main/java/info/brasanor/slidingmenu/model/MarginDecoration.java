/*
 * Adds the same inset on all four sides of every RecyclerView item, computed once from the screen
 * density.
 */
package info.brasanor.slidingmenu.model;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The same margin around every tile of a grid.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {
    private int margin;

    public MarginDecoration(Context context) {
        // Six density-independent pixels converted to screen pixels and truncated: density 1.5
        // gives 9, density 2.0 gives 12.
        margin = (int) (6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(margin, margin, margin, margin);
    }
}
