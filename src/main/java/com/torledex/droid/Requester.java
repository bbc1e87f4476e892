/*
 * Loads images into ImageViews and runs slow jobs off the calling thread. An image request goes on
 * one queue that a single worker thread drains. That worker looks in a soft-reference memory
 * cache, then a file cache on external storage, then the network, and posts the result to a static
 * Handler, which sets it on the view. The ImageTaskData stored as each view's tag is reused
 * between loads, and currentImageTask, guarded by the image queue's monitor, lets a reused tag
 * interrupt its own running load. Other work goes to named queues, each with its own worker thread
 * that is started on demand and ends when its queue drains. These queues drop a request whose
 * label is already pending, and outbound messages flow through them under outboxLock.
 */
package com.torledex.droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public class Requester {
	public static final String TAG = "Requester";

    // Cache status of an image: unknown, not cached, on disk, in memory,
    // or on disk but stale.

	public static final int STATUS_UNKNOWN_CACHING = -1;
	public static final int STATUS_NOT_CACHED = 0;
	public static final int STATUS_CACHED_IN_DISK = 1;
	public static final int STATUS_CACHED_IN_MEMORY = 2;
	/**
	 * The loader shows the disk copy for a stale entry and then marks the task not cached, so
	 * reloadImageIntoView will fetch it again.
	 */
	public static final int STATUS_CACHED_IN_DISK_BUT_STALE = 3;

	/**
	 * Cleared after the first cachePathBase call whether or not directory creation succeeded, so
	 * later calls skip the filesystem checks.
	 */
	protected static boolean cacheDirectoriesYetToBeCreated = true;
	/**
	 * Keyed by cache name; a soft reference can be cleared by the garbage collector, so a present
	 * key may still yield no bitmap, and getCacheStatusForImage checks both.
	 */
	protected static Map<String,SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class; it
	 * ignores any message other than APPLY_IMAGE_TO_VIEW or one lacking a view or bitmap.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what == Requester.APPLY_IMAGE_TO_VIEW) {
				ImageTaskData data = null;
				// A failed cast leaves data null, so the message is dropped rather than thrown on
				// the handler's thread.
				try { data = (ImageTaskData) m.obj; } catch (Exception e) { }
				if (data != null && data.view != null && data.bitmap != null) {
					data.view.setImageBitmap(data.bitmap);
				}
			}
		}
	};

	// Browsing in the sdcard for the cached image can be costly, so we
	// keep track of the current cache status for every retrieved image.
	//
	// The cacheName is used for computing the filename of the cached image.
	//
	// The task having completed successfully, bitmap should hold the final
	// image.
	protected static class ImageTaskData {
		String cacheName;
		ImageView view;
		String url;
		/**
		 * Holds one of the STATUS_ values and also records whether the view shows its final image:
		 * loadImageIntoView skips a reload only when the name matches and this is
		 * STATUS_CACHED_IN_MEMORY.
		 */
		int cacheStatus;
		/**
		 * Set by the loader thread just before it posts the task to the handler.
		 */
		Bitmap bitmap;
		ImageTransformation transformation;
		public ImageTaskData(String cacheName, String url, ImageView view, int cacheStatus, ImageTransformation trans) {
			this.cacheName = cacheName;
			this.url = url;
			this.cacheStatus = cacheStatus;
			this.view = view;
			this.bitmap = null;
			this.transformation = trans;
		}
	}
	/**
	 * Message code that the handler uses to recognise a finished image task.
	 */
	public static final int APPLY_IMAGE_TO_VIEW = 1000;

    // Background loop taking image tasks from the queue and loading them
    // from memory, disk or network.
    private static Runnable imageLoader = new Runnable() {
        // The loop never exits; an interrupt only aborts the task in progress, or the wait in
        // take().
        public void run() {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        	while (true) {
        		try {
        			// Blocks until a view queues a task.
        			ImageTaskData task = imageTaskQueue.take();
        			// Publishing the task under the queue's monitor lets cancelRequest compare and
        			// interrupt in step with the interrupt checks made under the same monitor
        			// below.
        			synchronized(imageTaskQueue) { currentImageTask = task; }

        			Bitmap bitmap = null;
        			// The tag object is reused across loads, so a bitmap from an earlier load must
        			// not be posted again.
        			currentImageTask.bitmap = null;
        			if (currentImageTask.cacheStatus == STATUS_UNKNOWN_CACHING) {
        				// loadImageIntoView checks only memory and leaves UNKNOWN on a miss; the
        				// disk lookup is done here, off the caller's thread.
        				currentImageTask.cacheStatus = getCacheStatusForImage(currentImageTask.cacheName, true);
        			}

        			// We stop ASAP if it was interrupted
        			if (!Thread.interrupted()) {
        				if (currentImageTask.cacheStatus == STATUS_CACHED_IN_MEMORY) {
        					bitmap = Requester.getImageFromMemory(currentImageTask.cacheName, currentImageTask.url);
        				} else if (currentImageTask.cacheStatus == STATUS_NOT_CACHED) {
        					// With an empty URL nothing is fetched, bitmap stays null and nothing
        					// is posted.
        					if (currentImageTask.url != null && currentImageTask.url.length() > 0) {
        						// downloadImage also writes the file cache and the memory cache.
        						bitmap = Requester.downloadImage(currentImageTask.cacheName, currentImageTask.url);
        						// After a download the status becomes in-memory, so the reuse
        						// check in loadImageIntoView treats the view as loaded. A failed
        						// download stays not cached, and a tag cancelled meanwhile (the
        						// thread is interrupted) already names another image: it is left as is.
        						synchronized(imageTaskQueue) {
        							if (!Thread.currentThread().isInterrupted()) currentImageTask.cacheStatus = bitmap != null ? STATUS_CACHED_IN_MEMORY : STATUS_NOT_CACHED;
        						}
        					}
        				} else if (currentImageTask.cacheStatus == Requester.STATUS_CACHED_IN_DISK_BUT_STALE) {
        					bitmap = Requester.getImageFromDisk(currentImageTask.cacheName, currentImageTask.url);
        					// Marked not cached only after the stale copy is decoded, so the view
        					// still gets a picture meanwhile.
        					currentImageTask.cacheStatus = STATUS_NOT_CACHED;
        				} else if (currentImageTask.cacheStatus == Requester.STATUS_CACHED_IN_DISK) {
        					bitmap = Requester.getImageFromDisk(currentImageTask.cacheName, currentImageTask.url);
        					synchronized(imageTaskQueue) {
        						// A successful disk decode also fills the memory cache, so the
        						// task is promoted to in-memory.
        						if (!Thread.currentThread().isInterrupted()) currentImageTask.cacheStatus = bitmap != null ? STATUS_CACHED_IN_MEMORY : STATUS_NOT_CACHED;
        					}
        				}

        				// Once we have the bitmap, some transformations may be applied
        				if (!Thread.interrupted() && bitmap != null && bitmap.getHeight() > 0) {
        					// Scaling and overlays run here on the loader thread, not on the
        					// handler's thread.
        					bitmap = applyImageTransformations(bitmap, task.transformation);

        					// Send the data back for being sent to the UI later, unless the tag
        					// was cancelled meanwhile
        					synchronized(imageTaskQueue) {
        						if (!Thread.currentThread().isInterrupted()) {
        							currentImageTask.bitmap = bitmap;
        							// The message carries the task itself; the handler reads its
        							// view and bitmap.
        							Requester.handler.sendMessage(Message.obtain(Requester.handler, Requester.APPLY_IMAGE_TO_VIEW, currentImageTask));
        						}
        					}
        				}
        			}
        		} catch (InterruptedException e) {
        			// Interrupted: we don't care, it was intentional
        		}
        		// Cleared so that cancelRequest no longer interrupts the thread for a task that
        		// has finished.
        		synchronized(imageTaskQueue) { currentImageTask = null; }
        	}
        }
    };
    /**
     * Created once and started lazily by queueRequest; since its loop never ends it stays alive
     * after the first start.
     */
    private static Thread imageLoadingThread = new Thread(null, imageLoader, "Image Downloader");

    /**
     * Returns the app's data directory on external storage. When images/.nomedia is missing, it
     * creates the directories and .nomedia marker files, which tell the Android media scanner to
     * skip them. An IOException there is only logged.
     */
    public static String cachePathBase() {
    	String sdcard = Environment.getExternalStorageDirectory().toString();
    	
    	if (cacheDirectoriesYetToBeCreated) {
    		try {
    			if (!new File(sdcard+"/Android/data/com.torledex.droid/images/.nomedia").exists()) {
    				new File(sdcard+"/Android/data/com.torledex.droid/").mkdirs();
    				new File(sdcard+"/Android/data/com.torledex.droid/.nomedia").createNewFile();
    				new File(sdcard+"/Android/data/com.torledex.droid/images").mkdirs();
    				new File(sdcard+"/Android/data/com.torledex.droid/images/.nomedia").createNewFile();
    			}
    		} catch (IOException e) {
    			Log.e(TAG, "Error creating directories", e);
    		}
    		cacheDirectoriesYetToBeCreated = false;
    	}
    	return sdcard+"/Android/data/com.torledex.droid";
    }
    /**
     * The cache name is used directly as the file name under images/; loadImageIntoView passes a
     * name from Helper.sanitizeFileName.
     */
    public static String cachePathForImage(String cacheName) {
    	return cachePathBase()+"/images/"+cacheName;
    }
    
    /**
     * Checks memory first. With findInDiskCache false, a memory miss gives UNKNOWN instead of
     * NOT_CACHED so that the disk check can be deferred; a readable file gives CACHED_IN_DISK. It
     * never returns the stale status.
     */
    public static int getCacheStatusForImage(String cacheName, boolean findInDiskCache) {
    	int cacheStatus = STATUS_NOT_CACHED;

    	SoftReference<Bitmap> bm = imageCache.get(cacheName);
    	if (bm != null &&
    		bm.get() != null) {
    		cacheStatus = STATUS_CACHED_IN_MEMORY;
    	} else if (findInDiskCache) {
    		File fileName = new File(cachePathForImage(cacheName));
    		if (fileName.canRead()) {
    			cacheStatus = STATUS_CACHED_IN_DISK;
    		}
    	} else {
    		cacheStatus = STATUS_UNKNOWN_CACHING;
    	}

    	return cacheStatus;
    }

    /**
     * Only the file is removed; imageCache is not touched, and the result of delete is not
     * checked.
     */
    public static void deleteCachedImage(String cacheName) {
		File fileName = new File(cachePathForImage(cacheName));
		if (fileName.canRead()) {
			fileName.delete();
		}
    }

    /**
     * Returns null for a null or empty name, a missing key or a cleared reference; url is accepted
     * for symmetry with the other loaders.
     */
    public static Bitmap getImageFromMemory(String cacheName, String url) {
    	Bitmap bitmap = null;
    	
    	if (cacheName != null && cacheName.length() > 0) {
      		try {
      			SoftReference<Bitmap> reference = imageCache.get(cacheName);
      			if (reference != null) bitmap = reference.get();
      		} catch (Exception e) {
      			Log.e(TAG, "Error loading image " + cacheName + " from memory cache", e);
      			bitmap = null;
      		}
    	}
    	
    	return bitmap;
    }

    /**
     * Decoding a readable cache file also touches its modification time and stores the result in
     * imageCache. Any exception or OutOfMemoryError is logged and yields null; if BitmapFactory
     * returns null for an undecodable file, that null is what gets cached.
     */
    public static Bitmap getImageFromDisk(String cacheName, String url) {
    	Bitmap bitmap = null;

		File fileName = new File(cachePathForImage(cacheName));
		if (fileName.canRead()) {
      		try {
      			bitmap = BitmapFactory.decodeFile(fileName.toString());
      			fileName.setLastModified(System.currentTimeMillis());
				imageCache.put(cacheName, new SoftReference<Bitmap>(bitmap));
      		} catch (OutOfMemoryError oom) {
      			Log.e(TAG, "Out of memory loading image " + cacheName + " from file cache", oom);
      			bitmap = null;
      		} catch (Exception e) {
      			Log.e(TAG, "Error loading image " + cacheName + " from file cache", e);
      			bitmap = null;
      		}
		}
    	
    	return bitmap;
    }

    public static Bitmap getCachedImageFromMemory(String cacheName, String url) {
    	Bitmap bitmap = null;
    	// Lowercased to match the keys that downloadImage stores.
    	cacheName = cacheName.toLowerCase();
    	
    	if (cacheName != null && cacheName.length() > 0) {
      		try {
      			SoftReference<Bitmap> reference = imageCache.get(cacheName);
      			if (reference != null) bitmap = reference.get();
      		} catch (Exception e) {
      			Log.e(TAG, "Error loading image " + cacheName + " from memory cache", e);
      			bitmap = null;
      		}
    	}
    	
    	return bitmap;
    }

    /**
     * Parses the URL and downloads with maxSize 0; a malformed URL is logged and gives null.
     */
    public static Bitmap downloadImage(String cacheName, String url) {
		Bitmap bitmap = null;
		try {
			bitmap = Requester.downloadImage(cacheName, new URL(url), 0);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed URL "+url, e);
		}
		return bitmap;
    }
    /**
     * Same as the String overload but passes maxSize through.
     */
    public static Bitmap downloadImage(String cacheName, String url, int maxSize) {
		Bitmap bitmap = null;
		try {
			bitmap = Requester.downloadImage(cacheName, new URL(url), maxSize);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed URL "+url, e);
		}
		return bitmap;
    }

    /**
     * Downloads into a "-tmp" file, then deletes the old cache file and renames the temporary file
     * over it, so a partial download never sits under the final name. It then decodes from that
     * file and caches a soft reference under the lowercased name. Any exception or
     * OutOfMemoryError is logged and gives null.
     */
    public static Bitmap downloadImage(String cacheName, URL url, int maxSize) {
    	Bitmap bitmap = null;
 
    	cacheName = cacheName.toLowerCase();
    	try {
    		
    		File fileName = new File(cachePathForImage(cacheName));
    		File tmpFileName = new File(cachePathForImage(cacheName)+"-tmp");
 
            URLConnection ucon = url.openConnection();
            ucon.connect();
            InputStream is = ucon.getInputStream();
            // 16 KB buffer, matching the chunk size passed to Helper.copyStreamToStream.
            BufferedInputStream bis = new BufferedInputStream(is, 16384);
            FileOutputStream cacheOut = null;
            try {
            	cacheOut = new FileOutputStream(tmpFileName);
            	Helper.copyStreamToStream(bis, cacheOut, 16384);
            } finally {
            	// Both streams are closed even when the read or the copy throws.
            	if (cacheOut != null) cacheOut.close();
            	bis.close();
            	is.close();
            }

            if (fileName.canRead()) {
            	fileName.delete();
            }
            // The rename result is not checked; if it fails, decodeFile finds no file and the
            // method returns null.
            tmpFileName.renameTo(fileName);

            bitmap = BitmapFactory.decodeFile(fileName.toString());
			imageCache.put(cacheName, new SoftReference<Bitmap>(bitmap));

    	} catch (OutOfMemoryError oom) {
    		Log.e(TAG, "Out of memory downloading image " + cacheName + " from file cache", oom);
    		bitmap = null;
    	} catch (Exception e) {
    		Log.e(TAG, "Error downloading image " + url, e);
    	}
 
    	return bitmap;
    }

	/**
	 * Describes optional work done after decoding: scaling to a width in dips, and drawing an
	 * overlay bitmap, given directly or as a resource id, at a pixel offset.
	 */
	public static class ImageTransformation {
		/**
		 * Zero or less means no scaling.
		 */
		int widthInDips = 0;
		/**
		 * Overlay bitmap; when only overlayResourceId is given, applyImageTransformations fills
		 * this on first use and later calls reuse it.
		 */
		Bitmap bitmap = null;
		int overlayLeft = 0;
		int overlayTop = 0;
		/**
		 * Zero, the default, means no overlay resource.
		 */
		int overlayResourceId;

		public ImageTransformation() {
		};

		public ImageTransformation(int width) {
			this.widthInDips = width;
		};

		public ImageTransformation(Bitmap bitmap, int overlayLeft, int overlayTop) {
			this.bitmap = bitmap;
			this.overlayLeft = overlayLeft;
			this.overlayTop = overlayTop;
		};

		public ImageTransformation(int overlayResourceId, int overlayLeft, int overlayTop) {
			this.overlayResourceId = overlayResourceId;
			this.overlayLeft = overlayLeft;
			this.overlayTop = overlayTop;
		};

		public ImageTransformation(int width, Bitmap bitmap, int overlayLeft, int overlayTop) {
			this.widthInDips = width;
			this.bitmap = bitmap;
			this.overlayLeft = overlayLeft;
			this.overlayTop = overlayTop;
		};

		public ImageTransformation(int width, int overlayResourceId, int overlayLeft, int overlayTop) {
			this.widthInDips = width;
			this.overlayResourceId = overlayResourceId;
			this.overlayLeft = overlayLeft;
			this.overlayTop = overlayTop;
		};
	};

	/**
	 * Returns the input unchanged when bitmap or transformation is null. Scaling keeps the aspect
	 * ratio with integer division: 50 dips at density 1.5 gives width 75, and a 100x60 source
	 * becomes 75 by 60*75/100 = 45. An overlay is drawn onto a new ARGB_8888 bitmap the size of
	 * the scaled image, above the image drawn at 0,0.
	 */
	private static Bitmap applyImageTransformations(Bitmap bitmap, ImageTransformation transformation) {
		if (bitmap != null && transformation != null) {
			
			// Scaling
			if (transformation.widthInDips > 0) {
				int targetWidth = (int)(transformation.widthInDips * Globals.screenDensity);
				if (bitmap.getWidth() != targetWidth) {
					int targetHeight = (bitmap.getHeight() * targetWidth) / bitmap.getWidth();
					bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				}
			}

			// Overlays
			if (transformation.overlayResourceId > 0 && transformation.bitmap == null) {
				// Writes the resolved overlay back into the transformation object, so an object
				// shared between views is changed for all of them.
				transformation.bitmap = Globals.getBitmap(transformation.overlayResourceId);
			}
			if (transformation.bitmap != null) {
				Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap2);
				canvas.drawBitmap(bitmap, 0f, 0f, null);
				canvas.drawBitmap(transformation.bitmap, transformation.overlayLeft, transformation.overlayTop, null);
				bitmap = bitmap2;
			}
		}

		return bitmap;
	}

    // Add the request to the queue, to be processed by a background thread
	public static void queueRequest(ImageTaskData request) {
		// The queue is unbounded, so the task is appended without waiting.
		imageTaskQueue.add(request);

		// Start the requester thread if it wasn't started already
		if (!imageLoadingThread.isAlive()) imageLoadingThread.start();
    }
	/**
	 * Interrupts the loader only when this exact task object is the one being processed. A queued
	 * task is not removed; because tags are reused, it is later loaded with whatever fields the
	 * view last set.
	 */
	public static void cancelRequest(ImageTaskData request) {
		synchronized (imageTaskQueue) {
			if (currentImageTask == request && imageLoadingThread != null) imageLoadingThread.interrupt();
		}
	}
    /**
     * Read and written only under the imageTaskQueue monitor.
     */
    private static ImageTaskData currentImageTask = null;
	private static LinkedBlockingQueue<ImageTaskData> imageTaskQueue = new LinkedBlockingQueue<ImageTaskData>();

	/**
	 * Loads with no transformation, and lets the loader download images that are not cached.
	 */
	public static void loadImageIntoView(ImageView imageView, String url, int defaultResourceId) {
		loadImageIntoView(imageView, url, defaultResourceId, null, false);
	}
	
	/**
	 * Reloads only views whose last load ended not cached, such as a failed download or a stale
	 * disk copy; other views are left alone.
	 */
	public static void reloadImageIntoView(ImageView imageView, String url, int defaultResourceId) {
		ImageTaskData tag = (ImageTaskData) imageView.getTag();
		if (tag != null && tag.cacheStatus == STATUS_NOT_CACHED) {
			loadImageIntoView(imageView, url, defaultResourceId, null, false);
		}
	}

	/**
	 * Sets the placeholder or a cached image right away and queues a background load only when
	 * needed. The tag's cache name plus an in-memory status mark a view that already shows its
	 * image, so repeated binding of the same URL, as in recycled list rows, does nothing. An empty
	 * URL records a null name, so any later URL counts as a change.
	 */
	public static void loadImageIntoView(ImageView imageView, String url, int defaultResourceId, ImageTransformation transformation, boolean onlyIfCached) {
		ImageTaskData tag = (ImageTaskData) imageView.getTag();
	
		if (url == null || url.length() == 0) {
			if (defaultResourceId > 0) {
	        	Bitmap bitmap = Globals.getBitmap(defaultResourceId);
	        	bitmap = applyImageTransformations(bitmap, transformation);
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageBitmap(null);
			}
			if (tag != null) {
				// Make sure the current file request is stopped and that the cache name is set to nothing so we know next time we need to reload
				Requester.cancelRequest(tag);
				tag.cacheName = null;
				tag.url = null;
				tag.view = imageView;
				tag.cacheStatus = STATUS_CACHED_IN_MEMORY;
				tag.transformation = transformation;
			}
		} else {
			// The sanitized URL is both the memory key and the file name in the cache directory.
			String cacheName = Helper.sanitizeFileName(url); 

			// Only load if cache key is not the same (means it already has the image) or if the
			// cache status is not in-memory.
			if (tag == null ||
				tag.cacheName == null ||
				!tag.cacheName.equals(cacheName) ||
				tag.cacheStatus != STATUS_CACHED_IN_MEMORY) {

				if (tag != null) {
					// Make sure the current file request is stopped and the tag is set for the next one, for reusing the tag object.
					Requester.cancelRequest(tag);
					tag.cacheName = cacheName;
					tag.url = url;
					tag.view = imageView;
					tag.cacheStatus = STATUS_NOT_CACHED;
					tag.transformation = transformation;
				} else {
					tag = new Requester.ImageTaskData(cacheName, url, imageView, STATUS_NOT_CACHED, transformation);
					imageView.setTag(tag);
				}

				// URLs starting with "@" name a local resource that Globals resolves
				// synchronously, so no task is queued.
				if (url.startsWith("@")) {
					// A locally defined resource
					int resourceId = Globals.getResourceId(url);
					if (resourceId > 0) {
						Bitmap bitmap = Globals.getBitmap(resourceId);
						bitmap = applyImageTransformations(bitmap, transformation);
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageBitmap(null);
					}
					tag.cacheName = cacheName;
					tag.url = url;
					tag.view = imageView;
					// Marked in-memory so the same "@" URL is not resolved again on the next bind.
					tag.cacheStatus = STATUS_CACHED_IN_MEMORY;
					tag.transformation = transformation;
				} else {
					// Try to quickly load the image from the memory cache, so it's there when the view is assigned
					tag.cacheStatus = Requester.getCacheStatusForImage(cacheName, false);
					if (tag.cacheStatus == Requester.STATUS_CACHED_IN_MEMORY) {
						Bitmap bitmap = Requester.getImageFromMemory(cacheName, url);
						bitmap = applyImageTransformations(bitmap, transformation);
						tag.bitmap = bitmap;
						// tag.bitmap is filled as well, though only the loader's posted message
						// reads it.
						tag.view.setImageBitmap(bitmap);
					} else {
						if (defaultResourceId > 0) {
							Bitmap bitmap = Globals.getBitmap(defaultResourceId);
							bitmap = applyImageTransformations(bitmap, transformation);
							// The placeholder is shown while the task waits in the queue.
							tag.view.setImageBitmap(bitmap);
						} else {
							tag.view.setImageBitmap(null);
						}
						if (!onlyIfCached || tag.cacheStatus != STATUS_NOT_CACHED) {
							try {
								Requester.queueRequest(tag);
							} catch (RejectedExecutionException e) {
								Log.e(TAG, "Could not start background loading of image", e);
							}
						}
					}
				}
			}
		}
	}

    /**
     * Serialises loading, changing and saving of every outbox between sendMessage and the sending
     * request.
     */
    private static final Object outboxLock = new Object();

    /**
     * Appends the message to the account's outbox and queues a send pass. Because requests are
     * deduplicated by label, repeated calls while a pass is still queued collapse into that one
     * pass, which reloads the outbox and so sees every new message. An account without an outbox
     * drops the message.
     */
    public static void sendMessage(Account account, com.torledex.droid.model.Message message) {
    	MessageList outbox = account.getOutboxList();
    	if (outbox != null) {
    		if (Globals.debug) Log.d(TAG, "Adding message to outbox for "+account.idstr()+": " + message.text);
    		// The outbox is reloaded before the append so that messages saved by the sending
    		// thread are not overwritten. Both threads load, change and save it under outboxLock.
    		synchronized(outboxLock) {
    			outbox.loadMessages();
    			outbox.messages.add(message);
    			outbox.saveMessages();
    		}
    		
    		requestMessageSending();
    	}
    }

	////////////////////
    // These are calls that are slow to process, so performed in a background thread,
    // one per named queue.
    //

    private static HashMap<String,BackgroundRequestQueue> queues = new HashMap<String,BackgroundRequestQueue>();
    /**
     * One runner per queue name, created on first use and kept for the life of the process.
     */
    private static HashMap<String,Runnable> runners = new HashMap<String,Runnable>();
    /**
     * Maps a queue name to its current worker; the worker removes its own entry when its queue
     * drains.
     */
    private static HashMap<String,Thread> threads = new HashMap<String,Thread>();

    /**
     * A queue plus the labels of its pending requests, guarded by the queue's monitor, so each
     * label is pending at most once.
     */
    private static class BackgroundRequestQueue extends LinkedBlockingQueue<BackgroundRequest> {
		private static final long serialVersionUID = 1L;
		/**
		 * Replaced wholesale by resetQueue, so it is only reached through the queue field.
		 */
		Set<String> namedRequests = new HashSet<String>();
    }
    /**
     * Runs a named queue's requests one after another and ends when the queue is empty.
     */
    private static class BackgroundRequestRunner implements Runnable {
    	String name;
    	BackgroundRequestQueue queue;
    	public BackgroundRequestRunner(String name, BackgroundRequestQueue queue) {
    		this.name = name;
    		this.queue = queue;
    	}
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			BackgroundRequest b = null;

			while (!Thread.interrupted()) {
				try {
					if (queue.size() > 0) {
						b = queue.take();
						if (b != null) {
							synchronized(queue) {
								// The label is freed as soon as the request is taken, so the same
								// label can be queued again while this one runs, e.g. a second
								// send pass queued during a send.
								queue.namedRequests.remove(b.label());
							}

							if (Globals.debug) Log.d(TAG, "Processing "+name+" request '"+b.label()+"'");
							// An interrupt before or after request() makes interrupted() run in
							// place of after().
							if (!Thread.interrupted()) {
								b.request();
								if (!Thread.interrupted()) {
									if (Globals.debug) Log.d(TAG, name + " request '"+b.label()+"' performed, running 'after'");
									b.runAfterInHandlerIfPossible();
								} else {
									if (Globals.debug) Log.d(TAG, name + " request '"+b.label()+"' interrupted!");
									b.runInterruptedInHandlerIfPossible();
								}
							} else {
								if (Globals.debug) Log.d(TAG, name + " request '"+b.label()+"' interrupted!");
								b.runInterruptedInHandlerIfPossible();
							}
						}
					} else {
						// Queue drained: the thread ends and is restarted by the next request. It
						// decides so under the queue's monitor and leaves threads, so that a request
						// queued after this check finds no living worker and starts a new one.
						synchronized(queue) {
							// A request added after the size check is picked up by looping again
							// instead of exiting.
							if (queue.size() > 0) continue;
							threads.remove(name);
						}
						if (Globals.debug) Log.d(TAG, "No more pending requests, releasing Wake Lock");
						// Paired with the Globals.getWakeLock calls made in queueRequest.
						Globals.releaseWakeLock();
						break;
					}
				} catch (InterruptedException e) {
					if (Globals.debug) Log.d(TAG, name + " request thread interrupted!");
					Globals.releaseWakeLock();
					// The exception clears the interrupt flag, so the loop goes on with the rest
					// of the queue; b is the last request taken, and its interrupted() runs on
					// this thread, not through its handler.
					b.interrupted();
				}
			}
			
			if (Globals.debug) Log.d(TAG, "BackgroundRequestRunner "+name+" finished");
		}
    }

    /**
     * Returns the existing queue for the name or creates and registers a new one.
     */
    public static BackgroundRequestQueue queue(String name) {
    	if (queues.containsKey(name)) return queues.get(name);

    	BackgroundRequestQueue queue = new BackgroundRequestQueue();
    	queues.put(name, queue);
    	return queue;
    }
    /**
     * Reuses one runner per name, so every thread started for a name drains the same queue.
     */
    public static Runnable queueRunner(String name) {
    	if (runners.containsKey(name)) return runners.get(name);

    	Runnable runner = new BackgroundRequestRunner(name, queue(name));
    	runners.put(name, runner);
    	return runner;
    }
    /**
     * Returns the live worker for the name if there is one; otherwise it starts a new thread with
     * the name's runner and records it, replacing a finished entry.
     */
    public static Thread runQueueThread(String name) {
    	Thread requestThread = null;
    	if (threads.containsKey(name)) {
    		requestThread = threads.get(name);
    		if (requestThread.isAlive()) return requestThread;
    	}

    	requestThread = new Thread(null, queueRunner(name), "Worker for " + name + " Requests");
        threads.put(name, requestThread);
        requestThread.start();

        return requestThread;
    }

    /**
     * request() runs on the queue's worker thread. after() or interrupted() then runs on the
     * request's handler if it has one, else on the worker thread. label() is the deduplication key
     * within a queue.
     */
    public static abstract class BackgroundRequest {
    	public abstract void request();
    	public abstract void interrupted();
    	public abstract void after();

    	abstract String label();
    	abstract Handler handler();

		/**
		 * Posts interrupted() to the handler when there is one; otherwise calls it directly on the
		 * current thread.
		 */
		void runInterruptedInHandlerIfPossible() {
			if (handler() == null) {
				interrupted();
			} else {
				handler().post(new Runnable() {
					public void run() {
						interrupted();
					}
				});
			}
		}
		/**
		 * Same dispatch as runInterruptedInHandlerIfPossible, for after().
		 */
		void runAfterInHandlerIfPossible() {
			if (handler() == null) {
				after();
			} else {
				handler().post(new Runnable() {
					public void run() {
						after();
					}
				});
			}
		}

    }
    /**
     * A request with a fixed label, an optional handler and positional arguments; interrupted()
     * and after() do nothing unless overridden.
     */
    public static abstract class SimpleBackgroundRequest extends BackgroundRequest {
    	String label;
    	Handler handler = null;
    	Object[] arguments;

    	public SimpleBackgroundRequest(String label) {
    		this.label = label;
    		this.handler = null;
    		this.arguments = new Object[0];
    	}
    	public SimpleBackgroundRequest(String label, Handler handler) {
    		this.label = label;
    		this.handler = handler;
    		this.arguments = new Object[0];
    	}
    	/**
    	 * A Handler given as the second argument selects the handler constructor, since Java
    	 * prefers fixed-arity overloads over varargs.
    	 */
    	public SimpleBackgroundRequest(String label, Object... args) {
    		this.label = label;
    		this.handler = null;
    		this.arguments = args;
    	}
    	public SimpleBackgroundRequest(String label, Handler handler, Object... args) {
    		this.label = label;
    		this.handler = handler;
    		this.arguments = args;
    	}

    	protected String label() { return this.label; }
    	protected Handler handler() { return this.handler; }
    	
    	protected Object argument(int n) {
    		// An index past the end gives null: with two arguments, argument(2) is null.
    		return (n < (arguments.length) ? arguments[n] : null);
    	}

		public abstract void request();
    	public void interrupted() {}
		public void after() {}
    }

    /**
     * Adds the request unless its label is already pending in that queue, in which case the new
     * request is dropped and the pending one kept. For example, two "update inbox" calls made
     * before the worker takes the first leave one request. Each accepted request takes the wake
     * lock, and the worker is started outside the queue's monitor.
     */
    public static void queueRequest(String queueName, BackgroundRequest request) {
    	BackgroundRequestQueue queue = queue(queueName);
    	if (Globals.debug) Log.d(TAG, "Queueing "+queueName+" request");
    	synchronized(queue) {
    		if (queue.namedRequests.contains(request.label())) {
    			request = null;
    		} else {
    			if (Globals.debug) Log.d(TAG, "Queueing a request, getting a Wake Lock just in case");
    			Globals.getWakeLock();
    			queue.namedRequests.add(request.label());
    			queue.add(request);
    		}
    	}
    	if (request != null) {
    		runQueueThread(queueName);
    	}
    }
    /**
     * Drops all pending requests without calling their interrupted() callbacks and forgets their
     * labels; a request already running is not affected. Any exception is swallowed.
     */
    public static void resetQueue(String queueName) {
    	if (Globals.debug) Log.d(TAG, "Resetting "+queueName+" queue");
    	BackgroundRequestQueue queue = queue(queueName);
    	try {
	    	synchronized(queue) {
	    		while (queue.size() > 0) queue.take();
	    		queue.namedRequests = new HashSet<String>();
	    	}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Always uses the label "send pending messages" on the "batch" queue, so at most one send pass
     * is pending at a time.
     */
    public static void requestMessageSending() {
		Requester.queueRequest("batch", new Requester.SimpleBackgroundRequest("send pending messages") {
			public void request() {
				// Taken once, so every message in the pass is aged against the same moment; the
				// cutoff is 4*60*60*1000 = 14,400,000 ms.
				long now = System.currentTimeMillis();
				for (Account account : Workspace.accounts()) {
					MessageList messages = account.getOutboxList();
					if (messages != null) {
						// The outbox is held under outboxLock only while it is loaded, read or
						// changed, never while a message is posted, so a message appended meanwhile
						// lands in the same list and is saved with it.
						synchronized(outboxLock) { messages.loadMessages(); }
						// The index advances only when a message stays; removing one shifts the
						// next into the same slot.
						for (int i = 0; i < messages.messages.size(); ) {
							com.torledex.droid.model.Message message;
							synchronized(outboxLock) { message = messages.messages.get(i); }
							String text = null;
							boolean processed = false;

							String sanitizedText = message.text.replace("\n", " ").replace("\r", " ");
							// Builds a toast preview: line breaks become spaces, and text over 20
							// characters is cut to 19 plus an ellipsis, so a 25-character message
							// becomes 20 characters.
							if (sanitizedText.length() > 20) sanitizedText = sanitizedText.substring(0, 19) + "\u2026";

							if (message.dateInMillis < now - 4*60*60*1000) {
								// Fail immediately if the message is older than 4 hours
								Log.e(TAG, "Discarding stale message from "+account.idstr()+": " + message.text + " ("+message.dateInMillis+")");
								// Processed means removed from the outbox, here with the no-retry
								// notice.
								processed = true;
								text = Globals.getString(R.string.msg_message_not_sent_no_retry, sanitizedText);
							} else {
								if (Globals.debug) Log.d(TAG, "Sending message for "+account.idstr()+": " + message.text + " ("+message.dateInMillis+")");
								int result = account.post(message);
								if (result == Account.POST_NOT_SUPPORTED) {
									// Posting not supported on this type of account
									message.dateInMillis = -1;
									Log.e(TAG, "Discarding message. Posting not supported for this account");
									text = Globals.getString(R.string.msg_message_not_sent_no_retry, sanitizedText);
								} else if (result == Account.ATTACHMENT_FAILED_REJECTED) {
									// Attachment rejected
									message.dateInMillis = -1;
									Log.e(TAG, "Discarding message. Attachment rejected");
									text = Globals.getString(R.string.msg_message_not_sent_no_retry, sanitizedText);
								} else if (result == Account.ATTACHMENT_FAILED_SERVER_NOT_FOUND || result == Account.ATTACHMENT_FAILED_UNEXPECTED) {
									// The date is kept, so the message is retried on later passes
									// until it is four hours old.
									Log.e(TAG, "Defering message. Attachment upload failed");
									text = Globals.getString(R.string.msg_message_not_sent, sanitizedText);
								} else if (result == Account.POST_FAILED_REJECTED) {
									// Posting rejected
									message.dateInMillis = -1;
									Log.e(TAG, "Discarding message. Posting rejected");
									text = Globals.getString(R.string.msg_message_not_sent_no_retry, sanitizedText);
								} else if (result == Account.POST_FAILED_SERVER_NOT_FOUND || result == Account.POST_FAILED_UNEXPECTED || result == Account.POST_DELAYED_NO_NETWORK) {
									Log.e(TAG, "Defering message. Posting failed");
									text = Globals.getString(R.string.msg_message_not_sent, sanitizedText);
								} else if (result == Account.POST_SENT_OK) {
									text = Globals.getString(R.string.msg_message_sent, sanitizedText);
									processed = true;
								} else if (result == Account.POST_SCHEDULED_OK) {
									text = Globals.getString(R.string.msg_message_scheduled, sanitizedText);
									processed = true;
								} else {
									message.dateInMillis = -1;
									Log.e(TAG, "Unexpected result!!! " + result);
									text = Globals.getString(R.string.msg_message_not_sent_no_retry, sanitizedText);
								}
							}

							// Toasts appear only while some handler is current; removed messages
							// get a short toast and messages left in the outbox a long one.
							if (Globals.currentHandler() != null && text != null) {
								final String finalizedText = text;
								if (processed) {
									Globals.currentHandler().post(new Runnable() {
										public void run() {
											Toast toast = Toast.makeText(Globals.appContext, finalizedText, Toast.LENGTH_SHORT);
											toast.show();
										}
									});
								} else {
									Globals.currentHandler().post(new Runnable() {
										public void run() {
											Toast toast = Toast.makeText(Globals.appContext, finalizedText, Toast.LENGTH_LONG);
											toast.show();
										}
									});
								}
							}
							if (processed) {
								// If it was processed, we remove it from the outbox
								synchronized(outboxLock) { messages.messages.remove(message); }
							} else {
								// Otherwise it stays in the outbox and we move on to the next message
								i++;
							}
						}
						// Saved once after all messages, under the lock, so the removals and any
						// messages appended meanwhile are written together.
						synchronized(outboxLock) { messages.saveMessages(); }
					}
				}
			}
		});
    }

    /**
     * Queues a refresh of the named list on the "batch" queue, deduplicated by "update " plus the
     * name. A list that byIdstr cannot find is skipped, and the handlers are still notified.
     */
    public static void requestListUpdate(final String listName) {
    	queueRequest("batch", new Requester.SimpleBackgroundRequest("update "+listName) {
    		public void request() {
    			Log.d(TAG, "performing retrieveAndMergeNewer on "+listName);
    	        MessageList list = MessageList.byIdstr(listName);
    	        if (list != null) {
    	        	list.load();
    	        	list.retrieveAndMergeNewer();
    	        	list.saveMessages();
    	        	list.saveStatus();
    	        }
    		}
    		public void after() {
    			for (Handler handler : Globals.handlers()) {
    				// Each registered handler receives message code 400020 with the list name as
    				// obj; with no handler set, after() runs on the worker thread and sendMessage
    				// delivers to each handler's own thread.
    				Message m = Message.obtain(handler, 400020, listName);
    				handler.sendMessage(m);
    			}
    		}
    	});
    }
    
    /**
     * Uses the same label as requestListUpdate, so while either is pending for a list the other is
     * dropped. It only sends the notification.
     */
    public static void requestDummyListUpdate(final String listName) {
    	queueRequest("batch", new Requester.SimpleBackgroundRequest("update "+listName) {
    		public void request() {
    		}
    		public void after() {
    			for (Handler handler : Globals.handlers()) {
    				Message m = Message.obtain(handler, 400020, listName);
    				handler.sendMessage(m);
    			}
    		}
    	});
    }
 }
