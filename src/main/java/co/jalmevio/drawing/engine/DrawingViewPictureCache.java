/*
 * Converts a drawing between bitmap form and byte form. The save factory encodes foreground and
 * background bitmaps into bytes, and the load factory turns bytes, or files from PictureStorage,
 * back into bitmaps. Both return a CacheControlObject whose runnable does nothing until start is
 * called, then runs either on the caller's thread or on a new thread. The runnable checks the
 * cancel flag before each step, marks the object finished, calls the listener unless cancelled,
 * and wakes any thread blocked in waitForOperationEnd.
 */
package co.jalmevio.drawing.engine;

import android.content.Context;
import android.graphics.Bitmap;

import co.jalmevio.utils.PictureDecoder;
import co.jalmevio.utils.PictureStorage;
import co.jalmevio.utils.exception.CorruptedImageException;

public class DrawingViewPictureCache 
{	
	/**
	 * Holds one drawing. After a save the bitmaps are cleared and the byte arrays filled; after a
	 * load the bitmaps are filled.
	 */
	public static class CachedPicture
	{
		public Bitmap foregroundBitmap = null;
		public Bitmap backgroundBitmap = null;
		public byte[] foregroundData = null;
		public byte[] backgroundData = null;
	}
	
	public interface DrawingViewPictureCacheListener
	{
		public void onPictureCached(CacheControlObject ccobject);
		public void onPictureLoaded(CacheControlObject ccobject);
	}
	
	public static class CacheControlObject
	{
		private CachedPicture cachePicture = new CachedPicture();
		/**
		 * Read by the runnable between steps, so a cancel only skips the steps that have not begun
		 * yet.
		 */
		private boolean cancelled = false;
		/**
		 * Set by the runnable even when cancelled, so waiters are released in every case.
		 */
		private boolean finished = false;
		private Runnable runnable = null;
		private Thread thread = null;
		private Context context = null;
		private String dashboardId = "";
		private boolean isLoadedFromStorage = false;
		/**
		 * Monitor used only for the finish and wait handshake; it is separate from the lock that
		 * cancel takes on the object itself.
		 */
		private Object syncObject = new Object();
		
		private DrawingViewPictureCacheListener listener;
		
		private boolean isBlocking = false;
		private boolean hasStarted = false;
		
		public void start()
		{
			// Only the first call has any effect. A blocking object runs the whole job on the
			// calling thread, so the listener has already fired when start returns.
			if(!hasStarted)
			{
				hasStarted = true;
				if(isBlocking)
				{
					runnable.run();
				}
				else
				{
					thread = new Thread(runnable);
					thread.start();
				}
			}
		}
		
		public void cancel()
		{
			if(!cancelled)
			{
				synchronized(this)
				{
					cancelled = true;
				}
			}
		}
		
		private void finish()
		{
			synchronized(syncObject)
			{
				syncObject.notifyAll();
			}
		}
		
		public boolean isFinished()
		{
			return finished;
		}
		
		public CachedPicture getCachedPicture()
		{
			// Returns null until the runnable has finished, so callers never see a half-built
			// picture.
			return isFinished() ? cachePicture : null;
		}
		
		public String getDashboardId()
		{
			return dashboardId;
		}
		
		public void waitForOperationEnd()
		{
			synchronized(syncObject)
			{
				// finished is rechecked after each wake-up; an interrupt is logged and the wait
				// continues.
				while(!finished)
				{
					try {
						syncObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public boolean isLoadedFromStorage()
		{
			return isLoadedFromStorage;
		}
	}
	
	
	public static CacheControlObject createSaveToCacheControlObject(final  Bitmap fg, final byte[] fgData,
																	final  Bitmap bg, final byte[] bgData,
																	boolean isBlocking, final DrawingViewPictureCacheListener listener,
																	final Context context, final String dashboardId)
	{
		final CacheControlObject controlObject = new CacheControlObject();
		
		controlObject.cachePicture.foregroundBitmap = fg;
		controlObject.cachePicture.backgroundBitmap = bg;

		// Foreground bytes start empty and are always encoded from fg. Supplied background bytes
		// are kept and save a second encode.
		controlObject.cachePicture.foregroundData = null;
		controlObject.cachePicture.backgroundData = bgData;
		
		controlObject.dashboardId = dashboardId;
		controlObject.listener = listener;
		controlObject.isBlocking = isBlocking;
		
		controlObject.runnable = new Runnable()
		{	
			@Override
			public void run() 
			{
				// encode foreground
				if(!controlObject.cancelled)
				{
			        controlObject.cachePicture.foregroundData = PictureDecoder.encodeImage(controlObject.cachePicture.foregroundBitmap, true);	
			        // Bitmaps are dropped after encoding, so a finished save holds only bytes.
			        controlObject.cachePicture.foregroundBitmap = null;
				}

				if(!controlObject.cancelled)
		        {
					// only encode if the data is not cached
					if(controlObject.cachePicture.backgroundData == null)
					{
						controlObject.cachePicture.backgroundData = PictureDecoder.encodeImage(controlObject.cachePicture.backgroundBitmap, false);		
					}
					controlObject.cachePicture.backgroundBitmap = null;
		        }

				// return back
				controlObject.finished = true;
				if(!controlObject.cancelled && controlObject.listener != null)
				{
					controlObject.listener.onPictureCached(controlObject);
				}
				
				controlObject.finish();
			}
		};

		return controlObject;
	}

	public static CacheControlObject createLoadFromCacheControlObject(final  byte[] fgData,
							   										final  byte[] bgData,
							   										boolean isBlocking, final DrawingViewPictureCacheListener listener,
							   										final Context context, final String dashboardId)
	{
		final CacheControlObject controlObject = new CacheControlObject();

		controlObject.cachePicture.foregroundBitmap = null;
		controlObject.cachePicture.backgroundBitmap = null;
		
		controlObject.cachePicture.foregroundData = fgData;
		controlObject.cachePicture.backgroundData = bgData;

		controlObject.dashboardId = dashboardId;
		controlObject.context = context;
		controlObject.listener = listener;
		controlObject.isBlocking = isBlocking;

		controlObject.runnable = new Runnable()
		{	
			@Override
			public void run() 
			{
				// Foreground bytes present means both layers are decoded from memory; otherwise
				// both are read from PictureStorage.
				if(controlObject.cachePicture.foregroundData != null)
				{
					if(!controlObject.cancelled)
					{
						controlObject.cachePicture.foregroundBitmap = PictureDecoder.decodeImage(controlObject.cachePicture.foregroundData);
					}
		
					if(!controlObject.cancelled)
					{
						controlObject.cachePicture.backgroundBitmap = PictureDecoder.decodeImage(controlObject.cachePicture.backgroundData);
					}
				}
				else
				{
					controlObject.isLoadedFromStorage = true;
					// startUsingPicture and stopUsingPicture bracket the reads and are called even
					// when cancelled, so each start has a matching stop.
					PictureStorage.startUsingPicture(context, controlObject.dashboardId);
					
					if(!controlObject.cancelled)
					{
						try {
							controlObject.cachePicture.foregroundBitmap = PictureStorage.getForeground(controlObject.context, controlObject.dashboardId);
						} catch (CorruptedImageException e) {
							// PictureStorage has already asked for a fresh copy; the foreground stays empty.
						}
						// After a storage load the foreground exists only as a bitmap, while the
						// background is kept both as a bitmap and as file bytes.
						controlObject.cachePicture.foregroundData = null;
					}
		
					if(!controlObject.cancelled)
					{
						controlObject.cachePicture.backgroundBitmap = PictureStorage.getBackground(controlObject.context, controlObject.dashboardId);
						controlObject.cachePicture.backgroundData = PictureStorage.getBackgroundFileData(controlObject.context, controlObject.dashboardId);
					}
					PictureStorage.stopUsingPicture(context, controlObject.dashboardId);
				}

				// return back
				controlObject.finished = true;
				if(!controlObject.cancelled && controlObject.listener != null)
				{
					controlObject.listener.onPictureLoaded(controlObject);
				}
				
				controlObject.finish();
			}
		};

		return controlObject;
	}
}
