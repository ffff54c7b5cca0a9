// Stand-in for the app's servers (the ".example" hosts in the code), for tests on this machine: a
// small HTTP server on 127.0.0.1. Point the app at it with the system property that
// QueryExecutor.SERVER_URL_PROPERTY names, set to the base URL start() returns; every request to
// an ".example" host then arrives here with the original host as the first path segment and is
// handed to the handler registered for that host. Hosts without a handler get 404.
package com.renvinia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class StandInServer {

    public interface Handler {
        Response handle(Request request);
    }

    public static final class Request {
        public final String method;
        /** The server the app meant, e.g. "validate.service.example". */
        public final String host;
        /** The path on that server, e.g. "/mobile/app". */
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String host, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The fields of a form-encoded body (application/x-www-form-urlencoded), or the parts of a multipart one as text. */
        public Map<String, String> formFields() {
            Map<String, String> fields = new HashMap<>();
            String contentType = headers.get("content-type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                for (Map.Entry<String, byte[]> part : parts().entrySet()) {
                    fields.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                }
                return fields;
            }
            if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
                return fields;
            }
            for (String pair : bodyAsString().split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(urlDecode(name), urlDecode(value));
            }
            return fields;
        }

        /**
         * The query XML of a QueryExecutor request (the form field "xml"), as XML: a query sent by
         * mangledQuery arrives in its mangled text form and is turned back here. Null when the
         * request carries none.
         */
        public String queryXml() {
            String xml = formFields().get("xml");
            if (xml == null || xml.startsWith("<")) {
                return xml;
            }
            return unmangle(xml);
        }

        /**
         * The parts of a multipart/form-data body (a query with a file, e.g. an image upload), by field name;
         * empty for any other body.
         */
        public Map<String, byte[]> parts() {
            Map<String, byte[]> parts = new HashMap<>();
            String contentType = headers.get("content-type");
            int b = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (b < 0) {
                return parts;
            }
            byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2; // past the delimiter and its CRLF
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
                if (name.find()) {
                    parts.put(name.group(1), java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2)); // the CRLF before the delimiter is not data
                }
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static String urlDecode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * mangledQuery's text form: the first 6 characters were moved to the end of the Base64 of
         * 10 padding bytes followed by the raw-deflated UTF-8 text.
         */
        private static String unmangle(String mangled) {
            if (mangled.length() < 6) {
                return null;
            }
            String base64 = mangled.substring(mangled.length() - 6) + mangled.substring(0, mangled.length() - 6);
            byte[] bytes = Base64.getDecoder().decode(base64);
            if (bytes.length < 10) {
                return null;
            }
            Inflater inflater = new Inflater(true);
            inflater.setInput(bytes, 10, bytes.length - 10);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } catch (DataFormatException e) {
                return null;
            } finally {
                inflater.end();
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response xml(String xml) {
            return new Response(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /** A server with the stand-in of every app server registered, one line each. */
    public static StandInServer withAllStandIns() {
        StandInServer server = new StandInServer();
        LicenseServerStandIn licenseServer = new LicenseServerStandIn();
        server.register(LicenseServerStandIn.HOST, licenseServer);
        server.register(SyncServerStandIn.HOST, new SyncServerStandIn(licenseServer));
        return server;
    }

    /** The stand-in registered for [host], e.g. to make a change at the server's side as its own web page would. */
    public Handler handler(String host) {
        return handlers.get(host);
    }

    public void register(String host, Handler handler) {
        handlers.put(host, handler);
    }

    /**
     * Starts listening on a free port of 127.0.0.1 and returns the base URL, e.g.
     * "http://127.0.0.1:41234".
     */
    public synchronized String start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StandInServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    private void acceptLoop() {
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StandInServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One request per connection; the answer closes it.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";

            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }

            int contentLength = 0;
            if (headers.containsKey("content-length")) {
                contentLength = Integer.parseInt(headers.get("content-length"));
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int count = in.read(body, read, contentLength - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }

            String query = null;
            int questionMark = target.indexOf('?');
            if (questionMark >= 0) {
                query = target.substring(questionMark + 1);
                target = target.substring(0, questionMark);
            }
            String withoutSlash = target.startsWith("/") ? target.substring(1) : target;
            int slash = withoutSlash.indexOf('/');
            String host = slash < 0 ? withoutSlash : withoutSlash.substring(0, slash);
            String path = slash < 0 ? "/" : withoutSlash.substring(slash);

            Handler handler = handlers.get(host);
            Response response = handler != null
                    ? handler.handle(new Request(method, host, path, query, headers, body))
                    : new Response(404, "text/plain", ("No stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            write(socket.getOutputStream(), response);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        String head = "HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }
}
