/*
 * Stand-in for the journal store's SOAP server and the files it links to, which can't be had here:
 * a small HTTP server on a loopback port with its state in memory and its catalogue read from
 * catalogue.tsv. Purchases are a billing stand-in: its payment page always answers unpaid, and
 * only a test's own call to markBought buys an issue. See README.md.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KioskServer {
    /** The host that the app's Api.ApiService.URL names; the JVM's HTTP proxy setting brings it here. */
    public static final String SITE = "http://api.press-kiosk.example";
    private static final String SERVICE = "/service/open3v.php";
    private static final int PAGE_WIDTH = 600, PAGE_HEIGHT = 800, TILES_ACROSS = 2, TILES_DOWN = 2;
    private static final Color[] COLOURS = {new Color(0x1E3A5F), new Color(0xB3261E), new Color(0x2E7D32),
            new Color(0x6A1B9A), new Color(0xC77C00)};

    private final HttpServer http;
    private final List<String[]> categories = new ArrayList<String[]>();
    private final Map<Integer, Journal> journals = new LinkedHashMap<Integer, Journal>();
    /** login to {login, email, password} */
    private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();
    /** session id to the signed-in login, "" when nobody is */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, Set<Integer>> purchases = new ConcurrentHashMap<String, Set<Integer>>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    private volatile boolean filesAvailable = true;

    private static class Journal {
        int id, alid, pages, category;
        String title, number, price, format, description;

        boolean free() {
            return Float.parseFloat(price) == 0;
        }
    }

    private static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    /**
     * Starts on a free loopback port and points the JVM's plain-HTTP proxy at it.
     */
    public static KioskServer start() throws IOException {
        KioskServer server = new KioskServer();
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        return server;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The billing stand-in never sells: only a test's own call buys an issue for a user. */
    public void markBought(String login, int jid) {
        Set<Integer> bought = purchases.get(login);
        if (bought == null) {
            bought = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
            purchases.put(login, bought);
        }
        bought.add(jid);
    }

    /** While false, the issue files (PDFs, tiles, page pictures) answer 404 as if missing. */
    public void setFilesAvailable(boolean available) {
        filesAvailable = available;
    }

    /** How many times a path with its query (or a SOAP operation, as "soap:name") was asked for. */
    public int requests(String key) {
        Integer n = requests.get(key);
        return n == null ? 0 : n;
    }

    private KioskServer() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                KioskServer.class.getResourceAsStream("catalogue.tsv"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\t");
            if ("category".equals(f[0])) {
                categories.add(f);
            } else if ("user".equals(f[0])) {
                users.put(f[1], new String[]{f[1], f[2], f[3]});
            } else if ("journal".equals(f[0])) {
                Journal j = new Journal();
                j.id = Integer.parseInt(f[1]);
                j.alid = Integer.parseInt(f[2]);
                j.title = f[3];
                j.number = f[4];
                j.price = f[5];
                j.format = f[6];
                j.pages = Integer.parseInt(f[7]);
                j.category = Integer.parseInt(f[8]);
                j.description = f.length > 9 ? f[9] : "";
                journals.put(j.id, j);
            }
        }
        in.close();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (SERVICE.equals(path) && "POST".equals(exchange.getRequestMethod())) {
            soap(exchange);
            return;
        }
        count(rawQuery == null ? path : path + "?" + rawQuery);
        int id = path.startsWith("/logo/") || path.startsWith("/pdf/") ? Integer.parseInt(path.replaceAll("\\D", ""))
                : q.containsKey("jid") ? Integer.parseInt(q.get("jid")) : 0;
        Journal j = journals.get(id);
        boolean issueFile = path.equals("/tile") || path.equals("/page") || path.startsWith("/pdf/");
        if (path.equals("/contacts.html")) {
            send(exchange, 200, "text/html; charset=utf-8", html("Контакты",
                    "<p>Служба поддержки киоска журналов</p><p>Почта: support@press-kiosk.example</p>"
                            + "<p>Телефон: +380 44 000 00 00</p>"));
        } else if (path.equals("/pay") && j != null) {
            send(exchange, 200, "text/html; charset=utf-8", html("Оплата",
                    "<p>Журнал «" + j.title + " " + j.number + "», " + j.price + " ₴</p>"
                            + "<p>Оплата не проведена: платёжный сервис здесь не работает.</p>"));
        } else if (j == null || (issueFile && !filesAvailable)) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else if (path.startsWith("/logo/")) {
            send(exchange, 200, "image/png", image(cover(j), "png"));
        } else if (path.startsWith("/pdf/") && "pdf".equals(j.format)) {
            send(exchange, 200, "application/pdf", pdf(j));
        } else if (path.equals("/tile")) {
            int i = Integer.parseInt(q.get("i"));
            int w = PAGE_WIDTH / TILES_ACROSS, h = PAGE_HEIGHT / TILES_DOWN;
            BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tile.createGraphics();
            g.drawImage(page(j, Integer.parseInt(q.get("page"))), -(i % TILES_ACROSS) * w, -(i / TILES_ACROSS) * h, null);
            g.dispose();
            send(exchange, 200, "image/png", image(tile, "png"));
        } else if (path.equals("/page")) {
            // The page's logo, or with HEI (as DownloadPages asks for the sample) the whole page at
            // that height, no taller than the page.
            boolean sample = q.containsKey("HEI");
            int height = sample ? Math.min(PAGE_HEIGHT, Integer.parseInt(q.get("HEI"))) : 160;
            BufferedImage picture = scaled(page(j, Integer.parseInt(q.get("page"))), height * PAGE_WIDTH / PAGE_HEIGHT, height);
            send(exchange, 200, sample ? "image/jpeg" : "image/png", image(picture, sample ? "jpg" : "png"));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    private void count(String key) {
        synchronized (requests) {
            requests.put(key, requests(key) + 1);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] html(String title, String body) throws IOException {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes("UTF-8");
    }

    // ---- SOAP ----

    private void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
        Element call = firstElement(firstElement(envelope));
        Map<String, String> p = new HashMap<String, String>();
        for (Element e = firstElement(call); e != null; e = nextElement(e)) {
            p.put(e.getLocalName(), e.getTextContent());
        }
        String operation = call.getLocalName();
        count("soap:" + operation);
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:enc=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:tns=\"" + SITE + SERVICE + "\"><env:Body>";
        String tail = "</env:Body></env:Envelope>";
        try {
            String answer = answer(operation, p);
            send(exchange, 200, "application/soap+xml; charset=utf-8", (head + "<tns:" + operation + "Response>" + answer
                    + "</tns:" + operation + "Response>" + tail).getBytes("UTF-8"));
        } catch (Fault fault) {
            send(exchange, 500, "application/soap+xml; charset=utf-8", (head + "<env:Fault><env:Code><env:Value>env:Sender"
                    + "</env:Value></env:Code><env:Reason><env:Text xml:lang=\"ru\">" + escape(fault.getMessage())
                    + "</env:Text></env:Reason></env:Fault>" + tail).getBytes("UTF-8"));
        }
    }

    private String answer(String operation, Map<String, String> p) throws Fault {
        String session = p.containsKey("session_id") ? p.get("session_id") : "";
        String login = sessions.containsKey(session) ? sessions.get(session) : "";
        StringBuilder items = new StringBuilder();
        if ("startSession".equals(operation)) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, "");
            return leaf("session_id", id);
        } else if ("refreshSession".equals(operation)) {
            return leaf("bResault", String.valueOf(sessions.containsKey(session)));
        } else if ("isUserAuthorized".equals(operation)) {
            return leaf("bResault", String.valueOf(login.length() > 0));
        } else if ("doAuthorize".equals(operation)) {
            for (String[] user : users.values()) {
                if ((user[0].equals(p.get("sLogin")) || user[1].equals(p.get("sLogin"))) && user[2].equals(p.get("sPassword"))) {
                    sessions.put(session, user[0]);
                    return leaf("bResault", "true");
                }
            }
            return leaf("bResault", "false");
        } else if ("doRegistration".equals(operation)) {
            return leaf("bResault", String.valueOf(register(p.get("sLogin"), p.get("sEmail"), p.get("sPassword"),
                    p.get("sPasswordConfirm"))));
        } else if ("doLogout".equals(operation)) {
            if (sessions.containsKey(session)) {
                sessions.put(session, "");
            }
            return leaf("bResault", "true");
        } else if ("findJournal".equals(operation)) {
            Journal j = journal(p.get("iId"));
            return "<journal>" + journalFields(j) + integer("alid", j.alid)
                    // The store sends the description's markup entity-escaped, as Journal's two passes expect.
                    + leaf("detailed_description", escape(j.description))
                    + leaf("magiclink", SITE + "/pay?jid=" + j.id + "&session=" + session) + "</journal>";
        } else if ("getPurchasedJournalsList".equals(operation)) {
            for (Journal j : journals.values()) {
                if (bought(login, j.id)) {
                    items.append(item(journalFields(j)));
                }
            }
            return array("journalList", items);
        } else if ("getPurchasedJournalPdf".equals(operation) || "getPurchasedJournalPages".equals(operation)) {
            Journal j = journal(p.get("jid"));
            if (!j.free() && !bought(login, j.id)) {
                throw new Fault("Журнал не оплачен");
            }
            if (operation.endsWith("Pdf") != "pdf".equals(j.format)) {
                throw new Fault("Журнал выходит в другом формате");
            }
            if ("pdf".equals(j.format)) {
                return "<pdfInfo>" + leaf("file", SITE + "/pdf/" + j.id + ".pdf") + "</pdfInfo>";
            }
            for (int page = 1; page <= j.pages; page++) {
                items.append(item(leaf("mosaic", SITE + "/tile?jid=" + j.id + "&page=" + page + "&i=")
                        + leaf("countw", String.valueOf(TILES_ACROSS)) + leaf("counth", String.valueOf(TILES_DOWN))
                        + leaf("title", "Страница " + page) + leaf("width", String.valueOf(PAGE_WIDTH))
                        + leaf("height", String.valueOf(PAGE_HEIGHT))
                        + leaf("logo", SITE + "/page?jid=" + j.id + "&page=" + page + "&JTL=0")));
            }
            return array("pdfInfo", items);
        } else if ("getAllLatestUniqueJournalList".equals(operation)) {
            Map<Integer, Journal> latest = new LinkedHashMap<Integer, Journal>();
            for (Journal j : journals.values()) {
                if (!latest.containsKey(j.alid) || latest.get(j.alid).id < j.id) {
                    latest.put(j.alid, j);
                }
            }
            for (Journal j : latest.values()) {
                items.append(item(journalFields(j)));
            }
            return array("journalList", items);
        } else if ("getCategoryList".equals(operation) || "getSubCategoryList".equals(operation)) {
            String parent = p.containsKey("iCategoryId") ? p.get("iCategoryId") : "0";
            for (String[] c : categories) {
                if (c[2].equals(parent)) {
                    items.append(item(integer("id", Integer.parseInt(c[1])) + leaf("name", c[3])));
                }
            }
            return array("journalsCategoryList", items);
        } else if ("getJournalListFromCategory".equals(operation)) {
            int id = Integer.parseInt(p.get("iCategoryId"));
            for (Journal j : journals.values()) {
                if (id == -1 ? j.free() : j.category == id || parentOf(j.category) == id) {
                    items.append(item(journalFields(j)));
                }
            }
            return array("journalList", items);
        } else if ("getJournalListFromArchive".equals(operation)) {
            List<Journal> issues = new ArrayList<Journal>(journals.values());
            Collections.reverse(issues);
            for (Journal j : issues) {
                if (String.valueOf(j.alid).equals(p.get("alid"))) {
                    items.append(item(journalFields(j)));
                }
            }
            return array("journalList", items);
        } else if ("getContactLink".equals(operation)) {
            return leaf("link", SITE + "/contacts.html");
        }
        throw new Fault("Неизвестная операция " + operation);
    }

    /**
     * A new account needs a free login and e-mail address, an address that looks like one, and two
     * equal passwords.
     */
    private boolean register(String login, String email, String password, String confirm) {
        if (login == null || login.length() == 0 || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || password == null || password.length() == 0 || !password.equals(confirm) || users.containsKey(login)) {
            return false;
        }
        for (String[] user : users.values()) {
            if (user[1].equalsIgnoreCase(email)) {
                return false;
            }
        }
        users.put(login, new String[]{login, email, password});
        return true;
    }

    private boolean bought(String login, int jid) {
        Set<Integer> bought = purchases.get(login);
        return login.length() > 0 && bought != null && bought.contains(jid);
    }

    private Journal journal(String id) throws Fault {
        Journal j = id == null || !id.matches("-?\\d+") ? null : journals.get(Integer.parseInt(id));
        if (j == null) {
            throw new Fault("Журнал не найден");
        }
        return j;
    }

    private int parentOf(int category) {
        for (String[] c : categories) {
            if (Integer.parseInt(c[1]) == category) {
                return Integer.parseInt(c[2]);
            }
        }
        return 0;
    }

    private static String journalFields(Journal j) {
        return integer("id", j.id) + leaf("name", j.title + " " + j.number) + leaf("onlyname", j.title)
                + leaf("logo", SITE + "/logo/" + j.id + ".png") + leaf("price", j.price) + leaf("format", j.format);
    }

    private static String leaf(String name, String value) {
        return "<" + name + " xsi:type=\"xsd:string\">" + escape(value) + "</" + name + ">";
    }

    private static String integer(String name, int value) {
        return "<" + name + " xsi:type=\"xsd:int\">" + value + "</" + name + ">";
    }

    private static String item(String fields) {
        return "<item>" + fields + "</item>";
    }

    private static String array(String name, CharSequence items) {
        return "<" + name + " xsi:type=\"enc:Array\">" + items + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstElement(Element parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element nextElement(Element element) {
        Node n = element.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    // ---- Pictures: plain shapes in the title's colour ----

    private static Color colour(Journal j) {
        return COLOURS[j.alid % COLOURS.length];
    }

    private static BufferedImage cover(Journal j) {
        BufferedImage cover = new BufferedImage(200, 280, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cover.createGraphics();
        g.setColor(colour(j));
        g.fillRect(0, 0, 200, 280);
        g.setColor(Color.WHITE);
        g.fillRect(20, 20, 160, 48);
        g.fillOval(60, 120, 80, 80);
        g.dispose();
        return cover;
    }

    /** A page: a band in the title's colour, one square per page number, and grey lines of text. */
    private static BufferedImage page(Journal j, int number) {
        BufferedImage page = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
        g.setColor(colour(j));
        g.fillRect(0, 0, PAGE_WIDTH, 90);
        for (int i = 0; i < number; i++) {
            g.fillRect(40 + i * 50, 120, 36, 36);
        }
        g.setColor(Color.LIGHT_GRAY);
        for (int y = 200; y < PAGE_HEIGHT - 40; y += 30) {
            g.fillRect(40, y, PAGE_WIDTH - 80, 12);
        }
        g.dispose();
        return page;
    }

    private static BufferedImage scaled(BufferedImage source, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    private static byte[] image(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The issue as an A5 PDF with one page per catalogue page, drawn like the page pictures. */
    private static byte[] pdf(Journal j) throws IOException {
        PDDocument document = new PDDocument();
        try {
            for (int number = 1; number <= j.pages; number++) {
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                float w = PDRectangle.A5.getWidth(), h = PDRectangle.A5.getHeight();
                PDPageContentStream content = new PDPageContentStream(document, page);
                content.setNonStrokingColor(colour(j));
                content.addRect(0, h - 60, w, 60);
                for (int i = 0; i < number; i++) {
                    content.addRect(24 + i * 34, h - 100, 24, 24);
                }
                content.fill();
                content.setNonStrokingColor(Color.LIGHT_GRAY);
                for (float y = h - 140; y > 30; y -= 22) {
                    content.addRect(24, y, w - 48, 9);
                }
                content.fill();
                content.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } finally {
            document.close();
        }
    }
}
