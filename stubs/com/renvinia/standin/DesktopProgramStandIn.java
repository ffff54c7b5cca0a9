// Stand-in for the desktop program, a host on the user's network that exports its collection to the app.
// It keeps a small collection of movies (a title, a genre) and exports it, whole ("replace") or the movies
// added or changed since the last export ("update"), as the app's import reads it:
// a zip holding synch/movies.xml (meta with the sync type, then the movielist), synch/lookupdata.xml
// (the pick lists; movies name their entries by id) and synch/large/<movie id>.jpg (the covers).
// It finds the app's mDNS service on 127.0.0.1 (or takes the port the import screen shows) and sends the
// zip over TCP as UploadService expects: it reads "Welcome", writes "<file> <length> <md5>\n" and the
// bytes, and reads "ok". It contacts 127.0.0.1 only.
package com.renvinia.standin;

import static com.renvinia.standin.StandInServer.escapeXml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DesktopProgramStandIn {

    private static final String SERVICE_TYPE = "_renvinia._tcp.local.";

    /** The desktop collection: title and genre (or null) of each movie; a movie's id is its place + 1. */
    private final List<String[]> movies = new ArrayList<>();
    /** The genre pick list; an entry's id is its place + 1, and entries stay when no movie uses them. */
    private final List<String> genres = new ArrayList<>();
    /** The places of the movies added or changed since the last export. */
    private final java.util.SortedSet<Integer> changed = new java.util.TreeSet<>();

    /**
     * A full export ("replace"): the desktop collection is now these movies, "Title" or "Title:Genre"
     * each, and all of them are sent.
     */
    public byte[] exportReplace(List<String> entries) throws IOException {
        movies.clear();
        genres.clear();
        return export("replace", entries);
    }

    /**
     * An update export: these movies join the desktop collection (a title it holds takes the new genre),
     * and only the new and changed ones are sent.
     */
    public byte[] exportUpdate(List<String> entries) throws IOException {
        return export("update", entries);
    }

    private byte[] export(String syncType, List<String> entries) throws IOException {
        int inserts = 0;
        for (String entry : entries) {
            int colon = entry.indexOf(':');
            String[] movie = colon < 0 ? new String[]{entry.trim(), null}
                    : new String[]{entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()};
            int place = 0;
            while (place < movies.size() && !movies.get(place)[0].equals(movie[0])) place++;
            if (place == movies.size()) {
                movies.add(movie);
                inserts++;
            } else {
                movies.set(place, movie);
            }
            changed.add(place);
            if (movie[1] != null && !genres.contains(movie[1])) genres.add(movie[1]);
        }

        StringBuilder lookups = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lookupdata><genres>");
        for (int i = 0; i < genres.size(); i++) {
            lookups.append("<genre><id>").append(i + 1).append("</id><displayname>").append(escapeXml(genres.get(i)))
                    .append("</displayname><sortname>").append(escapeXml(genres.get(i))).append("</sortname></genre>");
        }
        lookups.append("</genres></lookupdata>\n");

        int count = changed.size();
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<movieinfo><meta>")
                .append("<synctype>").append(syncType).append("</synctype><xmlversion>1</xmlversion>")
                .append("<collectionname>Desktop collection</collectionname><appversion>1.0</appversion>")
                .append("<application>desktop stand-in</application><resolution>large</resolution>")
                .append("<totalcount>").append(count).append("</totalcount><insertcount>").append(inserts)
                .append("</insertcount><updatecount>").append(count - inserts).append("</updatecount><deletecount>0</deletecount></meta><movielist>");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i : changed) {
                String[] movie = movies.get(i);
                int id = i + 1;
                list.append("<movie><id>").append(id).append("</id><index>").append(id).append("</index><title>")
                        .append(escapeXml(movie[0])).append("</title><collectionstatus>1</collectionstatus>");
                if (movie[1] != null) {
                    list.append("<genres><genre><id>").append(genres.indexOf(movie[1]) + 1).append("</id></genre></genres>");
                }
                list.append("</movie>");
                entry(out, "synch/large/" + id + ".jpg", cover(movie[0]));
            }
            list.append("</movielist></movieinfo>\n");
            entry(out, "synch/movies.xml", list.toString().getBytes(StandardCharsets.UTF_8));
            entry(out, "synch/lookupdata.xml", lookups.toString().getBytes(StandardCharsets.UTF_8));
        }
        changed.clear();
        return zip.toByteArray();
    }

    private static void entry(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /** A plain cover: one colour, taken from the title. */
    private static byte[] cover(String title) throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((title.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }


    /**
     * Browses for the app's service (TXT type "movie") on 127.0.0.1, as the desktop program finds the
     * device; gives its port, or -1 when none answers in time.
     */
    public static int findApp(long timeoutMillis) throws IOException {
        CompletableFuture<ServiceInfo> found = new CompletableFuture<>();
        JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try {
            jmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
                @Override public void serviceAdded(ServiceEvent event) {
                    jmdns.requestServiceInfo(event.getType(), event.getName(), 1000);
                }

                @Override public void serviceRemoved(ServiceEvent event) {}

                @Override public void serviceResolved(ServiceEvent event) {
                    if ("movie".equals(event.getInfo().getPropertyString("type"))) found.complete(event.getInfo());
                }
            });
            return found.get(timeoutMillis, TimeUnit.MILLISECONDS).getPort();
        } catch (Exception e) {
            return -1;
        } finally {
            Thread closing = new Thread(() -> { // saying goodbye on the network takes JmDNS a few seconds
                try { jmdns.close(); } catch (IOException ignored) { }
            });
            closing.setDaemon(true);
            closing.start();
        }
    }

    /** Sends the export zip to the app's upload server on 127.0.0.1:port; gives the app's last answer ("ok"). */
    public static String send(int port, byte[] zip) throws IOException {
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            socket.setSoTimeout(20_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String welcome = read(in, "Welcome".length());
            if (!welcome.equals("Welcome")) throw new IOException("no welcome from the app: " + welcome);
            out.write(("movies.zip " + zip.length + " " + md5(zip) + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(zip);
            out.flush();
            return read(in, "ok".length());
        }
    }

    private static String read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int total = 0;
        while (total < length) {
            int n = in.read(bytes, total, length - total);
            if (n < 0) break;
            total += n;
        }
        return new String(bytes, 0, total, StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
