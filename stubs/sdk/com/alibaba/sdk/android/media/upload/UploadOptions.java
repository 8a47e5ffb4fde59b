// Stand-in for the media SDK's UploadOptions (where MediaService.upload stores a file).
package com.alibaba.sdk.android.media.upload;

/**
 * Either field left unset stays null, so MediaService falls back to the namespace folder and the
 * original file name.
 */
public class UploadOptions {
    private final String dir;
    private final String alias;

    private UploadOptions(Builder builder) {
        this.dir = builder.dir;
        this.alias = builder.alias;
    }

    public String getDir() {
        return dir;
    }

    public String getAlias() {
        return alias;
    }

    public static class Builder {
        private String dir;
        private String alias;

        public Builder dir(String dir) {
            this.dir = dir;
            return this;
        }

        public Builder aliases(String alias) {
            this.alias = alias;
            return this;
        }

        public UploadOptions build() {
            return new UploadOptions(this);
        }
    }
}
