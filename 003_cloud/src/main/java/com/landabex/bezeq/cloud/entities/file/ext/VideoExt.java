package com.landabex.bezeq.cloud.entities.file.ext;

public class VideoExt extends ImageExt {
    private String preview = null;
    /**
     * Duration is kept as text, and a new instance reports "00:00:00" until setDuration is called.
     */
    private String duration = "00:00:00";

    public VideoExt() {
        super();
    }

    public String getPreview() {
        return this.preview;
    }

    /**
     * The setters return this so calls can be chained.
     */
    public VideoExt setPreview(String preview) {
        this.preview = preview;
        return this;
    }

    public String getDuration() {
        return this.duration;
    }

    public VideoExt setDuration(String duration) {
        this.duration = duration;
        return this;
    }
}
