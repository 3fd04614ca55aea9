/*
 * Pulls image metadata through Tika into an ImageExt and stores its JSON map as the ext of the
 * inherited file record, whose type the constructor sets to IMAGE. After parsing, handle runs
 * three helpers that each set one field from the shared container: the capture date, the width and
 * height, and the latitude and longitude. No helper reads what another wrote. A read error is
 * rethrown wrapped in FileProcessorException; SAX and Tika errors are passed to the inherited
 * exception helper.
 */
package com.landabex.bezeq.cloud.library.fileprocessors.processors;

import com.google.common.collect.Lists;
import com.landabex.bezeq.cloud.entities.file.ext.ImageExt;
import com.landabex.bezeq.cloud.library.fileprocessors.FileContainer;
import com.landabex.bezeq.cloud.library.fileprocessors.FileProcessorException;
import com.landabex.bezeq.cloud.library.fileprocessors.FileRxProcessor;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Geographic;
import org.apache.tika.metadata.TIFF;
import org.xml.sax.SAXException;

public class ImageRxProcessor extends FileRxProcessor {

    public ImageRxProcessor() {
        this.file.setType("IMAGE");
    }

    @Override
    public void handle(File f) throws FileProcessorException {
        FileContainer container = new FileContainer();
        try {
            container.parse(f);
            ImageExt ext = new ImageExt();

            getCreationTime(container, ext);
            handleDimensions(container, ext);
            getLocation(container, ext);

            JsonObject object = JsonObject.mapFrom(ext);
            this.file.setExt(object.getMap());
        } catch (IOException e) {
            // Only IO errors leave handle as a FileProcessorException; the other two kinds are
            // routed through the helper below.
            throw new FileProcessorException(e);
        } catch (SAXException e) {
            exception("handle::SAXException:", e);
        } catch (TikaException e) {
            exception("handle::TikaException:", e);
        }
    }

    /**
     * Stores the TIFF original date as epoch milliseconds. If that tag is absent, the current time
     * is used, so an undated image gets its processing time as its capture date.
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
     * A missing width or length tag keeps 0. The list is ordered width first, then height, so an
     * image tagged only with width 800 stores [800, 0].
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

    /**
     * Absent tags stay 0.0, and the stored order is latitude, then longitude.
     */
    private void getLocation(FileContainer container, ImageExt ext) {
        double lat = 0.0;
        double lon = 0.0;

        if (container.getMetadata().get(Geographic.LATITUDE) != null) {
            final String strLat = container.getMetadata().get(Geographic.LATITUDE);
            // Non-numeric text makes parseDouble throw NumberFormatException, which escapes handle
            // because no catch block covers it.
            lat = Double.parseDouble(strLat);
        }
        if (container.getMetadata().get(Geographic.LONGITUDE) != null) {
            final String strLong = container.getMetadata().get(Geographic.LONGITUDE);
            lon = Double.parseDouble(strLong);
        }
        ext.setLocation(Lists.newArrayList(lat, lon));
    }
}
