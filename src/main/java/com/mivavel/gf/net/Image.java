/*
 * Describes one file for a multipart upload and works out the part's file name and content type
 * from the file path alone, without opening the file.
 */
package com.mivavel.gf.net;

import java.io.File;

/**
 * A file to send as one part of a multipart upload: where it is on disk and the form field it goes
 * under.
 */
public class Image {
    private String filePath;
    private String formName;

    /**
     * The path is not checked, so a missing file only shows up when the upload reads it.
     */
    public Image(String filePath, String formName) {
        this.filePath = filePath;
        this.formName = formName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * The last part of filePath, e.g. "a.jpg" for "/sdcard/gf/a.jpg".
     */
    public String getFileName() {
        return new File(filePath).getName();
    }

    /**
     * From the file's extension, case ignored: jpg and jpeg give image/jpeg, png gives image/png,
     * anything else application/octet-stream.
     */
    public String getContentType() {
        // Because the name is lowercased first, "A.JPG" and "b.PNG" match too. A name with no
        // extension, such as "photo", falls through to application/octet-stream.
        String name = getFileName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else {
            return "application/octet-stream";
        }
    }
}
