package com.prisavik.portablesoftphonepackage.media.video;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.lang.ref.WeakReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;


/**
 * Basic Thread that will retrieve and process on the incoming video frames and process
 * them using the same thread (for performance and synchronization issues).<br/>
 * After processing it will pass the encoded output to the {@link VideoEngineHandler}.
 * <br/><br/>
 * The thread operates around the {@link Handler} maintained in the thread.
 * 
 */
public class EncoderThread extends Thread {
    /**
     * Callbacks from this thread's error and update paths run on the encoder thread itself;
     * getCameraRotation() is also called from the constructor on the caller's thread.
     */
    protected static final String LOG_TAG = "Video-EncoderThread";

    protected interface EncoderListener{

        int getCameraRotation();

        /**
         * This function triggers if the codec has been updated and is ready to use.
         * @param isNewCodec true if a new codec is in use
         */
        void onCodecUpdated(boolean isNewCodec);


        /** Called when an encoder error occurs that cannot be recovered from */
        void onEncoderError();
    }

    /**
     * For MSG_PROCESS, arg1 is the frame size and obj is the frame array. For MSG_CODEC_UPDATE,
     * arg1 is the bitrate, arg2 the input buffer size and obj the new Size.
     */
    private static final int MSG_PROCESS = 1;
    private static final int MSG_CODEC_UPDATE = 2;

    // reference to the message handler
    private static EncodingHandler mHandler;


    //MediaCodec variables
    private MediaCodec mCodec;
    /**
     * Set by startCodec(). Input timestamps are microseconds since this moment, so they restart
     * near zero after every recovery or codec update.
     */
    private long mStartTime = 0;
    /**
     * Cached parameter sets. They are never forwarded as they arrive, only resent by sendSpsPps()
     * ahead of each IDR. releaseEncoder() clears them.
     */
    private byte[] mSps;
    private byte[] mPps;

    /**
     * Counts non-SPS/PPS NAL units that arrive while SPS or PPS is still missing; reaching 0
     * forces a recovery. -1 means both have been seen and the check is off.
     */
    private int mSpsPpsCountDown = 10;
    /**
     * Decremented on every missed input buffer and raised by 2 on every queued frame while below
     * 30, so it tops out at 31. Starting from 30, thirty misses in a row disable video.
     */
    private int mInputBufferFailureCountDown = 30;
    /**
     * Decremented per recoverEncoder() call and raised by 2 after each full output drain while
     * below 30.
     */
    private int mEncoderRecoveryCountDown = 30;// allow some tries to recover from broken encoder

    /**
     * Gates post() and stopCodec(); cleared before stop() so a failed stop still counts as
     * stopped.
     */
    private boolean mCodecStarted = false;

    /** Current video configuration - resolution and video bitrate **/
    private int mCurrentBitrate;
    private Size  mCurrentSize;
    private int mRotation;

    /**
     * Exact raw frame size process() expects; the frame is rejected if smaller, and still
     * processed if larger.
     */
    private int   mInputBufferSize;

    /**
     * Bytes queued to the codec per frame, derived from size and rotation in getEncoder(); may
     * differ from mInputBufferSize.
     */
    private int mEncodeBufferSize;
    /** Video encoding data buffer - reference for sending retrieval **/
    private byte[] mVideoData = new byte[3000]; // allocate buffer for video sending

    /**
     * Read once here; codec updates and recoveries keep this format.
     */
    private final int mEncoderColorFormat;
    private final EncoderListener mEncoderListener;


    /**
     * Basic constructor for the thread - after this the {@link #start()} function needs to be called.
     * After the thread is started the {@link #mHandler} will process on the offered video frames.
     */
    protected EncoderThread(EncoderListener encoderListener , int bitrate , Size videoSize, int inputBufferSize) {
        super();
        //set the thread name
        super.setName(LOG_TAG);

        if(encoderListener == null){
            throw new IllegalArgumentException("A EncoderListener must be provided when creating a EncoderThread!");
        }
        // Must be assigned before getEncoder() below, which calls getCameraRotation() on it.
        mEncoderListener = encoderListener;

        mEncoderColorFormat = CodecHandler.getInstance().getEncoderColorFormat();

        // set buffer size
        mInputBufferSize = inputBufferSize;

        // load encoder
        mCodec = getEncoder(bitrate, videoSize);
    }


    /**
     * Function that performs the actual encoding using the given video configuration and the current encoder.
     * If the encoding is successful the output (encoded NAL units) will be stored in the {@link #mVideoData}
     * and sent using {@link #postProcess(byte[], int)}.
     * @param videoData frame data to encode
     */
    private void encode(byte[] videoData) {
        // Feeds one frame, then drains every output buffer that is ready. Timeouts are
        // microseconds (2 ms in, 1.8 ms out), so this never blocks long.
        try {
            // data that will be stored with the buffer
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            {// feed input buffer
                int inIdx = mCodec.dequeueInputBuffer(2000L);// read 2ms only
                if (inIdx >= 0) {
                    ByteBuffer buffer = mCodec.getInputBuffer(inIdx);

                    buffer.clear();// make sure that old data if removed before writing new information
                    try {
                        // The converted frame must hold at least mEncodeBufferSize bytes. An
                        // overflow is rethrown to the outer catch, which drops the frame without
                        // recovering the codec.
                        buffer.put(videoData, 0, mEncodeBufferSize);
                    } catch (BufferOverflowException ex) {
                        //log exception but throw it - as this is something very bad that must be repaired/fixed beforehand
                        LogHandler.e(LOG_TAG, "encode() - BufferOverflowException - decoder provided too small buffer, capacity=" + buffer.capacity() + ", remaining=" + buffer.remaining() + ", required=" + mEncodeBufferSize);
                        throw ex;
                    }

                    // Example: 40 ms after startCodec() gives 40000 µs.
                    long timestamp=(System.currentTimeMillis()-mStartTime)*1000;
                    mCodec.queueInputBuffer(inIdx, 0, mEncodeBufferSize, timestamp,0);

                    // recover a little bit
                    if(mInputBufferFailureCountDown<30) {
                        mInputBufferFailureCountDown+=2;
                    }
                }else{
                    LogHandler.w(LOG_TAG, "encode() - no input buffer available!");
                    // Giving up releases the codec and quits the looper, so no later frame is
                    // processed.
                    if(--mInputBufferFailureCountDown<=0){
                        LogHandler.e(LOG_TAG, "encode() - input buffer failure limit reached - disabling video.");
                        releaseEncoder();
                        interrupt();
                        mEncoderListener.onEncoderError();
                        return;
                    }
                }
            }

            {// read output buffer
                int outIdx = mCodec.dequeueOutputBuffer(info, 1800L);
                // Stops on any other negative code, such as a try-again timeout.
                while (outIdx >= 0 || outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outIdx >= 0) {
                        ByteBuffer outputBuffer = mCodec.getOutputBuffer(outIdx);

                        // parseNextNalUnit() reads up to the limit, so this keeps it within the
                        // valid output bytes.
                        outputBuffer.limit(info.size);//don't allow further operations beyond remaining buffer
                        int index = 0;
                        // Each call copies one NAL unit (start code stripped) into mVideoData and
                        // returns its length; 0 ends parsing of this buffer.
                        while((index = parseNextNalUnit(outputBuffer))!=0){
                            // some validations for possible invalid sps/pps

                            int nalType = mVideoData[0]&0x0f;//get nal type - no forbidden bits and nal ref idc are of interest

                            //trigger processing with the retrieved video data
                            if(nalType == 7 ){// check SPS validity
                                // The first SPS is always kept. A later one replaces it only if it
                                // is 3 to 15 bytes long.
                                if(mSps != null // we already have SPS
                                        && (index <= 2 // buffer is just NAL data size
                                        || index >= 16)){// no large arrays are expected
                                    continue;// sps validation rules are not met - discard data (take old sps/pps)
                                }
                                // Copied because mVideoData is overwritten by the next parse.
                                mSps = Arrays.copyOf(mVideoData , index);// store SPS in table of same size (to send)
                                continue;

                            }else if(nalType == 8){// check PPS validity
                                // Same rule as SPS, with PPS replacements of 3 to 19 bytes
                                // accepted.
                                if(mPps != null // we already have PPS
                                        && (index <= 2 // table is just NAL data size
                                        || index >= 20)){// no large arrays are expected
                                    continue;// pps validation rules are not met - discard data (take old sps/pps)
                                }
                                mPps = Arrays.copyOf(mVideoData , index);// store PPS in table of same size (to send)
                                continue;

                            }else if(nalType == 5){// in case of IDR send already stored sps & pps first
                                // check SPS/PPS for IDR and send them if available
                                sendSpsPps();
                            }

                            // main sps/pps validation
                            if(mSpsPpsCountDown != -1){// still something was not available
                                if(mSps != null && mPps != null){// now both are available - enable processing without checks
                                    mSpsPpsCountDown = -1;
                                }else{// still one is not available
                                    mSpsPpsCountDown--;
                                }
                            }

                            // Example: ten such NAL units without both sets reach 0. The counter
                            // is reset to 10 before the throw, and the catch below recovers the
                            // encoder.
                            if(mSpsPpsCountDown == 0){// no sps/pps for the last X frames - request encoder recovery
                                LogHandler.e(LOG_TAG, "No sps/pps generated. Recover encoder.");
                                mSpsPpsCountDown = 10;
                                throw new IllegalStateException("No sps/pps generated. Recover encoder.");
                            }

                            // pass the NAL unit on for sending
                            postProcess(mVideoData, index);
                        }

                        // Must be returned, or the codec runs out of output buffers.
                        mCodec.releaseOutputBuffer(outIdx, false);

                    }else if(outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                        LogHandler.d(LOG_TAG, "encode() - output format of the encoder has changed!");
                    }
                    outIdx = mCodec.dequeueOutputBuffer(info, 1800L);
                }
                // recover a little bit
                if(mEncoderRecoveryCountDown<30) {// will allow only after X successes
                    mEncoderRecoveryCountDown+=2;
                }
            }
        }catch (IllegalStateException ex){
            // Also reached when MediaCodec itself throws IllegalStateException for a codec in a
            // bad state.
            recoverEncoder();// encoder failure (or missing sps/pps) - recover the encoder

        }catch(BufferOverflowException ex){
            //log exception - broken encoder
            LogHandler.e(LOG_TAG, "encode() - BufferOverflowException - broken encoder (too small buffer provided)");
        }

    }

    /**
     * Function that stores the new video configuration and retrieves a new {@link MediaCodec}
     * from the {@link CodecHandler}.<br/>
     * <br/>
     * @param bitrate new available bitrate
     * @param videoSize new available resolution
     * @return new {@link MediaCodec}
     */
    private MediaCodec getEncoder(int bitrate, Size videoSize){
        // set stored values
        mCurrentBitrate = bitrate;
        // The current configuration is stored before the codec is requested, so the fields hold
        // the new values even if that request throws.
        mCurrentSize = videoSize;
        mRotation = mEncoderListener.getCameraRotation();

        // The queued frame size depends on rotation as well as resolution.
        mEncodeBufferSize = YUVHelper.getBufferSize(videoSize.width, videoSize.height, mRotation);

        return CodecHandler.getInstance().getEncoder(bitrate, videoSize);
    }

    /**
     * Function that will update the current {@link MediaCodec} using the new available one.
     * @param bitrate new available bitrate
     * @param videoSize new available resolution
     * @param inputBufferSize new input buffer size
     */
    private void handleCodecUpdate(int bitrate, Size videoSize, int inputBufferSize) {

        try{
            if (mCodec != null)
            {
                // stopCodec() clears mCodecStarted first, so post() stops queuing normal frames
                // while the codec is swapped.
                stopCodec();//stop first, then release
                mCodec.release();
            }

            //add a 20ms delay before configuring and starting the new codec instance
            Thread.sleep(20);

        }catch (InterruptedException ex){
            // interrupted while waiting - continue with the new encoder
        }catch (Exception ex){
            LogHandler.e(LOG_TAG, "Exception trying to release the old encoder while updating it:", ex);
        }

        try{
            // initialize new encoder
            mInputBufferSize = inputBufferSize;
            // The frame size check in process() uses the new input size from here on.
            mCodec = getEncoder(bitrate, videoSize);//load encoder
        }catch (Exception ex){
            LogHandler.e(LOG_TAG, "handleCodecUpdate() - Exception trying to get the new encoder. Disabling video. e:", ex);
            mEncoderListener.onEncoderError();
        }

        // activate encoder again
        startCodec();

        // inform listener that codec has been updated and video view can be enabled again
        mEncoderListener.onCodecUpdated(true);

        LogHandler.d(LOG_TAG, "handleCodecUpdate() - encoder rotation = "+mRotation+", frame size = "+mCurrentSize+" @ "+mCurrentBitrate+" kbps");
    }


    /**
     * Function that will extract the next NAL unit from the encoder output.<br/>
     * The function will extract the next NAL unit from the {@link ByteBuffer}'s current position and maintain
     * the {@link #mVideoData}. The function will return the next NAL unit size.
     * @param buffer encoder output in {@link ByteBuffer} with the position to read from
     * @return the size of the NAL unit read from the buffer
     */
    private int parseNextNalUnit(ByteBuffer buffer){
        // Buffers with a limit of 50 bytes or less are scanned for start codes, 00 00 01 or 00 00
        // 00 01, one unit per call. Larger ones are returned as a single unit. Example: 00 00 00
        // 01 [12 bytes] 00 00 00 01 [8 bytes] returns 12, then 8, then 0.
        int startCodeIdx = buffer.position();
        int startCodeSize = 4;
        int remaining = buffer.remaining();
        // Four bytes or fewer can only be a start code, so there is nothing to return.
        if(remaining<=4){// buffer contains just size for next NAL unit
            return 0;
        }

        if (buffer.limit() <= 50){
            //get past the current start code

            while((buffer.get(startCodeIdx) != 0x00 || buffer.get(startCodeIdx + 1) != 0 || buffer.get(startCodeIdx + 2) != 0 || buffer.get(startCodeIdx + 3) != 1)
                    && (buffer.get(startCodeIdx) != 0x00 || buffer.get(startCodeIdx + 1) != 0 || buffer.get(startCodeIdx + 2) != 1)){
                // When no start code is found, the remaining bytes are returned unchanged as one
                // unit. mVideoData only ever grows.
                if(startCodeIdx + 5 >= remaining){
                    //no start codes found - send data as one and return
                    if(mVideoData.length < remaining){// adjust the buffer size
                        mVideoData = new byte[remaining];
                    }
                    buffer.get(mVideoData, 0, remaining);
                    return remaining;// one NAL unit remaining (due to missing start code) - return it
                }
                startCodeIdx++;
            }

            //check if start of stream is a 3 or 4 byte start code - skip the leading zero of a 4 byte one
            if(buffer.get(startCodeIdx) != 0x00 || buffer.get(startCodeIdx + 1) != 0 || buffer.get(startCodeIdx + 2) != 1) {
                startCodeIdx++;
            }

            if(buffer.get(startCodeIdx) == 0x00 && buffer.get(startCodeIdx + 1) == 0 && buffer.get(startCodeIdx + 2) == 1){//now look for the next start code

                // Example: a 4-byte code at index 0 gives startCodeIdx 1 and nalStartIdx 4.
                int nalStartIdx = startCodeIdx + 3;
                startCodeIdx = nalStartIdx;


                while((buffer.get(startCodeIdx)!=0x00 || buffer.get(startCodeIdx + 1)!=0 || buffer.get(startCodeIdx + 2)!=0 || buffer.get(startCodeIdx + 3)!=1)
                        && (buffer.get(startCodeIdx)!=0x00 || buffer.get(startCodeIdx + 1)!=0 || buffer.get(startCodeIdx + 2)!=1)){

                    // No later start code: the unit runs to the buffer limit.
                    if(startCodeIdx + 4 >= buffer.limit()){
                        //no further start codes found - send the rest of the data as one and return
                        remaining = buffer.limit() - nalStartIdx;

                        if(mVideoData.length < remaining){// adjust the buffer size
                            mVideoData = new byte[remaining];
                        }

                        buffer.position(nalStartIdx);
                        buffer.get(mVideoData, 0, remaining);

                        return remaining;
                    }
                    startCodeIdx++;

                }

                // Example: payload from 4 to the next code at 16 gives 12 bytes.
                remaining = startCodeIdx - nalStartIdx;

                if(remaining>0){
                    if(mVideoData.length < remaining){// adjust the buffer size
                        mVideoData = new byte[remaining];
                    }

                    // After the copy, the position rests on the next start code, ready for the
                    // next call.
                    buffer.position(nalStartIdx);
                    buffer.get(mVideoData, 0, remaining);

                    return remaining;
                }else{
                    // Returning 0 stops parsing; the rest of this output buffer is dropped.
                    LogHandler.e(LOG_TAG, "getNextNalUnit - Error while searching for NAL Unit length was "+ remaining);
                    //data cannot be processed
                    return 0;
                }

            }else{
                //Data cannot be processed
                return 0;
            }
        }else{
            //larger buffers are taken as one NAL unit - skip the start code (if any) and take the rest
            if (buffer.get(startCodeIdx) == 0x00 && buffer.get(startCodeIdx + 1) == 0 && buffer.get(startCodeIdx + 2) == 1) {
                // Only a leading start code is stripped. No further scan is made, so several NAL
                // units in a large buffer go out as one.
                startCodeSize = 3;
            } else if (buffer.get(startCodeIdx) == 0x00 && buffer.get(startCodeIdx + 1) == 0 && buffer.get(startCodeIdx + 2) == 0 && buffer.get(startCodeIdx + 3) == 1) {
                startCodeSize = 4;
            } else {
                //no start code - take the data as it is
                startCodeSize = 0;
            }
            remaining = buffer.remaining() - startCodeSize;

            if (mVideoData.length < remaining) {// adjust the buffer size
                mVideoData = new byte[remaining];
            }

            // Afterwards the position equals the limit, so the next call returns 0.
            buffer.position(startCodeIdx + startCodeSize);
            buffer.get(mVideoData, 0, remaining);

            return remaining;
        }
    }

    /**
     * Function that passes the encoded data on for sending.
     * @param videoData encoded video data
     * @param videoLength length of the encoded video data
     */
    private void postProcess(byte[] videoData, int videoLength){
        // videoData is shared with the parser and is overwritten by the next NAL unit, so it must
        // be consumed before this returns.
        VideoEngineHandler.sendVideo(videoData, videoLength);
    }

    /**
     * Handler function for the frame processing. The function rotates/converts the frame and encodes it.
     * Frames with wrong size/format will be dropped.
     * @param videoData new incoming data frame in YV12 format
     * @param size size of the video frame buffer
     */
    private void process(byte[] videoData, int size) {
        // Conversion replaces videoData with the rotated, color-converted frame that encode()
        // queues.
        if(this.mInputBufferSize == size){//frame should not be dropped, so we process it
            try{
                videoData = YUVHelper.rotateYV12To420(videoData, this.mCurrentSize.width, this.mCurrentSize.height, mRotation, mEncoderColorFormat, this.mInputBufferSize);

                encode(videoData);
            }catch(ArrayIndexOutOfBoundsException ex){// receive buffer is too small/large
                LogHandler.e(LOG_TAG, "process() - buffer too small (not detected) - dropping frame.", ex);
            }catch(Exception ex){
                LogHandler.e(LOG_TAG, "process() - unknown error - dropping frame.", ex);
            }

        }else{// some processing related fails - frame needs to be dropped
            // Oversized frames are still converted, using only mInputBufferSize.
            if(this.mInputBufferSize < size){// error (should NOT happen - no buffer increase is expected due to code design/check)
                LogHandler.e(LOG_TAG, "process() - buffer too big - frame misalignment - requiredBufferSize="+this.mInputBufferSize+", size="+size);
                // try processing frame
                try{
                    videoData = YUVHelper.rotateYV12To420(videoData, this.mCurrentSize.width, this.mCurrentSize.height, mRotation, mEncoderColorFormat, this.mInputBufferSize);

                    encode(videoData);
                }catch(ArrayIndexOutOfBoundsException ex){// receive buffer is too small/large
                    LogHandler.e(LOG_TAG, "process() - buffer too small (not detected) - dropping frame.", ex);
                }catch(Exception ex){
                    LogHandler.e(LOG_TAG, "process() - unknown error - dropping frame.", ex);
                }
            }else{// error (should NOT happen - no buffer increase is expected due to code design/check)
                // Undersized frames are dropped.
                LogHandler.e(LOG_TAG, "process() - buffer too small - requiredBufferSize="+this.mInputBufferSize+", size="+size);
            }
        }

    }

    /**
     * Function that sends the stored Sps/Pps to the wrapper for outgoing video.
     */
    private void sendSpsPps() {
        // Sends SPS before PPS; a missing one is skipped.
        if (mSps != null)
        {
            postProcess(mSps, mSps.length);
        }
        if (mPps != null)
        {
            postProcess(mPps, mPps.length);
        }
    }

    /**
     * Function that will handle encoder exception and restart the encoder with old configuration.<br/>
     * Encoder recovery has a limit so that if an unrecoverable encoding error is detected, the limit
     * will be reached and the {@link #mEncoderListener} callback will trigger to disable the encoding entirely.
     */
    private void recoverEncoder() {
        // SPS and PPS are cleared too, so the new codec must produce them again before IDRs carry
        // them.
        releaseEncoder();

        //check recovery limit - just disable if limit was reached
        if(--mEncoderRecoveryCountDown<=0){
            LogHandler.e(LOG_TAG, "recoverEncoder() - recovery limit reached - disabling video.");
            interrupt();// trigger disabling of poor encoder
            mEncoderListener.onEncoderError();
        }else{// try a recovery

            try{
                // start encoder again
                mCodec = getEncoder(mCurrentBitrate,mCurrentSize);//load encoder
                // This also discards a pending MSG_CODEC_UPDATE, not just frames.
                mHandler.removeCallbacksAndMessages(null);//remove old frames from handler queue
                startCodec();//activate encoder again
            }catch (Exception ex){
                LogHandler.e(LOG_TAG, "recoverEncoder() - Exception trying to get the new encoder. Disabling video. e:", ex);
                mEncoderListener.onEncoderError();
            }

            LogHandler.w(LOG_TAG, "encoder recovered");
        }
    }

    /**
     * Errors are swallowed; mCodec still references the released codec afterwards.
     */
    private void releaseEncoder() {//stop and release mCodec if it is present

        if (mCodec != null)
        {

            try
            {
                stopCodec();
                mCodec.release();
            } catch (Exception ex1)
            {
                // ignored - the encoder is discarded anyway
            }

        }

        // clear sps/pps data
        mSps = null;
        mPps = null;
   }

    /**
     * After the thread is interrupted the {@link Handler} queue is cleared and its looper quit,
     * allowing no further frames to be processed and/or sent.
     */
    @Override
    public void interrupt() {
        // Callable from any thread. Quitting the looper ends Looper.loop() in run(), which then
        // stops and releases the codec. mHandler is static, so it is the handler of whichever
        // thread ran run() last.
        LogHandler.d(LOG_TAG, "interrupt() - handler=" + mHandler);
        super.interrupt();

        if(mHandler != null){
            try{
                mHandler.removeCallbacksAndMessages(null);// remove old processing data
                mHandler.getLooper().quit();
            } catch(Exception ex){
                LogHandler.e(LOG_TAG, "",ex);
            }
        }
    }

    /**
     * Variable to hold the codec started/stopped state, without having to check for the
     * Null Handler and prevent any crashes due to @see {@link EncoderThread#mHandler}
     * being unavailable.
     * @return true if the codec is started
     */
    protected boolean isCodecStarted(){
        return mCodecStarted;
    }

    /**
     * Function that will add a new incoming frame to the processing {@link #mHandler queue}.<br/>
     * <br/><b><i>IMPORTANT: </b>if adding the message to the Queue fails an exception will be caught and {@link #interrupt()}
     * the entire thread.</i>
     * @param videoData raw video frame data
     * @param size size of the video data
     */
    protected void post(byte[] videoData, int size) {
        try{
            //don't post frames before the codec is started (except small ones)
            if(mCodecStarted || size < 40){
                // Frames under 40 bytes are queued even before the codec starts. The message holds
                // the array itself, so the caller must not refill it before it is processed. A
                // null mHandler ends up in the catch and interrupts the thread.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_PROCESS, size, 0, videoData));
            }
        }catch(Exception er){
            LogHandler.e(LOG_TAG, "Exception while adding data to the CoderThread message queue! Interrupting thread.", er);
            interrupt();
        }
    }

    /**
     * Function that will add a new codec update after the resolution/bitrate has been updated
     * (with {@param bitrate} and {@param videoSize}) to the processing Queue.<br/>
     * <br/><b><i>IMPORTANT:</b> if adding the message to the Queue fails an exception will be caught and {@link #interrupt()}
     * the entire thread.</i><br/>
     * @param bitrate new bitrate
     * @param videoSize new video resolution
     * @param inputBufferSize new input buffer size
     */
    protected void postCodecUpdate(int bitrate , Size videoSize, int inputBufferSize){
        try{
            // Clears queued frames and earlier updates, so only the latest configuration is
            // applied.
            mHandler.removeCallbacksAndMessages(null);// remove old processing data
            // post video config to handler
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CODEC_UPDATE, bitrate, inputBufferSize, videoSize));
        }catch(Exception er){
            LogHandler.e(LOG_TAG, "Exception while adding data to the CoderThread message queue! Interrupting thread.", er);
            interrupt();
        }
    }

    /**
     * The basic implementation for the thread that will create the {@link #mHandler}, start
     * the current encoder and run the looper.<br/>
     * If starting fails the error is reported to the {@link #mEncoderListener}.<br/>
     * After the looper has quit (see {@link #interrupt()}) the {@link #mCodec current codec}
     * is stopped and released.
     */
    @Override
    public void run() {
        // The looper must exist before EncodingHandler is built, because its constructor requires
        // a looper on this thread.
        //raise the thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        Looper.prepare();// prepare looper
        mHandler = new EncodingHandler(this);
        try{
            startCodec();// start the encoder (needs to start before flush for latter to be able to execute)
            mCodec.flush();// make sure the codec is ready for operation
            LogHandler.d(LOG_TAG, "CoderThread started - "+mCurrentSize+" @ "+mCurrentBitrate+" kbps");
            // start receiving
            Looper.loop();

        }catch(Exception ex){
            LogHandler.e(LOG_TAG, "Exception while trying to start the encoder thread.", ex);
            mEncoderListener.onEncoderError();
        }

        // Reached after the looper quits or startup fails; the codec is stopped and released in
        // both cases.
        try{

            stopCodec();
            if(mCodec!=null) {
                mCodec.release();
            }
        }catch(Exception ex){
            LogHandler.e(LOG_TAG, "Exception while trying release the encoder while exiting the encoder thread:" , ex);
        }

        CodecHandler.release();

        LogHandler.d(LOG_TAG, "CoderThread finished");
    }

    /**
     * Resets the timestamp base used by encode().
     */
    protected void startCodec(){
        mCodec.start();
        mStartTime = System.currentTimeMillis();
        mCodecStarted = true;
    }

    protected void stopCodec(){
        if(mCodecStarted) {//codec started -> stop it
            if(mCodec!=null) {
                mCodecStarted = false;//state should be set even if following method throws exception
                mCodec.stop();
            }
        }
    }

    /**
     * Special {@link Handler} that will hold the incoming data frames and properly process them
     * accordingly.
     */
    static class EncodingHandler extends Handler {
        /**
         * Weak, so queued messages do not keep the thread alive; once it is collected, messages
         * are ignored.
         */
        private final WeakReference<EncoderThread> mCoderThread;
        EncodingHandler(EncoderThread thread) {
            super(Objects.requireNonNull(Looper.myLooper()));
            mCoderThread = new WeakReference<>(thread);
        }

        /**
         * Function that will route the input message to handling function of the {@link #mCoderThread}.<br/>
         * Currently the input message can be:<br/>
         * <ul>
         * <li>{@link #MSG_PROCESS} - that will offer a new frame for processing</li>
         * <li>{@link #MSG_CODEC_UPDATE} - updates the {@link #mCodec} after resolution change</li>
         * </ul>
         * @param msg message to handle
         */
        @Override
        public void handleMessage(Message msg) {
            EncoderThread thread = mCoderThread.get();
            if(thread == null){
                return;
            }
            // Unknown message codes are ignored.
            switch (msg.what) {
                case MSG_PROCESS:
                    thread.process((byte[]) msg.obj , msg.arg1);
                    break;
                case MSG_CODEC_UPDATE:
                    thread.handleCodecUpdate(msg.arg1 , (Size) msg.obj , msg.arg2);
                    break;
            }
        }
    }
}
