/*
 * Gathers stateless helpers used around tracks: duration and colour formatting, photo loading,
 * map-source display names, sound playback, path string parsing, file copying and deletion, and an
 * XML-to-HTML step driven by an XSL sheet. For the transform, the XSL name is read from the first
 * two lines of the XML, and the sheet is opened from the assets folder xsl/. The transformer then
 * writes an HTML file named after the XML. The copy and transform helpers close the streams passed
 * to them.
 */
package com.lorlenor.trackwork.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lorlenor.trackwork.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TrackUtils {

	/**
	 * Formats a non-negative duration as hours, a colon and two-digit minutes, with hours not
	 * wrapped at 24. For example, 3,725,000 ms is 1 h, leaving 125,000 ms or 2 min, which gives
	 * "1:02"; 90,000,000 ms gives "25:00".
	 */
	public static String getDurationBreakdown(long millis) {
        if(millis < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }
 
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
 
        StringBuilder sb = new StringBuilder(64);
        sb.append(hours);
        sb.append(":");
        sb.append(String.format("%02d",minutes));
 
        return(sb.toString());
    }
	
	/**
	 * Decodes an image file, scales it to a fixed width while keeping its aspect, and turns it
	 * upright when EXIF says rotate 90. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeAndRotateBitmap(String filename) {
		Bitmap ret = null;
		Bitmap photo = BitmapFactory.decodeFile(filename);
		if( photo != null ) {
			int size;
			// Strictly wider images get width 1280, and the rest, squares included, get 640. So
			// 4000x3000 scales by 0.32 to 1280x960, and 3000x4000 scales to 640x853.
			if (photo.getWidth() > photo.getHeight())
				size = 1280; 	// landscape
			else
				size = 640;		// portrait
			float scale = (float)size/photo.getWidth();
			photo = Bitmap.createScaledBitmap(photo, size, (int)(photo.getHeight() * scale), true);
			if( photo != null ) {
				int orientation = ExifInterface.ORIENTATION_NORMAL;
				try {
					// A file without readable EXIF keeps the normal orientation. Only the
					// 90-degree tag is acted on; other orientation tags leave the bitmap as
					// scaled.
					orientation = new ExifInterface(filename).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 
						ExifInterface.ORIENTATION_NORMAL );
				} catch( IOException e ) {}

				if( orientation == ExifInterface.ORIENTATION_ROTATE_90 ) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					photo = Bitmap.createBitmap( photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true );
				}
				ret = photo;
			}
		}	
		
		return ret;		
		
	}
	
	/**
	 * Gives the display name for a map source. For offline maps it is the download entry whose URL
	 * ends in the same file name, or else the bare file name. For other sources it is the entry
	 * paired with the source's value.
	 */
	public static String getTileSourceName(Context context, String tilesource, String filename) {
		
		String ret;
		
		if (tilesource.equals("OFFLINE_MAP")) {
			
			String[] fileNames = context.getResources().getStringArray(R.array.download_map_urls);
			String[] entryNames = context.getResources().getStringArray(R.array.download_map_names);
			
			// extract pure filenames
			for (int i=0; i < fileNames.length; i++)
				fileNames[i] = extractFilenameWithExt(fileNames[i]);

			// Names alone are compared, so a map stored in any folder matches a URL ending in the
			// same file name, such as "/alps.mbtiles". The URL and name arrays are paired by
			// index.
			filename = extractFilenameWithExt(filename);
			int index = Arrays.asList(fileNames).indexOf(filename); 
			
			if (index == -1)
				ret = filename;
			else
				ret = entryNames[index]; 
			
		}
		else {
			
			String[] tileNames = context.getResources().getStringArray(R.array.prefer_maptype_entries);
			String[] tileValues = context.getResources().getStringArray(R.array.prefer_maptype_values);
			// tilesource must appear in prefer_maptype_values, because indexOf gives -1 otherwise
			// and the array lookup throws.
			ret = tileNames[Arrays.asList(tileValues).indexOf(tilesource)];

		}
		
		return ret;
		
	}
	
	public static boolean isOnline() {  
		return true;
	}
	
	
	/**
	 * Plays a sound from the assets folder after setting the system music volume to volumeLevel
	 * tenths of its maximum. The volume stays at that level afterwards.
	 */
	public static void playAudio(Context context, String file, int volumeLevel) {
		
		AssetFileDescriptor descriptor = null;
		MediaPlayer player = null;
		try {
			descriptor = context.getAssets().openFd(file);
			player = new MediaPlayer();
			// Released when the sound has played to its end, or below when it cannot play.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			final int vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Integer arithmetic rounds down, so a maximum of 15 at level 7 gives 105 / 10 = 10.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol * volumeLevel / 10, 0);
			// prepare blocks until the asset is ready, so start can follow at once.
			player.prepare();
			player.start();
		} catch (IOException e) {
			if (player != null) player.release();
		} finally {
			try {
				if (descriptor != null) descriptor.close();
			} catch (IOException e) {}
		}

	}
	
	public static void playNotification(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context, notification);
		r.play();
	}
	
	public static int getContrastColor(int color) {

		// Counting the perceptive luminance - human eye favors green color... 
		int brightness = (Color.red(color) * 300 + Color.green(color) * 620 + Color.blue(color) * 115) / 1000;

		// The weights sum to 1035/1000, so white scores 263. Pure green scores 158 and gets black;
		// pure red scores 76 and pure blue 29, and both get white.
		if (brightness > 150) {
			return Color.BLACK;  // bright colors - black font
		} else {
			return Color.WHITE;  // dark colors - white font
		} 
		
	}
	
	/**
	 * Returns the text before the first underscore of the whole string, or "" when there is none.
	 * For example, "12_walk.gpx" gives "12". An underscore in a folder name is found first, so
	 * pass a bare file name.
	 */
	public static String extractTrackNum(String filePath) {
		
		String trackNum = "";
		
		int posUnderline = filePath.indexOf("_");
		
		if (posUnderline == -1)
			return trackNum;
		
		trackNum = filePath.substring(0, posUnderline);
		
		return trackNum;

	}
	
	public static String extractFilenameWithExt(String filePath) {

		// With no slash, lastIndexOf gives -1, so the start is 0 and the whole string is returned.
		// For example, "a/b/c.gpx" gives "c.gpx".
		int posLastSlash = filePath.lastIndexOf("/") + 1;
		
		return filePath.substring(posLastSlash);

	}
	
	public static String extractFilenameWoExt(String filePath) {

		int posLastSlash = filePath.lastIndexOf("/") + 1;
		// Only the last dot counts, so "a/b/c.tar.gz" gives "c.tar".
		int posLastDot = filePath.lastIndexOf(".");
		
		if (posLastDot == -1) 
			return filePath.substring(posLastSlash);
		else
			return filePath.substring(posLastSlash, posLastDot);

	}
	
	public static void deleteFileOrDir(File pathName) {
		
		// Children are removed first because a directory must be empty before it can be deleted.
		// Each delete result is ignored, so a failure is not reported.
		if (pathName.isDirectory()) {
	       for(File child : pathName.listFiles())
	    	   deleteFileOrDir(child);
		}
		
	    pathName.delete();

	}
	
	/**
	 * Takes ownership of both streams: they are closed on return and on error, so callers must not
	 * use them afterwards.
	 */
	public static void copy( InputStream input, OutputStream output )
			throws IOException {
		try {
			final byte[] bytes = new byte[1024];
			int readed = -1;
			// Each pass writes exactly the bytes just read, so a short final read is not padded.
			for( ; (readed = input.read( bytes )) != -1; output.write( bytes, 0, readed ) );
		} finally {
			if( input != null )
				input.close();
			if( output != null )
				output.close();
		}
	}
	
	/**
	 * Copies the input into a new file; the input is closed also when the file cannot be made.
	 */
	private static void copyToFile( InputStream input, String outFile )
			throws IOException {
		OutputStream output;
		try {
			output = new FileOutputStream( outFile );
		} catch( IOException e ) {
			input.close();
			throw e;
		}
		// From here, copy closes both streams on success or failure.
		copy( input, output );
	}
	
	/**
	 * inFile is a path inside the app's assets; outFile is created or overwritten.
	 */
	public static void copyAssetFile( Context context, String inFile, String outFile )
			throws IOException {
		InputStream input = context.getAssets().open( inFile );
		copyToFile( input, outFile );
	}
	
	public static void copyFile( String inFile, String outFile )
			throws IOException {
		InputStream input = new FileInputStream( inFile );
		copyToFile( input, outFile );
	}

	/**
	 * Resolves a gallery pick to a file path by asking the content provider for the image's DATA
	 * column.
	 */
	public static String getPhotoFromGallery(Context context, Intent data) {

		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		// No row, or no cursor at all (a photo that is not a file, say in the cloud), gives null.
		if (cursor == null) return null;
		String picturePath = null;
		try {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
			}
		} finally {
			cursor.close();
		}

		return picturePath;
		
	}
	
	/**
	 * Finds the XSL sheet name referenced in the XML's first two lines; for example, a reference
	 * to "../xsl/track.xsl" gives "track.xsl". Throws TransformerException when neither line
	 * contains ".xsl". The stream is closed on every path.
	 */
	public static String getXslFileName(InputStream inputStream) throws IOException, TransformerException {

		String ret = null;

		BufferedReader reader = null;

		try {

			reader = new BufferedReader( new InputStreamReader( inputStream ) );

			String line1 = reader.readLine();
			String line2 = reader.readLine();
			// A missing second line concatenates as "null", so a one-line file is still scanned.
			// An empty file gives "nullnull" and throws below.
			String line = line1 + line2;

			if (line.contains(".xsl")) {
				// The name runs from just after the first "/xsl/" through the end of the first
				// ".xsl".
				ret = line.substring(line.indexOf("/xsl/")+5, line.indexOf(".xsl")+4);
			}
			else {
				throw new TransformerException("Getting XSL from failed!");			
			}

		}
		finally {
			if (reader != null) reader.close(); 
		}

		return ret;

	}
	
	public static String getXslFileName(String xmlName) throws IOException, TransformerException {
		
		// The overload this stream is passed to closes it.
		InputStream inputStream = new FileInputStream(xmlName);
		return getXslFileName(inputStream);
		
	}
	
	/**
	 * Applies the XSL stream to the XML stream and writes the result to a file at htmlOutput. Both
	 * inputs are closed even when the transform fails.
	 */
	public static void transformXml(InputStream xmlInput, InputStream xslInput, String htmlOutput) throws IOException, TransformerException {

		Source xmlSource = new StreamSource(xmlInput);
		Source xsltSource = new StreamSource(xslInput);

		Transformer transformer;
		try {
			TransformerFactory transFact = TransformerFactory.newInstance();
			transformer = transFact.newTransformer(xsltSource);
			StreamResult result = new StreamResult(new File(htmlOutput));
			transformer.transform(xmlSource, result);
		} catch (TransformerException e) {
			throw e;
		} finally {
			xmlInput.close();
			xslInput.close();
		}

	}
	
	/**
	 * Same pipeline as the file-based transformXml below, but the XML is read from assets.
	 */
	public static void transformXmlFromAssets(Context context, String xmlName, String htmlPath) throws IOException, TransformerException {
		
			String htmlName;

			Log.d("TrackUtils", "Transform XML file: " + xmlName);

			try {
				// transform gpx file to html, use a xsl file to extract extensions
				String xslName;
				try {
					// Scanning for the name uses up and closes this stream, so the asset is opened
					// a second time for the transform.
					xslName = TrackUtils.getXslFileName(context.getAssets().open(xmlName));
				} catch (TransformerException e) {
					// no XSL reference found: skip .gpx files, fail for everything else
					if (xmlName.toLowerCase().endsWith(".gpx")) {
						return;
					}
					else {
						throw e;
					}
				}
				// htmlPath is joined without a separator and must end with one. For example,
				// "/sdcard/html/" and "tracks/walk.gpx" give "/sdcard/html/walk.html".
				htmlName = htmlPath + extractFilenameWoExt(xmlName) + ".html";
				TrackUtils.transformXml(context.getAssets().open(xmlName), 
						context.getAssets().open("xsl/" + xslName), htmlName);
			}
			catch (IOException e) {
				// Each failure is logged with the XML name and passed on unchanged.
				Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
				throw e;
			} catch (Resources.NotFoundException e) {
				Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
				throw e;
			} catch (TransformerException e) {
				Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
				throw e;
			}
			
	}
	
	/**
	 * Transforms an XML file on storage using an XSL sheet from assets. The file is opened twice:
	 * once to find the sheet name, then again for the transform.
	 */
	public static void transformXml(Context context, String xmlName, String htmlPath) throws IOException, TransformerException {
		
		String htmlName;

		Log.d("TrackUtils", "Transform XML file: " + xmlName);

		try {
			// transform gpx file to html, use a xsl file to extract extensions
			String xslName;
			try {
				xslName = TrackUtils.getXslFileName(xmlName);
			} catch (TransformerException e) {
				// no XSL reference found: skip .gpx files, fail for everything else
				if (xmlName.toLowerCase().endsWith(".gpx")) {
					return;
				}
				else {
					throw e;
				}
			}
			// The HTML name takes the XML's base name, so the same htmlPath rule applies as in the
			// assets version.
			htmlName = htmlPath + extractFilenameWoExt(xmlName) + ".html";
			TrackUtils.transformXml(new FileInputStream(xmlName), 
					context.getAssets().open("xsl/" + xslName), htmlName);
		}
		catch (IOException e) {
			Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
			throw e;
		} catch (Resources.NotFoundException e) {
			Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
			throw e;
		} catch (TransformerException e) {
			Log.e("TrackUtils", xmlName + ": XSL transformation error", e);
			throw e;
		}
		
	}
	
}
