/*
 * Runs the overlay once end to end and prints what it shows. A StubServer runs for the length of
 * the test, OverlayHost attaches and scrolls in at velocity 5000, and the window's decor view is
 * drawn to target/overlay.png.
 */
package com.mivarex.prescreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivarex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start: the launcher's part and no more. Starts the stand-in server, binds the overlay
 * service, attaches a window, scrolls the overlay in, prints what it shows and draws it to
 * target/overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayStartExample {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            OverlayHost host = new OverlayHost().attach().scrollIn(5000);
            // Three more seconds of looper time before anything is read.
            OverlayHost.idle(3000);
            System.out.println("overlay visible: " + host.viewManager().isVisible());
            // Prints the first and last callback and the count; calls.get(0) throws if the
            // launcher heard nothing.
            System.out.println("launcher heard: " + host.calls.get(0) + " ... "
                    + host.calls.get(host.calls.size() - 1) + " (" + host.calls.size() + " calls)");
            // The cards are the children of remote_views_container's parent, walked one by one.
            ViewGroup cards = (ViewGroup) host.container().findViewById(R.id.remote_views_container).getParent();
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                System.out.println("card " + card.getClass().getSimpleName() + ": "
                        + (card.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
            View decor = host.decor();
            // Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero width
            // or height, as a decor with no layout would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/overlay.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("drawn: " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } finally {
            // Stopped in finally, so a failing step above still stops the server.
            server.stop();
        }
    }
}
