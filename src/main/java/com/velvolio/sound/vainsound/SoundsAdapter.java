/*
 * Supplies one square ImageView per sound entry to a draggable grid, treating each entry's
 * "identifier" as a drawable resource name. Icons are decoded through a resource URI, given
 * rounded corners, and kept in an in-memory LRU cache keyed by identifier so scrolling reuses
 * them. The adapter holds the caller's list itself, so drag reorders swap entries in that list and
 * getView reads the new order. Icon size starts at 72 dp and can be changed through the setter.
 */
package com.velvolio.sound.vainsound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * Adapter used for filling the dynamic grid with the sound icons.
 */
public class SoundsAdapter extends BaseDynamicGridAdapter {

    private Context mContext;
    private ArrayList<HashMap<String, String>> mElements;
    private LruCache<String, Bitmap> mMemoryCache;
    private int mIconSizePixels;

    // Constructor
    public SoundsAdapter(Context context, ArrayList<HashMap<String, String>> elems, int columnCount) {
        super(context, elems, columnCount);
        mContext = context;
        mElements = elems;

        // Setup cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        // Setup dpi data
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts 72 dp to pixels; density 2.0 gives 144 px, used as the view size and, halved,
        // as the corner radius.
        mIconSizePixels = (int) (72 * metrics.density);
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key rather than replacing it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Affects only later decodes and newly created views; cached bitmaps keep their old radius and
     * reused views keep their old layout size.
     */
    public void setIconSizePixels(int sizePixels) {
        mIconSizePixels = sizePixels;
    }

    public int getIconSizePixels() {
        return mIconSizePixels;
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    /**
     * We must override this and save the new order of userElements
     */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Swaps in the shared list so getView and getCount follow the new order, then lets the
        // base class reorder its own items.
        Collections.swap(mElements, originalPosition, newPosition);
        super.reorderItems(originalPosition, newPosition);
    }

    @Override
    public View getView(int i, View reuseView, ViewGroup viewGroup) {
        String imageName = mElements.get(i).get("identifier");
        int imageSize = mIconSizePixels;

        // Try to get image from cache.
        Bitmap imageBitmap = getBitmapFromMemCache(imageName);
        if (imageBitmap == null) {
            // Not present on cache, need to do IO and operations. (And cache it)
            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/drawable/" + imageName);
            try {
                InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
                Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream);
                // Corner radius is half the target size, e.g. 72 px for a 144 px icon.
                imageBitmap = ImageHelper.getRoundedCornerBitmap(decodedBitmap, imageSize / 2);
                addBitmapToMemoryCache(imageName, imageBitmap);
                inputStream.close();
            } catch (FileNotFoundException e) {
                // this should not happen
            } catch (IOException e) {
                // closing the stream failed; the icon is already cached
            }
        }

        // Imageview is expensive to instantiate.

        ImageView imageView;
        // Only new views get layout and scale settings; reused views keep the ones set when they
        // were created.
        if (reuseView == null) {
            imageView = new ImageView(viewGroup.getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setAdjustViewBounds(true);
            imageView.setBackgroundResource(0);
        } else {
            imageView = (ImageView) reuseView;
        }
        // Store the identifier on the view
        imageView.setTag(imageName);
        // A failed decode leaves imageBitmap null, so a reused view shows no image rather than its
        // previous icon.
        imageView.setImageBitmap(imageBitmap);
        return imageView;
    }

}
