/*
 * Plain bean of audio metadata: text fields plus a long duration. Text fields start null, while
 * trackNumber and releaseYear start as the string "-1" rather than a number. Most setters return
 * this for chaining, but setArtist and setDuration return void, so either one ends a chain.
 */
package com.landabex.bezeq.cloud.entities.file.ext;

public class MusicExt {

    private String author = null;
    private String creator = null;
    private String genre = null;
    private String album = null;
    private String title = null;
    /**
     * Held as the string "-1", not an int, so code treating it as a number must parse it first;
     * releaseYear below works the same way.
     */
    private String trackNumber = "-1";
    private String releaseYear = "-1";
    private String artist = null;
    /**
     * Starts at 0; this class fixes no unit for it.
     */
    private long duration = 0;

    public MusicExt(){

    }

    public String getArtist() {
        return artist;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in the middle of a chain.
     */
    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAuthor() {
        return author;
    }

    public MusicExt setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    public MusicExt setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public String getGenre() {
        return genre;
    }

    public MusicExt setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    public String getAlbum() {
        return album;
    }

    public MusicExt setAlbum(String album) {
        this.album = album;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MusicExt setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public MusicExt setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
        return this;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    public MusicExt setReleaseYear(String releaseYear) {
        this.releaseYear = releaseYear;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns void like setArtist, so it must be the last call in a chain.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
