// Stand-in for the online movie catalogue and the services around it: the search service
// (search.catalog.example/core.php: search by barcode or title, result, detail, batchdetail,
// imdbsearch, imdbupdate, urlmetadata; the cover images it names, under /covers/), the image
// archive (xml.mediadb.example: searchimages), the title suggestions (moviesuggest.example, JSON),
// the person search (person-search.example, JSON), the barcode precheck (barcode-precheck.example,
// JSON), the vendor's submit service (core.vendor.example: missingbarcode, submit, upload), the
// format list (core.catalog-service.example) and the currency and audience-rating-region lists
// (movies.example, data.example). Every answer is computed from the request and from the data file
// catalogue.xml beside this class. What the app sends in is kept in memory: a missing barcode joins
// the catalogue at once (as the service links it), submissions and cover uploads are only kept; a
// test reads them through submissions(), uploads() and missingBarcodes().
package com.renvinia.standin;

import static com.renvinia.standin.StandInServer.child;
import static com.renvinia.standin.StandInServer.escapeXml;
import static com.renvinia.standin.StandInServer.text;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class CatalogueStandIn implements StandInServer.Handler {

    public static final String SEARCH_HOST = "search.catalog.example";
    public static final String IMAGES_HOST = "xml.mediadb.example";
    public static final String SUGGEST_HOST = "moviesuggest.example";
    public static final String PERSON_HOST = "person-search.example";
    public static final String PRECHECK_HOST = "barcode-precheck.example";
    public static final String VENDOR_HOST = "core.vendor.example";
    public static final String FORMATS_HOST = "core.catalog-service.example";
    public static final String CURRENCY_HOST = "movies.example";
    public static final String REGION_HOST = "data.example";

    private static final String COVERS = "/covers/";
    private static final Map<String, String> ACTION_HOSTS = new HashMap<>();
    static {
        for (String action : new String[] {"search", "result", "detail", "batchdetail", "imdbsearch", "imdbupdate", "urlmetadata"}) {
            ACTION_HOSTS.put(action, SEARCH_HOST);
        }
        ACTION_HOSTS.put("searchimages", IMAGES_HOST);
        ACTION_HOSTS.put("formats", FORMATS_HOST);
        ACTION_HOSTS.put("missingbarcode", VENDOR_HOST);
        ACTION_HOSTS.put("submit", VENDOR_HOST);
        ACTION_HOSTS.put("upload", VENDOR_HOST);
    }

    /** A movie sent by the app's "submit to catalogue"; queryXml is the whole query it sent. */
    public static final class Submission {
        public final String id, title, barcode, movieId, queryXml;

        Submission(String id, String title, String barcode, String movieId, String queryXml) {
            this.id = id; this.title = title; this.barcode = barcode; this.movieId = movieId; this.queryXml = queryXml;
        }
    }

    /** A cover image uploaded for a submission (coverType "front" or "back"). */
    public static final class Upload {
        public final String submitId, coverType, fileName, mimeType;
        public final byte[] data;

        Upload(String submitId, String coverType, String fileName, String mimeType, byte[] data) {
            this.submitId = submitId; this.coverType = coverType; this.fileName = fileName; this.mimeType = mimeType; this.data = data;
        }
    }

    /** A barcode the app reported missing, with the movie (or box set of movies) it belongs to, and the ids it got. */
    public static final class MissingBarcode {
        public final String barcode, title, formatId, coverUrl, clzMovieId, clzMediaId;
        public final List<String> movieIds;

        MissingBarcode(String barcode, String title, List<String> movieIds, String formatId, String coverUrl, String clzMovieId, String clzMediaId) {
            this.barcode = barcode; this.title = title; this.movieIds = movieIds; this.formatId = formatId; this.coverUrl = coverUrl;
            this.clzMovieId = clzMovieId; this.clzMediaId = clzMediaId;
        }
    }

    private static final class Person {
        String id, imdb, name, sort;
    }

    /** A star (part = the character) or a crew member (part = the role id). */
    private static final class Credit {
        Person person;
        String part;
    }

    private static final class Edition {
        Title title;
        String media, barcode, format, name, region, released, cover;
    }

    /** A movie, or a box set (contents not null) with its one edition. */
    private static final class Title {
        String id, imdb = "", title, sort, released = "", country = "", language = "", studio = "", rating = "", votes = "", plot = "", cover;
        int runtime;
        List<String> genres = new ArrayList<>();
        Map<String, String> audience = new HashMap<>();
        List<Credit> cast = new ArrayList<>(), crew = new ArrayList<>();
        List<String[]> trailers = new ArrayList<>();
        List<Edition> editions = new ArrayList<>();
        List<Title> contents;
    }

    /** An answer that reports an error to the app. */
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, String> formats = new LinkedHashMap<>();
    private final List<Element> currencies = new ArrayList<>(), regions = new ArrayList<>(), archive = new ArrayList<>();
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Map<String, Title> titles = new LinkedHashMap<>();
    private final List<Submission> submissions = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<MissingBarcode> missingBarcodes = new ArrayList<>();
    private int nextId = 9001;

    public CatalogueStandIn() {
        load();
    }

    public synchronized List<Submission> submissions() {
        return new ArrayList<>(submissions);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<MissingBarcode> missingBarcodes() {
        return new ArrayList<>(missingBarcodes);
    }

    /** Forgets what was sent in and reads the data file again. */
    public synchronized void reset() {
        load();
    }

    @Override
    public synchronized StandInServer.Response handle(StandInServer.Request request) {
        String host = request.headers.get("host");
        // The images' URLs lead straight to this server, so every loader reaches them.
        String covers = (host != null ? "http://" + host + "/" : "https://") + SEARCH_HOST + COVERS;
        try {
            switch (request.host) {
                case SUGGEST_HOST: return StandInServer.Response.json(suggest(request.queryParameters(), covers).toString());
                case PERSON_HOST: return StandInServer.Response.json(persons(new JSONObject(request.bodyAsString())).toString());
                case PRECHECK_HOST: return StandInServer.Response.json(precheck(new JSONObject(request.bodyAsString())).toString());
                case CURRENCY_HOST: return StandInServer.Response.xml(list("currencies", "currency", currencies));
                case REGION_HOST: return StandInServer.Response.xml(list("regions", "region", regions));
                default:
            }
        } catch (JSONException e) {
            return StandInServer.Response.json("{\"error\":true,\"response\":{\"iserror\":true,\"code\":400,\"message\":\"No JSON query\"}}");
        }
        if (request.host.equals(SEARCH_HOST) && request.path.startsWith(COVERS)) {
            return cover(request.path.substring(COVERS.length()));
        }
        try {
            String queryXml = request.queryXml();
            Element query = queryXml == null ? null : parse(new InputSource(new StringReader(queryXml)));
            String action = text(child(query, "meta"), "action");
            Element data = child(query, "data");
            if (!request.host.equals(ACTION_HOSTS.get(action))) {
                throw new Refusal(400, "Unknown action \"" + action + "\"");
            }
            String region = text(first(data, "audienceratingregion"), null);
            switch (action) {
                case "search": return answer(search(child(data, "query"), covers, region));
                case "result": return answer(result(titles.get(text(child(data, "result"), "id")), "1".equals(text(child(data, "result"), "getmedia")), covers));
                case "imdbsearch": return answer(result(byImdb(text(child(data, "query"), "imdbnr")), true, covers));
                case "detail": return answer(detail(child(data, "detail"), covers, region));
                case "batchdetail": return answer(batchDetail(child(data, "details"), covers, region));
                case "imdbupdate": return answer(imdbUpdate(child(data, "movielist")));
                case "urlmetadata": return answer(urlMetadata(text(data, "url"), covers));
                case "searchimages": return answer(searchImages(data, covers));
                case "formats": return answer(formatList());
                case "missingbarcode": return answer(missingBarcode(data));
                case "submit": return answer(submit(data, queryXml));
                default: return answer(upload(data, request.part("picturefile")));
            }
        } catch (Refusal refusal) {
            return StandInServer.Response.xml(document("<response><iserror>1</iserror><code>" + refusal.code + "</code>"
                    + el("message", refusal.getMessage()) + "</response>"));
        }
    }

    // ---- the search service

    /**
     * A barcode search finds the editions with the barcode (a box set answers with its details); a
     * title search the titles with a word that begins with each word searched for.
     */
    private String search(Element query, String covers, String region) {
        StringBuilder out = new StringBuilder();
        String barcode = digits(text(query, "barcode"));
        if (!barcode.isEmpty()) {
            Map<Title, List<Edition>> found = new LinkedHashMap<>();
            for (Title title : titles.values()) {
                for (Edition edition : title.editions) {
                    if (barcode.replaceFirst("^0+", "").equals(digits(edition.barcode).replaceFirst("^0+", ""))) {
                        if (title.contents != null) {
                            return boxSetDetail(title, covers, region, true);
                        }
                        found.computeIfAbsent(title, t -> new ArrayList<>()).add(edition);
                    }
                }
            }
            for (Map.Entry<Title, List<Edition>> entry : found.entrySet()) {
                out.append(match(entry.getKey(), null, covers));
                for (Edition edition : entry.getValue()) {
                    out.append(match(entry.getKey(), edition, covers));
                }
            }
            return out.toString();
        }
        List<String> words = words(text(query, "title"));
        Element filter = child(query, "filter");
        for (Title title : titles.values()) {
            boolean wanted = !"0".equals(text(filter, title.contents != null ? "boxsets" : "movies"));
            if (wanted && completion(words, words(title.title + " " + title.sort)) != null) {
                out.append(match(title, null, covers));
            }
        }
        return out.toString();
    }

    /** The title's match followed by one match per edition (getMedia), as "result" and "imdbsearch" answer. */
    private String result(Title title, boolean getMedia, String covers) {
        if (title == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(match(title, null, covers));
        for (Edition edition : getMedia && title.contents == null ? title.editions : Collections.<Edition>emptyList()) {
            out.append(match(title, edition, covers));
        }
        return out.toString();
    }

    private String detail(Element detail, String covers, String region) {
        Title title = titles.get(text(detail, "id"));
        if (title == null) {
            throw new Refusal(404, "No movie with id " + text(detail, "id"));
        }
        return detailOf(title, text(detail, "media"), covers, region);
    }

    /** One moviedetail per requested id, in order, echoing its ids; movieinfo only for a known movie. */
    private String batchDetail(Element details, String covers, String region) {
        StringBuilder out = new StringBuilder();
        for (Element detail : children(details, "detail")) {
            Title title = titles.get(text(detail, "id"));
            out.append("<moviedetail>").append(el("movieid", text(detail, "id"))).append(el("mediaid", text(detail, "media")));
            if (title != null) {
                out.append("<movieinfo>").append(detailOf(title, text(detail, "media"), covers, region)).append("</movieinfo>");
            }
            out.append("</moviedetail>");
        }
        return out.toString();
    }

    private String detailOf(Title title, String media, String covers, String region) {
        if (title.contents != null) {
            return boxSetDetail(title, covers, region, false);
        }
        Edition edition = null;
        for (Edition candidate : title.editions) {
            edition = candidate.media.equals(media) ? candidate : edition;
        }
        return "<movielist>" + movie(title, edition, covers, region) + "</movielist>";
    }

    private String imdbUpdate(Element movieList) {
        StringBuilder out = new StringBuilder("<data><movielist>");
        for (Element movieId : children(movieList, "movieid")) {
            Title title = titles.get(text(movieId, null));
            if (title != null && !title.imdb.isEmpty()) {
                out.append("<movie>").append(el("movieid", title.id)).append(imdb(title)).append("</movie>");
            }
        }
        return out.append("</movielist></data>").toString();
    }

    /** The page title of a link the catalogue knows: a trailer, a movie's IMDb page or cover. */
    private String urlMetadata(String url, String covers) {
        String found = null;
        for (Title title : titles.values()) {
            for (String[] trailer : title.trailers) {
                found = trailer[1].equals(url) ? trailer[0] : found;
            }
            boolean imdbPage = !title.imdb.isEmpty() && url.contains(title.imdb);
            if (found == null && (imdbPage || url.equals(coverUrl(title.cover, covers)))) {
                found = title.title + " (" + year(title.released) + ")";
            }
        }
        return found == null ? "" : "<metadata>" + el("url", url) + el("data", found) + "</metadata>";
    }

    /** The title whose IMDb number is in the text: a URL, "tt" and digits, or the digits alone. */
    private Title byImdb(String imdbUrl) {
        Matcher number = Pattern.compile("\\d{5,}").matcher(imdbUrl);
        for (Title title : number.find() ? titles.values() : Collections.<Title>emptyList()) {
            if (title.imdb.equalsIgnoreCase("tt" + number.group())) {
                return title;
            }
        }
        return null;
    }

    // ---- answers

    /** A search result: the title (no edition), or one of its editions ("id|media"). */
    private String match(Title title, Edition edition, String covers) {
        StringBuilder m = new StringBuilder("<match>");
        m.append(el("id", edition == null ? title.id : title.id + "|" + edition.media)).append(el("title", title.title));
        m.append(el("matchreleasedate", year(title.released))).append(el("description", title.plot)).append(el("language_id", "en"));
        if (edition != null) {
            m.append(el("upc", edition.barcode)).append(el("format", edition.format)).append(el("edition", edition.name));
            m.append(el("mediadescription", edition.format + (edition.name.isEmpty() ? "" : ", " + edition.name)));
            m.append("<regions>").append(el("regionid", edition.region)).append("</regions>");
        } else if (title.contents == null) {
            m.append(el("nummedia", title.editions.size()));
        }
        if (title.contents != null) {
            m.append(el("nummovies", title.contents.size()));
        }
        String cover = coverUrl(edition != null && edition.cover != null ? edition.cover : title.cover, covers);
        m.append(el("hascover", 1)).append(el("thumb", cover)).append(el("covermedium2x", cover)).append(el("coverlarge", cover));
        return m.append(el("topcast", topCast(title))).append("</match>").toString();
    }

    /** A movie's full data, with the edition's when one is asked for. */
    private String movie(Title title, Edition edition, String covers, String region) {
        StringBuilder m = new StringBuilder("<movie>").append(el("bpmovieid", title.id));
        m.append(match(title, edition, covers)).append(el("title", title.title)).append(el("titlesort", title.sort));
        if (edition != null) {
            m.append(el("bpmediaid", edition.media)).append(el("upc", edition.barcode)).append(named("format", edition.format));
            m.append(named("edition", edition.name)).append(date("dvdreleasedate", edition.released));
            m.append(edition.region.isEmpty() ? "" : "<regions>" + named("region", edition.region) + "</regions>");
        }
        m.append(date("releasedate", title.released)).append(el("runtime", title.runtime)).append(el("plot", title.plot));
        m.append(named("country", title.country)).append(named("language", title.language));
        m.append("<studios>").append(named("studio", title.studio)).append("</studios><genres>");
        for (String genre : title.genres) {
            m.append(named("genre", genre));
        }
        m.append("</genres>").append(imdb(title));
        String rating = title.audience.get(region);
        if (rating != null && !rating.isEmpty()) {
            m.append("<audiencerating>").append(el("displayname", rating)).append(el("region", region)).append("</audiencerating>");
        }
        m.append("<cast>");
        for (Credit star : title.cast) {
            m.append("<star>").append(el("character", star.part)).append(person(star.person)).append("</star>");
        }
        m.append("</cast><crew>");
        for (Credit member : title.crew) {
            m.append("<crewmember>").append(el("roleid", member.part)).append(person(member.person)).append("</crewmember>");
        }
        m.append("</crew><links>");
        for (String[] trailer : title.trailers) {
            m.append("<link>").append(el("urltype", "TrailerURL")).append(el("description", trailer[0])).append(el("url", trailer[1])).append("</link>");
        }
        String cover = coverUrl(edition != null && edition.cover != null ? edition.cover : title.cover, covers);
        return m.append("</links>").append(el("coverfront", cover)).append("</movie>").toString();
    }

    /** A box set's details: the set itself (with the script that makes a barcode search take it as details) and its movies. */
    private String boxSetDetail(Title set, String covers, String region, boolean fromSearch) {
        Edition edition = set.editions.get(0);
        String cover = coverUrl(edition.cover != null ? edition.cover : set.cover, covers);
        String common = el("bpmovieid", set.id) + el("bpmediaid", edition.media) + el("upc", edition.barcode)
                + named("format", edition.format) + date("releasedate", set.released) + el("coverfront", cover);
        StringBuilder out = new StringBuilder("<boxset>").append(fromSearch ? el("script", "details") : "");
        out.append(el("displayname", set.title)).append(el("sortname", set.sort)).append(common).append(match(set, edition, covers));
        out.append("<boxsetmovie>").append(el("title", set.title)).append(el("titlesort", set.sort)).append(common).append("</boxsetmovie>");
        out.append("</boxset><movielist>");
        for (Title movie : set.contents) {
            out.append(movie(movie, null, covers, region));
        }
        return out.append("</movielist>").toString();
    }

    private String imdb(Title title) {
        return title.imdb.isEmpty() ? "" : "<imdb>" + el("number", title.imdb) + el("rating", title.rating) + el("votes", title.votes)
                + el("url", "https://imdb.example/title/" + title.imdb + "/") + "</imdb>";
    }

    private String person(Person person) {
        return "<person>" + el("coreid", person.id) + el("displayname", person.name) + el("sortname", person.sort)
                + el("url", "https://imdb.example/name/nm" + person.imdb + "/") + "</person>";
    }

    private String topCast(Title title) {
        List<String> names = new ArrayList<>();
        for (Credit star : title.cast.subList(0, Math.min(3, title.cast.size()))) {
            names.add(star.person.name);
        }
        return String.join(", ", names);
    }

    // ---- the image archive, the lists

    /** Covers whose edition barcode or title matches a keyword, and the archive's scans for a barcode. */
    private String searchImages(Element data, String covers) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        for (Element keyword : children(child(data, "keywords"), "keyword")) {
            String text = text(keyword, null), barcode = digits(text);
            for (Title title : titles.values()) {
                for (Edition edition : title.editions) {
                    if (!barcode.isEmpty() && barcode.equals(digits(edition.barcode))) {
                        found.add(coverUrl(edition.cover != null ? edition.cover : title.cover, covers));
                    }
                }
                if (barcode.isEmpty() && !words(text).isEmpty() && words(title.title).containsAll(words(text))) {
                    found.add(coverUrl(title.cover, covers));
                }
            }
            for (Element image : archive) {
                if (!barcode.isEmpty() && barcode.equals(image.getAttribute("barcode"))) {
                    found.add(coverUrl(image.getAttribute("cover"), covers));
                }
            }
        }
        int max = Math.max(1, toInt(text(data, "maxresults"), 10));
        StringBuilder out = new StringBuilder("<images>");
        for (String url : new ArrayList<>(found).subList(0, Math.min(max, found.size()))) {
            out.append("<image>").append(el("url", url)).append(el("width", 60)).append(el("height", 90))
                    .append(el("thumb", url)).append(el("thumbwidth", 60)).append(el("thumbheight", 90)).append("</image>");
        }
        return out.append("</images>").toString();
    }

    private String formatList() {
        StringBuilder out = new StringBuilder("<data><formats>");
        for (Map.Entry<String, String> format : formats.entrySet()) {
            out.append("<format id=\"").append(format.getKey()).append("\">").append(escapeXml(format.getValue())).append("</format>");
        }
        return out.append("</formats></data>").toString();
    }

    /** The currency or region list, one element per entry, its fields from the data file's attributes. */
    private static String list(String root, String item, List<Element> entries) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">");
        for (Element entry : entries) {
            out.append("<").append(item).append(">");
            out.append(item.equals("currency")
                    ? el("clzcurrencyid", entry.getAttribute("id")) + el("displayname", entry.getAttribute("code")) + el("symbol", entry.getAttribute("symbol"))
                    : el("displayname", entry.getTextContent().trim()) + el("regioncode", entry.getAttribute("code")));
            out.append("</").append(item).append(">");
        }
        return out.append("</").append(root).append(">").toString();
    }

    private StandInServer.Response cover(String name) {
        try (InputStream in = name.matches("[a-z0-9-]+\\.png") ? getClass().getResourceAsStream("covers/" + name) : null) {
            if (in != null) {
                return new StandInServer.Response(200, "image/png", in.readAllBytes());
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new StandInServer.Response(404, "text/plain", ("No cover " + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- what the app sends in

    /** Links a barcode to a movie as a new edition, or to a new box set of the given movies, and answers their ids. */
    private String missingBarcode(Element data) {
        String barcode = text(data, "barcode"), formatId = text(data, "formatid"), coverUrl = text(data, "coverurl");
        if (digits(barcode).isEmpty()) {
            throw new Refusal(400, "No barcode");
        }
        for (Title known : titles.values()) {
            for (Edition edition : known.editions) {
                if (digits(edition.barcode).equals(digits(barcode))) {
                    throw new Refusal(409, "Barcode " + barcode + " is in the catalogue already");
                }
            }
        }
        List<String> movieIds = new ArrayList<>();
        Element boxSet = child(data, "boxset");
        for (Element movieId : boxSet != null ? children(boxSet, "movieid") : Collections.singletonList(child(data, "movieid"))) {
            Title movie = titles.get(text(movieId, null));
            if (movie == null || movie.contents != null) {
                throw new Refusal(404, "No movie with id " + text(movieId, null));
            }
            movieIds.add(movie.id);
        }
        Title title = titles.get(movieIds.get(0));
        if (boxSet != null) {
            title = new Title();
            title.id = String.valueOf(nextId++);
            title.title = title.sort = text(data, "title").isEmpty() ? "Box set " + barcode : text(data, "title");
            title.contents = new ArrayList<>();
            for (String movieId : movieIds) {
                title.contents.add(titles.get(movieId));
            }
            title.cover = title.contents.get(0).cover;
            titles.put(title.id, title);
        }
        Edition edition = new Edition();
        edition.title = title;
        edition.media = String.valueOf(nextId++);
        edition.barcode = barcode;
        edition.format = formats.containsKey(formatId) ? formats.get(formatId) : "Other";
        edition.name = edition.region = edition.released = "";
        edition.cover = coverUrl.isEmpty() ? null : coverUrl;
        title.editions.add(edition);
        missingBarcodes.add(new MissingBarcode(barcode, text(data, "title"), movieIds, formatId, coverUrl, title.id, edition.media));
        return "<data><movie>" + el("clzmovieid", title.id) + el("clzmediaid", edition.media) + "</movie></data>";
    }

    private String submit(Element data, String queryXml) {
        Element movie = child(child(child(data, "movieinfo"), "movielist"), "movie");
        if (text(movie, "title").isEmpty()) {
            throw new Refusal(400, "No movie with a title to submit");
        }
        String id = String.valueOf(5001 + submissions.size());
        submissions.add(new Submission(id, text(movie, "title"), text(movie, "upc"), text(movie, "bpmovieid"), queryXml));
        return el("id", id) + el("url", "https://" + VENDOR_HOST + "/movies/submissions/" + id);
    }

    private String upload(Element data, StandInServer.Part picture) {
        String id = text(data, "id");
        boolean known = false;
        for (Submission submission : submissions) {
            known |= submission.id.equals(id);
        }
        if (!known || picture == null || picture.data.length == 0) {
            throw new Refusal(known ? 400 : 404, known ? "No picture" : "No submission " + id);
        }
        uploads.add(new Upload(id, text(data, "covertype"), picture.fileName, picture.contentType, picture.data));
        return "";
    }

    // ---- the JSON services

    /** Titles with a word starting with each typed word; the autocomplete finishes the last typed word. */
    private JSONObject suggest(Map<String, String> parameters, String covers) throws JSONException {
        String query = parameters.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        List<String> typed = words(query);
        JSONArray suggestions = new JSONArray();
        String autocomplete = null;
        for (Title title : titles.values()) {
            boolean wanted = !"0".equals(parameters.get(title.contents != null ? "boxsets" : "movies"));
            String completed = wanted ? completion(typed, words(title.title)) : null;
            if (completed != null && suggestions.length() < 10) {
                suggestions.put(new JSONObject().put("id", title.id).put("title", title.title).put("releaseYear", year(title.released))
                        .put("connectName", title.sort).put("coverUrl", coverUrl(title.cover, covers)).put("isTvSeries", 0)
                        .put("isBoxSet", title.contents != null ? 1 : 0).put("isAdult", 0).put("topCast", topCast(title)));
                autocomplete = autocomplete != null ? autocomplete : query.substring(0, query.lastIndexOf(typed.get(typed.size() - 1))) + completed;
            }
        }
        JSONObject answer = new JSONObject().put("suggest", suggestions);
        return autocomplete == null ? answer : answer.put("autocomplete", autocomplete);
    }

    /** People of the catalogue's cast, or crew in the asked role, whose name words start with the typed words. */
    private JSONObject persons(JSONObject query) throws JSONException {
        boolean crew = "crew".equals(query.optJSONObject("meta") == null ? "" : query.optJSONObject("meta").optString("type"));
        String role = query.optString("role", ""), typed = query.optString("q", "").trim();
        List<JSONObject> results = new ArrayList<>();
        for (Person person : people.values()) {
            List<String> knownFor = new ArrayList<>();
            for (Title title : titles.values()) {
                for (Credit credit : crew ? title.crew : title.cast) {
                    if (credit.person == person && (!crew || role.isEmpty() || role.equalsIgnoreCase(credit.part))) {
                        knownFor.add(title.title + " (" + year(title.released) + ")");
                    }
                }
            }
            if (!knownFor.isEmpty() && completion(words(typed), words(person.name)) != null) {
                int score = person.name.equalsIgnoreCase(typed) ? 100 : Math.max(1, 100 * typed.length() / person.name.length());
                results.add(new JSONObject().put("id", Integer.parseInt(person.id)).put("displayname", person.name).put("sortname", person.sort)
                        .put("imdbNr", Integer.parseInt(person.imdb)).put("imdbUrl", "https://imdb.example/name/nm" + person.imdb + "/")
                        .put("imageUrl", "").put("knownFor", String.join(", ", knownFor)).put("scorePercentage", score));
            }
        }
        results.sort((a, b) -> b.optInt("scorePercentage") - a.optInt("scorePercentage"));
        return new JSONObject().put("response", new JSONObject().put("iserror", false).put("code", 0).put("message", "OK"))
                .put("results", new JSONArray(results));
    }

    /** Partial: the barcode is the start of a longer catalogue barcode (one with an add-on). */
    private JSONObject precheck(JSONObject query) throws JSONException {
        String barcode = digits(query.optString("barcode", ""));
        boolean partial = false;
        for (Title title : titles.values()) {
            for (Edition edition : title.editions) {
                partial |= !barcode.isEmpty() && digits(edition.barcode).startsWith(barcode) && digits(edition.barcode).length() > barcode.length();
            }
        }
        return new JSONObject().put("error", barcode.isEmpty()).put("isPartial", partial);
    }

    // ---- the data file

    private void load() {
        formats.clear(); currencies.clear(); regions.clear(); archive.clear(); people.clear(); titles.clear();
        submissions.clear(); uploads.clear(); missingBarcodes.clear();
        Element root;
        try (InputStream in = getClass().getResourceAsStream("catalogue.xml")) {
            root = parse(new InputSource(in));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (Element format : children(child(root, "formats"), "format")) {
            formats.put(format.getAttribute("id"), format.getTextContent().trim());
        }
        currencies.addAll(children(child(root, "currencies"), "currency"));
        regions.addAll(children(child(root, "regions"), "region"));
        archive.addAll(children(root, "image"));
        for (Element e : children(root, "person")) {
            Person person = new Person();
            person.id = e.getAttribute("id"); person.imdb = e.getAttribute("imdb"); person.name = e.getAttribute("name"); person.sort = e.getAttribute("sort");
            people.put(person.id, person);
        }
        List<Element> all = children(root, "movie");
        all.addAll(children(root, "boxset"));
        for (Element e : all) {
            Title title = new Title();
            title.id = e.getAttribute("id"); title.imdb = e.getAttribute("imdb"); title.title = e.getAttribute("title"); title.sort = e.getAttribute("sort");
            title.released = e.getAttribute("released"); title.runtime = toInt(e.getAttribute("runtime"), 0); title.country = e.getAttribute("country");
            title.language = e.getAttribute("language"); title.studio = e.getAttribute("studio"); title.rating = e.getAttribute("rating");
            title.votes = e.getAttribute("votes"); title.cover = e.getAttribute("cover"); title.plot = text(e, "plot");
            for (String genre : e.getAttribute("genres").split(",\\s*")) {
                title.genres.addAll(genre.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(genre));
            }
            for (String pair : e.getAttribute("audience").split(";\\s*")) {
                title.audience.put(pair.split(":")[0].trim(), pair.substring(pair.indexOf(':') + 1).trim());
            }
            title.cast.addAll(credits(e, "star", "character"));
            title.crew.addAll(credits(e, "crew", "role"));
            for (Element trailer : children(e, "trailer")) {
                title.trailers.add(new String[] {trailer.getAttribute("title"), trailer.getAttribute("url")});
            }
            List<Element> editions = e.getTagName().equals("boxset") ? Collections.singletonList(e) : children(e, "edition");
            for (Element ed : editions) {
                Edition edition = new Edition();
                edition.title = title; edition.media = ed.getAttribute("media"); edition.barcode = ed.getAttribute("barcode");
                edition.format = ed.getAttribute("format"); edition.name = ed.getAttribute("name"); edition.region = ed.getAttribute("region");
                edition.released = ed.getAttribute("released");
                title.editions.add(edition);
            }
            if (e.getTagName().equals("boxset")) {
                title.contents = new ArrayList<>();
                for (String id : e.getAttribute("movies").split("\\s+")) {
                    title.contents.add(titles.get(id));
                }
            }
            titles.put(title.id, title);
        }
        nextId = 9001;
    }

    private List<Credit> credits(Element movie, String tag, String partAttribute) {
        List<Credit> credits = new ArrayList<>();
        for (Element e : children(movie, tag)) {
            Credit credit = new Credit();
            credit.person = people.get(e.getAttribute("person"));
            credit.part = e.getAttribute(partAttribute);
            credits.add(credit);
        }
        return credits;
    }

    // ---- helpers

    private static Element parse(InputSource source) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        } catch (Exception e) {
            throw new Refusal(400, "Unreadable XML: " + e.getMessage());
        }
    }

    /** The answer of a query: an OK response first (the parsers walk the siblings after it), then the data. */
    private static StandInServer.Response answer(String body) {
        return StandInServer.Response.xml(document("<response><iserror>0</iserror><code>0</code><message>OK</message></response>" + body));
    }

    private static String document(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><renvinia>" + content + "</renvinia>";
    }


    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    /** The first element of this name anywhere under the parent, or null. */
    private static Element first(Element parent, String tag) {
        return parent == null || parent.getElementsByTagName(tag).getLength() == 0 ? null : (Element) parent.getElementsByTagName(tag).item(0);
    }


    private static String el(String tag, Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? "" : "<" + tag + ">" + escapeXml(text) + "</" + tag + ">";
    }

    /** A look-up item as the app reads it: the name in a displayname child. */
    private static String named(String tag, String name) {
        return name == null || name.isEmpty() ? "" : "<" + tag + ">" + el("displayname", name) + "</" + tag + ">";
    }

    /** A "year-month-day" date (parts may be left out) as year, month, day and date children. */
    private static String date(String tag, String ymd) {
        if (ymd == null || ymd.isEmpty()) {
            return "";
        }
        String[] parts = ymd.split("-");
        return "<" + tag + ">" + el("year", parts[0]) + (parts.length > 1 ? el("month", toInt(parts[1], 0)) : "")
                + (parts.length > 2 ? el("day", toInt(parts[2], 0)) : "") + el("date", ymd) + "</" + tag + ">";
    }

    private static String coverUrl(String cover, String covers) {
        return cover == null || cover.isEmpty() || cover.startsWith("http") ? cover : covers + cover;
    }

    private static String year(String ymd) {
        return ymd.length() >= 4 ? ymd.substring(0, 4) : "";
    }

    private static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** The lower-case words (letters and digits) of a text. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** The name word that the last typed word begins when every typed word begins one of the name's words; else null. */
    private static String completion(List<String> typed, List<String> name) {
        String completed = null;
        for (String word : typed) {
            completed = null;
            for (String candidate : name) {
                completed = completed == null && candidate.startsWith(word) ? candidate : completed;
            }
            if (completed == null) {
                return null;
            }
        }
        return completed;
    }

}
