package com.template.tmac.customApp.helpers;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * One falling particle of the particle wallpaper. MyWallpaper moves it down by speed pixels a
 * second and sideways by angle pixels a frame, and calls Restart once it has left the screen.
 */
public class Flake {

    /**
     * Scaled particle bitmaps by their source bitmap, shared by all flakes of one size.
     */
    public static HashMap<Bitmap, Bitmap> bitmapMap = new HashMap<>();

    public float x, y, speed, angle, rotation, rotationSpeed;
    public int width, height;
    public Bitmap bitmap;

    /**
     * A new flake at a random place on the screen.
     */
    public static Flake createFlake(int screenWidth, int screenHeight, Bitmap bitmap, int direction, int speed, int size, int density, float screenDensity) {
        Flake flake = new Flake();
        flake.Restart(screenWidth, screenHeight, direction, speed, size, bitmap, screenDensity);
        flake.y = (float) (Math.random() * screenHeight);
        return flake;
    }

    /**
     * Puts the flake back just above the top edge at a new random x. It is size dp wide, its
     * bitmap keeping its aspect ratio.
     */
    public void Restart(int screenWidth, int screenHeight, int direction, int speed, int size, Bitmap bitmap, float screenDensity) {
        width = Math.max(1, (int) (size * screenDensity));
        height = Math.max(1, width * bitmap.getHeight() / bitmap.getWidth());
        if (bitmapMap == null) bitmapMap = new HashMap<>();
        Bitmap scaled = bitmapMap.get(bitmap);
        if (scaled == null) {
            scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmapMap.put(bitmap, scaled);
        }
        this.bitmap = scaled;
        this.speed = speed * direction;
        x = (float) (Math.random() * screenWidth);
        y = -height;
        angle = (float) ((Math.random() - 0.5) * screenDensity);
        rotation = (float) (Math.random() * 360);
        rotationSpeed = (float) ((Math.random() - 0.5) * 90);
    }
}
