/*
 * Extends Status with three strings for an uploaded image: a key, a relative path and a current
 * visit path. All three are plain fields with a getter and a setter each.
 */
package com.mivavel.gf.model;

public class UploadStatus extends Status {
    private String imageKey;
    private String relativePath;
    private String currentVisitPath;

    /**
     * Only the three path fields are set here; the inherited fields come from the Status no-arg
     * constructor.
     */
    public UploadStatus(String imageKey, String relativePath, String currentVisitPath) {
        this.imageKey = imageKey;
        this.relativePath = relativePath;
        this.currentVisitPath = currentVisitPath;
    }

    /**
     * Passes statusCode and statusInfo to Status first, then stores the three strings as given,
     * null included.
     */
    public UploadStatus(int statusCode, String statusInfo, String imageKey, String relativePath,
                        String currentVisitPath) {
        super(statusCode, statusInfo);
        this.imageKey = imageKey;
        this.relativePath = relativePath;
        this.currentVisitPath = currentVisitPath;
    }

    public UploadStatus() {
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getCurrentVisitPath() {
        return currentVisitPath;
    }

    public void setCurrentVisitPath(String currentVisitPath) {
        this.currentVisitPath = currentVisitPath;
    }
}
