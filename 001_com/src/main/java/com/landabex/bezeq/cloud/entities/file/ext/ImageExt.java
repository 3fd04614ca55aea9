/*
 * Mutable bean of image metadata: capture time, places, a location as a list of doubles, a
 * thumbnail string and dimensions. Every field starts non-null except thumbnail, setters return
 * this for chaining, and VideoExt extends it.
 */
package com.landabex.bezeq.cloud.entities.file.ext;

import com.google.common.collect.Lists;

import java.util.List;

public class ImageExt {

    private long captureDate = 0L;
    private List<String> places = Lists.newArrayList();
    private List<Double> location = Lists.newArrayList();
    private String thumbnail = null;
    /**
     * Starts as the two-element list [0, 0], so indexes 0 and 1 can be read before any real
     * dimensions are set.
     */
    private List<Integer> dimensions = Lists.newArrayList(0, 0);

    public ImageExt() {
    }

    public long getCaptureDate() {
        return captureDate;
    }

    public ImageExt setCaptureDate(long captureDate) {
        this.captureDate = captureDate;
        return this;
    }

    public List<String> getPlaces() {
        return places;
    }

    /**
     * Stores the given list itself, so a null argument replaces the empty default with null.
     */
    public ImageExt setPlaces(List<String> places) {
        this.places = places;
        return this;
    }

    public List<Double> getLocation() {
        return location;
    }

    public ImageExt setLocation(List<Double> location) {
        this.location = location;
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ImageExt setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public List<Integer> getDimensions() {
        return dimensions;
    }

    public ImageExt setDimensions(List<Integer> dimensions) {
        this.dimensions = dimensions;
        return this;
    }
}
