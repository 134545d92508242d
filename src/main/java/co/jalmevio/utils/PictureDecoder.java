/*
 * Reads and writes a small picture container and prepares bitmaps at a fixed 1024x1284 picture
 * size. The container is a 16-byte header followed by the foreground's encoded image bytes and
 * then the background's. The header holds the magic bytes b, b, x, a packed version int, a
 * has-background byte, and the foreground and background byte counts, with ints stored big-endian
 * by intToByteArray. encodePicture writes that layout, and checkPictureValidity and decodePicture
 * read it field by field in the same order, so any header change must be made in all three
 * together. Loaded bitmaps can be scaled through processBitmap, and saveCompoundPictureToFile
 * layers background or wallpaper, foreground and watermark onto one canvas before compressing it.
 */
package co.jalmevio.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.View;

import co.jalmevio.png.PngCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureDecoder
{
	/**
	 * Log tag used by every Log.d call here.
	 */
	private static final String TAG = PictureDecoder.class.getName();
	
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int BUGFIX_VERSION = 0;
    /**
     * Packs major into bits 22 and up, minor into bits 12 to 21 and bugfix into the low bits; for
     * 1.0.0 this is 1<<22 = 0x00400000.
     */
    public static final int CURRENT_VERSION = (MAJOR_VERSION<<22) | (MINOR_VERSION<<12) | (BUGFIX_VERSION);
    /**
     * Magic bytes that open a container; checkPictureValidity and decodePicture compare the first
     * three bytes read against them, while encodePicture writes the same letters as literals.
     */
    public static final byte[] HEADER_SINGLE = {'b', 'b', 'x'};

    /**
     * Shifts the major field down; the 10-bit mask drops any sign bits that the arithmetic shift
     * copies in when bit 31 is set.
     */
    public static int getMajorVersion(int fileVersion) {
        return (fileVersion >> 22) & 0x0000003ff;
    }
    /**
     * Minor lives in the 10 bits starting at bit 12; for 0x00401003 this gives 1, and the major
     * field of that value is also 1.
     */
    public static int getMinorVersion(int fileVersion) {
        return (fileVersion >> 12) & 0x0000003ff;
    }
    /**
     * Keeps the low 11 bits, so 0x00401003 yields 3.
     */
    public static int getBugfixVersion(int fileVersion) {
        return fileVersion & 0x0000007ff;
    }
    /**
     * Formats all three fields, so 0x00401003 becomes v1.1.3; used in decodePicture's
     * major-version mismatch log.
     */
    public static String getVersionString(int fileVersion) {
        return String.format("v%d.%d.%d", getMajorVersion(fileVersion), getMinorVersion(fileVersion), getBugfixVersion(fileVersion));
    }

    /**
     * Chooses how getScale and getSize relate a source size to a target size.
     */
    public enum FitMode {
        FitScale, //scale directly, ignoring aspect ratio to fit the source exactly into the destination
        FitLetterbox, //scale preserving aspect ratios to fit exact copy of the source in the destination (may have offsets on either side)
        FitFill // scale preserving aspect ratio to ensure full coverage of destination, this may crop the source if aspect ratios differ.
    }

    /**
     * Result codes returned by encodePicture and checkPictureValidity; OK means no step failed.
     */
    public enum PictureError {
        OK,
        ERROR_FILE_DOESNT_EXIST,
        ERROR_FOREGROUND_DOESNT_EXIST,
        ERROR_CANT_ACCESS_FILE,
        ERROR_DASHBOARD_DOESNT_EXIST,
        ERROR_FILE_NULL,
        ERROR_HEADER_CORRUPTED,
        ERROR_CONTENTS_CORRUPTED,
        ERROR_VERSION_MISMATCH
    }
    
    /**
     * Output of decodePicture and loadRawBackgroundBitmap: decoded bitmaps next to the raw encoded
     * bytes they came from. Bitmaps stay null when decoding is skipped or fails, while the byte
     * arrays can still be filled.
     */
    public static class PictureInfo {
    	public Bitmap background = null;
    	public Bitmap foreground = null;
    	public byte[] backgroundData = null;
    	public byte[] foregroundData = null;
    }
   
    /**
     * Writes one container file from already-encoded foreground and optional background bytes,
     * replacing any existing file. A flush or close failure sets ERROR_CANT_ACCESS_FILE even if an
     * earlier step set a different code. With a null foreground the file is still opened, and so
     * created empty, before ERROR_FOREGROUND_DOESNT_EXIST is returned.
     */
    public static PictureError encodePicture(byte[] backgroundRawFileData, byte[] foregroundRawFileData, File file, boolean resize)
    {
        PictureError error = PictureError.OK;

        // A null file, or an existing file that cannot be deleted, stops the method before any
        // stream is opened.
        if(file == null) {
            Log.d(TAG, "Passed file is null");
            error = PictureError.ERROR_FILE_NULL;
        } else {
            if(file.exists())
            {
                if(!file.delete())
                {
                    Log.d(TAG, "Failed to delete the file");
                    error = PictureError.ERROR_CANT_ACCESS_FILE;
                }
            }
        }

        // A FileNotFoundException from opening the output stream maps to ERROR_CANT_ACCESS_FILE.
        try
        {
            if(error == PictureError.OK)
            {
                // Becomes the flag byte in the header: 1 when background bytes were passed, 0
                // otherwise.
                boolean hasBackground = false;
                if(backgroundRawFileData != null) {
                    hasBackground = true;
                }

                FileOutputStream fOutputStream = null;

                // Opening the stream creates or truncates the file; any existing one was already
                // deleted above.
                fOutputStream = new FileOutputStream(file);
                if(foregroundRawFileData != null)
                {
                    //the contents are copied into memory buffers first so their sizes are known for the header
                    ByteArrayOutputStream foregroundOutputStream = new ByteArrayOutputStream();
                    ByteArrayOutputStream backgroundOutputStream = new ByteArrayOutputStream();

                    try {
                        foregroundOutputStream.write(foregroundRawFileData);
                        // With no background the buffer stays empty, so the header records a
                        // background size of 0 and nothing follows the foreground bytes.
                        if(backgroundRawFileData != null) {
                            hasBackground = true;
                            Log.d(TAG, "has background");
                            backgroundOutputStream.write(backgroundRawFileData);
                        }

                        // Reused for each 4-byte field; intToByteArray overwrites all four bytes
                        // every time.
                        byte[] tmpBuf = new byte[4];

                        //write the full header to the file
                        fOutputStream.write('b');
                        fOutputStream.write('b');
                        fOutputStream.write('x');
                        // Header layout: 3 magic bytes, 4-byte version, 1 flag byte, 4-byte
                        // foreground size, 4-byte background size, 16 bytes in total. For example,
                        // a 100-byte foreground with no background gives a 116-byte file.
                        intToByteArray(CURRENT_VERSION, tmpBuf);
                        fOutputStream.write(tmpBuf);
                        fOutputStream.write(hasBackground ? 0x01 : 0x00); //0x01 == has background, 0x00 == no background
                        // The counts come from the memory buffers, whose sizes equal the lengths
                        // of the arrays passed in.
                        intToByteArray(foregroundOutputStream.size(), tmpBuf);
                        fOutputStream.write(tmpBuf);
                        intToByteArray(backgroundOutputStream.size(), tmpBuf);
                        fOutputStream.write(tmpBuf);

                        //write the foreground and background to the file
                        foregroundOutputStream.writeTo(fOutputStream);
                        backgroundOutputStream.writeTo(fOutputStream);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        error = PictureError.ERROR_CANT_ACCESS_FILE;
                    }
                }
                else
                {
                    error = PictureError.ERROR_FOREGROUND_DOESNT_EXIST;
                }

                // Reached on both the write path and the missing-foreground path, so the opened
                // stream is closed in either case.
                try {
                    fOutputStream.flush();
                } catch (IOException e) {
                    error = PictureError.ERROR_CANT_ACCESS_FILE;
                    e.printStackTrace();
                }

                try {
                    fOutputStream.close();
                } catch (IOException e) {
                    error = PictureError.ERROR_CANT_ACCESS_FILE;
                    e.printStackTrace();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            error = PictureError.ERROR_CANT_ACCESS_FILE;
        }


        return error;
    }



    /**
     * Reads a container's header and foreground bytes to judge whether decodePicture could load
     * it, without decoding any image. The checks run in order: magic bytes, major version,
     * non-negative sizes whose sum fits the file length, then a non-empty foreground. The first
     * check that fails picks the returned code.
     */
    public static PictureError checkPictureValidity(Context context, File file)
    {
        PictureError error = PictureError.OK;
        if(file == null) {
            error = PictureError.ERROR_FILE_NULL;
        } else {

            FileInputStream stream;

            try {
                // A missing or unopenable file returns ERROR_FILE_DOESNT_EXIST at once, before any
                // stream exists that would need closing.
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                error = PictureError.ERROR_FILE_DOESNT_EXIST;
                return error;
            }

            BufferedInputStream bStream = new BufferedInputStream(stream);
            bStream.mark(17);

            byte[] header = new byte[3];
            try {
                // A file shorter than three bytes leaves zeros in part of header, which fail the
                // magic comparison and yield ERROR_HEADER_CORRUPTED.
                bStream.read(header);
                if(header[0] == HEADER_SINGLE[0] && header[1] == HEADER_SINGLE[1] && header[2] == HEADER_SINGLE[2])
                {
                    byte[] intBuf = new byte[4];
                    bStream.read(intBuf); //read the version
                    // Only the major field must equal MAJOR_VERSION; files with a different minor
                    // or bugfix value are accepted.
                    if(getMajorVersion(byteArrayToInt(intBuf)) == MAJOR_VERSION) {
                        bStream.read(); //bypass the hasBackground byte
                        //this way of loading the background and foreground Sizes assumes that the order of these items will always be in this way
                        bStream.read(intBuf);
                        int foreSize = byteArrayToInt(intBuf);
                        bStream.read(intBuf);
                        int backSize = byteArrayToInt(intBuf);

                        // The sizes are widened to long before adding so two large ints cannot
                        // wrap around. For example, foreSize 0x7FFFFFFF plus backSize 1 is
                        // 2147483648 as longs, which exceeds the file length, whereas as ints the
                        // sum would wrap to Integer.MIN_VALUE and pass.
                        if(foreSize >= 0 && backSize >= 0 && (long) foreSize + (long) backSize <= file.length())
                        {
                            byte[] foreByteData = new byte[foreSize];
                            bStream.read(foreByteData, 0, foreSize);
                            // The array length equals foreSize, so this is reached only when the
                            // header records a zero-byte foreground.
                            if(foreByteData.length == 0) {
                                error = PictureError.ERROR_FOREGROUND_DOESNT_EXIST;
                            }
                        }
                        else
                        {
                            error = PictureError.ERROR_CONTENTS_CORRUPTED;
                        }
                    }
                    else
                    {
                        error = PictureError.ERROR_VERSION_MISMATCH;
                    }
                }
                else
                {
                    error = PictureError.ERROR_HEADER_CORRUPTED;
                }
            }
            catch (IOException e)
            {
                error = PictureError.ERROR_CANT_ACCESS_FILE;
            }
            // Both streams are closed; failures here are only printed and leave the returned code
            // unchanged.
            try {
                bStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        return error;
    }

    /**
     * Loads a container or, when the magic bytes are absent, treats the whole file as one raw
     * encoded foreground image. onlyPrepareBufferedData keeps only the raw byte arrays and skips
     * both BitmapFactory decoding and the scaling at the end. processImage scales decoded bitmaps
     * to 1024x1284. Missing files and I/O errors are logged rather than thrown, leaving whatever
     * fields were filled before the failure.
     */
    public static PictureInfo decodePicture(File file, boolean processImage, boolean onlyPrepareBufferedData)
    {
    	//Testing the integer to byte array conversions
    	int num = 0xff00bbaa;
    	byte[] arr = new byte[4];
    	intToByteArray(num, arr);
    	int retNum = byteArrayToInt(arr);
    	Log.d(TAG, "testing byte array and integer conversion: " + num + " >> " + retNum);
    	//end of testing the integer to byte array conversions
    	
        Log.d(TAG, "Decoding picture: " + (file != null ? file.getPath() : null));
        PictureInfo info = new PictureInfo();
        if(file != null && file.exists())
        {            
            try
            {
                FileInputStream stream = new FileInputStream(file);

                // The next step marks offset 0 with a 17-byte read limit. The raw-image path reads
                // 3 bytes and the bad-size path reads the 16 header bytes before calling reset,
                // both within that limit.
                BufferedInputStream bStream = new BufferedInputStream(stream);

                //mark the beginning of the stream
                bStream.mark(17);

                //read headers
                byte[] header = new byte[3];
                // Reads the three magic bytes; a shorter file leaves zeros that fail the
                // comparison and send it down the raw-image path.
                bStream.read(header);
                
                if(header[0] == HEADER_SINGLE[0] && header[1] == HEADER_SINGLE[1] && header[2] == HEADER_SINGLE[2])
                {
                    byte[] intBuf = new byte[4];
                    bStream.read(intBuf);

                    int fileVersion = byteArrayToInt(intBuf);
                    // A differing major field skips the whole body and leaves all bitmaps null;
                    // minor and bugfix differences are ignored.
                    if(getMajorVersion(fileVersion) == MAJOR_VERSION) {

                        boolean hasBackground = false;
                        // Any nonzero flag byte counts as having a background; encodePicture
                        // writes 1 or 0.
                        if(bStream.read() != 0) {
                            hasBackground = true;
                        }

                        //header fields are read in the same order they are written
                        bStream.read(intBuf);
                        int foreSize = byteArrayToInt(intBuf);
                        bStream.read(intBuf);
                        int backSize = byteArrayToInt(intBuf);

                        // Same overflow-safe bounds test as checkPictureValidity. On failure
                        // nothing is decoded and the header bytes are dumped to the log instead.
                        if(foreSize >= 0 && backSize >= 0 && (long) foreSize + (long) backSize <= file.length())
                        {
                            byte[] foreByteData = new byte[foreSize];
                            bStream.read(foreByteData, 0, foreSize);

                            // A zero-size foreground leaves both foreground fields null.
                            if(foreByteData.length > 0)
                            {
                            	if(onlyPrepareBufferedData == false)
                            	{
                            		// decodeImage returns null for bytes BitmapFactory cannot
                            		// decode, while foregroundData is still kept below.
                            		info.foreground = decodeImage(foreByteData);
                            	}   
                                info.foregroundData = foreByteData;
                            }

                            // Both the flag and a nonzero size are required. The background bytes
                            // are read right after the foreground bytes because encodePicture
                            // wrote them in that order.
                            if(hasBackground && backSize != 0)
                            {
                                byte[] backByteData = new byte[backSize];
                                bStream.read(backByteData, 0, backSize);
                                
                                if(onlyPrepareBufferedData == false)
                                {
                                	info.background = decodeImage(backByteData);
                                }
                                info.backgroundData = backByteData;
                            }
                            else //set background to null if there is no background in the image
                            {
                            	info.background = null;
                            	info.backgroundData = null;
                            }

                        }
                        else {
                            Log.d(TAG, "Cannot load the image, either background or foreground have an invalid image size");
                            Log.d(TAG, "foreSize:" + foreSize + " , backSize:" + backSize);
                            // Rewinds to the mark at offset 0 so the 17 logged bytes start at the
                            // magic; the 16 bytes read so far are inside the mark limit.
                            bStream.reset();
                            //try to catch the first 17 bytes
                            byte[] headerContents = new byte[17];
                            bStream.read(headerContents);
                            String contents = "b[";
                            for (int i = 0; i < headerContents.length; i++) {
                                // The & 0xff turns each signed byte into 0 to 255, and %#02x
                                // prints it with a 0x prefix, so the letter b logs as 0x62.
                                contents += String.format("%#02x ", headerContents[i] & 0xff);
                            }
                            contents += "]";
                            Log.d(TAG, "Failed header contents: " + contents);
                        }

                    } else {
                        Log.d(TAG, "File loading failed, the file does not have the same major version as the decoder. fileVersion: " + getVersionString(fileVersion) + " decoder version: " + getVersionString(CURRENT_VERSION));
                        info.foreground = null;
                        info.background = null;
                        info.backgroundData = null;
                    }
                } else {
                    //possibly a raw png or jpeg file
                    Log.d(TAG, "Loading a raw foreground image");
                    // Only three bytes have been read since the mark, so reset returns to the
                    // first byte and the whole file can be read as image data.
                    bStream.reset();
                    //try to read the full file
                    if(file.length() < Integer.MAX_VALUE) {
	                    byte[] byteData = new byte[(int)file.length()];
	                    bStream.read(byteData);
	                    
	                    info.foregroundData = byteData;
	                    if(onlyPrepareBufferedData == false)
	                    {
	                    	info.foreground = decodeImage(byteData);
	                    }

	                    info.backgroundData = null;
                    }
                }

                bStream.close();
                stream.close();

            }
            catch (FileNotFoundException e)
            {
                //file is not found. :(
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Scaling needs decoded bitmaps, so it is skipped together with decoding. processBitmap
        // returns its argument itself when the size already matches and returns null for null. The
        // old bitmap is therefore recycled only when a different one came back, since recycling
        // the returned one would hand the caller an unusable bitmap.
        if(onlyPrepareBufferedData == false && processImage)
        {
            Bitmap foreBitmap = info.foreground;
            info.foreground = processBitmap(foreBitmap, 1024, 1284, Bitmap.Config.ARGB_8888, false);
            
            if(foreBitmap != null && info.foreground != foreBitmap) {
                foreBitmap.recycle();
            }
            
            Bitmap backBitmap = info.background;
            info.background = processBitmap(backBitmap, 1024, 1284, Bitmap.Config.ARGB_8888, false);
            
            if(backBitmap != null && info.background != backBitmap) {
                backBitmap.recycle();
            }
        }

        return info;
    }

    /**
     * Decodes a whole file as a single image, with no container parsing, and optionally scales it
     * to 1024x1284 with processBitmap. A missing file, or one BitmapFactory cannot decode, gives
     * null, and processBitmap passes that null through.
     */
    public static Bitmap loadBitmap(File file, boolean postProcess)
    {
        Bitmap bitmap = null;

        if(file != null && file.exists())
        {
            try
            {
                FileInputStream stream = new FileInputStream(file);

                BufferedInputStream bStream = new BufferedInputStream(stream);
                bitmap = decodeImage(bStream);
                // Closes the buffered wrapper before the file stream it wraps; closeStream ignores
                // null and only prints close failures.
                closeStream(bStream);
                closeStream(stream);

            }
            catch (FileNotFoundException e)
            {
                //file is not found. :(
                e.printStackTrace();
            }

            if(postProcess)
            {
                bitmap = processBitmap(bitmap, 1024, 1284, Bitmap.Config.ARGB_8888, false);
            }
        }
        return bitmap;
    }

    /**
     * Loads the background bitmap.
     * @param file The image file to load from
     * @param process Set to true to scale the loaded bitmap to the picture size, pass false to keep it as decoded.
     * @return the background bitmap and associated background data as a PictureInfo
     */
    public static PictureInfo loadRawBackgroundBitmap(File file, boolean process)
    {
    	
    	// Only the background fields are filled; foreground and foregroundData stay null.
    	PictureInfo info = new PictureInfo();
    	
        Bitmap bitmap = null;
        
        if(file != null && file.exists()) {
            FileInputStream stream = null;
            BufferedInputStream bStream = null;
            ByteArrayOutputStream outputStream = null;
            
	        try
	        {
	            stream = new FileInputStream(file);
	
	            bStream = new BufferedInputStream(stream);
	            
	            outputStream = new ByteArrayOutputStream();
	            // Copies the file in 256-byte chunks until read returns -1, so the full byte array
	            // is available both for decoding and for keeping as backgroundData.
	            byte[] readBuf = new byte[256];
	            int bufcount;
	            while((bufcount = bStream.read(readBuf)) != -1) {
	            	outputStream.write(readBuf, 0, bufcount);
	            }
	            
	            // An empty file yields neither a bitmap nor data; with process set, processBitmap
	            // then returns null as well.
	            if(outputStream.size() > 0)
	            {
		            byte[] backDatabuffer = outputStream.toByteArray();
		            bitmap = BitmapFactory.decodeByteArray(backDatabuffer, 0, backDatabuffer.length);
	            	info.backgroundData = backDatabuffer;
	            }
	            else
	            {
	            	bitmap = null;
	            	info.backgroundData = null;
	            }	
	        }
	        catch (FileNotFoundException e)
	        {
	            //file is not found. :(
	            e.printStackTrace();
	        } catch (IOException e) {
				e.printStackTrace();
			}
	        finally
	        {
	        	//close whatever was opened
	        	closeStream(bStream);
	        	closeStream(stream);
	        	closeStream(outputStream);
	        }
        }
        
        //process the bitmap if requested
        if(process)
        {
        	// Any failure above leaves bitmap null, and processBitmap passes null through, so
        	// background ends up null on that path whether or not process is set.
        	info.background = processBitmap(bitmap, 1024, 1284, Bitmap.Config.ARGB_8888, false);
        } 
        else {
        	info.background = bitmap;
        }
        
        return info;
    }

    /**
     * Returns a bitmap of exactly desiredWidth by desiredHeight, or null for a null input. On a
     * size match it returns the input itself, or, when forceCopy is set, a mutable copy in
     * desiredConfig; desiredConfig is applied only when copying or scaling. Otherwise the source
     * is scaled with FitFill, centred, and cropped by the canvas edges.
     */
    public static Bitmap processBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight, Bitmap.Config desiredConfig, boolean forceCopy)
    {
        Bitmap result = null;

        if(bitmap != null) {
            if(bitmap.getWidth() == desiredWidth && bitmap.getHeight() == desiredHeight) { //no need for scaling
                if(forceCopy) {
                    result = bitmap.copy(desiredConfig, true);
                } else {
                    result = bitmap;
                }
            } else {

                //scale preserving the aspect ratio, filling the whole bitmap
                Bitmap cBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, desiredConfig);
                Canvas canvas = new Canvas(cBitmap);
                Paint paint = new Paint();
                // Filtering gives smoother results when the source is scaled up or down.
                paint.setFilterBitmap(true);
                paint.setColor(0xFFFFFFFF);

                // For example, a 2048x1024 source into 1024x1284 gets size 2568x1284, so x below
                // is (1024-2568)/2 = -772 and y is 0; the canvas clips the 772 columns that hang
                // off each side.
                Point size = getSize(bitmap.getWidth(), bitmap.getHeight(), desiredWidth, desiredHeight, FitMode.FitFill);

                int newWidth = size.x, newHeight = size.y;

                int x = (desiredWidth - newWidth) / 2;
                int y = (desiredHeight - newHeight) / 2;

                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(x, y, x + newWidth, y + newHeight);
                Rect dstTotal = new Rect(0, 0, cBitmap.getWidth(), cBitmap.getHeight());

                // Clears the whole target to transparent first, so any area the scaled source does
                // not cover stays transparent.
                Paint clearPaint = new Paint();
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(dstTotal, clearPaint);

                canvas.drawBitmap(bitmap, src, dst, paint);
                result = cBitmap;
            }
        }

        return result;
    }
    
    /**
     * 
     * @param context
     * @param file
     * @param foreground The face to save to the picture file
     * @param background The background to save to the file (if a watermark is given it is drawn on top)
     * @param ensureHasBackground If this flag is set and there is no background, the wallpaper is used as the background for the picture
     * @param drawArea The current view where the viewport is drawn to, only needed if ensureHasBackground is set to true
     * @param display
     * @param watermarkDrawable The watermark to draw on the image
     * @param isBackgroundTransparent Whether the background is transparent or not
     * @return true if the picture was saved
     */
    public static boolean saveCompoundPictureToFile(Context context, File file, Bitmap foreground, Bitmap background, boolean ensureHasBackground, View drawArea, Display display, Drawable watermarkDrawable, boolean isBackgroundTransparent, int qualityCompression)
    {
        boolean saved = false;
        FileOutputStream fileStream = null;
        BufferedOutputStream fOutputStream = null;

        try
        {
            // Opening creates or truncates the file; a FileNotFoundException here skips all
            // drawing and returns false.
            fileStream = new FileOutputStream(file);
            fOutputStream = new BufferedOutputStream(fileStream);
            
            // Every branch draws onto this 1024x1284 ARGB_8888 canvas and stretches each bitmap
            // layer over the whole dst rectangle, so a layer with another aspect ratio is
            // distorted rather than cropped. Each branch compresses with hasAlpha false, which
            // compressToStream turns into JPEG at qualityCompression.
            Rect src = new Rect();
            Rect dst = new Rect(0, 0, 1024, 1284);
            Bitmap bmp = Bitmap.createBitmap(1024, 1284, Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(bmp);
            
            Paint bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setAntiAlias(true);
            
            // A given background takes priority; ensureHasBackground and the wallpaper are
            // considered only when background is null.
            if(background != null) {
                src.set(0, 0, background.getWidth(), background.getHeight());
                canvas.drawBitmap(background, src, dst, bitmapPaint);

                // The foreground is drawn over the background, so its transparent pixels let the
                // background show through.
                src.set(0, 0, foreground.getWidth(), foreground.getHeight());
                canvas.drawBitmap(foreground, src, dst, bitmapPaint);
                
                if(watermarkDrawable != null)
                {
                	// The watermark is drawn with whatever bounds it already carries; nothing here
                	// sets them.
                	watermarkDrawable.draw(canvas);
                }
                
                compressToStream(bmp, false, fOutputStream, qualityCompression);
            } else {
                if(ensureHasBackground)
                {
                    // A wallpaper drawable is found only on paths that also call
                    // obtainAltBackground, so these bounds are filled before setBounds uses them.
                    Rect altBackgroundBounds = new Rect();
                    WallpaperManager wmMgr = WallpaperManager.getInstance(context);
                    Drawable wpDrawable = null;
                   
                    //Using shared preferences, need to access the lock screen active value
                    SharedPreferences settings = context.getSharedPreferences("pairdPrefs", Context.MODE_PRIVATE);
                    // The wallpaper comes from WallpaperManager only when this preference is false
                    // and a manager was obtained; otherwise WallpaperHelper.loadCurrentWallpaper
                    // supplies it.
                    boolean lockScreenActive = settings.getBoolean("jalmevioLockScreenActive", false);
                    
                    if(lockScreenActive == false && wmMgr != null) // this is the path taken when the lock screen is not active and the wallpaperManager is available for capturing the wallpaper
                    {
	            		wpDrawable = wmMgr.getDrawable();
	            		
	            		if(wpDrawable != null)
		            	{
		        			obtainAltBackground(altBackgroundBounds, wpDrawable, drawArea, display);	        			
		            	}
                    }
                    else
                    {	
                    	wpDrawable = WallpaperHelper.loadCurrentWallpaper(context);
            			if(wpDrawable != null)
            			{
            				obtainAltBackground(altBackgroundBounds, wpDrawable, drawArea, display);
            			}
                    }
                    

                    if(wpDrawable != null)
                    {
	            		wpDrawable.setBounds(altBackgroundBounds);
	                	
	                	//fill with a translucent black before drawing the wallpaper
	                	canvas.drawARGB(160, 0, 0, 0);
                        // Drawn after the black fill, so transparent parts of the wallpaper show
                        // the darkened canvas; the bounds place it where it appeared behind
                        // drawArea.
                        wpDrawable.draw(canvas);
                        
                        //draw the foreground
                        src.set(0, 0, foreground.getWidth(), foreground.getHeight());
                        canvas.drawBitmap(foreground, src, dst, bitmapPaint);
                        
                        //draw the watermark if we have one
                        if(watermarkDrawable != null)
		                {
		                	watermarkDrawable.draw(canvas);
		                }
                        
                        if(isBackgroundTransparent)
                        {
                        	compressToStream(bmp, false, fOutputStream, qualityCompression);	
                        }
                        else
                        {
                        	compressToStream(bmp, false, fOutputStream, qualityCompression);
                        }
                    }
                    else
                    {
                    	//paint a translucent black background, draw the face, and compress
                    	canvas.drawARGB(160, 0, 0, 0);
                        src.set(0, 0, foreground.getWidth(), foreground.getHeight());
                        canvas.drawBitmap(foreground, src, dst, bitmapPaint);
                        
                        if(watermarkDrawable != null)
		                {
		                	watermarkDrawable.draw(canvas);
		                }
                        
                        compressToStream(bmp, false, fOutputStream, qualityCompression);	
                    }

                } else {
                    //if the picture has no background and the ensureBackground flag is not set just draw the foreground
                    src.set(0, 0, foreground.getWidth(), foreground.getHeight());
                    // With no background layer, the canvas around the foreground keeps the
                    // transparent pixels of the new bitmap when compressed.
                    canvas.drawBitmap(foreground, src, dst, bitmapPaint);

                    if(watermarkDrawable != null)
	                {
	                	watermarkDrawable.draw(canvas);
	                }
                    
                    compressToStream(bmp, false, fOutputStream, qualityCompression);
                }
            }
            
            // saved becomes true only after the flush and both closes succeed. The finally block
            // closes the streams again through closeStream, which also covers exceptions thrown
            // before this point.
            fOutputStream.flush();
            fOutputStream.close();
            fileStream.close();
            saved = true;
            
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "Saving picture failed");
            e.printStackTrace();
            saved = false;
        } catch (IOException e) {
        	Log.d(TAG, "Saving picture failed");
			e.printStackTrace();
			saved = false;
		}
        finally
        {
        	closeStream(fOutputStream);
        	closeStream(fileStream);
        }
        

        return saved;
    }
    
    /**
     * Computes where the wallpaper must be drawn on the 1024-wide picture so it lines up with how
     * it appears on screen behind drawArea. The wallpaper is fitted to the screen with FitFill,
     * converted from screen pixels to picture pixels by 1024 over the view width, centred on the
     * screen, and shifted by the view's on-screen position.
     */
    private static void obtainAltBackground(Rect altBackgroundBounds, Drawable wpDrawable, View drawArea, Display display)
    {
    	int wpWidth = wpDrawable.getIntrinsicWidth();
		int wpHeight = wpDrawable.getIntrinsicHeight();
		
		// A zero intrinsic dimension would make the fit ratios infinite, so the fixed fallback
		// bounds are used instead.
		if(wpWidth != 0 && wpHeight != 0)
		{
			//define the wallpaper scale
			int[] location = new int[2];
			// Fills location with drawArea's on-screen position in pixels, x first and then y.
			drawArea.getLocationOnScreen(location);
			
			Point screenSize = new Point();
	        display.getSize(screenSize);
	        
	        // For example, with a 1024x2048 screen, a 1024x2048 wallpaper, and drawArea 512 wide
	        // at (256, 300), this scale is 2 and the wallpaper scale is 1. That gives a 2048x4096
	        // size, offsets (2048-2048)/2-512 = -512 and (4096-4096)/2-600 = -600, and bounds
	        // (-512, -600, 1536, 3496).
	        float screenToPictureScale = 1024f / drawArea.getWidth();

	        float wallpaperToScreenScale = 
	        		PictureDecoder.getScale(wpWidth, wpHeight, screenSize.x, screenSize.y, FitMode.FitFill);
	        
	        //calculate the adjusted size of the wallpaper drawable
	        int wallpaperAdjustedWidth = (int) (wpWidth * wallpaperToScreenScale * screenToPictureScale);
	        int wallpaperAdjustedHeight = (int) (wpHeight * wallpaperToScreenScale * screenToPictureScale);
	        
	        // Centres the wallpaper on the screen in picture units, then subtracts the view's
	        // screen position so the picture origin matches the view's top-left corner.
	        int wallpaperOffsetX = (int) ((screenSize.x* screenToPictureScale - wallpaperAdjustedWidth) / 2f - location[0] * screenToPictureScale);
	        int wallpaperOffsetY = (int) ((screenSize.y * screenToPictureScale - wallpaperAdjustedHeight) / 2f - location[1] * screenToPictureScale);
	        
	        //altBackgroundBounds will contain the adjusted and screen ratio changed bounds for the wallpaper drawable
	        altBackgroundBounds.set(wallpaperOffsetX, wallpaperOffsetY, wallpaperOffsetX + wallpaperAdjustedWidth, wallpaperOffsetY + wallpaperAdjustedHeight);
        
		}
		else
		{
			//if the wallpaper has no intrinsic size, use the default 1024x1284 size
			altBackgroundBounds.set(0, 0, 1024, 1284);
		}
    }

    /**
     * Does nothing when the bitmap or file is null. Open and write errors are only printed, and
     * the caller gets no result.
     */
    public static void savePictureToFile(File file, Bitmap bitmap, boolean isTransparent)
    {
        if(bitmap != null && file != null)
        {
        	
        	FileOutputStream fileStream = null;
            BufferedOutputStream fOutputStream = null;
        	
            try
            {
                fileStream = new FileOutputStream(file);
                fOutputStream = new BufferedOutputStream(fileStream);
                //both cases save with alpha
                if(isTransparent)
                {
                    compressToStream(bitmap, true, fOutputStream);
                }
                else
                {
                	compressToStream(bitmap, true, fOutputStream);
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
            	//close whatever was opened
            	closeStream(fOutputStream);
            	// Closed after the buffered wrapper, whose close flushes its remaining bytes into
            	// this stream while it is still open.
            	closeStream(fileStream);
            }

        }
    }

    //other utility methods
    public static float getScale(float width, float height, float desiredWidth, float desiredHeight, FitMode fitMode){
        // Returns one factor applied to both axes: FitFill takes the larger of the target/source
        // ratios, FitLetterbox the smaller, and FitScale returns 1. With 2048x1024 into 1024x1284
        // the ratios are 0.5 and 1.25390625, so FitFill returns 1.25390625 and FitLetterbox
        // returns 0.5. Because the division is in float, a zero width or height gives an infinite
        // ratio instead of an exception.
        float scale = 1.0f;
        switch (fitMode){
            case FitScale:
                //show canvas as is (don't do anything)
                break;
            case FitLetterbox:
            case FitFill: {
                //not computing fitFill now, as we just need the axis' to be multiplied by equal ratios

                float widthRatio = desiredWidth/width;//should be calculate in a float

                float heightRatio = desiredHeight/height;

                if(fitMode == FitMode.FitFill)
                {
                    if(heightRatio > widthRatio)
                    {
                        scale = heightRatio;
                    }
                    else
                    {
                        scale = widthRatio;
                    }
                }
                else// FitLetterbox
                {
                    if(heightRatio <= widthRatio)
                    {
                        scale = heightRatio;
                    }
                    else
                    {
                        scale = widthRatio;
                    }
                }
            }
        }

        return scale;
    }

    /**
     * Returns the size the source takes after fitting, rather than a factor. FitScale gives the
     * target size as it is; the other modes pin one axis to the target and scale the other by the
     * same ratio, truncated to int. With 2048x1024 into 1024x1284, FitFill gives 2568x1284,
     * overflowing the width, and FitLetterbox gives 1024x512, leaving bands above and below.
     */
    public static Point getSize(int width, int height, int desiredWidth, int desiredHeight, FitMode fitMode){
        Point size = new Point();

        switch (fitMode){
            case FitScale:
                //use the desired size directly
                size.x = desiredWidth;
                size.y = desiredHeight;
                break;
            case FitLetterbox:
            case FitFill: {
                // The cast to float before dividing keeps the ratio fractional; int division would
                // give 0 for 1024/2048.
                float widthRatio = (float)desiredWidth/width;//should be calculate in a float

                float heightRatio = (float) desiredHeight/(float)height;

                if(fitMode == FitMode.FitFill)
                {
                    if(heightRatio > widthRatio)
                    {
                        size.x = (int)(width * heightRatio);
                        size.y = desiredHeight;
                    }
                    else
                    {
                        size.x = desiredWidth;
                        size.y = (int)(height * widthRatio);
                    }
                }
                else// FitLetterbox
                {
                    if(heightRatio <= widthRatio)
                    {
                        size.x = (int)(width * heightRatio);
                        size.y = desiredHeight;
                    }
                    else
                    {
                        size.x = desiredWidth;
                        size.y = (int)(height * widthRatio);
                    }
                }

            }
        }
        return size;
    }

    /**
     * Works in pixels through numbered steps and writes its results only into the two passed-in
     * RectF objects, retSrcImageArea and retDstPictureArea.
     */
    public static void calculateScreenSpaceIntoLocalSpace(Point srcImageSize, Point srcWindowSize, FitMode srcFitMode, RectF dstViewArea, Point dstPictureSize, FitMode dstFitMode, RectF retSrcImageArea, RectF retDstPictureArea)
    {
        //we are going to convert everything into pixels !!!

        //1st: calculate the area that the dstImageSize being fit into takes in the destination view
        RectF dstImageAreaInWindow = new RectF();
        int viewWidth = (int)(dstViewArea.right - dstViewArea.left);
        int viewHeight = (int)(dstViewArea.bottom - dstViewArea.top);
        // getSize receives the view size as the source and the picture size as the target; the
        // result is then centred on the view using integer halves of the leftover space.
        Point dstImageSizeInView = getSize(viewWidth, viewHeight, dstPictureSize.x, dstPictureSize.y, dstFitMode);
        dstImageAreaInWindow.left = dstViewArea.left + (viewWidth - dstImageSizeInView.x)/2;
        dstImageAreaInWindow.top = dstViewArea.top + (viewHeight - dstImageSizeInView.y)/2;
        dstImageAreaInWindow.right = dstImageAreaInWindow.left + dstImageSizeInView.x;
        dstImageAreaInWindow.bottom = dstImageAreaInWindow.top + dstImageSizeInView.y;

        //2nd: calculate the region in the image that has to be sampled from the src Image
        RectF srcWindowAreaInImage = new RectF();
        int windowWidth = (int)(dstViewArea.right - dstViewArea.left);
        int windowHeight = (int)(dstViewArea.bottom - dstViewArea.top);

        //the inverted fit mode is computed but not used, the sampled region is always scaled
        FitMode invertedFitMode = srcFitMode;
        switch (srcFitMode)
        {
            case FitFill:
                invertedFitMode = FitMode.FitLetterbox;
                break;
            case FitLetterbox:
                invertedFitMode = FitMode.FitFill;
                break;
            default:
                break;
        }
        FitMode windowFitModeInImage = FitMode.FitScale;

        // Passing FitScale makes getSize return srcImageSize unchanged, so srcWindowSizeInImage
        // equals the source image size.
        Point srcWindowSizeInImage = getSize(windowWidth, windowHeight, srcImageSize.x, srcImageSize.y, windowFitModeInImage);
        srcWindowAreaInImage.left = (windowWidth - srcWindowSizeInImage.x) / 2;
        srcWindowAreaInImage.top = (windowHeight - srcWindowSizeInImage.y) / 2;
        srcWindowAreaInImage.right = dstImageAreaInWindow.left + srcWindowSizeInImage.x;
        srcWindowAreaInImage.bottom = dstImageAreaInWindow.top + srcWindowSizeInImage.y;

        //3rd: convert the left, top right and bottom of dst image into percentages in the window
        RectF dstImageInWindowRatios = new RectF();
        dstImageInWindowRatios.left    = (dstImageAreaInWindow.left / windowWidth);
        dstImageInWindowRatios.right   = (dstImageAreaInWindow.right / windowWidth);
        dstImageInWindowRatios.top     = (dstImageAreaInWindow.top / windowWidth);
        dstImageInWindowRatios.bottom  = (dstImageAreaInWindow.bottom / windowWidth);

        //4th: calculate the coordinates of those resulting ratios inside the src image pixel space
        retSrcImageArea.left = ((dstImageInWindowRatios.left * srcWindowSizeInImage.x) + srcWindowAreaInImage.left);
        retSrcImageArea.right = ((dstImageInWindowRatios.right * srcWindowSizeInImage.x) + srcWindowAreaInImage.left);
        retSrcImageArea.top = ((dstImageInWindowRatios.top * srcWindowSizeInImage.y) + srcWindowAreaInImage.top);
        retSrcImageArea.bottom = ((dstImageInWindowRatios.bottom * srcWindowSizeInImage.y) + srcWindowAreaInImage.top);


        //5th: now, we assume that dstPictureArea = [0,0,size.x,size.y]
        retDstPictureArea.left = 0;
        retDstPictureArea.top = dstPictureSize.x;
        retDstPictureArea.right = 0;
        retDstPictureArea.bottom = dstPictureSize.y;

    }

    public static Bitmap decodeImage(InputStream stream) {
        Bitmap bmp = null;
        bmp = BitmapFactory.decodeStream(stream);
        return bmp;
    }

    /**
     * A null array returns null without calling BitmapFactory; undecodable bytes also give null.
     */
    public static Bitmap decodeImage(byte[] byteData) {
        Bitmap bmp = null;
        if(byteData != null)
        {
            bmp = BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
        }
        return bmp;
    }

    /**
     * Writes nothing for a null bitmap. setHasAlpha changes the caller's bitmap, which keeps the
     * flag afterwards. qualityCompression, 0 to 100 as Bitmap.compress takes it, only affects the
     * JPEG branch.
     */
    public static void compressToStream(Bitmap bmp, boolean hasAlpha, OutputStream stream, int qualityCompression)
    {
        if(bmp != null)
        {
            bmp.setHasAlpha(hasAlpha);
        	
        	if(hasAlpha) //alpha is not supported for the jpeg format, so png is used
            {
                PngCodec.compressBitmapIntoStream(bmp, stream);
            	
            }
            else
            {
            	bmp.compress(Bitmap.CompressFormat.JPEG, qualityCompression, stream);
            }	
            
        }
    }
    
    public static void compressToStream(Bitmap bmp, boolean hasAlpha, OutputStream stream)
    {
    	// Uses a default quality of 90.
    	compressToStream(bmp, hasAlpha, stream, 90);
    }
    
    /**
     * Same encoding as compressToStream, but into memory; returns the written bytes, or null for a
     * null bitmap.
     */
    public static byte[] encodeImage(Bitmap bmp, boolean hasAlpha, int qualityCompression) {
    	byte[] returnData = null;
    	if(bmp != null)
        {
        	bmp.setHasAlpha(hasAlpha);
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	compressToStream(bmp, hasAlpha, stream, qualityCompression);
        	returnData = stream.toByteArray();
        }
        return returnData;
    }
    
    public static byte[] encodeImage(Bitmap bmp, boolean hasAlpha) {
    	// Uses a default quality of 90.
    	return encodeImage(bmp, hasAlpha, 90);
    }

    /**
     * Stores the int big-endian, most significant byte first, so CURRENT_VERSION 0x00400000
     * becomes 00 40 00 00. arr must hold at least four bytes.
     */
    private static void intToByteArray(int integer, byte[] arr) {
    	arr[0] = (byte) ((integer >> 24) & 0xFF);
    	arr[1] = (byte) ((integer >> 16) & 0xFF);
    	arr[2] = (byte) ((integer >> 8) & 0xFF);
    	arr[3] = (byte) ((integer) & 0xFF);
    }
    
    /**
     * Inverse of intToByteArray. Each byte is sign-extended when promoted to int, so the masks
     * keep only its eight bits. For example, the byte 0xAA is -86, which shifts to 0xFFFFAA00 at
     * the <<8 step and masks to 0x0000AA00, so 0xFF 0x00 0xBB 0xAA rebuilds 0xFF00BBAA.
     */
    private static int byteArrayToInt(byte[] arr) {
    	int integer = 0x00000000;
    	
    	integer |= (arr[0] << 24) & 0xFF000000;
    	integer |= (arr[1] << 16) & 0x00FF0000;
    	integer |= (arr[2] << 8) & 0x0000FF00;
    	integer |= (arr[3]) & 0x000000FF;
    	
    	return integer;
    }
    
    //closes an open closable stream if it is not null
    private static boolean closeStream(Closeable stream)
    {
    	// Returns true only when close completed. A null stream returns false without doing
    	// anything, and an IOException is printed and swallowed.
    	boolean successful = false;
    	if(stream != null)
    	{
    		try
    		{
    			stream.close();
    			successful = true;
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			successful = false;
    		}
    	}
    	
    	return successful;
    }

}
