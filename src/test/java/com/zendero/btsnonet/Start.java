/*
 * Drives the app's activity through two full launch-to-destroy cycles on one Host, waiting each
 * time until tracks are loaded and PlaylistManager reports no save or expansion in progress, then
 * prints the title, playlist status and each visible grid row.
 */
package com.zendero.btsnonet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, the host here (README: mvn -q test -Dtest=Start), twice: the
 * first start expands and saves the app's playlist, the second loads it. Host delivers the
 * services the app starts. Prints what the screen lists and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // One Host serves both runs, so the second launch finds whatever the first left behind.
        Host host = new Host();
        for (int run = 1; run <= 2; run++) {
            ActivityController<AudioPlayerActivity> controller = host.launch();
            AudioPlayerActivity activity = controller.get();
            // Tracks alone are not enough: the playlist could still be saving or expanding, and
            // the status printed below would then be mid-change.
            host.runUntil(() -> !activity.tracks.isEmpty() && !PlaylistManager.isSavingOrExpanding(activity));
            // 100 ms of main-looper time lets posted UI work such as grid layout run, so the rows
            // printed below exist.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("Start " + run + ": " + activity.getSupportActionBar().getTitle()
                    + " (playlist " + PlaylistManager.readStatus(activity) + ")");
            RecyclerView grid = activity.grid;
            System.out.println("Grid of " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns:");
            // Only attached children are listed, that is the rows laid out on screen, not every
            // track.
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each child is cast to TextView, so a grid item of any other view type throws
                // ClassCastException here.
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
            if (run == 2) {
                View screen = activity.getWindow().getDecorView();
                // Bitmap.createBitmap throws if the decor view's width or height is zero, so the
                // window must already be laid out.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // The path is relative to the working directory; if target does not exist there,
                // the stream throws FileNotFoundException.
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: target/start.png");
            }
            // Run 1's activity is torn down fully before run 2 launches, so the second start is a
            // fresh activity.
            controller.pause().stop().destroy();
        }
    }
}
