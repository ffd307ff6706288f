package za.co.tornerix.juicer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Custom ListView for nested ScrollViews.
 * ListViews in ScrollView layouts do not display according to the number items in the ListView, but only
 * displays a single item and has no scrolling functionality. This view sizes its height to show
 * up to a fixed number of items.
 */

public class MyListView extends ListView {

    private int oldCount = 0;
    private int maxItems = 6;
    private ViewGroup.LayoutParams params;

    /**
     * Create a MyListView object and manipulate the ListViews' height.
     *
     * @param context       The view.
     * @param attrs         View attributes.
     */
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * onDraw.
     * When the item count changes, adjust the height of the view to fit the items.
     *
     * @param canvas        The canvas element for drawing.
     */
    @Override
    protected void onDraw(Canvas canvas)  {
        // The height is recomputed only when the item count changes. Each row counts as the first
        // child's height plus one pixel. With 40 px rows, 3 items give 123 px, and 10 items cap at
        // 6 × 41 = 246 px. With no child laid out yet, each row counts as 1 px, and the height is
        // computed again on the next draw, once a row is laid out.
        if (getCount() != oldCount) {
            int height = 1;
            if (getChildCount() > 0)
                height += getChildAt(0).getHeight();
            oldCount = getChildCount() > 0 || getCount() == 0 ? getCount() : -1;
            params = getLayoutParams();

            if (getCount() >= maxItems) {
                params.height = (height * maxItems);
            } else {
                params.height = (getCount() * height);
            }
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
