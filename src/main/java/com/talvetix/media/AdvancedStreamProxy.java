/*
 * Runs a loopback HTTP server that forwards each request to the URL carried in its path and
 * streams the upstream reply back. start opens the server socket and a daemon listener thread;
 * each accepted socket joins a shared set and goes to the AsyncRunner, whose task runs
 * HttpSession.execute until the socket closes. execute reads the request head, reissues it through
 * HttpURLConnection with icy-metadata requested, writes back status and headers, then copies the
 * body, through MetadataInputStream and the listener when icy-metaint is positive. stop closes the
 * server socket and every registered socket, then joins the listener.
 */
package com.talvetix.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Local HTTP proxy that relays a stream and extracts its ICY metadata for MetadataStreamProxy.
 */
public class AdvancedStreamProxy extends MetadataStreamProxy {
    private static final String TAG = AdvancedStreamProxy.class.getSimpleName();

    /**
     * Used as both the connect and the read timeout of the upstream connection, in milliseconds.
     */
    private static final int REQUEST_TIMEOUT_MS = 2500;
    private static final int RESPONSE_BUFFER_SIZE = 16384;
    /**
     * Read timeout on each client socket; a 5000 ms wait for the next request makes the first read
     * in execute fail, which is turned into the shutdown SocketException and ends the connection
     * quietly.
     */
    private static final int SOCKET_READ_TIMEOUT = 5000;
    /**
     * Message of the SocketException that execute throws when the client side ends; the worker
     * compares against it so that case is not logged as an error.
     */
    private static final String SOCKET_SHUTDOWN_MESSAGE = "AdvancedStreamProxy Shutdown";
    private static final String HEADER_NAME_USER_AGENT = "User-Agent";
    private static final String HEADER_NAME_HOST = "Host";
    private static final String HEADER_NAME_ICY_METAINT = "icy-metaint";
    private static final String HEADER_NAME_ICY_METADATA = "icy-metadata";
    private static final String HEADER_NAME_TRANSFER_ENCODING = "Transfer-Encoding";
    /**
     * Prefix put before the client's User-Agent value in forwarded requests.
     */
    private static final String CUSTOM_USER_AGENT = "QuavaRen Android - ";

    /** The server socket thread. */
    private Thread _thread;

    /** The server socket. */
    private ServerSocket _serverSocket;

    /**
     * Read by the listener for every accepted socket, so a runner set through setAsyncRunner
     * applies to later connections.
     */
    private AsyncRunner _asyncRunner;

    /**
     * Guarded by the synchronized methods below, which all lock this proxy, so closeAllConnections
     * never iterates while a worker removes its socket.
     */
    private Set<Socket> _openConnections = new HashSet<Socket>();

    private final IMetadataListener _listener;

    public AdvancedStreamProxy(IMetadataListener listener) {
        _listener = listener;
        setAsyncRunner(new DefaultAsyncRunner());
    }

    /**
     * Receives one Runnable per connection that serves every request on that socket until it
     * closes; if exec ran it inline, the listener would accept nothing more until that connection
     * ended.
     */
    public interface AsyncRunner {
        public void exec(Runnable code);
    }

    /**
     * Raised for a malformed request line, a failed header read or a failure getting the response
     * body; execute logs it and closes the client output.
     */
    public static final class ResponseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ResponseException(String message) {
            super(message);
        }

        public ResponseException(String message, Exception e) {
            super(message, e);
        }
    }

    /**
     * Each safeClose ignores null and logs, rather than throws, a failed close, so cleanup paths
     * can call it unconditionally.
     */
    private static final void safeClose(ServerSocket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "IOException closing server socket: " + e.getMessage(), e);
            }
        }
    }

    private static final void safeClose(Socket closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "IOException closing socket: " + e.getMessage(), e);
            }
        }
    }

    private static final void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "IOException closing closeable: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void start() throws IOException {
        final byte[] IPAddressBytes = new byte[] { 127, 0, 0, 1 };
        final InetAddress address = InetAddress.getByAddress(IPAddressBytes);
        _serverSocket = new ServerSocket(0, 0, address);    // open on a random port

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                do {
                    try {
                        // Blocks until a client connects; after stop closes the server socket this
                        // throws, the catch below logs it, and the loop condition ends the thread.
                        final Socket socket = _serverSocket.accept();
                        // Registered before any handling so stop can close it even while its
                        // worker is blocked reading.
                        registerConnection(socket);
                        socket.setSoTimeout(SOCKET_READ_TIMEOUT);

                        final InputStream inputStream = socket.getInputStream();

                        if (inputStream == null) {
                            safeClose(socket);
                            unregisterConnection(socket);
                        } else {
                            _asyncRunner.exec(new Runnable() {
                                @Override
                                public void run() {
                                    OutputStream outputStream = null;
                                    try {
                                        outputStream = socket.getOutputStream();
                                        HttpSession session = new HttpSession(inputStream, outputStream);
                                        // One connection may carry several requests in turn, each
                                        // handled by one execute call; closing a socket's stream
                                        // closes the socket, which ends this loop.
                                        while (!socket.isClosed()) {
                                            session.execute();
                                        }
                                    } catch (Exception e) {
                                        // thrown when the connection gets shut down
                                        if (e instanceof SocketException && SOCKET_SHUTDOWN_MESSAGE.equals(e.getMessage())) {
                                            // intentional - don't consider this a real error
                                        } else {
                                            // Reached by timeouts rethrown from execute, on the
                                            // client socket or the upstream connection, and by
                                            // other socket failures; the finally block releases
                                            // the connection either way.
                                            Log.e(TAG, "Exception handling connection: " + e.getMessage(), e);
                                        }
                                    } finally {
                                        safeClose(outputStream);
                                        safeClose(inputStream);
                                        safeClose(socket);
                                        unregisterConnection(socket);
                                    }
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Also reached when accept fails while the socket is still open; the loop
                        // then waits for the next client.
                        Log.d(TAG, "IOException in server accept loop: " + e.getMessage(), e);
                    }
                } while (!_serverSocket.isClosed());
            }
        };

        // Daemon, so a proxy left running does not keep the process alive.
        _thread = new Thread(r);
        _thread.setDaemon(true);
        _thread.setName("AdvancedStreamProxy Main Listener");
        _thread.start();
    }

    @Override
    public void stop() {
        try {
            // Closing the server socket first makes the pending accept throw so the listener can
            // exit; closing the registered sockets makes blocked worker reads fail so their loops
            // end. join waits only for the listener, not the workers, and any exception is logged
            // instead of thrown.
            safeClose(_serverSocket);
            closeAllConnections();
            _thread.join();
        } catch (Exception e) {
            Log.e(TAG, "Exception while stopping: " + e.getMessage(), e);
        }
    }

    public synchronized void registerConnection(Socket socket) {
        _openConnections.add(socket);
    }

    public synchronized void unregisterConnection(Socket socket) {
        _openConnections.remove(socket);
    }

    /**
     * Sockets are only closed here, not removed; each worker removes its own in its finally block,
     * and that call waits until this method releases the lock.
     */
    public synchronized void closeAllConnections() {
        for (Socket socket : _openConnections) {
            safeClose(socket);
        }
    }

    @Override
    public final int getListeningPort() {
        // -1 until start has created the server socket.
        return _serverSocket == null ? -1 : _serverSocket.getLocalPort();
    }

    public final boolean wasStarted() {
        return _serverSocket != null && _thread != null;
    }

    @Override
    public final boolean isAlive() {
        // True only once start has run, while the server socket is open and the listener thread
        // has not ended.
        return wasStarted() && !_serverSocket.isClosed() && _thread.isAlive();
    }

    public void setAsyncRunner(AsyncRunner asyncRunner) {
        this._asyncRunner = asyncRunner;
    }

    /**
     * HttpURLConnection throws from getInputStream for error statuses, so the error body is
     * relayed instead; the content length is -1 when the upstream gave none.
     */
    private static HttpEntity entityFromConnection(HttpURLConnection connection) {
        BasicHttpEntity httpEntity = new BasicHttpEntity();
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        httpEntity.setContent(inputStream);
        httpEntity.setContentLength(connection.getContentLength());
        httpEntity.setContentEncoding(connection.getContentEncoding());
        httpEntity.setContentType(connection.getContentType());
        return httpEntity;
    }

    /**
     * HTTP Session.
     */
    protected class HttpSession {
        public static final int BUFSIZE = 8192;

        /**
         * Offset just past the blank line that ends the request head, or 0 when none has been
         * found.
         */
        private int _splitbyte;
        /**
         * Number of request bytes held in the buffer so far.
         */
        private int _rlen;
        /**
         * Metadata interval taken from the upstream reply, 0 when absent or unreadable.
         */
        private int _icyMetaInt;
        private InputStream _inputStream;
        private final OutputStream _outputStream;

        public HttpSession(InputStream inputStream, OutputStream outputStream) {
            this._inputStream = inputStream;
            _outputStream = outputStream;
        }

        public void execute() throws IOException {
            try {
                byte[] buf = new byte[BUFSIZE];
                // State is reset per request, so an interval from an earlier reply never applies
                // to the next one.
                _splitbyte = 0;
                _rlen = 0;
                _icyMetaInt = 0;
                int read = -1;

                try {
                    // Any failure here, including the socket timeout or a socket closed by stop,
                    // becomes the shutdown SocketException so the worker ends quietly.
                    read = _inputStream.read(buf, 0, BUFSIZE);
                } catch (Exception e) {
                    safeClose(_inputStream);
                    safeClose(_outputStream);
                    throw new SocketException(SOCKET_SHUTDOWN_MESSAGE);
                }

                if (read == -1) {
                    // socket has been closed
                    safeClose(_inputStream);
                    safeClose(_outputStream);
                    throw new SocketException(SOCKET_SHUTDOWN_MESSAGE);
                }

                // Appends into buf until findHeaderEnd sees a blank line or a read returns -1.
                // Once buf is full, a read of length 0 returns 0, which also ends the loop, so a
                // head longer than 8192 bytes is parsed as far as it was read.
                while (read > 0) {
                    _rlen += read;
                    _splitbyte = findHeaderEnd(buf, _rlen);
                    if (_splitbyte > 0)
                        break;
                    read = _inputStream.read(buf, _rlen, BUFSIZE - _rlen);
                }

                Map<String, String> headers = new HashMap<String, String>();
                // decodeHeader stops at the blank line, so body bytes read along with the head are
                // ignored.
                BufferedReader hin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, _rlen)));
                Map<String, String> pre = new HashMap<String, String>();
                decodeHeader(hin, pre, headers);
                HttpResponse response = performRequest(pre, headers);
                sendResponse(response);
            } catch (SocketException se) {
                throw se;
            } catch (SocketTimeoutException ste) {
                throw ste;
            } catch (IOException ioe) {
                Log.e(TAG, "IOException executing request: " + ioe.getMessage(), ioe);
                safeClose(_outputStream);
            } catch (ResponseException re) {
                Log.e(TAG, re.getMessage(), re);
                safeClose(_outputStream);
            }
        }

        private HttpResponse performRequest(Map<String, String> pre, Map<String, String> headers) throws IOException {
            // this is our proxy URL request - actually just the URL we need to hit to get the real stream
            String url = pre.get("uri");
            URL parsedUrl = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // Header names keep the client's spelling, which is why the checks below compare
            // without case.
            for (String headerKey : headers.keySet()) {
                if (HEADER_NAME_USER_AGENT.equalsIgnoreCase(headerKey)) {
                    // tag requests with a custom user-agent prefix
                    connection.setRequestProperty(headerKey, CUSTOM_USER_AGENT + headers.get(headerKey));
                } else if (HEADER_NAME_HOST.equalsIgnoreCase(headerKey)) {
                    // don't pass host header since it would be incorrect for our target URL
                } else {
                    connection.setRequestProperty(headerKey, headers.get(headerKey));
                }
            }

            // Asks the upstream to interleave metadata into the body; a server that does so
            // reports the interval in icy-metaint, read below.
            connection.setRequestProperty(HEADER_NAME_ICY_METADATA, "1");
            connection.setRequestMethod(pre.get("method"));      // should always be GET more realistically (not POST when streaming)

            // The reply to the client is always labeled HTTP/1.1, whatever version the upstream
            // used.
            ProtocolVersion ver = new ProtocolVersion("HTTP", 1, 1);

            // Calling getResponseCode sends the request, so connection failures and timeouts
            // surface here as IOException; -1 means the reply was not valid HTTP.
            if (connection.getResponseCode() == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            StatusLine statusLine = new BasicStatusLine(ver, connection.getResponseCode(), connection.getResponseMessage());
            HttpResponse httpResponse = new BasicHttpResponse(statusLine);
            httpResponse.setEntity(entityFromConnection(connection));

            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !HEADER_NAME_TRANSFER_ENCODING.equalsIgnoreCase(header.getKey())) {
                    // Only the first value of each header is kept. The null key is the status
                    // line, and it is skipped. The connection hands over the body already
                    // decoded, so the upstream's transfer coding is not passed on.
                    Header h = new BasicHeader(header.getKey(), header.getValue().get(0));
                    httpResponse.addHeader(h);

                    if (HEADER_NAME_ICY_METAINT.equalsIgnoreCase(h.getName())) {
                        try {
                            // A non-numeric value falls back to 0, so sendResponse copies the body
                            // without MetadataInputStream.
                            _icyMetaInt = Integer.parseInt(h.getValue());
                        } catch (NumberFormatException nfe) {
                            _icyMetaInt = 0;
                        }
                    }
                }
            }

            return httpResponse;
        }

        private void sendResponse(HttpResponse httpResponse) throws IOException, ResponseException {
            PrintWriter pw = new PrintWriter(_outputStream);
            StatusLine status = httpResponse.getStatusLine();
            // Status and header lines end in CRLF and an empty CRLF line closes the head.
            pw.print(status.getProtocolVersion().toString() + " " + status.getStatusCode() + " " + status.getReasonPhrase() + "\r\n");

            Header[] headers = httpResponse.getAllHeaders();

            for (Header header : headers) {
                pw.print(header.getName() + ": " + header.getValue() + "\r\n");
            }
            pw.print("\r\n");
            // PrintWriter buffers, while the body below goes straight to _outputStream, so the
            // head must be flushed first to arrive before the body bytes.
            pw.flush();

            InputStream input = null;

            try {
                input = httpResponse.getEntity().getContent();

                // Only a positive interval wraps the body in MetadataInputStream with the
                // listener; otherwise bytes pass through as received.
                if (_icyMetaInt > 0) {
                    input = new MetadataInputStream(input, _listener, _icyMetaInt);
                }

                int pending = RESPONSE_BUFFER_SIZE;
                byte[] buff = new byte[pending];
                int read = -1;

                // Copies until the upstream ends with -1; a live stream keeps this loop, and its
                // worker, busy until either side fails or closes.
                while ((read = input.read(buff, 0, pending)) >= 0) {
                    _outputStream.write(buff, 0, read);
                }

                _outputStream.flush();
            } catch (IllegalStateException e) {
                // Converted so execute handles it with the other request failures, logging it and
                // closing the client output.
                throw new ResponseException("IllegalStateException getting response entity content: " + e.getMessage(), e);
            } finally {
                safeClose(input);
            }
        }

        /**
         * Decodes the sent headers and loads them into the given Maps.
         */
        private void decodeHeader(BufferedReader in, Map<String, String> pre, Map<String, String> headers) throws ResponseException {
            try {
                // Read the request line
                String inLine = in.readLine();
                // A missing request line returns with pre left empty; a blank one fails the method
                // check below.
                if (inLine == null) {
                    return;
                }

                StringTokenizer st = new StringTokenizer(inLine);
                if (!st.hasMoreTokens()) {
                    throw new ResponseException("BAD REQUEST: Missing method in " + inLine);
                }

                pre.put("method", st.nextToken());

                if (!st.hasMoreTokens()) {
                    throw new ResponseException("BAD REQUEST: Missing URI in " + inLine);
                }

                pre.put("uri", st.nextToken().substring(1));    // cut off leading /

                if (!st.hasMoreTokens()) {
                    throw new ResponseException("BAD REQUEST: Missing protocol version in " + inLine);
                }

                pre.put("protocol", st.nextToken());

                // Read the header lines.
                while ((inLine = in.readLine()) != null && inLine.trim().length() > 0) {
                    // Splits at the first colon, so "Host: a:80" keeps "a:80" as the value; lines
                    // without a colon are skipped, and a repeated name keeps its last value.
                    int p = inLine.indexOf(':');
                    if (p >= 0) {
                        headers.put(inLine.substring(0, p), inLine.substring(p + 1).trim());
                    }
                }
            } catch (IOException ioe) {
                throw new ResponseException("IOException parsing headers: " + ioe, ioe);
            }
        }

        /**
         * Find byte index separating header from body. It must be the last byte
         * of the first two sequential new lines.
         */
        private int findHeaderEnd(final byte[] buf, int rlen) {
            int splitbyte = 0;
            // For "GET /a HTTP/1.1" followed by two CRLFs, the match starts at 15 and 19 is
            // returned, the whole length; a real match returns at least 4, so 0 means not found.
            while (splitbyte + 3 < rlen) {
                if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r' && buf[splitbyte + 3] == '\n') {
                    return splitbyte + 4;
                }

                splitbyte++;
            }
            return 0;
        }
    }

    public static class DefaultAsyncRunner implements AsyncRunner {
        private static final String TAG = DefaultAsyncRunner.class.getSimpleName();

        /**
         * Counts connections for thread names; in this class exec is only called from the listener
         * thread.
         */
        private long requestCount = 0;

        @Override
        public void exec(Runnable code) {
            ++requestCount;
            Log.d(TAG, "Starting Request Processor " + requestCount);
            // A new daemon thread per connection, with no pooling or limit.
            Thread t = new Thread(code);
            t.setDaemon(true);
            t.setName("AdvancedStreamProxy Request Processor (#" + requestCount + ")");
            t.start();
        }
    }
}
