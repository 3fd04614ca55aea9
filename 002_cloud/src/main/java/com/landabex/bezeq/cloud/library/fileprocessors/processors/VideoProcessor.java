/*
 * Extracts video metadata with Tika the same way as for images: capture time, frame dimensions and
 * GPS position go into a VideoExt, stored as the ext map of the inherited file record typed VIDEO.
 * The helpers take ImageExt and handle passes a VideoExt, so VideoExt is a subtype of ImageExt,
 * and only fields declared for images are filled here. IOException is rethrown wrapped in
 * FileProcessorException; SAX and Tika failures go to the inherited exception helper.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.file.ext.ImageExt;
import com.landabex.bezeq.cloud.entities.file.ext.VideoExt;
import com.landabex.bezeq.cloud.library.fileprocessors.FileContainer;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessor;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Geographic;
import org.apache.tika.metadata.TIFF;
import org.xml.sax.SAXException;

public class VideoProcessor extends FileProcessor {

    public VideoProcessor() {
        this.file.setType("VIDEO");
    }

    @Override
    public void handle(File f) throws FileProcessorException {
        FileContainer container = new FileContainer();
        try {
            container.parse(f);
            // Built only after parse succeeds, so a parse failure never reaches setExt and the
            // record's ext stays as it was.
            VideoExt ext = new VideoExt();

            getCreationTime(container, ext);
            handleDimensions(container, ext);
            getLocation(container, ext);

            JsonObject object = JsonObject.mapFrom(ext);
            this.file.setExt(object.getMap());
        } catch (IOException e) {
            // Unlike the SAX and Tika cases below, a read failure propagates to the caller.
            throw new FileProcessorException(e);
        } catch (SAXException e) {
            exception("handle::SAXException:", e);
        } catch (TikaException e) {
            exception("handle::TikaException:", e);
        }
    }

    /**
     * Also reads the TIFF original-date tag. Without it, the current time becomes the capture
     * date, in epoch milliseconds.
     */
    protected void getCreationTime(FileContainer container, ImageExt ext) {
        Date date = container.getMetadata().getDate(TIFF.ORIGINAL_DATE);

        if (date != null) {
            ext.setCaptureDate(date.getTime());
        } else {
            Instant instant = Instant.now();
            date = Date.from(instant);

            ext.setCaptureDate(date.getTime());
        }
    }

    /**
     * Width and height read the TIFF width and length tags, each 0 when absent, giving for example
     * [1920, 0] when only width is tagged.
     */
    private void handleDimensions(FileContainer container, ImageExt ext) {
        int width = 0;
        int height = 0;
        if(container.getMetadata().get(TIFF.IMAGE_WIDTH) != null)
            width = container.getMetadata().getInt(TIFF.IMAGE_WIDTH);
        if(container.getMetadata().get(TIFF.IMAGE_LENGTH) != null)
            height = container.getMetadata().getInt(TIFF.IMAGE_LENGTH);

        ext.setDimensions(Lists.newArrayList(width, height));
    }

    private void getLocation(FileContainer container, ImageExt ext) {
        // Absent tags leave 0, and the order is latitude, then longitude. A non-numeric value
        // throws NumberFormatException.
        double lat = 0;
        double lon = 0;

        if (container.getMetadata().get(Geographic.LATITUDE) != null) {
            lat = Double.parseDouble(container.getMetadata().get(Geographic.LATITUDE));
        }
        if (container.getMetadata().get(Geographic.LONGITUDE) != null) {
            lon = Double.parseDouble(container.getMetadata().get(Geographic.LONGITUDE));
        }
        ext.setLocation(Lists.newArrayList(lat, lon));
    }
}
