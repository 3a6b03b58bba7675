/*
 * Renders emoji text to ARGB pixel arrays with an Android Paint and alpha-blends them into a
 * caller's packed RGB int buffer. Both measureWidth and blit go through raster, which looks up a
 * cache keyed by font size and text and rasterizes only on a miss, so a string that was measured
 * is already cached when it is drawn. The cache map and the shared paint each have their own lock.
 * The paint lock covers both the text-size change and the drawing, because the size is mutable
 * state on the single Paint.
 */
package org.alredor.android.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.alredor.core.graphics.emoji.EmojiGlyphBackend;

/** Android text rasterizer for emoji glyphs, with an LRU cache of rendered bitmaps. */
public final class AndroidEmojiGlyphBackend implements EmojiGlyphBackend {
    private static final int CACHE_MAX = 256;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Access-ordered LinkedHashMap: each get moves the entry to the tail, and removeEldestEntry
     * drops the least recently used entry once a put makes the size exceed CACHE_MAX.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<String, Cached>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
            return size() > CACHE_MAX;
        }
    };

    public AndroidEmojiGlyphBackend() {
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int measureWidth(String text, int fontSize) {
        Cached c = raster(text, fontSize);
        // Null or empty text yields no raster, so the width falls back to the font size with a
        // floor of 8 pixels, e.g. 8 for size 5.
        return c == null ? Math.max(8, fontSize) : c.width;
    }

    @Override
    public void blit(int[] pixels, int width, int height, int x, int baseline,
                     String text, int fontSize, int color) {
        Cached c = raster(text, fontSize);
        if (c == null || pixels == null) return;
        int topMargin = 2;
        // The bitmap bottom sits two pixels below the baseline; e.g. baseline 50 and height 30
        // give top row 22. Rows and columns that fall outside the target buffer are clipped one
        // pixel at a time.
        int ty = baseline - c.height + topMargin;
        for (int row = 0; row < c.height; row++) {
            int py = ty + row;
            if (py < 0 || py >= height) continue;
            for (int col = 0; col < c.width; col++) {
                int px = x + col;
                if (px < 0 || px >= width) continue;
                int argb = c.argb[row * c.width + col];
                int a = (argb >>> 24) & 0xff;
                // Nearly transparent antialias fringe (alpha below 16) is skipped and leaves the
                // destination pixel unchanged.
                if (a < 16) continue;
                int idx = py * width + px;
                int dst = pixels[idx];
                // Glyphs are rasterized in the Paint's black; those pixels take the requested colour.
                int src = (argb & 0xffffff) == 0 ? color : argb;
                int sr = (src >>> 16) & 0xff;
                int sg = (src >>> 8) & 0xff;
                int sb = src & 0xff;
                int inv = 255 - a;
                int dr = (dst >> 16) & 0xff;
                int dg = (dst >> 8) & 0xff;
                int db = dst & 0xff;
                // Straight alpha blend per channel; e.g. a=128 with source red 255 over black
                // gives (255*128 + 0*127)/255 = 128. The written pixel carries no alpha byte.
                int nr = (sr * a + dr * inv) / 255;
                int ng = (sg * a + dg * inv) / 255;
                int nb = (sb * a + db * inv) / 255;
                pixels[idx] = (nr << 16) | (ng << 8) | nb;
            }
        }
    }

    private Cached raster(String text, int fontSize) {
        if (text == null || text.isEmpty()) return null;
        String key = fontSize + ":" + text;
        synchronized (cache) {
            Cached existing = cache.get(key);
            if (existing != null) return existing;
        }
        synchronized (paint) {
            // Sizes below 10 are raised to 10. The bitmap has one pixel of padding on each side:
            // width is ceil(measured)+2 and height spans ascent to descent plus 2, so with ascent
            // -38 and descent 10 the height is 50 and the baseline row is 39.
            int size = Math.max(10, fontSize);
            paint.setTextSize(size);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int w = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 2);
            int h = Math.max(1, fm.descent - fm.ascent + 2);
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            int baseline = -fm.ascent + 1;
            canvas.drawText(text, 1, baseline, paint);
            int[] px = new int[w * h];
            // The pixels are copied out so the bitmap can be recycled at once; only the int array
            // is cached.
            bm.getPixels(px, 0, w, 0, 0, w, h);
            bm.recycle();
            Cached cached = new Cached(w, h, px);
            synchronized (cache) {
                cache.put(key, cached);
            }
            return cached;
        }
    }

    private static final class Cached {
        final int width;
        final int height;
        final int[] argb;

        Cached(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }
}
