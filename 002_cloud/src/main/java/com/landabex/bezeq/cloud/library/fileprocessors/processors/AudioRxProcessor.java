/*
 * Extracts audio tags with Tika into a MusicExt and stores its JSON map as the ext of the
 * inherited file record, typed AUDIO when constructed. handle parses the file through a
 * FileContainer, converts the duration, and passes every text tag through the inherited
 * ifEmptyOrNull before setting it. toMinutes is a separate formatter that turns a millisecond
 * string into clock-style text. SAX, IO and Tika failures are handed to the inherited exception
 * helper instead of being rethrown.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.landabex.bezeq.cloud.entities.file.ext.MusicExt;
import com.landabex.bezeq.cloud.library.fileprocessors.FileContainer;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessor;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.metadata.XMPDM;
import org.xml.sax.SAXException;

public class AudioRxProcessor extends FileRxProcessor {

    public AudioRxProcessor() {
        this.file.setType("AUDIO");
    }

    public void parseMetadata(FileContainer container) {

    }

    @Override
    public void handle(File f) throws FileProcessorException {
        FileContainer container = new FileContainer();
        try {
            container.parse(f);
            MusicExt ext = new MusicExt();

            String durationText = container.getMetadata().get(XMPDM.DURATION);
            if (durationText != null && !durationText.equals("")) {
                // The duration is parsed as a double, divided by 1000 and truncated, so "61999"
                // gives 61.999 and stores 61. Non-numeric text throws NumberFormatException past
                // the catch blocks.
                double dDuration = Double.valueOf(durationText);
                long duration = (long) (dDuration / 1000);
                ext.setDuration(duration);
            }
            else ext.setDuration(0L);
            ext.setCreator(ifEmptyOrNull(container.getMetadata().get(TikaCoreProperties.CREATOR)));
            ext.setArtist(ifEmptyOrNull(container.getMetadata().get(XMPDM.ARTIST)));
            // Author reads the artist tag, the same source as the artist field.
            ext.setAuthor(ifEmptyOrNull(container.getMetadata().get(XMPDM.ARTIST)));
            ext.setAlbum(ifEmptyOrNull(container.getMetadata().get(XMPDM.ALBUM)));
            ext.setGenre(ifEmptyOrNull(container.getMetadata().get(XMPDM.GENRE)));
            ext.setReleaseYear(ifEmptyOrNull(container.getMetadata().get(XMPDM.RELEASE_DATE)));
            ext.setTrackNumber(ifEmptyOrNull(container.getMetadata().get(XMPDM.TRACK_NUMBER)));
            ext.setTitle(ifEmptyOrNull(container.getMetadata().get(TikaCoreProperties.TITLE)));

            JsonObject object = JsonObject.mapFrom(ext);

            this.file.setExt(object.getMap());

        } catch (IOException e) {
            exception("handle::IOException:", e);
        } catch (SAXException e) {
            exception("handle::SAXException:", e);
        } catch (TikaException e) {
            exception("handle::TikaException:", e);
        }
    }

    /**
     * Each unit is truncated, then wrapped: seconds and minutes mod 60 and hours mod 24, so whole
     * days are dropped. "3725000" gives 3725 s, so 5 s, 62 min wraps to 2, and 1 h, printing
     * "01:02:05". "125000" has hour 0 and prints "02:05" without an hour part. 90000000 (25 h)
     * prints "01:00:00". A null or non-numeric string throws from Double.valueOf.
     */
    public String toMinutes (String timeInMilis) {
        double milis = Double.valueOf(timeInMilis);
        final long second = (long) (milis / 1000) % 60;
        final long minute = (long) (milis / (1000 * 60)) % 60;
        final long hour = (long) (milis / (1000 * 60 * 60)) % 24;
        return hour != 0 ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }
}
