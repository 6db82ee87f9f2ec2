/*
 * Stores JSON arrays as UTF-8 text and drawables as PNG files, each under its key as a file name
 * in one cache subdirectory; a failed write leaves the entry absent, and a failed read returns
 * null.
 */
package com.ixlenia.fishvpn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A cache of values kept in files, one per key, under the app's cache directory.
 */
public class ACache {
    private final Context context;
    private final File dir;

    private ACache(Context context) {
        this.context = context.getApplicationContext();
        dir = new File(context.getCacheDir(), "ACache");
        // Each get builds a new instance and makes sure the directory exists; instances share only
        // the files.
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(context);
    }

    public void put(String key, JSONArray value) {
        try {
            // Writing the same key again replaces the earlier file.
            Files.write(new File(dir, key).toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // not cached
        }
    }

    /**
     * Null when nothing readable is cached under the key.
     */
    public JSONArray getAsJSONArray(String key) {
        try {
            return new JSONArray(new String(Files.readAllBytes(new File(dir, key).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Kept as a PNG picture of the drawable.
     */
    public void put(String key, Drawable value) {
        // Drawables without a size report -1, and createBitmap rejects sizes below 1, so each side
        // is at least one pixel.
        int width = Math.max(value.getIntrinsicWidth(), 1);
        int height = Math.max(value.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // draw paints only within the bounds, so they must match the bitmap or the picture is cut
        // off or misplaced.
        value.setBounds(0, 0, width, height);
        value.draw(canvas);
        try (OutputStream out = new FileOutputStream(new File(dir, key))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // not cached
        }
    }

    public Drawable getAsDrawable(String key) {
        // decodeFile returns null for a missing or undecodable file, which this passes on.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(dir, key).getPath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
