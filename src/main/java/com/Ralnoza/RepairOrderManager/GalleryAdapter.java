/*
 * Shows a list of image files as cards in a RecyclerView and reports taps on them by file Uri.
 * replaceFiles swaps the backing list and redraws it. onCreateViewHolder inflates a card and gives
 * the new holder whatever listener is set at that moment, and onBindViewHolder hands the holder
 * its file's Uri. The holder loads a 160dp-square bitmap through the Universal Image Loader
 * singleton and passes clicks and long clicks, with that Uri, to the listener. setListener
 * therefore affects only holders created after it is called.
 */
package com.Ralnoza.RepairOrderManager;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class GalleryAdapter extends RecyclerView.Adapter
{
    /**
     * Backing list, never null; replaceFiles clears and refills this same list.
     */
    private List<File> files;
    /**
     * May stay null, in which case taps are ignored; it is read only when a holder is created.
     */
    private GalleryItemListener listener;

    GalleryAdapter()
    {
        this.files = new ArrayList<>();
    }

    // Return the size of your itemsList (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return files.size();
    }

    // Create new views (invoked by the layout manager)
    public ImageViewHolder createImageViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate the custom layout
        CardView v = (CardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.gallerycard, parent, false);
        // Return a new holder instance
        return new ImageViewHolder(v, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is ignored, so every row is an ImageViewHolder, which bindItem relies on.
        return createImageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only builds ImageViewHolder instances.
        bindItem((ImageViewHolder)holder, position);
    }

    public void setListener(GalleryItemListener listener)
    {
        this.listener = listener;
    }

    public void bindItem(ImageViewHolder theHolder, int position)
    {
        // position must lie within files; the file becomes a file: Uri that the holder keeps for
        // loading and for clicks.
        theHolder.loadImage(Uri.fromFile(files.get(position)));
    }

    void replaceFiles(File[] files)
    {
        // A null or empty array leaves the gallery empty; otherwise the array's elements are
        // copied into the list, and notifyDataSetChanged rebinds every visible row.
        this.files.clear();
        if((files != null) && (files.length != 0))
        {
            this.files.addAll(Arrays.asList(files));
        }
        notifyDataSetChanged(); // Refresh the gallery
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Uri of the file this holder was last bound to; null until loadImage runs, so a tap
         * before that reports null.
         */
        private Uri uri;
        private GalleryItemListener listener;
        private ImageView image;

        ImageViewHolder(View v, GalleryItemListener l)
        {
            super(v);
            listener = l;
            image = (ImageView)v.findViewById(R.id.item_image);
            // Taps are taken on the image view, not on the whole card.
            image.setOnClickListener(this);
            image.setOnLongClickListener(this);
        }

        void loadImage(Uri u)
        {
            // Stored before the load starts so the completion check compares against the newest
            // binding.
            uri = u;

            AppLog.init(image.getContext());

            // Get singleton instance
            ImageLoader imageLoader = ImageLoader.getInstance();

            // 160dp converted to pixels
            int size = (int)(getImage().getContext().getResources().getDisplayMetrics().density * 160.0f + 0.5f);
            // The +0.5 rounds to the nearest pixel: at density 2.0 the sum is 2.0 * 160 + 0.5 =
            // 320.5, the cast gives 320, and the target is 320 x 320.
            ImageSize targetSize = new ImageSize(size, size);

            // Load image, decode it to Bitmap and return Bitmap to callback
            imageLoader.loadImage(uri.toString(), targetSize, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // A recycled holder may already show another file; a late load is dropped.
                    if(imageUri.equals(uri.toString()))
                    {
                        getImage().setImageBitmap(loadedImage);
                    }
                }
            });
        }

        @Override
        public void onClick(View v)
        {
            if(listener != null)
            {
                listener.onItemClick(uri);
            }
        }

        @Override
        public boolean onLongClick(View v)
        {
            boolean result = false;
            if(listener != null)
            {
                // The view is marked selected before the listener answers and stays selected even
                // if the listener returns false.
                v.setSelected(true);
                result = listener.onItemLongClick(uri);
            }
            // Without a listener this stays false, so the long press is not reported as handled.
            return result;
        }

        ImageView getImage()
        {
            return image;
        }
    }

    /**
     * Receives the Uri of the touched image; onItemLongClick returns whether the long press was
     * consumed.
     */
    public interface GalleryItemListener
    {
        void onItemClick(Uri uri);
        boolean onItemLongClick(Uri uri);
    }
}
