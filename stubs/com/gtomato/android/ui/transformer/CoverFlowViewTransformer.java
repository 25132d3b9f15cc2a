// Stand-in for gtomato CoverFlowViewTransformer, for this app's build and tests: a plain marker passed to CarouselView.setTransformer.
package com.gtomato.android.ui.transformer;

import com.gtomato.android.ui.widget.CarouselView;

public class CoverFlowViewTransformer implements CarouselView.ViewTransformer {
}
