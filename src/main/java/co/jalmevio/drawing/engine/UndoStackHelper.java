/*
 * Keeps a bounded ring of bitmap snapshots for undo. The snapshots live in a presized temporary
 * file or, when the file cannot be used, in heap ByteBuffers. push copies a bitmap's pixels into
 * the slot after head, and pop restores the slot at head and steps back. undoCount is capped at
 * the slot count, so once the ring is full the oldest state is overwritten. File writes run on a
 * background thread, and push, pop and reset poll isWaitingForFileWrite before touching the shared
 * staging buffer or the file. Each bitmap's pixel data has to fit in bufferByteSize bytes.
 */
package co.jalmevio.drawing.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class UndoStackHelper {
	private static final boolean FORCE_USE_BUFFERS = false;

    private static final String TAG = UndoStackHelper.class.getName();

    /**
     * Uses an "undo" folder under the app cache directory. mkdirs is called every time and its
     * result is not checked.
     */
    public static final File getUndoCacheDir(Context c) {

		File undoDir = new File(c.getCacheDir().getAbsolutePath() + "/undo");
		undoDir.mkdirs();
		return undoDir;
	}
	
	/**
	 * Deletes only direct children of the folder. The isDirectory check guards against list
	 * returning null.
	 */
	public static final void clearUndoCacheDir(Context c) {

		File undoDir = getUndoCacheDir(c);
		if (undoDir.isDirectory()) {
			String[] children = undoDir.list();
			for (int i = 0; i < children.length; i++) {
				new File(undoDir, children[i]).delete();
			}
		}
	}

    private int undoCount = 0;
    private int maxUndoCount;
    private int bufferByteSize;
    /**
     * Slot of the most recent push. The first push moves head from 0 to 1, so slot 0 is filled
     * only after wrapping.
     */
    private int head;
    private boolean useBuffers;
    private RandomAccessFile file;
    private ByteBuffer buffers [];
    /**
     * One-slot staging buffer shared by push, the writer thread and pop.
     */
    private byte fileHelperBufferArray[];
    private ByteBuffer fileHelperBuffer;
    private File fileDesc;
    private Context context;
    /**
     * Set by push before the writer thread starts and cleared by that thread when it finishes.
     */
    private boolean isWaitingForFileWrite;

    public UndoStackHelper(int bufferedUndoCount, int fileUndoCount, int bufferByteSize, Context context) {
        useBuffers = FORCE_USE_BUFFERS;
        isWaitingForFileWrite = false;
        head = 0;
        this.context = context;
        this.bufferByteSize = bufferByteSize;
        buffers = null;

        // Try to initialize cache file
        try {
            File undoDir = getUndoCacheDir(context);
            fileDesc = File.createTempFile("undo_stack", null, undoDir);
            file = new RandomAccessFile(fileDesc, "rw");
            
            // Try to ensure space
            while(fileUndoCount > 0) {
            	try {
            		// Set space
            		file.setLength(bufferByteSize*fileUndoCount);
            		
            		// Break
            		break;
            	}
            	catch(IOException ex) {
            		// When allocation fails, try to repeat with lower value
            		fileUndoCount--;
            	}
            }
            
            if(fileUndoCount > 0) {
	            
	            // Put a single null char in the file to allocate space
	            file.write(0);
	            file.seek(0);
	
	            useBuffers = false;
	            // The slot count that survived the retries becomes the ring size.
	            maxUndoCount = fileUndoCount;
	
	            // Fill helper array
	            fileHelperBufferArray = new byte[bufferByteSize];
	            fileHelperBuffer = ByteBuffer.wrap(fileHelperBufferArray);
            }
            else
            {
            	useBuffers = true;
            }
        } catch (Exception e) {
            useBuffers = true;
            Log.e(TAG, "Failed to createQuestion the cache file");
            e.printStackTrace();
        }

        if (useBuffers) {
        	
        	// When we cannot use cache, try using in-memory buffers. How much can be used here?
        	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	activityManager.getMemoryInfo(mi);
        	
        	// Try to allocate. 
        	long availableMegs = mi.availMem;
        	long totalMemoryRequired = bufferedUndoCount*bufferByteSize;
        	while(
        			totalMemoryRequired > (availableMegs - bufferByteSize)
        			&& 
        			bufferedUndoCount > 0) {
        		bufferedUndoCount /= 2;
        		totalMemoryRequired = bufferedUndoCount*bufferByteSize;
        	}
        	
        	// Overwrite max 
        	maxUndoCount = bufferedUndoCount;
        	
            // Create buffer array
            buffers = new ByteBuffer[bufferedUndoCount];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocate(bufferByteSize);
            }
        }
    }

    /**
     * In file mode, closing and deleting the file also zeroes head and undoCount, so the file
     * history is lost.
     */
    public void deactivate() {
        if (useBuffers) {
            if (buffers != null) {

                for (int i = 0; i < buffers.length; i++) {
                    buffers[i] = null;
                }

                buffers = null;
            }
        } else {
            if (file != null) {

                isWaitingForFileWrite = false;
                head = undoCount = 0;

                // Try to close the file
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                fileDesc.delete();
                file = null;
                fileDesc = null;
            }
        }
    }

    /**
     * Recreates the storage released by deactivate. If the file cannot be created, it switches to
     * buffer mode and recurses into the buffer branch using maxUndoCount slots.
     */
    public void activate() {
        if (useBuffers) {
            if (buffers == null) {
                buffers = new ByteBuffer[maxUndoCount];
                for (int i = 0; i < buffers.length; i++) {
                    buffers[i] = ByteBuffer.allocate(bufferByteSize);
                }
            }
        } else {
            if (file == null) {
                // Try to initialize cache file
                try {
                    File undoDir = getUndoCacheDir(context);
                    fileDesc = File.createTempFile("undo_stack", null, undoDir);
                    file = new RandomAccessFile(fileDesc, "rw");
                    
                    // Reserve space for the stored undo states
                    file.setLength(bufferByteSize*undoCount);
                } catch (Exception e) {
                    useBuffers = true;
                    activate();
                    Log.e(TAG, "Failed to createQuestion the cache file");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * isWaitingForFileWrite is cleared before reset, so reset does not wait. Reset then zeroes the
     * counts.
     */
    public void clearResources() {

        if (buffers != null) {

            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = null;
            }

            buffers = null;
        }

        if (file != null) {
            // Try to close the file
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Also delete cache file
        if(fileDesc != null)
        {
        	fileDesc.delete();
        }
        
        fileHelperBufferArray = null;
        fileHelperBuffer = null;
        context = null;
        isWaitingForFileWrite = false;
        reset();
    }

    /**
     * Polls every 3 ms up to 1000 times (about 3 s). After that it recycles the storage with
     * deactivate and activate and returns without zeroing the counts itself.
     */
    public void reset() {
    	int maxTimes = 1000;
    	int curTimes = 0;
        while (isWaitingForFileWrite) {
            try {
                Thread.sleep(3);
                
                // Do not waste too many CPU cycles here. Force reallocation
                // as protection from bad thread synchronisation
                curTimes++;
                if(curTimes > maxTimes) {
                	isWaitingForFileWrite = false;
                	deactivate();
                	activate();
                	return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        head = undoCount = 0;
    }

    /**
     * Returns false while a file write is in flight. During that time push and pop block until it
     * finishes.
     */
    public boolean isReadyForPush() {
        return !isWaitingForFileWrite;
    }

    public int getStoredUndoCount() {
        return undoCount;
    }

    public void push(Bitmap bitmap) {

        if (useBuffers) {
            // Increase pointers
            undoCount++;
            if (undoCount > buffers.length) {
                undoCount = buffers.length;
            }

            // With 4 slots, head 3 wraps to 0, and undoCount stays at 4, so the fifth push
            // overwrites the oldest state.
            head = (head + 1) % buffers.length;

            // Copy
            buffers[head].rewind();
            bitmap.copyPixelsToBuffer(buffers[head]);
        } else {
            if (file != null) {

                // Wait for previus write
                while (isWaitingForFileWrite) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Increase pointers
                undoCount++;
                if (undoCount > maxUndoCount) {
                    undoCount = maxUndoCount;
                }

                head = (head + 1) % maxUndoCount;

                // Copy
                fileHelperBuffer.rewind();
                // The pixels are copied synchronously, so the caller may change the bitmap once
                // push returns. The thread writes only the staged bytes.
                bitmap.copyPixelsToBuffer(fileHelperBuffer);

                // Start async write
                isWaitingForFileWrite = true;
                Thread t = new Thread("Stack undo") {
                    @Override
                    public void run() {
                        if (file != null) {
                            try {
                                fileHelperBuffer.rewind();
                                // Slot offset is head times the slot size. For example, head 2
                                // with 8 MB slots starts at 16 MB.
                                file.seek(head * bufferByteSize);
                                file.write(fileHelperBuffer.array(), 0, bufferByteSize);
                            } catch (Exception e) {
                                Log.d("KW", "Failure when writing to file\n");
                                e.printStackTrace();
                            }
                        }
                        isWaitingForFileWrite = false;
                    }
                };
                t.start();
            }
        }
    }

    public boolean hasUndo() {
        return undoCount > 0;
    }

    /**
     * Returns false when nothing is stored or the file read fails. Otherwise it restores the head
     * slot into the bitmap.
     */
    public boolean pop(Bitmap bitmap) {
        // Pop only if there is a stored state
        if (undoCount > 0) {
            // Decrease stack count
            undoCount--;

            if (useBuffers) {
                // Get pointer and decrease head
                ByteBuffer elem = buffers[head];
                // Steps back with wraparound: with 4 slots, head 0 becomes 3.
                head = (head + buffers.length - 1) % buffers.length;

                elem.rewind();
                bitmap.copyPixelsFromBuffer(elem);

            } else {
                // Wait for previus write
                while (isWaitingForFileWrite) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Try reading current head
                try {
                    fileHelperBuffer.rewind();
                    file.seek(head * bufferByteSize);
                    file.read(
                            fileHelperBuffer.array(),
                            0,
                            bufferByteSize);
                    bitmap.copyPixelsFromBuffer(fileHelperBuffer);

                    // Decrease head
                    head = (head + maxUndoCount - 1) % maxUndoCount;

                } catch (IOException e) {
                    Log.d("KW", "Failure when reading from file\n");
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
