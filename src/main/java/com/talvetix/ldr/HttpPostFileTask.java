/*
 * Uploads one file to a web address as a multipart/form-data POST on a background thread and
 * reports back through HttpPostFileTaskListener. doInBackground opens the file and the connection,
 * then writes any extra form fields. It then streams the file in 1 KB chunks, publishing
 * whole-number percentages as it goes, and reads the response body as the task result. A null
 * result stands for any failure, and onPostExecute turns it into onError; any non-null string,
 * even an empty one, goes to onComplete.
 */
package com.talvetix.ldr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HttpPostFileTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = HttpPostFileTask.class.getSimpleName();
    /**
     * Fixed multipart boundary; every part separator is TWO_HYPHENS plus this value, and the
     * closing marker adds TWO_HYPHENS after it as well.
     */
    private static final String BOUNDARY = "*****";
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";

    private String _webAddress;
    private String _fileParameterName;
    private String _fileContentType;
    private String _filePath;
    private HttpPostFileTaskListener _listener;
    /**
     * Extra text fields sent ahead of the file part; may be null, in which case only the file part
     * is sent.
     */
    private HashMap<String, String> _formData;

    public interface HttpPostFileTaskListener {
        void onComplete(HttpPostFileTask task, String response);
        void onProgress(HttpPostFileTask task, int percentage);
        void onError(HttpPostFileTask task);
    }

    /**
     * Only stores its arguments; nothing is opened until the task executes.
     */
    public HttpPostFileTask(String webAddress, String fileParameterName,
                            String fileContentType, String filePath,
                            HashMap<String, String> formData, HttpPostFileTaskListener listener) {
        _webAddress = webAddress;
        _fileParameterName = fileParameterName;
        _fileContentType = fileContentType;
        _filePath = filePath;
        _formData = formData;
        _listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = new File(_filePath);
        URL url;
        HttpURLConnection connection = null;
        DataOutputStream outputStream;
        FileInputStream fileInputStream = null;

        int bytesRead;
        int bufferSize = 1024;
        int percentSent = 0;
        long fileSize;
        long totalBytes = 0;
        byte[] buffer;
        try {
            url = new URL(_webAddress);
            // Both the URL and the file are checked before any connection is made, so a bad
            // address or a missing file returns null without touching the network.
            fileInputStream = new FileInputStream(file);
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException with web address: " + _webAddress, e);
            return null;
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException with input file: " + _filePath, e);
            return null;
        }

        String result = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            outputStream = new DataOutputStream( connection.getOutputStream() );
            // The opening boundary is written once here, and each form field then ends with its
            // own boundary line, so the file part always starts right after a boundary.
            outputStream.writeBytes( TWO_HYPHENS + BOUNDARY + LINE_END );

            // add form data
            if (_formData != null) {
                for (String key : _formData.keySet()) {
                    // DataOutputStream.writeBytes keeps only the low eight bits of each char, so
                    // keys, values and header text go out one byte per character.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END);
                    outputStream.writeBytes( LINE_END );
                    outputStream.writeBytes( _formData.get(key) );
                    outputStream.writeBytes( LINE_END );
                    outputStream.writeBytes( TWO_HYPHENS + BOUNDARY + LINE_END );
                }
            }

            // add file
            outputStream.writeBytes( "Content-Disposition: form-data; name=\"" +
                    _fileParameterName + "\";filename=\"" + file.getName() + "\"" +
                    LINE_END );
            outputStream.writeBytes( "Content-Type: " + _fileContentType + LINE_END );
            outputStream.writeBytes( "Content-Transfer-Encoding: binary" + LINE_END );
            outputStream.writeBytes( LINE_END );

            fileSize = file.length();
            Log.d(TAG, "File: " + file.getName() + ", Size: " + fileSize);

            buffer = new byte[ bufferSize ];

            // read file and write it into form...
            while ( (bytesRead = fileInputStream.read( buffer, 0, bufferSize )) != -1 ) {
                outputStream.write( buffer, 0, bytesRead );

                totalBytes += bytesRead;
                // The percent of the file sent. For example, 512 of 1024 bytes gives 50 and the
                // full file gives 100.
                int newPercentage = (int)(totalBytes * 100 / fileSize);
                // Progress is published only when the integer percentage changes, so at most about
                // a hundred updates reach the UI; a 3000-byte file read in 1024-byte chunks
                // publishes 34, 68 and then 100.
                if (newPercentage != percentSent) {
                    percentSent = newPercentage;
                    publishProgress(percentSent);
                }
            }

            // send multipart form data necesssary after file data...
            outputStream.writeBytes( LINE_END );
            outputStream.writeBytes( TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END );

            fileInputStream.close();
            // Cleared after closing so the finally block does not close it a second time.
            fileInputStream = null;

            // flush output buffer
            outputStream.flush();

            // send request and get response
            int serverResponseCode = connection.getResponseCode();

            Log.d(TAG, "Sent file. Response code: " + serverResponseCode);

            StringBuilder responseBuilder = new StringBuilder();
            String line;
            // For error status codes HttpURLConnection.getInputStream throws an IOException, so
            // such responses end in the catch below and produce a null result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while ((line = reader.readLine()) != null) {
                // Lines are appended without their line breaks, so a multi-line response comes
                // back joined into one string.
                responseBuilder.append(line);
            }
            result = responseBuilder.toString();

            Log.d(TAG, "Received response: " + responseBuilder.toString());
        }
        catch(IOException e) {
            Log.e(TAG, "IOException while posting file: " + e.getMessage(), e);
            return null;
        }
        finally {
            // Runs on every path once the URL and file were opened, including the early return
            // from the IOException handler.
            if (connection != null) {
                connection.disconnect();
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "IOException closing input file.", e);
                }
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (_listener != null) {
            // Called on the UI thread with the single value passed to publishProgress.
            _listener.onProgress(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (_listener != null) {
            if (result == null) {
                _listener.onError(this);
            }
            else {
                _listener.onComplete(this, result);
            }
        }
    }
}
