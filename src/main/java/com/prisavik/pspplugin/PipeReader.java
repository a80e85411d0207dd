package com.prisavik.pspplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that reads JSON text from a named pipe on a background thread and hands each complete
 * top-level object to the listener.
 */
public class PipeReader { 

	private class ReaderThread extends Thread {
		public ReaderThread() {
			super("PipeReaderJava"); // call the Thread constructor and assign thread name
		}
	
		/**
		 * Volatile because halt2 clears it from another thread while run() polls it.
		 */
		private volatile boolean running = false;
		
		/**
		 * Write the read bytes into the message buffer
		 */
		private void writeToBuffer(byte[] line, int bytesRead) {
			buffer.append(line, bytesRead);
		}
		
		/**
		 * Neither clearing the flag nor interrupt() wakes a FileInputStream.read that is already
		 * blocked; closeReader2 writes a byte to the pipe for that.
		 */
		public synchronized void halt2(){
			try {
				LogHandler.d("PipeReader", "ReaderThread halt()"); 
				running = false;
				interrupt();
			}
			catch(Exception e) {
				LogHandler.e("PipeReader", "Exception in ReaderThread.halt(): ", e);
			}
		}
		
		public boolean isActive() {
			if(!running) {
				return false;
			} 
			else if(isInterrupted()) {
				return false;
			}
			return true;
		}
		
		/**
		 * The thread method
		 */
		@Override
		public void run() {
			FileInputStream mInputStream = null;
			LogHandler.i("PipeReader", "Read from pipe started");
			running = true;
			try {
				// Opening a FIFO for reading blocks until a writer opens it, so this thread may
				// wait here before any read.
				mInputStream = new FileInputStream(pipePath);
				byte[] line = new byte[4096];
				while(running && !this.isInterrupted()) { // if either halt() or stop() has been called, this breaks from the loop.
					int bytesRead = mInputStream.read(line);
					LogHandler.d("PipeReader", "Read " + bytesRead + " bytes from pipe");
					if(bytesRead == -1) {
						LogHandler.w("PipeReader", "End of stream in the Java reader thread (or an error).");
						halt2();
						break;
					}
					else if(bytesRead == 0) { // pipe closed from the other side
						LogHandler.w("PipeReader", "End of stream in the Java reader thread. Close pipe.");
						halt2();
						break;
					}
					else { 
						// A halt can arrive while read() was blocked; the bytes just read, such as
						// the wake-up byte from closeReader2, are then discarded.
						if(!running || this.isInterrupted()) {
							break;
						}
						String temp = new String(line, 0, bytesRead);
						writeToBuffer(line, bytesRead);
					}
				}
				LogHandler.d("PipeReader", "ReaderThread finished."); 
			}
			catch(FileNotFoundException e) {
				LogHandler.e("PipeReader", "Up-pipe not found: ", e);
			}
			catch(IOException e) {
				LogHandler.e("PipeReader", "IOException in the reader thread: ", e);
			}
			catch(Exception e) {
				LogHandler.e("PipeReader", "Exception in the reader thread: ", e);
			}
			finally {
				try {
					if(mInputStream != null) {
						mInputStream.close();
						LogHandler.i("PipeReader", "ReaderThread(): FileInputStream closed.");
					}
				} 
				catch (Exception e) {
					LogHandler.e("PipeReader", "ReaderThread(): IOException when trying to close FIS: ", e);
				}
			}
		}
	}
	
	/**
	 * Ring buffer of 32 kB. Bytes from readIndex up to writeIndex are not yet parsed; freeBytes
	 * counts the space left for append.
	 */
	private class MessageBuffer {

		/*********************************** fields ***********************************/
		
		private final static int BUFFER_SIZE = 32*1024; // 32kB
		
		private int readIndex; // points to the next byte to be read
		private int writeIndex; // points to the next free slot to write to
		private int freeBytes; 
		
		private final byte[] data;
		
		/*********************************** functions ***********************************/
		
		protected MessageBuffer() {
			super();
			readIndex = 0; 
			writeIndex = 0;
			freeBytes = BUFFER_SIZE;
			data = new byte[BUFFER_SIZE];
		}
	
		/**
		 * @return true if there was enough space to write the bytes, otherwise false.
		 * On success, will populate all parsed messages.
		 */
		private boolean append(byte[] a, int length) {
			
			// A chunk that does not fit is rejected whole and nothing is written.
			if(length > freeBytes) {
				return false;
			}
			
			for(int i=0;i<length;i++) {
				data[writeIndex++] = a[i];
				if(writeIndex == BUFFER_SIZE) {
					writeIndex = 0;
				}
			}
			freeBytes = freeBytes - length;
			
			// Parsing runs on the caller's thread, the reader thread, so dispatched messages are
			// handled there too.
			parseMessages();
			
			return true;
		}
		
		/**
		 * Skip an Array ("[ foo... ]").
		 * readIndex must point at the opening "[".
		 * Internal indexes will be at the final "]" or at
		 * writeIndex if "]" is not yet found.
		 * 
		 * Return true if the end of the written data was reached,
		 * otherwise false.
		 */
		private boolean skipArray() {
			
			// Nesting depth. Only square brackets change it, and brackets inside strings are
			// passed over by skipString.
			int counter = 1;
			while(counter>0) {
				readIndex++;
				if(readIndex == BUFFER_SIZE) {
					readIndex = 0;
				}
				if(readIndex == writeIndex) { // reached the end of the written data
					return true;
				}
				switch(data[readIndex]) {
					case '\"':
						if(skipString()) { // if the end of data is encountered, skipString returns true
							return true;
						}
						break;
					case '\\':
						readIndex++;
						if(readIndex == BUFFER_SIZE) {
							readIndex = 0;
						}
						if(readIndex == writeIndex) { // escape code is the last byte available
							return true;
						}
						break; // for escape chars inside strings
					case '[':
						counter++;
						break;
					case ']':
						counter--;
						break;
				}
			}
			
			if(readIndex!=writeIndex) {
				return false;
			}
			else {
				return true;
			}
		}
		
		/**
		 * Skip an object ("{ foo... }").
		 * readIndex must point at the opening "{".
		 * Internal indexes will be at the final "}" or at
		 * writeIndex if "}" is not yet found.
		 * 
		 * Return true if the end of the written data was reached,
		 * otherwise false.
		 */
		private boolean skipObject() {
			
			// Nesting depth. Only braces change it, and braces inside strings are passed over by
			// skipString.
			int counter = 1;
			while(counter>0) {
				readIndex++;
				if(readIndex == BUFFER_SIZE) {
					readIndex = 0;
				}
				if(readIndex == writeIndex) { // reached the end of the written data
					return true;
				}
				switch(data[readIndex]) {
					case '\"':
						if(skipString()) { // if the end of data is encountered, skipString returns true
							return true;
						}
						break;
					case '\\':
						readIndex++;
						if(readIndex == BUFFER_SIZE) {
							readIndex = 0;
						}
						if(readIndex == writeIndex) { // escape code is the last byte available
							return true;
						}
						break; // for escape chars inside strings
					case '{':
						counter++;
						break;
					case '}':
						counter--;
						break;
				}
			}
			
			if(readIndex!=writeIndex) {
				return false;
			}
			else {
				return true;
			}		
		}
		
		/**
		 * Skip a string. readIndex must point at the starting '\"'.
		 * Advances until the terminating '\"' is found or the end of
		 * the written data is encountered. Will also jump the escaped
		 * ('\'+') characters correctly.
		 * 
		 * Returns true if the end of the written data was encountered.
		 * Returns false if the string was successfully parsed to its end.
		 */
		private boolean skipString() {

			readIndex++;
			if(readIndex == BUFFER_SIZE) {
				readIndex = 0;
			}
			
			// When false is returned, readIndex rests on the closing quote.
			while(readIndex!=writeIndex && data[readIndex]!='\"') {
				if(data[readIndex] =='\\' ) { // escape char
					readIndex++;
					if(readIndex == BUFFER_SIZE) {
						readIndex = 0;
					}
					if(readIndex == writeIndex) { // escape code is the last byte available
						return true;
					}
				}
				readIndex++;
				if(readIndex == BUFFER_SIZE) {
					readIndex = 0;
				}
			}
			
			if(readIndex!=writeIndex) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * Will parse all whole messages in the buffer and dispatch the
		 * objects to the handler. If an incomplete message remains,
		 * readIndex is left at its start. If a zero byte is reached,
		 * the buffer is reset.
		 */
		private void parseMessages() {
			
			if(writeIndex==readIndex) {
				return;
			}
			
			int mark = 0;
			int errorLogFirstChar = 1;
			// A zero byte ends parsing. It is either the wake-up byte written by closeReader2 or a
			// slot not written since the last reset, and everything is cleared below.
			while(data[readIndex]!=0) {

				mark = readIndex; // will also act as possible start mark for the actual message
				
				if(data[readIndex]=='[') {
					// Arrays are stepped over but never dispatched.
					if(skipArray()) {
						// The value is incomplete. Rewind to its start so it is scanned again once
						// more bytes arrive.
						readIndex = mark;
						return;
					}
					// else readIndex is at the end of the array
					freeBytes += (readIndex > mark ? readIndex - mark : readIndex + (BUFFER_SIZE - mark)) + 1;
					mark = (readIndex + 1) % BUFFER_SIZE;
				}
				else if(data[readIndex]=='{') {
					if(skipObject()) { // skip till the end bracket
						readIndex = mark;
						return;
					}
					// else readIndex is at the index of the actual message end byte
					
					// create the string message and remove from the buffer 
					int last = readIndex;
					// Inclusive length across the wrap. With the 32768-byte buffer, mark 32760 and
					// last 5 give 5 + 8 + 1 = 14 bytes: 8 at the end and 6 at the start. Mark 10
					// and last 20 give 11.
					int messageLength = last>mark ? last - mark : last + (BUFFER_SIZE - mark);
					messageLength++;
					byte[] messageBytes = new byte[messageLength];
					for(int i=0;i<messageLength;i++) {
						messageBytes[i] = data[mark];
						if(++mark == BUFFER_SIZE) {
							mark = 0;
						}
					}
					// dispatchMessage calls handleMessage directly on this thread rather than
					// queueing it on the handler's looper.
					handler.dispatchMessage(handler.obtainMessage(PIPE_READER_NEW_MESSAGE, new String(messageBytes)));
					
					// Dispatched objects give their bytes back to freeBytes.
					freeBytes += messageLength;
					
					// The next value starts after the closing brace, so the rewind below must not
					// return to the object just dispatched; past the buffer's end it starts at 0.
					mark = (readIndex + 1) % BUFFER_SIZE;
					// Everything has been consumed, so writing restarts at index 0.
					if(freeBytes == BUFFER_SIZE) {
						writeIndex = 0;
						readIndex = 0;
						return;
					}
				}
				else {
					LogHandler.e("PipeReader", "parse() error - invalid start character: '" + Character.toString((char) data[readIndex]) + "' / " + data[readIndex] + " at index " + readIndex + " (insert index: " + writeIndex + ")");
					// The buffer is dumped only once per parse call, however many bad bytes
					// follow.
					if(errorLogFirstChar==1) {
						// The 8 extra bytes hold the ">>>>" markers placed either side of the bad
						// byte.
						byte[] bufferCopy = new byte[data.length+8];
						for(int i=0,j=0;i<data.length;i++) {
							// mark the current read position in the dump
							if(i==readIndex) {
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
							}
							if(data[i]==0) {
								bufferCopy[j++] = ' ';
							}
							else {
								bufferCopy[j++] = data[i];
							}
							if(i==readIndex) {
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
								bufferCopy[j++] = '>';
							}
						}
						LogHandler.e("PipeReader", "parse() buffer: '" + new String(bufferCopy) +  '\'');
						errorLogFirstChar = 0;
					}
					freeBytes++;
					mark = (readIndex + 1) % BUFFER_SIZE;
				}
				
				if(++readIndex == BUFFER_SIZE) {
					readIndex = 0;
				}
				// if we're already at the end, just return
				if(readIndex == writeIndex) {
					// Out of data. Leave readIndex at the start of the first value not yet
					// dispatched.
					readIndex = mark;
					return;
				}
			}
			
			// The reset also drops any bytes written after the zero byte.
			freeBytes = BUFFER_SIZE;
			writeIndex = 0;
			readIndex = 0;
		}
		

	}
	
	protected interface MessageListener{
		public void newMessageReceived(JSONObject message);
	}
	
	/*********************************** constants ***********************************/
	
	private final static int PIPE_READER_NEW_MESSAGE = 1;

	/*********************************** fields ***********************************/
	
	private ReaderThread readerThread;
	
	private String pipePath;

	private MessageListener listener;
	private MessageBuffer buffer;
	
	private Handler handler;
	
	private static PipeReader instance;
	
	/*********************************** functions ***********************************/

	private PipeReader() {
	}
	
	protected static synchronized PipeReader getInstance() {		
		if(instance == null) {
			instance = new PipeReader();
		}
		
		return instance;
	}
	
	private void deliverMessage(JSONObject message) {
		if(listener!=null) {
			listener.newMessageReceived(message);
		}
	}
	
	/**
	 * Close the pipe reader
	 */
	protected synchronized void closeReader2(final String path) {
		// Uses isActive, not isAlive, so a thread already halted counts as closed even while it is
		// still blocked in read.
		if(readerThread==null || !readerThread.isActive()) {
			// already closed
			return;
		}
		
		LogHandler.d("PipeReader", "closeReader() - begin");
		
		readerThread.halt2();
		// Cleared before the wake-up write, so isReaderRunning reports false from here on.
		readerThread = null;
		
		// write a byte to the pipe through a FileOutputStream so that a pending blocking read call returns
		try {
			// A single zero byte makes the blocked read return, and run() then sees the halt and
			// leaves its loop.
			FileOutputStream o = new FileOutputStream(path);
			o.write(0);
			o.flush();
			o.close();
		}
		catch(IOException e) {
			LogHandler.e("PipeReader", "closeReader(): Exception while trying to use FOS on path " + path + ": ", e);
		}
		
		LogHandler.d("PipeReader", "closeReader() - end");
	}
	
	/**
	 * Checks if the reading thread is alive
	 */
	protected boolean isReaderRunning() {
		if(readerThread==null || !readerThread.isAlive()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tries to open a PipeReader in java
	 * 
	 * @param path of the pipe
	 * @return true if the PipeReader was successfully opened, otherwise false
	 */
	protected synchronized boolean openReader2(final String path) {
		final String previousPath = pipePath;
		pipePath = path;
		
		File file = new File(pipePath);
		
		LogHandler.d("PipeReader", "openReader(" + path + "): pipe exists? " + file.exists());
		
		if(!file.exists()) {
			LogHandler.e("PipeReader", "Error opening PipeReader, pipe does not exist!");
			return false;
		}
		
		// The Handler needs a looper on the calling thread, so one is prepared if missing.
		// Messages are still dispatched directly from the reader thread.
		if(Looper.myLooper() == null) {
			Looper.prepare();
		}
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case PIPE_READER_NEW_MESSAGE: 
						try {
							// Text that is not valid JSON is logged and dropped, and the listener
							// never sees it.
							deliverMessage(new JSONObject((String) msg.obj));
						}
						catch(JSONException e) {
							LogHandler.e("PipeReader", "Failed to parse JSON from PMES: ", e);
						}
						break;
					default: 
						super.handleMessage(msg);
						break;
				}
			}
		};
		
		// init the byte message buffer
		buffer = new MessageBuffer();
		
		// start the reader thread, halting any previous one
		if(readerThread!=null) {
			// The old thread is halted and gets a wake-up byte on its pipe, so it leaves read.
			closeReader2(previousPath);
			LogHandler.w("PipeReader", "The reader thread is already running. Is the old one cleaned up?");
		}

		readerThread = new ReaderThread();
		readerThread.start();
		return true;
	}
	
	protected void setListener(MessageListener newListener) {
		listener = newListener;
	}
	
}
