/*
 * Reads audio tags from a file with Tika and stores them as the ext map of the inherited file
 * record, which the constructor types as AUDIO. handle parses the file into a FileContainer,
 * copies the duration and seven text tags into a MusicExt, then turns that bean into a JSON map.
 * IO, SAX and Tika failures go to the inherited exception helper and are not rethrown from handle.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.landabex.bezeq.cloud.entities.file.ext.MusicExt;
import com.landabex.bezeq.cloud.library.fileprocessors.FileContainer;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.metadata.XMPDM;
import org.xml.sax.SAXException;

public class AudioProcessor extends FileProcessor {

    public AudioProcessor() {
        this.file.setType("AUDIO");
    }

    public void parseMetadata(FileContainer container) {

    }

    @Override
    public void handle(File f) throws FileProcessorException {
        // A new container is built on every call, so each handle reads only the metadata of the
        // file it was given.
        FileContainer container = new FileContainer();
        try {
            container.parse(f);
            MusicExt ext = new MusicExt();

            String durationText = container.getMetadata().get(XMPDM.DURATION);
            // A missing or empty duration tag stores 0 instead of leaving the field unset.
            if (durationText != null && !durationText.equals("")) {
                // The text is parsed as a double, divided by 1000 and truncated by the long cast,
                // so 215432.7 gives 215.4327 and stores 215. Non-numeric text throws
                // NumberFormatException, which none of the catch blocks handle.
                double dDuration = Double.valueOf(durationText);
                long duration = (long) (dDuration / 1000);
                ext.setDuration(duration);
            }
            else ext.setDuration(0L);
            ext.setCreator(container.getMetadata().get(TikaCoreProperties.CREATOR));
            ext.setArtist(container.getMetadata().get(XMPDM.ARTIST));
            // Author is read from the same artist tag as the line above, so both fields always
            // hold the same value.
            ext.setAuthor(container.getMetadata().get(XMPDM.ARTIST));
            ext.setAlbum(container.getMetadata().get(XMPDM.ALBUM));
            ext.setGenre(container.getMetadata().get(XMPDM.GENRE));
            // The release date tag is stored as its raw text; no year is pulled out of it.
            ext.setReleaseYear(container.getMetadata().get(XMPDM.RELEASE_DATE));
            ext.setTrackNumber(container.getMetadata().get(XMPDM.TRACK_NUMBER));
            ext.setTitle(container.getMetadata().get(TikaCoreProperties.TITLE));

            // Vert.x maps the bean's properties to JSON keys, and getMap hands the resulting map
            // to the file record.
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
}
