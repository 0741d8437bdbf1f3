/*
 * Exercises the order photo gallery shown by both RoEdit and RoView, and GalleryAdapter's handling
 * of image loads that finish out of order. The first test gives an order three empty JPEG files in
 * its storage folder. For each screen it opens the first card through a FileProvider view intent,
 * then deletes it through the long-press action mode and its confirm dialog, so RoEdit starts with
 * three files and RoView with two. The second test swaps the ImageLoader singleton for one whose
 * loads wait in a list until the test runs them.
 */
package com.Ralnoza.RepairOrderManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Taps the first card, checks the viewer intent, then deletes that file from the action mode.
    private void openAndDeleteFirst(Activity activity, File folder, int filesShown) throws InterruptedException {
        RecyclerView gallery = activity.findViewById(R.id.rogallery);
        // RoView reads its order on a loader thread that posts back to the main looper.
        for (int tries = 0; tries < 100 && gallery.getAdapter().getItemCount() != filesShown; tries++) {
            // Polls up to 100 times with 20 ms sleeps, about two seconds, idling the looper each
            // time so posted results reach the adapter; the assert below reports a timeout.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(filesShown, gallery.getAdapter().getItemCount());

        gallery.getChildAt(0).findViewById(R.id.item_image).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.Ralnoza.RepairOrderManager.fileprovider", open.getData().getAuthority());
        assertEquals("image/jpeg", open.getType());
        // The file name is taken from the URI's last path segment so its removal can be checked on
        // disk afterwards.
        File shown = new File(folder, open.getData().getLastPathSegment());

        // A long press starts the selection action mode; idling lets its context bar inflate
        // before the delete item is looked up in it.
        gallery.getChildAt(0).findViewById(R.id.item_image).performLongClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_deletepic), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shown.exists());
        // One card fewer shows the adapter was refreshed after the file went, without reopening
        // the screen.
        assertEquals(filesShown - 1, gallery.getAdapter().getItemCount());
    }

    @Test
    public void bothGalleriesShowOpenAndDeleteTheOrdersFiles() throws IOException, InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues values = new ContentValues();
        values.put("ronumber", "1001");
        Uri uri = app.getContentResolver().insert(RepairOrderContract.RepairOrders.contentUri, values);
        File folder = new File(RoStorageHelper.getRoDirectory(app, "1001"));
        for (String name : new String[]{"1001_1.jpg", "1001_2.jpg", "1001_3.jpg"}) {
            // Zero-byte files are enough here: the gallery is checked for counts, view intents and
            // deletion, not for image content.
            new FileOutputStream(new File(folder, name)).close();
        }

        openAndDeleteFirst(Robolectric.buildActivity(RoEdit.class, new Intent(Intent.ACTION_EDIT, uri)).setup().get(), folder, 3);
        // RoView sees two files because RoEdit's pass already deleted one from the same folder.
        openAndDeleteFirst(Robolectric.buildActivity(RoView.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get(), folder, 2);
    }

    @Test
    public void aReboundCardKeepsItsNewFileWhenTheOldLoadEndsLast() throws IOException, InterruptedException {
        // Loads wait here until the test runs them, in the order it chooses.
        List<Runnable> loads = new CopyOnWriteArrayList<>();
        Executor queue = loads::add;
        // The loader is a process-wide singleton, so any earlier setup is destroyed before one
        // with the queuing executor is installed; the finally block destroys it again for later
        // tests.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app).taskExecutor(queue).build());
        try {
            File[] files = {new File(app.getFilesDir(), "old.png"), new File(app.getFilesDir(), "new.png")};
            for (int i = 0; i < 2; i++) {
                FileOutputStream out = new FileOutputStream(files[i]);
                // Widths are 10 + 10 * i, so the old image is 10 pixels wide and the new one 20,
                // letting the final drawable tell which load won.
                Bitmap.createBitmap(10 + 10 * i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            GalleryAdapter adapter = new GalleryAdapter();
            adapter.replaceFiles(files);
            GalleryAdapter.ImageViewHolder holder = adapter.createImageViewHolder(new FrameLayout(app), 0);
            // Bound to the old file, then recycled for the new one before either load ran.
            for (int i = 0; i < 2; i++) {
                adapter.bindItem(holder, i);
                // Waits up to about two seconds for the i-th load to be queued, so index 0 holds
                // the old load and index 1 the new one.
                for (int tries = 0; tries < 100 && loads.size() <= i; tries++) {
                    Thread.sleep(20);
                }
            }
            // The new load runs first and the stale one last; the holder must still show the
            // 20-pixel-wide image afterwards.
            loads.get(1).run();
            ShadowLooper.idleMainLooper();
            loads.get(0).run();
            ShadowLooper.idleMainLooper();
            ImageView image = holder.getImage();
            assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            ImageLoader.getInstance().destroy();
        }
    }
}
