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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

        /** The fields of a form-encoded body (application/x-www-form-urlencoded). */
        public Map<String, String> formFields() {
            String contentType = headers.get("content-type");
            if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
                return new HashMap<>();
            }
            return decodePairs(bodyAsString());
        }

        /** The parameters of the URL's query, e.g. "query=alien&adult=0". */
        public Map<String, String> queryParameters() {
            return decodePairs(query == null ? "" : query);
        }

        /** The parts of a multipart body (multipart/form-data), in order. */
        public List<Part> multipartParts() {
            List<Part> parts = new ArrayList<>();
            String contentType = headers.get("content-type");
            int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (boundaryAt < 0 || !contentType.startsWith("multipart/")) {
                return parts;
            }
            String boundary = "--" + contentType.substring(boundaryAt + 9).replace("\"", "");
            // ISO-8859-1 keeps every byte as one char, so binary parts come back unchanged.
            for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headEnd = chunk.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = chunk.substring(0, headEnd);
                String data = chunk.substring(headEnd + 4);
                data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                parts.add(new Part(headParameter(head, "name"), headParameter(head, "filename"),
                        headParameter(head, "Content-Type"), data.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }

        /** The part of a multipart body with this name, or null. */
        public Part part(String name) {
            for (Part part : multipartParts()) {
                if (name.equals(part.name)) {
                    return part;
                }
            }
            return null;
        }

        private static String headParameter(String head, String name) {
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "(?:=\"([^\"]*)\"|:\\s*([^\\r\\n;]+))").matcher(head);
            return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2).trim()) : null;
        }

        private static Map<String, String> decodePairs(String text) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : text.split("&")) {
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
         * The query XML of a QueryExecutor request (the field "xml" of a form or multipart body, or
         * of the URL's query), as XML: a query sent by mangledQuery arrives in its mangled text form
         * and is turned back here. Null when the request carries none.
         */
        public String queryXml() {
            String xml = formFields().get("xml");
            Part part = xml == null ? part("xml") : null;
            xml = part != null ? new String(part.data, StandardCharsets.UTF_8) : xml;
            xml = xml == null ? queryParameters().get("xml") : xml;
            if (xml == null || xml.startsWith("<")) {
                return xml;
            }
            return unmangle(xml);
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

    /** One part of a multipart body: a form field, or a file with its name and type. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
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

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /** The XML document in [xml], or null when there is none or it can't be read. */
    public static org.w3c.dom.Document parseXml(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The first child element of [parent] named [name], or null. */
    public static org.w3c.dom.Element child(org.w3c.dom.Element parent, String name) {
        for (org.w3c.dom.Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && name.equals(n.getNodeName())) {
                return (org.w3c.dom.Element) n;
            }
        }
        return null;
    }

    /** The text of [parent]'s child [name] (of [parent] itself for a null name), trimmed; "" when there is none. */
    public static String text(org.w3c.dom.Element parent, String name) {
        org.w3c.dom.Element e = name == null ? parent : child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** [text] with XML's special characters escaped, for element text and attribute values. */
    public static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** A server with the stand-in of every app server registered, one line each. */
    public static StandInServer withAllStandIns() {
        StandInServer server = new StandInServer();
        LicenseServerStandIn licenseServer = new LicenseServerStandIn();
        server.register(LicenseServerStandIn.HOST, licenseServer);
        server.register(SyncServerStandIn.HOST, new SyncServerStandIn(licenseServer));
        CatalogueStandIn catalogue = new CatalogueStandIn();
        server.register(CatalogueStandIn.SEARCH_HOST, catalogue);
        server.register(CatalogueStandIn.SUGGEST_HOST, catalogue);
        server.register(CatalogueStandIn.PERSON_HOST, catalogue);
        server.register(CatalogueStandIn.PRECHECK_HOST, catalogue);
        server.register(CatalogueStandIn.VENDOR_HOST, catalogue);
        server.register(CatalogueStandIn.FORMATS_HOST, catalogue);
        server.register(CatalogueStandIn.IMAGES_HOST, catalogue);
        server.register(CatalogueStandIn.CURRENCY_HOST, catalogue);
        server.register(CatalogueStandIn.REGION_HOST, catalogue);
        return server;
    }

    public void register(String host, Handler handler) {
        handlers.put(host, handler);
    }

    /** The handler registered for the host, e.g. for a test to read what a stand-in stored. */
    @SuppressWarnings("unchecked")
    public <T extends Handler> T handler(String host) {
        return (T) handlers.get(host);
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
