/*
 * Holds a shared cached thread pool, the public DCIM Camera path, and a helper that reads one
 * video frame as a Bitmap.
 */
package com.mivavel.gf.sdks;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.FileDescriptor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utils {
	static final String TAG = "Utils";
	
	public static final ExecutorService SERVICE = Executors.newCachedThreadPool();
	public static final String DIRECTORY = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).toString() + "/Camera";

	/**
	 * Reads from filePath when it is non-null, otherwise from fd, and passes time to
	 * getFrameAtTime. The result is null when the source cannot be read or no frame is found. The
	 * retriever is always released, and errors from release are ignored.
	 */
	public static Bitmap createVideoThumbnail(String filePath,FileDescriptor fd ,long time){
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (filePath != null) {
				retriever.setDataSource(filePath);
			}else{
				retriever.setDataSource(fd);
			}
			bitmap = retriever.getFrameAtTime(time);
		} catch (Throwable ex) {
			// any failure yields whatever frame was obtained so far
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
			}
		}
		return bitmap;
	}
}
