/*
 * Stand-in for the pre-roll ad servers: not the real Triton RunSpot (VAST), Abacast or pre-roll feed servers.
 * Each looks the asked station up in a small ad table and answers in the form the app parses: the ad's media
 * file (a generated MP3, StreamStandIn.mp3), its companion page and its impression link, or an answer with no
 * ad when the station has none.
 * - runspot4.tritondigital.com/RunSpotV4.svc/GetVastAd?StationID=   VAST 2 (Impression, MediaFile bitrate 64,
 *   300x250 Companion with IFrameResource); /RunSpotV4.svc/Impression?ad=&time= counts an impression.
 * - api.clarity.abacast.com/gateway/getmedia.php?sc=&f=xml           <media> with mediaUrl and bannerHref.
 * - ads.example/preroll/<station>.xml                                 the simple pre-roll feed: <preroll><link>.
 * On each host, /media/<ad>.mp3 is the ad's audio and /companion/<ad>.html its companion page.
 */
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PreRollStandIn {
    static final String VAST_HOST = "runspot4.tritondigital.com";
    static final String ABACAST_HOST = "api.clarity.abacast.com";
    static final String SIMPLE_HOST = "ads.example";
    static final int AD_SECONDS = 2;

    /** The ad table: server, station (or code), ad name. A station not listed has no ad. */
    static final String[][] ADS = {
        {VAST_HOST, "1001", "spring-sale"},
        {ABACAST_HOST, "wwwl", "car-wash"},
        {SIMPLE_HOST, "live", "station-promo"},
    };

    /**
     * Every ad plays the same silent frames, about two seconds long (76 frames of 1152 samples at
     * 44.1 kHz); a real ad server sends each ad's own recording.
     */
    static final byte[] AD_AUDIO = StreamStandIn.mp3(AD_SECONDS);

    public static void register() {
        StandInServer.route(VAST_HOST, "/RunSpotV4.svc/GetVastAd", PreRollStandIn::vast);
        StandInServer.route(ABACAST_HOST, "/gateway/getmedia.php", PreRollStandIn::abacast);
        for (String host : new String[] {VAST_HOST, ABACAST_HOST, SIMPLE_HOST}) {
            StandInServer.route(host, "*", PreRollStandIn::files);
        }
    }

    static String ad(String host, String station) {
        for (String[] ad : ADS) {
            if (ad[0].equals(host) && ad[1].equals(station)) {
                return ad[2];
            }
        }
        return null;
    }

    static void vast(HttpExchange ex, Map<String, String> params) throws Exception {
        String ad = ad(VAST_HOST, params.get("StationID"));
        String base = "http://" + VAST_HOST;
        String xml = ad == null ? "<VAST version=\"2.0\"/>" : "<VAST version=\"2.0\"><Ad id=\"" + ad + "\"><InLine>"
                + "<AdSystem>RunSpot</AdSystem><AdTitle>" + ad + "</AdTitle>"
                + "<Impression id=\"ImpressionConfirmationURL\"><![CDATA[" + base + "/RunSpotV4.svc/Impression?ad=" + ad + "&time=]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:0" + AD_SECONDS + "</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"audio/mpeg\" bitrate=\"64\">" + base + "/media/" + ad + ".mp3</MediaFile>"
                + "</MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<IFrameResource>" + base + "/companion/" + ad + ".html</IFrameResource></Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
        send(ex, xml);
    }

    static void abacast(HttpExchange ex, Map<String, String> params) throws Exception {
        String ad = ad(ABACAST_HOST, params.get("sc"));
        String base = "http://" + ABACAST_HOST;
        send(ex, ad == null ? "<media/>" : "<media><mediaUrl>" + base + "/media/" + ad + ".mp3</mediaUrl>"
                + "<bannerHref>" + base + "/companion/" + ad + ".html</bannerHref></media>");
    }

    /** /preroll/<station>.xml (simple feed), /media/<ad>.mp3, /companion/<ad>.html and the impression count. */
    static void files(HttpExchange ex, Map<String, String> params) throws Exception {
        String host = StandInServer.host(ex);
        String[] parts = ex.getRequestURI().getPath().split("/");
        String name = parts.length == 3 ? parts[2].replaceFirst("\\.\\w+$", "") : "";
        if (host.equals(SIMPLE_HOST) && parts.length == 3 && parts[1].equals("preroll")) {
            String ad = ad(SIMPLE_HOST, name);
            send(ex, ad == null ? "<preroll/>" : "<preroll><link>http://" + SIMPLE_HOST + "/media/" + ad + ".mp3</link></preroll>");
        } else if (parts.length == 3 && parts[1].equals("media") && isAd(host, name)) {
            StandInServer.send(ex, 200, "audio/mpeg", AD_AUDIO);
        } else if (parts.length == 3 && parts[1].equals("companion") && isAd(host, name)) {
            StandInServer.send(ex, 200, "text/html; charset=UTF-8",
                    ("<html><body><a href=\"http://" + host + "/\">" + name + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (ex.getRequestURI().getPath().equals("/RunSpotV4.svc/Impression") && isAd(host, params.get("ad"))) {
            System.out.println("IMPRESSION " + params.get("ad") + " at " + params.get("time"));
            send(ex, "<Impression ad=\"" + params.get("ad") + "\" recorded=\"true\"/>");
        } else {
            StandInServer.send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean isAd(String host, String name) {
        for (String[] ad : ADS) {
            if (ad[0].equals(host) && ad[2].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static void send(HttpExchange ex, String xml) throws Exception {
        StandInServer.send(ex, 200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
