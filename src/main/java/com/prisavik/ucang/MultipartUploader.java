/*
 * Builds and sends an HTTP request on a background thread, either as a multipart/form-data body
 * assembled from queued parts or as one raw string body, then hands status, headers and body to
 * the callback object. The add methods queue parts in a singly linked list. send walks that list
 * once to compute each part's header bytes and the total Content-Length, then walks it again to
 * stream the bytes. The same callback receives progress reports and final results, and also
 * supplies the assets, so headers and parts must be added before the thread starts.
 */
package com.prisavik.ucang;

import android.content.res.AssetFileDescriptor;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipartUploader implements Runnable {

  private static final byte[] CRLF = { 0x0D, 0x0A }; // "\r\n"

  /**
   * One queued form entry; kind decides whether value is literal text, a file path, an asset path
   * or base64 text.
   */
  private static class FormPart
  {
    String fieldName;
    byte[] headerBytes; // boundary line and field header; for plain fields also the value and CrLf

    int kind; // 0 - field, 1 - file, 2 - asset file, 3 - base64 constant
    String value;

    /**
     * Link to the following part, null on the last, which keeps insertion order.
     */
    FormPart next;
  }

  private final wrapper callback;
  private final String url;
  private String method, boundary;
  private final Map headers = new Hashtable();
  private FormPart firstPart, lastPart;
  private OutputStream output;
  private InputStream input;
  /**
   * Feed the progress callback; both are reset at the start of each send path.
   */
  private int sentBytes, totalBytes;
  private long lastProgressTime;

  private boolean useRawBody;
  private String contentType, rawBody;

  public MultipartUploader(wrapper callback, String url) {
    this.callback = callback;
    this.url = url;
    this.method = "POST";
  }


  /**
   * Returns the byte count one part adds to the body and, as a side effect, stores its header in
   * headerBytes for writePart, so it must run for every part before any is written. The header is
   * the boundary line, the field name as given, and a blank line. Payload kinds add their length
   * plus 2 for the trailing CRLF, e.g. a 1000-byte file adds 1002 beyond its header.
   */
  private int partSize(FormPart part) throws IOException {
    int size = 0;

    StringBuilder sb = new StringBuilder(boundary.length() + 2 + part.fieldName.length() + part.value.length() + 8);
    sb.append("--");
    sb.append(boundary);
    sb.append("\r\n");
    sb.append(part.fieldName);
    sb.append("\r\n");
    sb.append("\r\n");

    switch (part.kind) {
      case 0:
        sb.append(part.value);
        sb.append("\r\n");
        break;

      case 1:
        File file = new File(part.value);
        // The file length is read now, so the file must not change before writePart streams it.
        size = (int)(size + (long)file.length() + 2);
        break;

      case 2:
        AssetFileDescriptor assetFd = callback.getAssets().openFd(part.value);
        size = (int)(size + (long)assetFd.getLength() + 2);
        assetFd.close();
        break;

      case 3:
        // Decoded here only to learn the byte length; writePart decodes it again.
        byte[] decoded = android.util.Base64.decode(part.value, 0);
        size = size + decoded.length + 2;
        break;
    }

    // Content-Length needs the UTF-8 byte count, not the character count.
    part.headerBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    size += part.headerBytes.length;

    return size;
  }


  final private void send() throws IOException {
    final HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
    con.setRequestMethod(method);

    con.setDoOutput(true);

    for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry)it.next();
      con.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
    }

    if (useRawBody) {
      final byte[] bodyBytes = rawBody.getBytes(StandardCharsets.UTF_8);
      con.setRequestProperty("Content-Type", contentType);
      con.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

      con.setInstanceFollowRedirects(false);

      output = con.getOutputStream();
      totalBytes = bodyBytes.length;
      sentBytes = 0;
      lastProgressTime = 0;
      reportProgress(0);

      try {
        output.write(bodyBytes);
        reportProgress(bodyBytes.length);
      } finally {
        output.close();

      }
    } else
    {

      // Hash code plus current time gives each send its own separator; it must be set before
      // partSize and closingBoundary read it.
      boundary =  "------====" + hashCode() + System.currentTimeMillis();

      // First pass sizes every part so Content-Length is known before the output stream opens.
      int totalSize = 0;
      for (FormPart part = firstPart; part != null; part = part.next) {
        totalSize += partSize(part);
      }

      byte[] closing = closingBoundary();
      totalSize += closing.length;

      con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      con.setRequestProperty("Content-Length", String.valueOf(totalSize));

      // All request headers must be set before this, since opening the output stream commits them.
      output = con.getOutputStream();

      totalBytes = totalSize;
      sentBytes = 0;
      lastProgressTime = 0;
      reportProgress(0);
      try {
        for (FormPart part = firstPart; part != null; part = part.next) {

          writePart(output, part);
        }
        output.write(closing);
      } finally {
        if (output != null) {
          output.close();
        }
      }
    }
    // Reached on both paths once the body stream is closed.
    readResponse(con);
  }

  /**
   * Closes whatever streams are open, ignoring any exception, including the one from a field that
   * was never assigned.
   */
  public void closeStreams() {
    try {
      input.close();
    } catch (Exception ignore) {
    }
    try {
      output.close();
    } catch (Exception ignore) {
    }
  }

  public void start2() {
    new Thread(this).start();
  }

  /**
   * Any failure in send reaches the callback as success false, code 0, and the exception text as
   * content.
   */
  @Override
  public void run() {
    try {
      send();
    } catch (Exception ex) {
      Log.i("prisavik", ex.toString());
      callback.sendFilesCallback(false, 0, "", ex.toString(), null);
    }

  }

  // -------------------

  private void writePart(OutputStream out, FormPart part) throws IOException {
    // Writes the precomputed header and then the part's payload. Files and assets are streamed in
    // 1 KB chunks with progress reports, followed by CRLF. Base64 parts are decoded and written
    // whole. The open stream is kept in the input field so closeStreams can close it, and finally
    // closes it here.
    try {
      out.write(part.headerBytes);

      input = null;

      switch (part.kind) {
        case 0:       // value is in headerBytes
          break;

        case 1:
          input = new FileInputStream(part.value);
          break;

        case 2:
          input = callback.getAssets().open(part.value);
          break;

        case 3:
          byte[] data = Base64.decode(part.value, Base64.DEFAULT);
          out.write(data);
          out.write(CRLF);
          return;

      }

      if (input != null) {
        byte[] buf = new byte[1024];

        for (; ; ) {
          int len = input.read(buf);
          // read gives -1 at end of stream; 0 is treated as the end too.
          if (len <= 0) break;

          out.write(buf, 0, len);

          reportProgress(len);
        }

        out.write(CRLF);
      }

    } finally {
      if (input != null)
        input.close();
    }
  }

  /**
   * Appends at the tail so parts go out in the order they were added.
   */
  private void addPart(String fieldName, String value, int kind) {
    FormPart part = new FormPart();
    part.fieldName = fieldName;
    part.kind = kind;
    part.value = value;

    part.next = null;
    if (firstPart == null) firstPart = part;
    else lastPart.next = part;
    lastPart = part;
  }

  /** @param count sent now **/
  private void reportProgress(int count)
  {
    // Adds to the running total and forwards it with the overall size, but only when more than 250
    // ms separate now from lastProgressTime.
    sentBytes += count;
    long now = System.currentTimeMillis();
    if (now - lastProgressTime > 250) {
      callback.sendFilesProgress(sentBytes, totalBytes);
    }

  }

  /**
   * Final delimiter is the boundary with two trailing dashes, already counted into Content-Length
   * by send.
   */
  byte[] closingBoundary() {
    String x = "--" + boundary + "--";
    return x.getBytes(StandardCharsets.UTF_8);
  }

  public void addAsset(String fieldName, String value) {
    // Relative names resolve under the www/ asset folder, e.g. "img/a.png" becomes
    // "www/img/a.png"; names starting with '/' are kept, and an empty string throws at charAt(0).
    if (value != null && value.charAt(0)!='/') value = "www/" + value;
    addPart(fieldName, value, 2);
  }

  public void addBase64Part(String fieldName, String value) {
    addPart(fieldName, value, 3);
  }

  public void addFile(String fieldName, String value) {

    addPart(fieldName, value, 1);
  }

  public void addField(String fieldName, String value) {
    addPart(fieldName, value, 0);
  }

  /**
   * Reads the whole response, using the error stream for codes 400 and up, and reports success
   * true even for error statuses.
   */
  void readResponse(HttpURLConnection http) throws IOException {
    int responseCode = http.getResponseCode();
    String content = null;
    Map<String,List<String>> headerFields = http.getHeaderFields();

    InputStream inputStream = responseCode >= 400 ? http.getErrorStream() : http.getInputStream();
    String contentType = http.getHeaderField("Content-Type");
    try {

      // A positive Content-Length fills a fixed buffer, stopping early at end of stream; -1 uses a
      // growing buffer; 0 or no stream yields an empty string.
      int length = inputStream == null ? 0 : http.getContentLength();
      if(length>0)
      {
        byte[] buf = new byte[length];
        int start = 0;
        while(start<length)
        {
          int cnt = inputStream.read(buf, start, length-start);
          if (cnt==-1) break;
          start += cnt;
        }
        content = new String(buf, 0, start, StandardCharsets.UTF_8);
      }
      else if (length<0)
      {
        int bufLen = 4096;
        int start = 0;
        byte[] buf = new byte[bufLen];
        while (true)
        {
          int cnt = inputStream.read(buf, start, bufLen-start);
          if (cnt==-1) break;
          start += cnt;
          // A full buffer doubles, e.g. 4096 to 8192, keeping the bytes read so far.
          if (start==bufLen)
          {
            bufLen *= 2;
            byte[] newBuf = new byte[bufLen];
            System.arraycopy(buf, 0, newBuf, 0, start);
            buf = newBuf;
          }
        }
        content = new String(buf, 0, start, StandardCharsets.UTF_8);
      }
      else
      {
        content = "";
      }
    } finally {
      if (inputStream!=null) inputStream.close();
    }

    callback.sendFilesCallback(true, responseCode, contentType, content, headerFields);
  }

  /**
   * Starts the background send immediately, so headers must be added before calling this.
   */
  public void sendRawBody(String method, String contentType, String rawBody) {
    useRawBody = true;
    this.method = method;
    this.contentType = contentType;
    this.rawBody = rawBody;
    start2();
  }

  /**
   * A later value for the same name replaces the earlier one; Hashtable rejects null names and
   * values.
   */
  public void addHeader(String name, String value) {
    headers.put(name, value);
  }

}
