/*
 * Stand-in for the loyalty-points API (api.enticent.com/Subscriptions.svc, as TritonClient calls it) and
 * for the geocoding API (maps.googleapis.com/maps/api/geocode/json): not the real services.
 * The loyalty calls check the request's token (MD5 of the call's values and the client's salt) and the site
 * id (apps.triton_siteid), and read and write the member table loyalty_members (sign-up adds a member,
 * Credit adds points). Errors come back as <SynchError><messageText>..</messageText></SynchError>.
 * The geocoder knows a few places: a name gives its location, a location gives the nearest place's ZIP.
 */
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoyaltyStandIn {
    static final String SALT = "TRITON_TOKEN_SALT";
    static final String SITE_NAME = "WWWL", POINTS_TITLE = "points", LOGIN_DOMAIN = "rewards.example";
    /** name, latitude, longitude, ZIP */
    static final String[][] PLACES = {
        {"Springfield, Illinois", "39.7990", "-89.6440", "62701"},
        {"Chicago, Illinois", "41.8781", "-87.6298", "60602"},
        {"Madison, Wisconsin", "43.0731", "-89.4012", "53703"}};

    public static void register() {
        StandInServer.route("api.enticent.com", "*", LoyaltyStandIn::api);
        StandInServer.route("maps.googleapis.com", "/maps/api/geocode/json", LoyaltyStandIn::geocode);
    }

    static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    static void api(HttpExchange ex, Map<String, String> q) throws Exception {
        // /Subscriptions.svc/<Call>/<path values...>; query values are in q
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/Subscriptions\\.svc/", "").split("/");
        String reply;
        try (Connection db = DriverManager.getConnection(StandInServer.DB_URL)) {
            switch (p[0]) {
                case "GetStationInfo":
                    check(p[3], p[1]);
                    site(db, p[1]);
                    reply = xml("StationInfo", "siteName", SITE_NAME, "usePointsUrl", "http://" + LOGIN_DOMAIN + "/rewards",
                        "PointsTitle", POINTS_TITLE, "LoginDomain", LOGIN_DOMAIN, "AppProfileName", "Standard");
                    break;
                case "VerifyMemberCredentials":
                    check(q.get("token"), q.get("username") + q.get("pw") + q.get("siteID"));
                    reply = verify(db, q.get("siteID"), q.get("username"), q.get("pw"));
                    break;
                case "RecoverCredentials":
                    check(q.get("token"), q.get("email") + q.get("siteID"));
                    memberByEmail(db, q.get("siteID"), q.get("email"));
                    System.out.println("loyalty stand-in: password reminder sent to " + q.get("email"));
                    reply = xml("RecoverCredentialsResult", "messageText", "A reminder was sent to " + q.get("email") + ".");
                    break;
                case "LookUpSocialAccount":
                    check(q.get("token"), q.get("siteID") + q.get("socialProviderID") + q.get("socialID") + q.get("email"));
                    reply = xml("LookUpSocialAccountResult", "MemberID", lookUpSocial(db, q.get("siteID"), q.get("socialID")));
                    break;
                case "GetMemberInfo":
                    check(p[4], p[1] + p[2]);
                    reply = xml("MemberInfo", "TotalPoints", points(db, p[2], p[1]));
                    break;
                case "GetSFLoginAuthToken":
                    check(p[4], p[1] + p[2] + p[3] + p[5]);
                    points(db, p[1], p[2]);
                    reply = xml("AuthTokenResult", "Status", "SUCCESS", "Message", LOGIN_DOMAIN + "|" + md5(p[2] + p[5] + SALT),
                        "StatusCode", "0");
                    break;
                case "Credit":
                    // Credit/<member>/<code>/<partner>/<token>/<points>/<0>/<site>/<timestamp>
                    check(p[4], p[1] + p[2] + p[5] + p[6] + p[7] + p[8]);
                    reply = xml("CreditResult", "totalpoints", credit(db, p[7], p[2], p[1], Integer.parseInt(p[5])));
                    break;
                case "CreateUpdateMember":
                    reply = createMember(db, ex.getRequestBody().readAllBytes());
                    break;
                default:
                    throw new Fault("Unknown call " + p[0] + ".");
            }
        } catch (Fault fault) {
            reply = xml("SynchError", "messageText", fault.getMessage());
        }
        StandInServer.send(ex, 200, "application/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    static String verify(Connection db, String site, String email, String password) throws Exception {
        try (PreparedStatement st = db.prepareStatement("SELECT member_id, total_points, password_hash = SHA2(?, 256)"
                + " FROM loyalty_members WHERE site_id = ? AND email = ?")) {
            st.setString(1, password);
            st.setString(2, site);
            st.setString(3, email);
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(3)) {
                    throw new Fault("Invalid e-mail address or password.");
                }
                return xml("VerifyMemberCredentialsResult", "memberID", rs.getString(1), "TotalPoints", rs.getString(2));
            }
        }
    }

    static String memberByEmail(Connection db, String site, String email) throws Exception {
        String id = one(db, "SELECT member_id FROM loyalty_members WHERE site_id = ? AND email = ?", site, email);
        if (id == null) {
            throw new Fault("No member has the e-mail address " + email + ".");
        }
        return id;
    }

    static String lookUpSocial(Connection db, String site, String socialId) throws Exception {
        site(db, site);
        String id = one(db, "SELECT member_id FROM loyalty_members WHERE site_id = ? AND social_id = ?", site, socialId);
        return id == null ? "" : id;
    }

    static String points(Connection db, String site, String memberId) throws Exception {
        String total = one(db, "SELECT total_points FROM loyalty_members WHERE site_id = ? AND member_id = ?", site, memberId);
        if (total == null) {
            throw new Fault("No member " + memberId + ".");
        }
        return total;
    }

    static String credit(Connection db, String site, String code, String memberId, int add) throws Exception {
        if (!code.equals(site(db, site))) {
            throw new Fault("Unknown code " + code + ".");
        }
        try (PreparedStatement st = db.prepareStatement(
                "UPDATE loyalty_members SET total_points = total_points + ? WHERE site_id = ? AND member_id = ?")) {
            st.setInt(1, add);
            st.setString(2, site);
            st.setString(3, memberId);
            st.executeUpdate();
        }
        return points(db, site, memberId);
    }

    static String createMember(Connection db, byte[] body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
        String site = text(doc, "SiteID"), email = text(doc, "Email"), password = text(doc, "Password"),
            zip = text(doc, "Zip"), social = text(doc, "socialID");
        check(text(doc, "token"), site + text(doc, "UserName") + email + password + text(doc, "timestamp"));
        site(db, site);
        if (!zip.matches("\\d{5}")) {
            return xml("CreateUpdateMemberResult", "Status", "FAILURE", "MemberID", "0", "Message", "The ZIP code " + zip + " is not valid.", "StatusCode", "2");
        }
        if (one(db, "SELECT member_id FROM loyalty_members WHERE site_id = ? AND email = ?", site, email) != null) {
            return xml("CreateUpdateMemberResult", "Status", "FAILURE", "MemberID", "0", "Message", "A member already has the e-mail address " + email + ".", "StatusCode", "1");
        }
        try (PreparedStatement st = db.prepareStatement("INSERT INTO loyalty_members (site_id, email, password_hash,"
                + " gender, zip, dob, mailings, social_id) VALUES (?, ?, SHA2(?, 256), ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, site);
            st.setString(2, email);
            st.setString(3, password);
            st.setString(4, text(doc, "Gender"));
            st.setString(5, zip);
            st.setDate(6, java.sql.Date.valueOf(text(doc, "DOB")));
            st.setString(7, text(doc, "DefaultSubscriptions"));
            st.setString(8, social.isEmpty() ? null : social);
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                return xml("CreateUpdateMemberResult", "Status", "SUCCESS", "MemberID", keys.getString(1), "Message", "", "StatusCode", "0");
            }
        }
    }

    /** The site's partner code; a Fault for a site id that no app has. */
    static String site(Connection db, String site) throws Exception {
        String code = one(db, "SELECT triton_code FROM apps WHERE triton_siteid = ? AND triton_siteid <> ''", site);
        if (code == null) {
            throw new Fault("Unknown site " + site + ".");
        }
        return code;
    }

    static String one(Connection db, String sql, String... values) throws Exception {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static void check(String token, String data) throws Fault {
        if (token == null || !token.equals(md5(data + SALT))) {
            throw new Fault("Invalid token.");
        }
    }

    static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    /** <root><name>value</name>...</root> with no white space between elements (the client keeps appending text to the last element). */
    static String xml(String root, String... nameValues) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">");
        for (int i = 0; i < nameValues.length; i += 2) {
            xml.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
                .append("</").append(nameValues[i]).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }

    /** geocode/json?address=<place name> or ?latlng=<lat>,<lng>: the place's location, or the nearest place's ZIP. */
    static void geocode(HttpExchange ex, Map<String, String> q) throws Exception {
        String result = null;
        if (q.containsKey("address")) {
            for (String[] place : PLACES) {
                // Only the three PLACES are known, and a name must equal one exactly apart from
                // case and outer spaces, whereas Google's geocoder matches free-form addresses
                // anywhere; a hit here carries only formatted_address and geometry, without the
                // address_components that Google's results also hold.
                if (place[0].equalsIgnoreCase(q.get("address").trim())) {
                    result = "{\"formatted_address\":\"" + place[0] + "\",\"geometry\":{\"location\":{\"lat\":" + place[1]
                        + ",\"lng\":" + place[2] + "}}}";
                }
            }
        } else if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            // A reverse lookup gives at most one result, the nearest of the three PLACES by plain
            // distance in degrees and only within 0.5 degrees; it has locality and postal_code
            // components but no geometry, unlike Google's results, which carry geometry too.
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), best = 0.5;
            for (String[] place : PLACES) {
                double d = Math.hypot(lat - Double.parseDouble(place[1]), lng - Double.parseDouble(place[2]));
                if (d < best) {
                    best = d;
                    result = "{\"formatted_address\":\"" + place[0] + " " + place[3] + "\",\"address_components\":[{\"long_name\":\""
                        + place[0] + "\",\"short_name\":\"" + place[0] + "\",\"types\":[\"locality\"]},{\"long_name\":\"" + place[3]
                        + "\",\"short_name\":\"" + place[3] + "\",\"types\":[\"postal_code\"]}]}";
                }
            }
        }
        // A request with neither address nor latlng also gets ZERO_RESULTS here, where Google
        // answers INVALID_REQUEST.
        String json = result == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}" : "{\"results\":[" + result + "],\"status\":\"OK\"}";
        StandInServer.send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
