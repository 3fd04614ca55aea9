/*
 * Writes derived media files beside a source file, naming each from the source's directory and
 * base name plus a fixed suffix. Images are resized with Thumbnailator. Videos go through the
 * ffmpeg executable twice, once for a still frame and once for a preview clip, and that frame then
 * takes the image path. Each public file method returns a JsonObject that maps roles such as
 * original, thumbnail and display to paths.
 */
package com.landabex.bezeq.cloud.library.transcoder;

import com.google.common.base.Joiner;
import com.landabex.bezeq.cloud.base.BaseLibrary;

import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.bramp.ffmpeg.FFmpeg;
import net.bramp.ffmpeg.FFmpegExecutor;
import net.bramp.ffmpeg.builder.FFmpegBuilder;
import net.bramp.ffmpeg.builder.FFmpegOutputBuilder;
import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.jcodec.api.JCodecException;

public class Transcoder extends BaseLibrary {

	/**
	 * Tika detects the MIME type from the path's name, and the default MIME repository supplies
	 * that type's preferred extension, such as ".mp4"; on a MimeTypeException the error is logged
	 * and null is returned.
	 */
	private String getFileExt( String path ){
		Tika tika = new Tika();
		String mime = tika.detect(path);
		
		TikaConfig config = TikaConfig.getDefaultConfig();
		MimeTypes allTypes = config.getMimeRepository();

		try {
			MimeType mimeType = allTypes.forName(mime);
			String ext = mimeType.getExtension();
			
			return ext;
		} catch (MimeTypeException e) {
			exception( "addExtention::MimeTypeException:", e );
		}
		return null;
	}
	
	public JsonObject transcodeImage( String filePath ) throws IOException{
		debug( "transcodeImage: filePath = ", filePath );
		
		// For "/data/u1/clip.mov", getFullPath gives "/data/u1/" with its trailing separator and
		// getBaseName gives "clip", so the thumbnail becomes "/data/u1/clip.thumbnail.jpg".
		String path = FilenameUtils.getFullPath( filePath );
		debug( "transcodeImage: path = ", path );
		
		String fileName = FilenameUtils.getBaseName( filePath );
		debug( "transcodeImage: fileName = ", fileName );
		
		String thumbnailName = path + fileName + ".thumbnail.jpg";
		debug( "transcodeImage: thumbnailName = ", thumbnailName );
		String displayName = path + fileName + ".display.jpg";
		debug( "transcodeImage: displayName = ", displayName );
		
		// Covering a 300x300 box and cropping from the center gives a square thumbnail, while the
		// display copy keeps its aspect ratio inside 1080x1920, so 4000x3000 becomes 1080x810 at
		// JPEG quality 0.8.
		Thumbnails.of( new File( filePath ) ).size( 300, 300 ).crop( Positions.CENTER ).allowOverwrite( true ).toFile(new File( thumbnailName ) );
		Thumbnails.of( new File( filePath ) ).size( 1080, 1920 ).outputQuality( 0.8f ).toFile( new File( displayName ) );
		
		JsonObject imageData = new JsonObject();
		imageData.put( "original", filePath );
		imageData.put( "thumbnail", thumbnailName );
		imageData.put( "display", displayName );
		
		return imageData;
	}
	
	public JsonObject transcodeViewImage( String filePath ) throws IOException{
		debug( "transcodeImage: filePath = ", filePath );
		
		String path = FilenameUtils.getFullPath( filePath );
		debug( "transcodeImage: path = ", path );
		
		String fileName = FilenameUtils.getBaseName( filePath );
		debug( "transcodeImage: fileName = ", fileName );
		
		// Only one file is written here, with a ".view.jpg" suffix, and it is returned under the
		// "thumbnail" key with no "display" key.
		String thumbnailName = path + fileName + ".view.jpg";
		debug( "transcodeImage: thumbnailName = ", thumbnailName );
		Thumbnails.of( new File( filePath ) ).size( 1080, 1920 ).outputQuality( 0.8f ).toFile( new File( thumbnailName ) );
		
		JsonObject imageData = new JsonObject();
		imageData.put( "original", filePath );
		imageData.put( "thumbnail", thumbnailName );
		
		return imageData;
	}
	
	public BufferedImage transcodeImage( BufferedImage buffer ) throws IOException{
		// Scales to fit 1080x1920, as the display copy does, but returns the image in memory.
		return Thumbnails.of( buffer ).size( 1080, 1920 ).allowOverwrite( true ).outputQuality( 0.8f ).asBufferedImage();
	}
	
	/**
	 * Grabs a frame at one second into <name>.jpg and cuts a ten-second clip into
	 * <name>.preview.mp4. It then runs transcodeImage on the frame, which also writes
	 * .thumbnail.jpg and .display.jpg; both paths are returned.
	 */
	public JsonObject transcodeVideo( String filePath ) throws IOException, JCodecException {
		
		String ext = getFileExt( filePath );
		debug( "transcodeVideo: ext = ", ext );
		
		String path = FilenameUtils.getFullPath( filePath );
		debug( "transcodeVideo: path = ", path );
		
		String fileName = FilenameUtils.getBaseName( filePath );
		debug( "transcodeVideo: fileName = ", fileName );
		
		// The frame must exist before the transcodeImage call below, because that call reads it
		// back.
		String thumbnailCaptureName = path + fileName + ".jpg";
		debug( "transcodeVideo: thumbnailCaptureName = ", thumbnailCaptureName );
		String previewName = path + fileName + ".preview.mp4";
		debug( "transcodeVideo: previewName = ", previewName );
		
		createVideoFrame( filePath, thumbnailCaptureName );
		createVideoPreview( filePath, previewName, ext );
		
		JsonObject imageData = transcodeImage( thumbnailCaptureName );
		
		JsonObject videoData = new JsonObject();
		videoData.put( "original", filePath );
		videoData.put( "preview", previewName );
		videoData.put( "thumbnail", imageData.getString( "thumbnail" ) );
		videoData.put( "display", imageData.getString( "display" ) );
		
		return videoData;
	}
	
	private void createVideoFrame( String filePath, String thumbnailName ) throws IOException {
		FFmpeg ffmpeg = new FFmpeg( "ffmpeg" );
		
		// Because -ss is an output option, ffmpeg decodes one second in and keeps the single frame
		// that -vframes 1 allows.
		FFmpegBuilder builder = new FFmpegBuilder()
			.overrideOutputFiles( true )
			.setInput( filePath )
			.addOutput( thumbnailName )
				.addExtraArgs( "-ss", "00:00:01.000" )
				.addExtraArgs( "-vframes", "1" )
				.done();
		
		// The joined command line only feeds the debug log; the executor runs the builder itself.
		String actual = Joiner.on( " " ).join( ffmpeg.path( builder.build() ) );
		debug( "createVideoFrame: builder = ", actual );
		
		FFmpegExecutor executor = new FFmpegExecutor( ffmpeg );
		executor.createJob( builder ).run();
	}
	
	private void createVideoPreview( String filePath, String previewName, String ext ) throws IOException{
		FFmpeg ffmpeg = new FFmpeg( "ffmpeg" );
		
		// -ss and -t sit on the builder rather than the output, so they come before the input and
		// cap reading at ten seconds.
		FFmpegOutputBuilder extraArgs = new FFmpegBuilder()
				.setInput( filePath )
				.addExtraArgs( "-ss", "00:00:00" )
				.addExtraArgs( "-t", "00:00:10" )
				.addOutput( previewName );
		
		// An extension ending in "mp4" gets stream copy with no re-encoding; any other extension
		// is re-encoded at -qscale 0.
		if( ext.endsWith( "mp4" ) ){
			extraArgs.addExtraArgs( "-c:v", "copy" ).addExtraArgs( "-c:a", "copy" );
		}
		else{
			extraArgs.addExtraArgs( "-qscale", "0" );
		}
		
		FFmpegBuilder builder = extraArgs.done();
	
		String actual = Joiner.on( " " ).join( ffmpeg.path( builder.build() ) );
		debug( "createVideoPreview: builder = ", actual );
		
		FFmpegExecutor executor = new FFmpegExecutor( ffmpeg );
		executor.createJob( builder ).run();
	}
}
