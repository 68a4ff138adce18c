/*
 * Reads the clipboard text on the IntentService worker thread, pulls a URL out of it with
 * UrlParser and appends it to the bookmark queue string stored through DatabaseHelper. The outcome
 * is shown as a toast: either the queue length after a save or the rejected text. Toasts go
 * through queueHandler, which is built in the constructor and so runs on the main thread's looper,
 * because onHandleIntent itself runs off the UI thread.
 */
package hami.instavideodownloader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import hami.util.AppConstants;
import hami.util.AppLog;
import hami.instavideodownloader.data.DatabaseHelper;
import hami.instavideodownloader.bookmark.BookmarkItem;
import hami.instavideodownloader.bookmark.BookmarkQueue;
import hami.instavideodownloader.url.UrlParser;

import java.io.IOException;

public class UrlQueueService extends IntentService {

	private static final String logTag = UrlQueueService.class.getSimpleName();
	
	private Context context;
	private Message queueMessage;
	private Handler queueHandler;
	
	public UrlQueueService() {
		super(logTag);
		
		context = this;
		queueMessage = new Message();
		
		/** Handler for message queue **/
		queueHandler = new Handler() {
			// Both send sites in processClipboard set msg.obj to a String, so this cast holds.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				/** Message content set from other thread and invoke here **/
				String message = (String) msg.obj;
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.d(logTag, logTag);
		
		processClipboard();
	}
	
	private void processClipboard() {

		String nonClipboardString = "";
		// a sent message is the handler's until it is recycled, so each run takes a new one
		queueMessage = queueHandler.obtainMessage();
		// readClipboard returns an empty string rather than null when there is no text, so the
		// blank test below covers that case too.
		String content = readClipboard();
		if (content != null && !content.equals(nonClipboardString)) {
			
			AppLog.d(logTag, content);
			
			// This is true also when the URL was already queued. It is false only when no URL was
			// found or the queue could not be updated.
			boolean successful = saveUrlToQueue(content);
			if (successful) {
				// The count is read back from storage, not taken from the save step. After adding
				// a third URL it reports 3.
				String queueString = DatabaseHelper.getInstance(context).getSavedQueue();
				BookmarkItem[] bookmarks = new BookmarkQueue().parseQueue(queueString);
				if (bookmarks != null && bookmarks.length > 0) {
					
                	/** This service thread to UI thread **/
					String message = "Copied URL in queue: " + bookmarks.length;
					queueMessage.obj = message;
					queueHandler.sendMessage(queueMessage);
				}
				else {
					AppLog.d(logTag, "saved queue null");
				}
			}
			else {
				String message = "Invalid copied content:\n" + content;
				queueMessage.obj = message;
				queueHandler.sendMessage(queueMessage);
			}
		} else {
			AppLog.d(logTag, "non clipboard data blank");
		}
	}
	
	private boolean saveUrlToQueue(String urlSrc) {
		
		boolean success = false;
		
		String url = UrlParser.extractUrl(urlSrc);
		if (url.isEmpty()) {
			AppLog.w(logTag, urlSrc + " is not the url");
		}
		else {
			BookmarkQueue bookmarkQueue = new BookmarkQueue(
					AppConstants.QUEUE_TABLES[0], 
					AppConstants.QUEUE_COLUMNS[0]);
			String queueString = DatabaseHelper.getInstance(context).getSavedQueue();
			try {
	        	String newQueue = bookmarkQueue.addUrl(queueString, url);
	        	if (!newQueue.isEmpty()) {
	        		DatabaseHelper.getInstance(context).saveQueue(newQueue);
	        				        		
	        		AppLog.w(logTag, "save queue " + newQueue);
	        	}
	        	else
	        		AppLog.w(logTag, "queue already booked");

	        	// Reached for both a new and an already-booked URL, so the caller shows the queue
	        	// count in both cases.
	        	success = true;
			}	
	        catch (IOException e) {
	        	
				e.printStackTrace();
				AppLog.w(logTag, "failed to add queue");
			}
		}
	        
		return success;
	}
	
	private String readClipboard() {
		String content = "";
		try {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			content = clipboard.getText().toString();
		}
		catch (Exception e) {
			AppLog.d(logTag, "non clipboard data " + e.toString());
		}
		return content;
	}

}
