package com.mivarex.prescreen.quickstart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.mivarex.prescreen.App;
import com.mivarex.prescreen.contacts.LetterTileDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzScratchTileTest {
    @Test
    public void render() throws Exception {
        String[] names = {"Bob", "Alice", "Xavier", "Sam", "123", "Mary"};
        float[] scales = {1f, 0.7f, 0.35f};
        Bitmap b = Bitmap.createBitmap(120 * names.length, 120 * scales.length, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < scales.length; j++) {
                LetterTileDrawable d = new LetterTileDrawable(App.getApplication().getResources());
                d.setLetterAndColorFromContactDetails(names[i], "key" + i);
                d.setScale(scales[j]);
                d.setBounds(i * 120 + 10, j * 120 + 10, i * 120 + 110, j * 120 + 110);
                d.draw(c);
            }
        }
        try (FileOutputStream out = new FileOutputStream("/tmp/qsshots/tiles.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
