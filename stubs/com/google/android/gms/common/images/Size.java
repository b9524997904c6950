// Stand-in for com.google.android.gms.common.images.Size (Play Services), which is not in the served
// play-services-basement: a width and a height (the camera preview size).
package com.google.android.gms.common.images;

public class Size {

    private final int width;

    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
