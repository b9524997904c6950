// Stand-in for Play Services Vision's Frame (com.google.android.gms:play-services-vision), which is not
// served here: an image for a Detector, either a Bitmap (a picked picture) or camera bytes in NV21
// (android.graphics.ImageFormat.NV21; the first width*height bytes are the grey image).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata metadata;

    private final Bitmap bitmap;

    private final ByteBuffer data;

    private Frame(Metadata metadata, Bitmap bitmap, ByteBuffer data) {
        this.metadata = metadata;
        this.bitmap = bitmap;
        this.data = data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Builder {

        private Bitmap bitmap;

        private ByteBuffer data;

        private int width;

        private int height;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.data = null;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            return this;
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            this.data = data;
            this.bitmap = null;
            this.width = width;
            this.height = height;
            return this;
        }

        public Frame build() {
            if (bitmap == null && data == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return new Frame(new Metadata(width, height), bitmap, data);
        }
    }

    public static class Metadata {

        private final int width;

        private final int height;

        Metadata(int width, int height) {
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
}
