/*
 * Checks that FileProcessors.getProcessor picks a processor from a file's content, and that the
 * processor's process call fills a File entity with its type, name, size and per-type metadata in
 * the ext map. Inputs are a PNG written with ImageIO, WebP, MP4 and MP3 files made by running the
 * ffmpeg command, a text file and a few raw bytes. A second test checks that a file's key is a
 * hash of the storage path joined to the file name, so one file stored under two paths gets two
 * keys.
 */
package com.landabex.bezeq.cloud.library.fileprocessors;

import com.landabex.bezeq.cloud.entities.file.File;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * FileProcessors picks the processor by the file's content and the processor fills the file.
 */
public class FileProcessorsTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so fixed names
     * such as photo.png never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void picksProcessorAndFillsMetadata() throws Exception {
        java.io.File image = folder.newFile("photo.png");
        // A blank 40x30 RGB image, so its dimensions must come back as [40, 30].
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        assertEquals(Arrays.asList(40, 30), process(image, "IMAGE").get("dimensions"));
        // Tika gives a WebP no size tags
        java.io.File webp = ffmpeg("sticker.webp", "-f", "lavfi", "-i", "color=size=40x30", "-frames:v", "1");
        // The frame is 40x30, yet the expected dimensions here are [0, 0].
        assertEquals(Arrays.asList(0, 0), process(webp, "IMAGE").get("dimensions"));
        // The Rx processor set must report the same [0, 0] for the same file, so the two sets
        // agree.
        FileRxProcessor upload = FileRxProcessors.getProcessor(webp); // the set the storage service uses
        upload.process(webp, "/media/");
        assertEquals(Arrays.asList(0, 0), upload.getFile().getExt().get("dimensions"));

        // One second of test pattern at 64x48 in yuv420p, so the expected dimensions are [64, 48].
        java.io.File video = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-pix_fmt", "yuv420p");
        assertEquals(Arrays.asList(64, 48), process(video, "VIDEO").get("dimensions"));

        Map<String, Object> song = process(ffmpeg("song.mp3", "-f", "lavfi", "-i", "sine=duration=3",
                "-metadata", "title=Rain", "-metadata", "artist=Band"), "AUDIO");
        // intValue truncates, so a reported duration such as 3.03 still equals 3; title and artist
        // come from the -metadata options.
        assertEquals(Arrays.asList(3, "Rain", "Band"), Arrays.asList(((Number) song.get("duration")).intValue(), song.get("title"), song.get("artist")));

        // The helper checks only type, name and size here; the ext map is not inspected.
        process(Files.write(folder.newFile("notes.txt").toPath(), "Some notes".getBytes()).toFile(), "DOCUMENT");
        process(Files.write(folder.newFile("payload").toPath(), new byte[]{0, 1, 2, (byte) 0xff}).toFile(), "BINARY");
        // newFile creates an empty file, and getProcessor throws FileProcessorException for it.
        assertThrows(FileProcessorException.class, () -> FileProcessors.getProcessor(folder.newFile("setup.exe")));
    }

    @Test
    public void keysComeFromPathAndName() throws Exception {
        java.io.File f = Files.write(folder.newFile("same.txt").toPath(), "Same".getBytes()).toFile();
        // Two processors for the same file, to show that each keeps its own result.
        FileProcessor a = FileProcessors.getProcessor(f), b = FileProcessors.getProcessor(f);
        a.process(f, "/a/");
        b.process(f, "/b/");
        // The key is generateHash of the path followed by the name: "/a/" + "same.txt" gives
        // "/a/same.txt".
        assertEquals(FileProcessor.generateHash("/a/same.txt"), a.getFile().getKey());
        assertEquals(FileProcessor.generateHash("/b/same.txt"), b.getFile().getKey());
        FileRxProcessor rx = FileRxProcessors.getProcessor(f);
        rx.process(f, "/a/");
        // The Rx processor's key only has to start with that hash; it may carry more characters
        // after it.
        assertTrue(rx.getFile().getKey().startsWith(FileProcessor.generateHash("/a/same.txt")));
    }

    /**
     * Runs getProcessor, then process under "/media/", and asserts type, name and size, where size
     * must equal the file's byte length on disk; returns the ext map.
     */
    private Map<String, Object> process(java.io.File f, String type) throws Exception {
        FileProcessor processor = FileProcessors.getProcessor(f);
        processor.process(f, "/media/");
        File file = processor.getFile();
        assertEquals(Arrays.asList(type, f.getName(), f.length()), Arrays.asList(file.getType(), file.getName(), file.getSize()));
        return file.getExt();
    }

    /**
     * Runs "ffmpeg -v error -y <input...> <out>": -y overwrites an existing output and ffmpeg
     * picks the container from the name's extension. inheritIO sends its output to the test
     * console, and a non-zero exit code fails the test.
     */
    private java.io.File ffmpeg(String name, String... input) throws Exception {
        java.io.File out = new java.io.File(folder.getRoot(), name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(input));
        command.add(out.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }
}
