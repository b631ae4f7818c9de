/*
 * Stand-in for the Verve banner ad server that the garrotor ad SDK asks: not the real ad server.
 * http://adserver.example/verve/ad?zone=Z&rid=&c=&ui=&uis= answers one MRAID banner creative for a
 * known zone, in the XML form the SDK's AdResponse reads (<ads><ad><markup><![CDATA[html]]>...), and
 * an empty <ads/> for an unknown zone; without a zone the request is refused (400). The creative
 * names the request id and category it was made for, calls mraid.expand and mraid.resize, and
 * offers /verve/picture.png?w=&h=, a plain PNG of that size drawn here, to mraid.storePicture.
 */
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdStandIn {
    static final String HOST = "adserver.example";
    /** Known zones: zone name to the banner's background colour. */
    static final Map<String, String> ZONES = Map.of("banner", "#1a5fb4", "home", "#c01c28");

    public static void register() {
        StandInServer.route(HOST, "/verve/ad", AdStandIn::ad);
        StandInServer.route(HOST, "/verve/picture.png", AdStandIn::picture);
    }

    static void ad(HttpExchange ex, Map<String, String> params) throws Exception {
        String zone = params.get("zone");
        if (zone == null || zone.isEmpty()) {
            StandInServer.send(ex, 400, "text/plain", "zone required\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String color = ZONES.get(zone);
        String xml = color == null ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads/>"
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads><ad><markup><![CDATA[" + creative(zone, color, params)
                        + "]]></markup></ad></ads>";
        StandInServer.send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static String creative(String zone, String color, Map<String, String> params) {
        String text = "rid " + params.getOrDefault("rid", "") + ", " + params.getOrDefault("c", "") + " page";
        return "<script src=\"mraid.js\"></script>"
                + "<div id=\"ad\" data-zone=\"" + escape(zone) + "\" style=\"width:320px;height:50px;background:" + color
                + ";color:#fff;font:12px sans-serif\">"
                + "<a href=\"#\" onclick=\"mraid.expand();return false\">Station deals</a> "
                + "<a href=\"#\" onclick=\"mraid.setResizeProperties({width:320,height:250,offsetX:0,offsetY:0});"
                + "mraid.resize();return false\">More</a> "
                + "<a href=\"#\" onclick=\"mraid.storePicture('http://" + HOST + "/verve/picture.png?w=320&h=250');"
                + "return false\">Save</a> "
                + "<a href=\"tel:5555550142\">Call</a>"
                + "<small>" + escape(text) + "</small></div>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void picture(HttpExchange ex, Map<String, String> params) throws Exception {
        int w = Integer.parseInt(params.getOrDefault("w", "320"));
        int h = Integer.parseInt(params.getOrDefault("h", "50"));
        if (w < 1 || h < 1 || w > 2000 || h > 2000) {
            StandInServer.send(ex, 400, "text/plain", "bad size\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(ZONES.get("banner")));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StandInServer.send(ex, 200, "image/png", out.toByteArray());
    }
}
