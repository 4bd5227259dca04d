// Stand-in for the maker's web service, which can't be had here: a loopback HTTP server that
// answers the app's eight calls (WebServices; GET, or POST with form fields) from per-drive state
// built by the requests alone.
package stubs.webservice;

import com.renranor.datalock_resources.webservices.WebServices;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every call gets HTTP 200 and the XML the app parses; a call the state does not allow gets Ok=false
 * and a Message. Codes are "sent" by printing the SMS. The licence purchase (a billing call) is
 * answered unpaid unless test code has put the drive's serial into {@link #paidSerials}.
 */
public final class WebServiceStandIn {

    public static final int DEFAULT_PORT = 8089;

    /** Serials whose licence purchase counts as paid. Only test code fills this. */
    public final Set<String> paidSerials = ConcurrentHashMap.newKeySet();

    /** Each request's path and query, as the server (and its logs) see them. */
    public final List<String> urls = new CopyOnWriteArrayList<>();

    /** When not 0, every call is answered with this HTTP status and changes nothing. Only test code sets it. */
    public volatile int failWith;

    private static final class Drive {
        String recoveryPhone, password; // password recovery: set when enabled
        String twoFaPhone;              // 2FA: set when enabled
        boolean licensed, resetRequired;
    }

    private final int port;
    private final String login, loginPassword;
    private final Map<String, Drive> drives = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastCode;
    private HttpServer server;

    /** Port 8089, with the remote-wipe login and password of the app's resources. */
    public WebServiceStandIn() {
        this(DEFAULT_PORT, "standin-login", "standin-password");
    }

    public WebServiceStandIn(int port, String login, String loginPassword) {
        this.port = port;
        this.login = login;
        this.loginPassword = loginPassword;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The bound port (differs from the constructor's only when that was 0). */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** The drive password kept for password recovery, or null. */
    public synchronized String storedPassword(String serial) {
        return drives.containsKey(serial) ? drives.get(serial).password : null;
    }

    public synchronized boolean resetRequired(String serial) {
        return drives.containsKey(serial) && drives.get(serial).resetRequired;
    }

    /** The last code "sent" by SMS, or null. */
    public String lastCode() {
        return lastCode;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            boolean get = "GET".equals(ex.getRequestMethod()), post = "POST".equals(ex.getRequestMethod());
            urls.add(ex.getRequestURI().toString());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (post) q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            int status = failWith;
            String xml = status != 0 ? "Server error" : get || post ? answer(ex.getRequestURI().getPath().substring(1), q) : null;
            if (xml == null) {
                ex.sendResponseHeaders(get || post ? 404 : 405, -1);
                return;
            }
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status != 0 ? status : 200, body.length);
            ex.getResponseBody().write(body); // closed with the exchange
        }
    }

    /** Splits the raw query on '&' (skipping the empty first parameter of "?&driveInfo=…"). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%' in an unencoded serial or phone number
            return s;
        }
    }

    private synchronized String answer(String endpoint, Map<String, String> q) {
        boolean client = !endpoint.contains("RemoteWipe");
        String root = switch (endpoint) {
            case "EnableRestorePassword", "Enable2FA", "Validate2FA" -> "ConfirmationPasswordAnswer";
            case "RestoreDrivePassword" -> "RestorePasswordAnswer";
            case "ChangeRestoreDrivePassword", "PurchaseRemoteWipeLicense", "SetRemoteWipeDriveReset",
                    "CheckRemoteWipeDriveReset" -> "GeneralAnswer";
            default -> null;
        };
        if (root == null) return null;
        if (client && !WebServices.CLIENTCODE_BT.equals(q.get("clientAppCode")))
            return fail(root, "Unknown client application");
        if (!client && !(login.equals(q.get("login")) && loginPassword.equals(q.get("passwordHash"))))
            return fail(root, "Wrong login or password");
        if (!"2".equals(q.get("security"))) return fail(root, "Unsupported security level");
        String info = q.getOrDefault("driveInfo", "");
        String serial = info.startsWith("UAC_DI_1_0|") ? info.substring(info.indexOf('|') + 1).trim() : "";
        if (serial.isEmpty()) return fail(root, "Missing or malformed driveInfo");
        Drive d = drives.computeIfAbsent(serial, s -> new Drive());
        boolean enable = "true".equalsIgnoreCase(q.get("enabled"));
        String phone = q.getOrDefault("phoneNumber", "");
        String pass = q.getOrDefault("passwordHash", "");
        switch (endpoint) {
            case "EnableRestorePassword":
                if (!enable) { d.recoveryPhone = d.password = null; return ok(root, "Password recovery disabled"); }
                if (!phone.matches("[0-9]{6,15}")) return fail(root, "Invalid phone number");
                if (pass.isEmpty()) return fail(root, "No drive password given");
                d.recoveryPhone = phone;
                d.password = pass;
                return ok(root, "", "ConfirmationCode", sms(phone, q));
            case "Enable2FA":
                if (!enable) { d.twoFaPhone = null; return ok(root, "Two-factor authentication disabled"); }
                if (!phone.matches("[0-9]{6,15}")) return fail(root, "Invalid phone number");
                d.twoFaPhone = phone;
                return ok(root, "", "ConfirmationCode", sms(phone, q));
            case "Validate2FA":
                if (d.twoFaPhone == null) return fail(root, "Two-factor authentication is not enabled for this drive");
                return ok(root, "", "ConfirmationCode", sms(d.twoFaPhone, q));
            case "RestoreDrivePassword":
                if (d.password == null) return fail(root, "Password recovery is not enabled for this drive");
                return ok(root, "", "ConfirmationCode", sms(d.recoveryPhone, q), "Password", d.password);
            case "ChangeRestoreDrivePassword":
                if (d.password == null) return fail(root, "Password recovery is not enabled for this drive");
                if (pass.isEmpty()) return fail(root, "No drive password given");
                d.password = pass;
                return ok(root, "");
            case "PurchaseRemoteWipeLicense":
                if (paidSerials.contains(serial)) { // a fresh licence: no reset pending
                    d.licensed = true;
                    d.resetRequired = false;
                }
                return "<GeneralAnswer><Ok>true</Ok><IsLicenseValid>" + d.licensed + "</IsLicenseValid><Message>"
                        + (d.licensed ? "Remote wipe licence active" : "Payment required: no payment was made for this drive")
                        + "</Message></GeneralAnswer>";
            case "SetRemoteWipeDriveReset":
                if (!d.licensed) return fail(root, "Remote wipe is not licensed for this drive");
                String reset = q.getOrDefault("Reset", "");
                if (!reset.equalsIgnoreCase("true") && !reset.equalsIgnoreCase("false"))
                    return fail(root, "Reset must be true or false");
                d.resetRequired = reset.equalsIgnoreCase("true");
                return ok(root, "");
            default: // CheckRemoteWipeDriveReset
                if (!d.licensed) return fail(root, "Remote wipe is not licensed for this drive");
                return "<GeneralAnswer><Ok>true</Ok><ResetRequired>" + d.resetRequired + "</ResetRequired><Message/></GeneralAnswer>";
        }
    }

    /** A fresh 6-digit code, "sent" to the phone by printing the SMS. */
    private String sms(String phone, Map<String, String> q) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        lastCode = code;
        System.out.println("[web service stand-in] SMS to +" + phone + ": " + q.getOrDefault("smsMessageText", "") + code);
        return code;
    }

    private static String fail(String root, String message) {
        return "<" + root + "><Ok>false</Ok><Message>" + esc(message) + "</Message></" + root + ">";
    }

    /** Ok=true, the Message, then name/value pairs as elements. */
    private static String ok(String root, String message, String... fields) {
        StringBuilder sb = new StringBuilder("<" + root + "><Ok>true</Ok>")
                .append(message.isEmpty() ? "<Message/>" : "<Message>" + esc(message) + "</Message>");
        for (int i = 0; i < fields.length; i += 2)
            sb.append('<').append(fields[i]).append('>').append(esc(fields[i + 1])).append("</").append(fields[i]).append('>');
        return sb.append("</").append(root).append('>').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
