// Stand-in for the license and sign-in server (validate.service.example). Every licence request
// (verify, free mode, ...) is refused, so it confirms no subscription, no free mode and no licence.
// The account actions are a plain sign-in stand-in: "signup" makes an account whose password is
// "pass-" and the address's local part, and "mails" it by printing it; "login" with that password
// gives access and refresh tokens, a wrong one the not-logged-in answer (code 401); "logout" drops
// the token. Register it on a StandInServer for the host "validate.service.example".
package com.renvinia.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LicenseServerStandIn implements StandInServer.Handler {

    public static final String HOST = "validate.service.example";

    /** E-mail address → password of the accounts that sign-up made. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Access token → the account's e-mail address, while logged in. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** The account that holds [accessToken], or null when no one is logged in with it. */
    public String accountForAccessToken(String accessToken) {
        return accessToken == null ? null : sessions.get(accessToken);
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request request) {
        Document query = StandInServer.parseXml(request.queryXml());
        String action = query == null ? "" : text(query, "action");
        switch (action) {
            case "signup": {
                String email = text(query, "email");
                if (email.isEmpty()) {
                    return answer(true, 21, "Please enter an e-mail address.", "");
                }
                if (passwords.containsKey(email)) {
                    return answer(true, 22, "E-mail address is already in use.", "");
                }
                String password = "pass-" + email.replaceFirst("@.*", "");
                passwords.put(email, password);
                System.out.println("== mail to " + email + ": your password is " + password);
                return loggedIn(email);
            }
            case "login": {
                String email = text(query, "username");
                String password = passwords.get(email);
                if (password == null || !password.equals(text(query, "password"))) {
                    return answer(true, 401, "Invalid username or password.", "");
                }
                return loggedIn(email);
            }
            case "logout": {
                String authorization = request.headers.get("authorization");
                if (authorization != null) {
                    sessions.remove(authorization.replaceFirst("^Bearer ", ""));
                }
                return answer(false, 0, "Logged out.", "");
            }
            default:
                // Every answer to a licence request is an error with code 102 ("no valid license"); 401 is
                // not used, since the app would take that for a wrong password.
                return answer(true, 102, "The license server stand-in refuses every request.", "");
        }
    }

    private StandInServer.Response loggedIn(String email) {
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, email);
        return answer(false, 0, "OK", "<accesstoken>" + accessToken + "</accesstoken><refreshtoken>" + UUID.randomUUID() + "</refreshtoken>");
    }

    /** The app's reply form: a response element (iserror 1 or 0, code, message), then the data elements. */
    private static StandInServer.Response answer(boolean isError, int code, String message, String data) {
        return StandInServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<renvinia><response><iserror>" + (isError ? 1 : 0) + "</iserror><code>" + code + "</code>"
                + "<message>" + message + "</message></response>" + data + "</renvinia>");
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
