/*
 * Extends ImageExt with a preview string and a long duration, so a video carries every image field
 * too. Its own setters return VideoExt, while inherited ones return ImageExt.
 */
package com.landabex.bezeq.cloud.entities.file.ext;

public class VideoExt extends ImageExt {

    private String preview = null;
    private long duration = 0L;

    public VideoExt() {}

    public String getPreview() {
        return preview;
    }

    public VideoExt setPreview(String preview) {
        this.preview = preview;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public VideoExt setDuration(long duration) {
        this.duration = duration;
        return this;
    }
}
