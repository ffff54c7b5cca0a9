// Stand-in for the cloud sync server (moviesync.vendor.example) that service/CloudSyncService talks to. It keeps,
// per account (the one the sign-in stand-in gave the request's access token to), the movies, covers and
// deletions the app uploads, each numbered by the update that last changed it (its USN), and answers every
// action the app sends from what it holds: getsyncstate, getfastsyncstate, getsyncchunk, update, uploadcover,
// delete and reset. A cover it holds is served back under its own URL on this host. As the cloud's web page
// does, changeTitleAtCloud and deleteAtCloud change a movie at the server's side. Each stored change is printed
// ("== cloud of <account>: ..."). Register it on a StandInServer for the host "moviesync.vendor.example".
package com.renvinia.standin;

import static com.renvinia.standin.StandInServer.child;
import static com.renvinia.standin.StandInServer.escapeXml;
import static com.renvinia.standin.StandInServer.text;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncServerStandIn implements StandInServer.Handler {

    public static final String HOST = "moviesync.vendor.example";

    private static final String ITEM = "movie";
    private static final String LIST = "movielist";
    private static final String INFO = "movieinfo";

    /** The sizes the server asks the app to use: items a chunk down, items an update request, hashes a delete request. */
    private static final int DOWN_CHUNK_SIZE = 2;
    private static final int UP_CHANGE_CHUNK_SIZE = 2;
    private static final int UP_DELETE_CHUNK_SIZE = 2;

    private final LicenseServerStandIn accounts;
    /** Account → its cloud. */
    private final Map<String, Cloud> clouds = new ConcurrentHashMap<>();
    /** A cloud's key in its cover URLs → the cloud. */
    private final Map<String, Cloud> cloudsByKey = new ConcurrentHashMap<>();

    private static final class Cover {
        final byte[] data;
        final String extension;
        final int usn;

        Cover(byte[] data, String extension, int usn) {
            this.data = data;
            this.extension = extension;
            this.usn = usn;
        }
    }

    private static final class Item {
        final String hash;
        int usn;
        boolean deleted;
        /** The item element as the app last sent it. */
        String xml;
        /** Cover type ("front", "back", "boxsetfront", "boxsetback") → the cover. */
        final Map<String, Cover> covers = new LinkedHashMap<>();

        Item(String hash) {
            this.hash = hash;
        }
    }

    private static final class Cloud {
        final String account;
        final String key = UUID.randomUUID().toString();
        int updateCount = 0;
        int clearCount = 1;
        Date fullSyncBefore = new Date();
        final Map<String, Item> items = new LinkedHashMap<>();

        Cloud(String account) {
            this.account = account;
        }

        int nextUsn() {
            return ++updateCount;
        }

        Item item(String hash) {
            Item item = items.get(hash);
            if (item == null) {
                item = new Item(hash);
                items.put(hash, item);
            }
            return item;
        }
    }

    public SyncServerStandIn(LicenseServerStandIn accounts) {
        this.accounts = accounts;
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        if (request.path.startsWith("/covers/")) {
            return cover(request.path);
        }
        Document query = StandInServer.parseXml(request.queryXml());
        if (query == null) {
            return answer(true, 101, "Invalid XML.", null, "");
        }
        String authorization = request.headers.get("authorization");
        String account = accounts.accountForAccessToken(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""));
        if (account == null) {
            return answer(true, 103, "Invalid login.", null, "");
        }
        Cloud cloud = clouds.computeIfAbsent(account, a -> {
            Cloud c = new Cloud(a);
            cloudsByKey.put(c.key, c);
            return c;
        });
        Element data = child(query.getDocumentElement(), "data");
        synchronized (cloud) {
            switch (text(child(query.getDocumentElement(), "meta"), "action")) {
                case "getsyncstate":
                    return syncState(cloud, intText(data, "afterusn"), true);
                case "getfastsyncstate":
                    return syncState(cloud, intText(data, "afterusn"), false);
                case "getsyncchunk":
                    return chunk(cloud, intText(data, "afterusn"), intText(data, "max"));
                case "update":
                    return update(cloud, items(child(data, "updates")));
                case "uploadcover":
                    StandInServer.Part picture = request.part("picturefile");
                    return uploadCover(cloud, items(data), picture == null ? null : picture.data);
                case "delete":
                    return delete(cloud, items(child(data, "deletes")));
                case "reset":
                    return reset(cloud);
                default:
                    return answer(true, 102, "Invalid action.", cloud, "");
            }
        }
    }

    /** As the cloud's web page edits a movie: every live movie of [account] titled [title] gets [newTitle], under a new update number. */
    public int changeTitleAtCloud(String account, String title, String newTitle) {
        int changed = 0;
        Cloud cloud = clouds.get(account);
        if (cloud != null) {
            synchronized (cloud) {
                for (Item item : cloud.items.values()) {
                    Element element = item.deleted ? null : StandInServer.parseXml(item.xml).getDocumentElement();
                    if (element != null && title.equals(text(element, "title"))) {
                        child(element, "title").setTextContent(newTitle);
                        item.xml = serialize(element);
                        item.usn = cloud.nextUsn();
                        log(cloud, "#" + item.usn + " changed at the cloud: \"" + title + "\" is now \"" + newTitle + "\"");
                        changed++;
                    }
                }
            }
        }
        return changed;
    }

    /** As the cloud's web page removes a movie: every live movie of [account] titled [title] becomes a deletion, under a new update number. */
    public int deleteAtCloud(String account, String title) {
        int deleted = 0;
        Cloud cloud = clouds.get(account);
        if (cloud != null) {
            synchronized (cloud) {
                for (Item item : cloud.items.values()) {
                    if (!item.deleted && title.equals(text(StandInServer.parseXml(item.xml).getDocumentElement(), "title"))) {
                        markDeleted(cloud, item);
                        log(cloud, "#" + item.usn + " removed at the cloud: \"" + title + "\"");
                        deleted++;
                    }
                }
            }
        }
        return deleted;
    }

    private StandInServer.Response syncState(Cloud cloud, int afterUsn, boolean withTotals) {
        StringBuilder meta = new StringBuilder()
                .append(tag("fullsyncbefore", date(cloud.fullSyncBefore)))
                .append(tag("iscleared", cloud.clearCount > 1 ? "1" : "0"))
                .append(tag("sizechunkdynamic", DOWN_CHUNK_SIZE))
                .append(tag("sizeupdatesdynamic", UP_CHANGE_CHUNK_SIZE))
                .append(tag("sizedeletesdynamic", UP_DELETE_CHUNK_SIZE));
        if (withTotals) {
            int total = 0;
            int updates = 0;
            int deletes = 0;
            for (Item item : cloud.items.values()) {
                total += item.deleted ? 0 : 1;
                if (item.usn > afterUsn) {
                    if (item.deleted) {
                        deletes++;
                    } else {
                        updates++;
                    }
                }
            }
            meta.append(tag("total", total)).append(tag("updates", updates)).append(tag("deletes", deletes));
        }
        return answer(false, 203, "OK", cloud, meta.toString(), "");
    }

    /** The items changed after [afterUsn], oldest change first, at most [max]. */
    private StandInServer.Response chunk(Cloud cloud, int afterUsn, int max) {
        List<Item> changed = new ArrayList<>();
        for (Item item : cloud.items.values()) {
            if (item.usn > afterUsn) {
                changed.add(item);
            }
        }
        changed.sort((a, b) -> Integer.compare(a.usn, b.usn));
        if (max > 0 && changed.size() > max) {
            changed = changed.subList(0, max);
        }
        StringBuilder list = new StringBuilder();
        for (Item item : changed) {
            list.append(itemXml(cloud, item));
        }
        int chunkHighUsn = changed.isEmpty() ? afterUsn : changed.get(changed.size() - 1).usn;
        return answer(false, 204, "OK", cloud, tag("chunkhighusn", chunkHighUsn), itemList(list.toString()));
    }

    /** Stores each item sent under the next update number; the answer holds the cover sizes held for each. */
    private StandInServer.Response update(Cloud cloud, List<Element> sent) {
        StringBuilder list = new StringBuilder();
        for (Element element : sent) {
            String hash = text(element, "hash");
            if (hash.isEmpty()) {
                return answer(true, 107, "Missing parameter: hash.", cloud, "");
            }
            Item item = cloud.item(hash);
            boolean isNew = item.xml == null || item.deleted;
            markYesNo(element);
            item.xml = serialize(element);
            item.deleted = false;
            item.usn = cloud.nextUsn();
            log(cloud, "#" + item.usn + (isNew ? " added" : " updated") + " \"" + text(element, "title") + "\" (" + hash + ")");
            list.append('<').append(ITEM).append('>').append(tag("hash", hash)).append(coverSizes(item, "front"))
                    .append(coverSizes(item, "back"))
                    .append("<boxset>").append(coverSizes(item, "boxsetfront")).append(coverSizes(item, "boxsetback")).append("</boxset>")
                    .append("</").append(ITEM).append('>');
        }
        return answer(false, 206, "OK", cloud, "", itemList(list.toString()));
    }

    private StandInServer.Response uploadCover(Cloud cloud, List<Element> sent, byte[] picture) {
        if (sent.isEmpty() || picture == null || picture.length == 0) {
            return answer(true, 108, "Missing data: the cover.", cloud, "");
        }
        Item item = cloud.items.get(text(sent.get(0), "hash"));
        String type = text(sent.get(0), "covertype");
        if (item == null || item.deleted) {
            return answer(true, 302, "No such item.", cloud, "");
        }
        if (!type.matches("front|back|boxsetfront|boxsetback")) {
            return answer(true, 107, "Missing parameter: covertype.", cloud, "");
        }
        item.usn = cloud.nextUsn();
        item.covers.put(type, new Cover(picture, extensionOf(picture), item.usn));
        log(cloud, "#" + item.usn + " " + type + " cover of \"" + text(StandInServer.parseXml(item.xml).getDocumentElement(), "title") + "\", " + picture.length + " bytes");
        return answer(false, 208, "OK", cloud, "", "");
    }

    /** Each hash becomes a deletion (a tombstone) under the next update number; its covers go. */
    private StandInServer.Response delete(Cloud cloud, List<Element> sent) {
        for (Element element : sent) {
            String hash = text(element, "hash");
            Item item = cloud.item(hash);
            String title = item.xml == null ? "" : text(StandInServer.parseXml(item.xml).getDocumentElement(), "title");
            markDeleted(cloud, item);
            log(cloud, "#" + item.usn + " deleted \"" + title + "\" (" + hash + ")");
        }
        return answer(false, 207, "OK", cloud, "", "");
    }

    /** Clears the cloud: no items, update numbers start again, the clear count goes up. */
    private StandInServer.Response reset(Cloud cloud) {
        cloud.items.clear();
        cloud.updateCount = 0;
        cloud.clearCount++;
        cloud.fullSyncBefore = new Date();
        log(cloud, "cleared (clear count " + cloud.clearCount + ")");
        return answer(false, 202, "OK", cloud, "", "");
    }

    /** The server keeps a yes/no field (text "Yes" or "No") with its value in a boolvalue attribute, 1 or 0, as it answers it. */
    private static void markYesNo(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String text = e.getTextContent().trim();
                if (!e.hasAttribute("boolvalue") && (text.equals("Yes") || text.equals("No")) && e.getElementsByTagName("*").getLength() == 0) {
                    e.setAttribute("boolvalue", text.equals("Yes") ? "1" : "0");
                }
                markYesNo(e);
            }
        }
    }

    private static void markDeleted(Cloud cloud, Item item) {
        item.deleted = true;
        item.covers.clear();
        item.usn = cloud.nextUsn();
    }

    /** A stored item as the chunk sends it: the app's own element with its update number, deleted flag and covers. */
    private String itemXml(Cloud cloud, Item item) {
        if (item.deleted || item.xml == null) {
            return "<" + ITEM + ">" + tag("hash", item.hash) + tag("usn", item.usn) + tag("deleted", 1) + "</" + ITEM + ">";
        }
        Element element = StandInServer.parseXml(item.xml).getDocumentElement();
        for (String name : new String[]{"usn", "deleted", "coverfrontlarge", "coverfrontfilesizelarge", "coverfrontfilesize", "coverbacklarge", "coverbackfilesizelarge", "coverbackfilesize"}) {
            Element old;
            while ((old = child(element, name)) != null) {
                element.removeChild(old);
            }
        }
        append(element, "usn", String.valueOf(item.usn));
        append(element, "deleted", "0");
        appendCover(cloud, item, element, "front", "coverfront");
        appendCover(cloud, item, element, "back", "coverback");
        Element boxSet = child(element, "boxset");
        if (boxSet != null) {
            appendCover(cloud, item, boxSet, "boxsetfront", "coverfront");
            appendCover(cloud, item, boxSet, "boxsetback", "coverback");
        }
        return serialize(element);
    }

    private void appendCover(Cloud cloud, Item item, Element parent, String type, String prefix) {
        Cover cover = item.covers.get(type);
        if (cover == null) {
            return;
        }
        for (String suffix : new String[]{"large", "filesizelarge", "filesize"}) {
            Element old;
            while ((old = child(parent, prefix + suffix)) != null) {
                parent.removeChild(old);
            }
        }
        append(parent, prefix + "large", "https://" + HOST + "/covers/" + cloud.key + "/" + item.hash + "-" + type + "-" + cover.usn + "." + cover.extension);
        append(parent, prefix + "filesizelarge", String.valueOf(cover.data.length));
        append(parent, prefix + "filesize", String.valueOf(cover.data.length));
    }

    private static String coverSizes(Item item, String type) {
        Cover cover = item.covers.get(type);
        String prefix = type.endsWith("front") ? "coverfront" : "coverback";
        int size = cover == null ? 0 : cover.data.length;
        return tag(prefix + "filesizelarge", size) + tag(prefix + "filesize", size);
    }

    /** GET /covers/<cloud key>/<hash>-<type>-<usn>.<extension>: the bytes of a cover held. */
    private StandInServer.Response cover(String path) {
        String[] segments = path.split("/");
        Cloud cloud = segments.length == 4 ? cloudsByKey.get(segments[2]) : null;
        if (cloud != null) {
            synchronized (cloud) {
                String name = segments[3].replaceFirst("\\.[^.]*$", "");
                int typeEnd = name.lastIndexOf('-');
                int hashEnd = typeEnd < 0 ? -1 : name.lastIndexOf('-', typeEnd - 1);
                Item item = hashEnd < 0 ? null : cloud.items.get(name.substring(0, hashEnd));
                Cover cover = item == null ? null : item.covers.get(name.substring(hashEnd + 1, typeEnd));
                if (cover != null) {
                    log(cloud, "sent the " + name.substring(hashEnd + 1, typeEnd) + " cover of \"" + text(StandInServer.parseXml(item.xml).getDocumentElement(), "title") + "\", " + cover.data.length + " bytes");
                    return new StandInServer.Response(200, "jpg".equals(cover.extension) ? "image/jpeg" : "image/" + cover.extension, cover.data);
                }
            }
        }
        return new StandInServer.Response(404, "text/plain", "No such cover".getBytes(StandardCharsets.UTF_8));
    }

    private static String extensionOf(byte[] picture) {
        if (picture.length > 3 && (picture[0] & 0xff) == 0x89 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G') {
            return "png";
        }
        if (picture.length > 3 && picture[0] == 'R' && picture[1] == 'I' && picture[2] == 'F' && picture[3] == 'F') {
            return "webp";
        }
        return "jpg";
    }

    private static void log(Cloud cloud, String message) {
        System.out.println("== cloud of " + cloud.account + ": " + message);
    }

    /** The items under the info and list elements of [parent] (the app's data form). */
    private static List<Element> items(Element parent) {
        List<Element> items = new ArrayList<>();
        Element list = child(child(parent, INFO), LIST);
        if (list != null) {
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ITEM.equals(n.getNodeName())) {
                    items.add((Element) n);
                }
            }
        }
        return items;
    }

    private static String itemList(String items) {
        return "<" + INFO + "><" + LIST + ">" + items + "</" + LIST + "></" + INFO + ">";
    }

    /** The reply: a response element, the meta (update count, clear count, time, user, and [meta]), then the data. */
    private static StandInServer.Response answer(boolean isError, int code, String message, Cloud cloud, String meta, String data) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><renvinia><response>")
                .append(tag("iserror", isError ? 1 : 0)).append(tag("code", code)).append(tag("message", message)).append("</response>");
        if (cloud != null) {
            xml.append("<meta>").append(tag("updatecount", cloud.updateCount)).append(tag("clearcount", cloud.clearCount))
                    .append(tag("time", date(new Date())))
                    .append("<user>").append(tag("id", cloud.account)).append(tag("name", cloud.account)).append("</user>")
                    .append(meta).append("</meta>");
        }
        return StandInServer.Response.xml(xml.append("<data>").append(data).append("</data></renvinia>").toString());
    }

    private static StandInServer.Response answer(boolean isError, int code, String message, Cloud cloud, String data) {
        return answer(isError, code, message, cloud, "", data);
    }

    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + escapeXml(String.valueOf(value)) + "</" + name + ">";
    }


    private static void append(Element parent, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(name);
        e.setTextContent(value);
        parent.appendChild(e);
    }

    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }



    private static int intText(Element parent, String name) {
        try {
            return Integer.parseInt(text(parent, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
