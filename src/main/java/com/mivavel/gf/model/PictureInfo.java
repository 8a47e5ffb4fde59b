/*
 * Pairs the thumbnail shown in the picture grid with the file path that is later uploaded.
 */
package com.mivavel.gf.model;

import android.graphics.Bitmap;

/**
 * A picked picture: its thumbnail for the grid and its file path for the upload. The bitmap
 * may be null when no thumbnail could be read.
 */
public class PictureInfo {

    /**
     * The thumbnail is only for display; the upload reads the file at path, so a null bitmap does
     * not stop the upload.
     */
    private Bitmap bitmap;
    private String path;

    public PictureInfo(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    public PictureInfo() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
