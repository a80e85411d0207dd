/*
 * Writes strings to a pipe from a dedicated background thread. open records the path and listener,
 * clears stopRequested and starts a WriterThread. That thread opens the output stream, prepares a
 * Looper and publishes its Handler unless stop ran meanwhile. sendMessage2 queues strings onto
 * that handler so every write happens on the writer thread. stop quits the looper, after which the
 * thread reports onClosed and closes the stream; all listener callbacks run on the writer thread.
 */
package com.prisavik.pspplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PipeWriter {
	
	protected interface WriterListener{
		public void onReady();
		public void onClosed();
		public void onOpenFailed();
	}
	
	private class WriterThread extends Thread {
		
		public WriterThread() {
			super("PipeWriterJava");
		}
		
		@Override
		public void run() {
			
			try {
				
				File file = new File(pipePath);
				LogHandler.d("PipeWriter", "openWriter(" + pipePath + "): pipe exists? " + file.exists());
				if(!file.exists()) {
					LogHandler.e("PipeWriter", "Error opening PipeWriter, pipe does not exist!");
					if(listener!=null) {
						listener.onOpenFailed();
					}
					return;
				}
				
				// open the FileOutputStream on the pipe
				LogHandler.d("PipeWriter", "WriterThread: opening FileOutputStream on the pipe...");
				try {
					outputStream = new FileOutputStream(pipePath);
				}
				catch(FileNotFoundException e) {
					LogHandler.e("PipeWriter", "Failed to open FileOutputStream on the pipe: ", e);
					if(listener!=null) {
						listener.onOpenFailed();
					}
					return;
				}
				LogHandler.d("PipeWriter", "WriterThread: FileOutputStream opened on the pipe, now preparing the looper...");
				Looper.prepare();
				Handler newHandler = new Handler(Looper.myLooper()) {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what) {
							case PIPE_MESSAGE_SENDING: {
								PipeWriter.this.writeToPipe2((String) msg.obj);
								break;
							}
						}
					}
				};
				// The check and the assignment share the PipeWriter lock with stop(), so a stop
				// that arrives while the stream is opening makes the thread return before
				// publishing a handler; finally still closes the stream, and neither onReady nor
				// onClosed is reported.
				synchronized(PipeWriter.this) {
					if(stopRequested) {
						LogHandler.d("PipeWriter", "WriterThread: stopped while opening the pipe, not starting the looper");
						return;
					}
					handler = newHandler;
				}
				LogHandler.d("PipeWriter", "WriterThread: now starting the looper message queue and waiting for messages...");
				if(listener!=null) {
					listener.onReady();
				}
				// Blocks here, dispatching queued writes until stop() quits the looper; only then
				// does onClosed fire.
				Looper.loop();
				LogHandler.d("PipeWriter", "Writer thread finished");
				if(listener!=null) {
					listener.onClosed();
				}
			}
			catch(Exception e) {
				// Any exception thrown during setup or while looping also reports onClosed, before
				// the stream is closed in finally.
				LogHandler.e("PipeWriter", "Exception in WriterThread: ", e);
				if(listener!=null) {
					listener.onClosed();
				}
			}
			finally {
				try {
					if(outputStream!=null) {
						outputStream.close();
						outputStream = null;
					}
				} catch (IOException e) {
					LogHandler.e("PipeWriter", "Error closing the writer FOS down: ", e);
				}
			}
		}
	}
	
	/**
	 * The message code for queued sends; handleMessage ignores any other code.
	 */
	private final static int PIPE_MESSAGE_SENDING = 11;

	private static PipeWriter instance;
	
	private WriterListener listener;
	
	/**
	 * Set only by the writer thread once its looper is ready, and cleared by stop(); isRunning and
	 * sendMessage2 read it without taking the lock.
	 */
	private Handler handler;

	private boolean stopRequested;

	private String pipePath;

	private FileOutputStream outputStream;
	
	private PipeWriter() {
	}
	
	protected static synchronized PipeWriter getInstance() {
		if(instance == null) {
			instance = new PipeWriter();
		}
		
		return instance;
	}
	
	synchronized protected void stop() {
		stopRequested = true;
		if(handler != null) {
			// This ends Looper.loop in the writer thread once the messages already queued are
			// written; it then reports onClosed and closes the stream.
			handler.getLooper().quitSafely();
			handler = null;
		}
	}
	
	protected boolean isRunning() {
		// True only between the writer thread publishing its handler and a stop() call, so it
		// stays false while the pipe is still being opened.
		return handler != null ? true : false;
	}
	
	private void writeToPipe2(final String message) {
		if(outputStream != null) {
			try {
				// No delimiter is added, so the caller's strings must carry any framing the reader
				// expects.
				byte[] bytes = message.getBytes();
				outputStream.write(bytes);
			} catch (IOException e) {
				LogHandler.e("PipeWriter", "writeToPipe() - Exception occurred: ", e);
			}
		}
	}

	/**
	 * Each call starts a fresh WriterThread; any thread already running is left as it is.
	 */
	protected synchronized void open(String filePath, WriterListener newListener) {
		this.pipePath = filePath;
		this.listener = newListener;
		this.stopRequested = false;
		WriterThread thread = new WriterThread();
		thread.start();
	}
	
	protected boolean sendMessage2(final String message) {
		// Reading the field once keeps the null check and the send on the same handler even if
		// stop() clears it concurrently.
		Handler h = handler;
		if(h!=null&&message!=null) {
	        // sendMessage queues the message so handleMessage runs the write on the writer thread.
	        // True is returned once queued, even when the write later throws and is only logged.
	        return h.sendMessage(h.obtainMessage(PIPE_MESSAGE_SENDING, message));
        }
		else {
			LogHandler.e("PipeWriter", "sendMessage(): Could not dispatch message! message = " + message + ", mHandler = " + h);
			return false;
		}
	}
}
