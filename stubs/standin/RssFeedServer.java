// Stand-in for the news feed server that com.syvetra.rss reads: the world feed (setting com.syvetra.rss.feedurl)
// and the Spanish feed (com.syvetra.rss.feedspainurl), and the item images the feed names. ModuleInit first sends a
// HEAD (InternetUtils.getLastModified: needs 200 and reads Last-Modified), then RssXmlParser.fetchItems GETs the feed
// and reads item/title, link, description, guid, pubDate, category and thumbnail (the image URL as text);
// CommonUtils.downloadFile GETs each thumbnail URL. The client sends no conditional headers. Each feed keeps its
// items in memory; adding or removing one moves the feed's Last-Modified on by at least a second.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RssFeedServer extends LocalServer {

    public static final String WORLD_FEED = "/mediacenter/feed/movil";
    public static final String SPAIN_FEED = "/spain/mediacenter/feed/movil";
    private static final String IMAGES = "/images/";

    /** The one StandIns.startAll() starts; tests add their items to it. */
    public static final RssFeedServer INSTANCE = new RssFeedServer();

    /** One feed item, in the tags RssXmlParser reads; imageUrl goes into thumbnail, "urgent" marks it critical. */
    public static class Item {
        public final String guid, title, link, description, imageUrl;
        public final long pubDateMillis;
        public final List<String> categories;

        public Item(String guid, String title, String link, long pubDateMillis, String description, String imageUrl,
                    String... categories) {
            this.guid = guid;
            this.title = title;
            this.link = link;
            this.pubDateMillis = pubDateMillis;
            this.description = description;
            this.imageUrl = imageUrl;
            this.categories = Arrays.asList(categories);
        }
    }

    private static class Feed {
        final List<Item> items = new ArrayList<>();
        long lastModified = System.currentTimeMillis() / 1000 * 1000;
    }

    private final Map<String, Feed> feeds = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();
    private int port;

    public RssFeedServer() {
        feeds.put(WORLD_FEED, new Feed());
        feeds.put(SPAIN_FEED, new Feed());
    }

    @Override
    public synchronized void start(int port) throws IOException {
        super.start(port);
        this.port = port;
    }

    /** Adds (or replaces, by guid) an item of WORLD_FEED or SPAIN_FEED. */
    public synchronized void addItem(String feedPath, Item item) {
        Feed feed = feeds.get(feedPath);
        feed.items.removeIf(old -> old.guid.equals(item.guid));
        feed.items.add(item);
        touch(feed);
    }

    public synchronized void removeItem(String feedPath, String guid) {
        Feed feed = feeds.get(feedPath);
        if (feed.items.removeIf(old -> old.guid.equals(guid))) touch(feed);
    }

    /** Stores an image under /images/name and returns its URL, for an item's imageUrl. */
    public synchronized String putImage(String name, String contentType, byte[] data) {
        images.put(name, data);
        imageTypes.put(name, contentType);
        return "http://127.0.0.1:" + port + IMAGES + name;
    }

    private static void touch(Feed feed) {
        feed.lastModified = Math.max(System.currentTimeMillis() / 1000 * 1000, feed.lastModified + 1000);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, String query, byte[] body)
            throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            reply(exchange, 405, "text/plain", "");
            return;
        }
        boolean head = method.equals("HEAD");
        Feed feed = feeds.get(path);
        if (feed != null) {
            exchange.getResponseHeaders().set("Last-Modified", httpDate(feed.lastModified));
            reply(exchange, 200, "application/rss+xml; charset=UTF-8", head ? "" : rss(feed));
        } else if (path.startsWith(IMAGES) && images.containsKey(path.substring(IMAGES.length()))) {
            String name = path.substring(IMAGES.length());
            reply(exchange, 200, imageTypes.get(name), head ? new byte[0] : images.get(name));
        } else {
            reply(exchange, 404, "text/plain", "");
        }
    }

    private static String rss(Feed feed) {
        SimpleDateFormat pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        pubDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + "<title>News</title>\n<link>http://127.0.0.1/</link>\n<description>News feed</description>\n"
                + "<lastBuildDate>" + httpDate(feed.lastModified) + "</lastBuildDate>\n");
        for (Item item : feed.items) {
            xml.append("<item>\n");
            element(xml, "title", item.title);
            element(xml, "link", item.link);
            element(xml, "description", item.description);
            element(xml, "guid", item.guid);
            element(xml, "pubDate", pubDate.format(new Date(item.pubDateMillis)));
            for (String category : item.categories) element(xml, "category", category);
            element(xml, "thumbnail", item.imageUrl);
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static void element(StringBuilder xml, String tag, String text) {
        if (text == null) return;
        xml.append('<').append(tag).append('>')
                .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append(">\n");
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
