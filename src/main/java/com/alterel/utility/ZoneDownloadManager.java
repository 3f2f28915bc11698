/*
 * Finds which illustration images of a zone are not yet in the app's files directory and downloads
 * them on a background ZoneDownloadRunner, passing its progress and end results to one listener.
 * An image counts as downloaded when a file named after the last segment of its URL exists in the
 * files directory. That same rule lets getImageUrl swap a remote URL for a local file URL. The
 * manager holds the current runner, listener and running flag, and the runner reports back through
 * onProgressResultFromRunner and onPostExecuteFromRunner.
 */
package com.alterel.utility;

import android.util.Log;

import com.alterel.R;
import com.alterel.data.Illustration;
import com.alterel.data.Question;
import com.alterel.data.AlteRel;
import com.alterel.data.Zone;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ZoneDownloadManager {
	private AlteRel sb;
	
	/**
	 * Set when a runner starts and cleared when it reports its end. cancelDownload acts only while
	 * this is true.
	 */
	private boolean mIsDownloadRunning = false;
	private ZoneDownloadRunner mCurrentRunner = null;
	/**
	 * After clearListener, results of a running download are dropped here instead of being
	 * delivered.
	 */
	private ZoneDownloadCallbackHandler mCurrentListener = null;
	
    
    /**
     * progress is the share of the list reached by the runner. For example, the third of four
     * images reports 2/4 = 0.5, so the value never reaches 1.
     */
    public static class ProgressResult {
    	public ProgressResult(String asset, boolean success, String message, double progress) {
    		this.asset = asset;
    		this.didSucceed = success;
    		this.message = message;
    		this.progress = progress;
    	}
    	
    	@Override
    	public String toString() {
    		return String.format("asset: %s\n didSucceed: %b\n message: %s\n progress: %s",
    				asset, didSucceed, message, progress);
    	}
    	
    	public String asset;
    	public boolean didSucceed;
    	public String message; 
    	public double progress;
    }
    
    public static class EndResult {
    	public EndResult(boolean succeed, String message) {
    		this.didSucceed = succeed;
    		this.message = message;
    	}
    	
    	@Override
    	public String toString() {
    		return String.format("didSucceed: %b\nmessage: %s", didSucceed, message);
    	}
    	
    	public boolean didSucceed;
    	public String message;
    }
    
    public interface ZoneDownloadCallbackHandler { 
    	public void downloadProgress(ProgressResult progressResult);
    	public void downloadEnded(EndResult endResult);
    }
	
	public ZoneDownloadManager(AlteRel sb) {
		this.sb = sb;
	}
	
	/**
	 * A zone with no questions has no missing images, so it counts as downloaded as soon as the
	 * zone exists.
	 */
	public boolean isZoneDownloaded(int zoneId) {
		Zone zone = null;
		try {
			zone = sb.getZone(zoneId);
			sb.getTourByZoneId(zoneId);
		}
		catch (SQLException ex) {
			Log.e("AlteRel", String.format("ERROR: SQL exception thrown trying to retreive zone and tour with id: %d", zoneId));
		}
		
		if (zone != null) {
			List<String> missingImages = getMissingImageUrls(zoneId);
			if (missingImages.size() == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * getMissingImageUrls swallows lookup errors and returns an empty list. An unknown zone
	 * therefore starts a runner with nothing to load, which ends with success.
	 */
	public void downloadZone(int zoneToDownloadId, ZoneDownloadCallbackHandler listener) throws Exception {
		List<String> imageList;
		
		try {
			imageList = getMissingImageUrls(zoneToDownloadId);
		} catch (Exception ex) {
			throw ex;
		}
		
		Log.d("AlteRel","Got image list.");
		mCurrentListener = listener;
		// The listener is set before the runner starts, so it receives the first progress report.
		// Calling again during a download replaces both the listener and mCurrentRunner.
		executeDownloadForImageList(imageList);
	}
	
	private void executeDownloadForImageList(List<String> imageList) {
		mCurrentRunner = new ZoneDownloadRunner(this);
		mCurrentRunner.execute(imageList);
		// AsyncTask.execute must be called on the UI thread, where the runner's callbacks also
		// arrive, so this flag is set before any callback can clear it.
		mIsDownloadRunning = true;
	}
	
	public void clearListener() {
		mCurrentListener = null;
	}
	
	public void onProgressResultFromRunner(ProgressResult progressResult) {
		if (mCurrentListener != null) {
			mCurrentListener.downloadProgress(progressResult);
		}
	}
	
	/**
	 * The runner calls this both when it finishes and when it is cancelled.
	 */
	public void onPostExecuteFromRunner(EndResult endResult) {
		mIsDownloadRunning = false;
		
		if (mCurrentListener != null) {
			mCurrentListener.downloadEnded(endResult);
		}
		
		if (mCurrentRunner != null) {
			mCurrentRunner = null;
		}
	}

	public void cancelDownload() {
		Log.d("AlteRel", "ZDM::cancelDownload");
		if (mCurrentRunner != null && mIsDownloadRunning) {
			Log.d("AlteRel", "ZDM requesting cancel");
			// Passing true interrupts the worker thread. The runner also checks isCancelled before
			// each image and reports a failed end through onCancelled.
			mCurrentRunner.cancel(true);
		}
	}
	
	/**
	 * Errors produce an empty list, so callers cannot tell "nothing missing" from "zone not
	 * found".
	 */
	public List<String> getMissingImageUrls(int zoneId) {
		List<String> missingImages = new ArrayList<String>();
		List<String> imageList = null;
		
		try {
			imageList = getImageListForDownload(zoneId);
		}
		catch (Exception ex) {
			Log.e("AlteRel", ex.toString());
		}
		
		if (imageList != null) {
			for (String remote : imageList) {
				if (!isRemoteImageDownloaded(remote)) {
					missingImages.add(remote);
				}
			}
		}
		
		return missingImages;
	}
	
	/**
	 * Each URL is the app's base URL string resource followed by an illustration's image value. An
	 * image used by two questions is listed twice.
	 */
	public List<String> getImageListForDownload(int zoneId) throws Exception {
		List<String> imageUrls = new ArrayList<String>();
		Zone zone = null;
		
		try {
			zone = sb.getZone(zoneId);
		}
		catch (Exception ex) {
			throw ex;
		}
		
		if (zone == null) {
			throw new Exception(String.format("ERROR: Zone not found %d!", zoneId));
		}
		
		List<Question> questions = zone.getQuestions();
		for(Question question : questions) {
			List<Illustration> illustrations = question.poi.getIllustrations();
			for(Illustration illustration : illustrations) {
				imageUrls.add(sb.getString(R.string.fact_baseurl) + illustration.image);
			}
		}
		
		return imageUrls;
	}
	
	public boolean isRemoteImageDownloaded(String remoteUrl) {
		// Only the file name matters, so two URLs ending in the same name share one local file.
		File file = new File(getLocalPath(getFileName(remoteUrl)));
		return file.exists();
	}
	
	public String getLocalPath(String fileName) {
		return String.format("%s/%s", getDownloadPath(), fileName);
	}
	
	public String getLocalUrl(String localPath) {
		return String.format("file://%s", localPath);
	}
	
	public String getFileName(String url) {
		// For example, "a/b/c.png" gives "c.png". split drops trailing empty strings, so "a/b/"
		// gives "b".
		String[] splitUrl = url.split("/");
		return splitUrl[splitUrl.length - 1];
	}
	
	public String getDownloadPath() {
		return sb.getFilesDir().getAbsolutePath();
	}
	
	public String getImageUrl(String remoteUrl) {
		String imageUrl = remoteUrl;
		if (isRemoteImageDownloaded(remoteUrl)) {
			imageUrl = getLocalUrl(getLocalPath(getFileName(remoteUrl)));
		}
		
		String logMessage = String.format("ImageUrl requested\nin: %s\nout: %s",
											remoteUrl,
											imageUrl);
		Log.d("AlteRel", logMessage);
		return imageUrl;
	}
}
