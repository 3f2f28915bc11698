/*
 * Background task that downloads each URL in the list over HTTP into a ".tmp" file beside its
 * final path. It then passes the temp and final files to Utility.copyWithStreams and deletes the
 * temp file. A progress result is published after each successful image and delivered on the UI
 * thread to the manager. The end result says whether every image succeeded. Cancellation is
 * checked before each image, and a cancelled task reports through onCancelled instead of
 * onPostExecute.
 */
package com.alterel.utility;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ZoneDownloadRunner extends AsyncTask<List<String>, ZoneDownloadManager.ProgressResult, ZoneDownloadManager.EndResult> {
	private final int BUFFER_SIZE = 4096;
	
	private boolean mIsDownloadRunning = false;
	private boolean mIsCancelPending = false;
	
	private ZoneDownloadManager zdm = null;
	
	public ZoneDownloadRunner(ZoneDownloadManager zdm) {
		this.zdm = zdm;
	}
	
	@Override
	protected ZoneDownloadManager.EndResult doInBackground(List<String>... params) {
		mIsDownloadRunning = true;
		
		// Only the first list passed to execute is used.
		List<String> imagesToLoad = params[0];
		
		int totalItems = imagesToLoad.size();
		double fTotalItems = (double)totalItems;
		
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		
		String endMessage = "";
		boolean allDownloaded = true;
		
		// A failed image does not stop the loop. It clears allDownloaded and the next URL is
		// tried.
		for (int i = 0; i < totalItems; i++) {
			// check if user cancelled
			if (this.isCancelled()) {
				Log.d("AlteRel",
						String.format("Request cancelled, next item would have been:\n\t%d:%s", i, imagesToLoad.get(i)));
				endMessage = "Request cancelled";
				break;
			}
			
			Log.d("AlteRel", String.format("Loopin in back %d", i));
			String imageToLoad = imagesToLoad.get(i);
			
			final String finalFile = zdm.getLocalPath(zdm.getFileName(imageToLoad));
			// For example, a final path ".../x.png" downloads into ".../x.png.tmp".
			final String tempFile =  String.format("%s.tmp", finalFile);
			
			Log.d("AlteRel", "tempFile: " + tempFile);
			Log.d("AlteRel", "finalFile: " + finalFile);
			
			File fileToCheck = new File(finalFile);
			File fileToDown = new File(tempFile);
			
			try {
				URL url = new URL(imageToLoad);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// HttpURLConnection throws an IOException here for error status codes, so those
				// images land in the catch below.
				input = connection.getInputStream();
				output = new FileOutputStream(tempFile);
				
				byte data[] = new byte[BUFFER_SIZE];
                int count;
                
                while ((count = input.read(data)) != -1) {
                	output.write(data, 0, count);
                }
				
				// The final path is written only after the whole response has been saved, so a
				// broken transfer leaves no final file behind.
				Utility.copyWithStreams(fileToDown, fileToCheck);
				// Progress is published only for images that succeeded. The 0.0 branch gives the
				// same value as i / fTotalItems when i is 0.
				publishProgress(new ZoneDownloadManager.ProgressResult(
						String.format("%s \n\t-- %s", imageToLoad, finalFile), true, "", i==0 ? 0.0d : i / fTotalItems));
			} catch (Exception ex) {
				Log.e("AlteRel", ex.toString());
				allDownloaded = false;
			} finally {
				try {
					// The temp file is removed after every attempt, whether it succeeded or
					// failed.
					fileToDown.delete();
					
					if (output != null) {
						output.close();
						output = null;
					}
					
					if (input != null) {
						input.close();
						input = null;
					}
				} catch (IOException ignored) {}
				
				// Each image uses its own connection, closed here.
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
		
		mIsDownloadRunning = false;
		
		Log.d("AlteRel", "Returning with endMessage... " + endMessage);
		// endMessage stays empty unless the loop saw a cancellation.
		return new ZoneDownloadManager.EndResult(allDownloaded, endMessage);
	}
	
	@Override
	protected void onProgressUpdate(ZoneDownloadManager.ProgressResult... progress) {
		ZoneDownloadManager.ProgressResult progressItem = progress[0];
		Log.d("AlteRel", String.format("On progress update called! %s", progressItem.toString()));
		// Runs on the UI thread. Each publishProgress call passes a single result, so only the
		// first element is read.
		zdm.onProgressResultFromRunner(progressItem);
	}
	
	@Override
	protected void onPostExecute(ZoneDownloadManager.EndResult endResult) {
		Log.d("AlteRel", "Runner::onPostExecute, endResult" + endResult.message);
		// Runs on the UI thread, and only when the task was not cancelled.
		zdm.onPostExecuteFromRunner(endResult);
		
	}
	
	@Override
	protected void onCancelled(ZoneDownloadManager.EndResult endResult) {
		// A cancelled task skips onPostExecute; the download still ends, but not as a success.
		Log.d("AlteRel", "Runner::onCancelled");
		// The result passed in is ignored, and a fixed failure result goes to the manager instead.
		zdm.onPostExecuteFromRunner(new ZoneDownloadManager.EndResult(false, "Request cancelled"));
	}
	
	/**
	 * True only while doInBackground is running its loop.
	 */
	public boolean isDownloadRunning() {
		return mIsDownloadRunning;
	}
}
