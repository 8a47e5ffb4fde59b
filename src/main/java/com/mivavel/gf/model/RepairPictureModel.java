/*
 * Carries the picture urls and the note sent when the master arrives and when the job is finished.
 */
package com.mivavel.gf.model;

import java.util.List;

/**
 * Request body of the arrive and finish calls: the uploaded picture urls and the note.
 */
public class RepairPictureModel {

    /**
     * These are urls of pictures that were already uploaded, not local paths, so the uploads have
     * to finish before this body is built.
     */
    private List<String> imgURLs;
    private String note;

    public RepairPictureModel(List<String> imgURLs, String note) {
        this.imgURLs = imgURLs;
        this.note = note;
    }

    public RepairPictureModel() {
    }

    public List<String> getImgURLs() {
        return imgURLs;
    }

    public void setImgURLs(List<String> imgURLs) {
        this.imgURLs = imgURLs;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
