// Stand-in for the event-tracking server (settings eventTrackInstallUrl / eventTrackDeviceUrl), as
// com.syvetra.marketing.EventTrackingHelper calls it: GET {url}?InstUID=<install id>&_ei=<event id>&_et=install|active
// with the header User-Agent "spid:<product>;V:<version>;SVTID:<licence version>;CID:<custom id>;MUID:<android id>".
// It records each event it receives and answers 200 (the only answer the client counts as sent); a request without
// the event's ids, or whose type is neither install nor active, gets 400.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventTrackingServer extends LocalServer {

    /** One event received: its path, query parameters and the User-Agent's key:value pairs. */
    public static final class Event {
        public final String path;
        public final String installId;
        public final String eventId;
        public final String type;
        public final Map<String, String> agent;
        public final long receivedMillis = System.currentTimeMillis();

        Event(String path, String installId, String eventId, String type, Map<String, String> agent) {
            this.path = path;
            this.installId = installId;
            this.eventId = eventId;
            this.type = type;
            this.agent = agent;
        }
    }

    /** The one StandIns.startAll() starts. */
    public static final EventTrackingServer INSTANCE = new EventTrackingServer();

    private final List<Event> events = new ArrayList<>();

    /** The events received so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String path, String query, byte[] body) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        Map<String, String> params = LicenceServer.parseQuery(query);
        String installId = params.get("InstUID");
        String eventId = params.get("_ei");
        String type = params.get("_et");
        if (installId == null || installId.isEmpty() || eventId == null || eventId.isEmpty()
                || !("install".equals(type) || "active".equals(type))) {
            reply(exchange, 400, "text/plain", "Bad event");
            return;
        }
        synchronized (events) {
            events.add(new Event(path, installId, eventId, type, parseAgent(exchange.getRequestHeaders().getFirst("User-Agent"))));
        }
        reply(exchange, 200, "text/plain", "OK");
    }

    private static Map<String, String> parseAgent(String userAgent) {
        Map<String, String> agent = new LinkedHashMap<>();
        if (userAgent == null) return agent;
        for (String pair : userAgent.split(";")) {
            int colon = pair.indexOf(':');
            if (colon > 0) agent.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        return agent;
    }
}
