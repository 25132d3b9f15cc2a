/*
 * Supplies a ViewPager with four fixed slides, each inflated from slider_layout and showing one
 * drawable from images, in array order. The pager calls getCount for the page total and
 * instantiateItem to build and attach a page. It then uses isViewFromObject to match the returned
 * key back to that page and destroyItem to detach it.
 */
package com.solvilix.android.pbgaccountsstorepas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

public class ViewPagerAdapter extends PagerAdapter {

    /**
     * position indexes this array, so its order is the slide order and its length is the page
     * count.
     */
    int [] images = {
            R.drawable.welcome_image,
            R.drawable.sara,
            R.drawable.money_wallpaper_1,
            R.drawable.dive_welcome
    };

    Context context;

    public ViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching and then added once explicitly, and that same
        // view is returned as the page's key.
        View view = inflater.inflate(R.layout.slider_layout, container,false);
        final ImageView imageView = view.findViewById(R.id.slideImage);
        imageView.setImageResource(images[position]);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout)object);
    }
}
