/*
 * Shows a list of screenshot URLs as zoomable PhotoView rows, each with a "(n of total)" label and
 * a button that opens ScreenshotFullScreenActivity with that row's URL. Every image goes through
 * one Picasso instance, which the constructor builds over an OkHttp3Downloader disk cache when the
 * caller passes none. Binding first asks for a cache-only load, and on failure repeats the request
 * with the network allowed. The URL list is the caller's own list, read on every bind and count,
 * so changes to it show only after a notify call.
 */
package com.solvilix.android.pbgaccountsstorepas.Adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.solvilix.android.pbgaccountsstorepas.R;
import com.solvilix.android.pbgaccountsstorepas.ScreenshotFullScreenActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ScreenshotsCarouselAdapter extends RecyclerView.Adapter<ScreenshotsCarouselAdapter.CarouselViewHolder> {
    /**
     * Widened from int to long and used as the disk cache's maximum size in bytes, 2147483647,
     * which is about 2 GiB.
     */
    public static final long PICASSO_DISK_CACHE_SIZE = Integer.MAX_VALUE;

    public Context mContext;
    public List<String> screenshotsUrls;

    /**
     * The constructor fills this and the next field with defaults when they are passed as null.
     */
    public OkHttp3Downloader downloader;
    public Picasso picasso;

    /**
     * Looks up the three child views once per inflated row so that rebinding does not search the
     * layout again.
     */
    public static class CarouselViewHolder extends RecyclerView.ViewHolder {

        public PhotoView carouselScreenshot;
        public ImageView fullScreenBtn;
        public TextView carouselScreenshotNumber;

        public CarouselViewHolder(@NonNull View itemView) {
            super(itemView);

            carouselScreenshot = itemView.findViewById(R.id.carousel_item_screenshot_img);
            fullScreenBtn = itemView.findViewById(R.id.full_screen_btn);
            carouselScreenshotNumber = itemView.findViewById(R.id.carousel_screenshot_num);
        }
    }

    public ScreenshotsCarouselAdapter(Context mContext, List<String> screenshotsUrls, OkHttp3Downloader downloader, Picasso picasso) {
        this.mContext = mContext;
        this.screenshotsUrls = screenshotsUrls;

        this.downloader = downloader;
        this.picasso = picasso;

        // Initialize Picasso for offline caching of images when none was passed in
        if (this.downloader == null) {
            this.downloader = new OkHttp3Downloader(mContext, PICASSO_DISK_CACHE_SIZE);
        }
        if (this.picasso == null) {
            // indicatorsEnabled(true) makes Picasso draw its coloured corner marker, which shows
            // whether an image came from memory, disk or network.
            this.picasso = new Picasso.Builder(mContext).downloader(this.downloader).indicatorsEnabled(true).build();
        }
    }


    @NonNull
    @Override
    public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.carousel_screenshot_item, parent, false);
        return new CarouselViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {
        // A null or empty URL skips loading and clears the image a recycled holder may still show;
        // the number and the full-screen button are still bound.
        if (!TextUtils.isEmpty(screenshotsUrls.get(position))) {
            // Try the cached image first and fall back to the network when it is not cached
            picasso.load(screenshotsUrls.get(position)).placeholder(R.drawable.pas_sara).networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.carouselScreenshot, new Callback() {
                        // Nothing more is needed here; the cached image is already in the view.
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            // Reached on a cache miss under the OFFLINE policy. This request
                            // carries no policy, so it may download the image, which the
                            // downloader can then keep on disk for later binds.
                            picasso.load(screenshotsUrls.get(position)).placeholder(R.drawable.pas_sara).into(holder.carouselScreenshot);
                        }
                    });
        } else {
            // Cancelling first stops a load still pending from this view's earlier binding from
            // landing after the image is cleared.
            picasso.cancelRequest(holder.carouselScreenshot);
            holder.carouselScreenshot.setImageDrawable(null);
        }

        // Set the number located on the bottom part of the carousel item image
        String carouselScreenshotNumberText = "(" + (position + 1) + " of " + screenshotsUrls.size() + ")";
        holder.carouselScreenshotNumber.setText(carouselScreenshotNumberText);

        // The lambda captures the position of this bind and reads the URL from the list only when
        // the button is clicked.
        holder.fullScreenBtn.setOnClickListener(v -> {
            Intent i = new Intent(mContext, ScreenshotFullScreenActivity.class);
            // "fullScreenshotUrl" is the extra key under which the URL is passed to the
            // full-screen activity.
            i.putExtra("fullScreenshotUrl", screenshotsUrls.get(position));
            mContext.startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        return screenshotsUrls.size();
    }

}
