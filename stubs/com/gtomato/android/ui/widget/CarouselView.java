// Stand-in for gtomato CarouselView, for this app's build and tests: a RecyclerView laying its items side by side; transformer and flags are only kept.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CarouselView extends RecyclerView {
    /** Common type of the transformers; this stand-in never applies them. */
    public interface ViewTransformer {
    }

    private ViewTransformer transformer;
    private boolean infinite;
    private boolean scrollingAlignToViews;

    public CarouselView(Context context) {
        super(context);
        init(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setTransformer(ViewTransformer transformer) {
        this.transformer = transformer;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public void setScrollingAlignToViews(boolean scrollingAlignToViews) {
        this.scrollingAlignToViews = scrollingAlignToViews;
    }
}
