package standin;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The stand-in server's image recognition: /calc?channel=4, plain JSON both ways, as the app's
 * recognizeImage sends and reads it. Reading handwriting or print is the maker's server's work and
 * no package here does it, so this stand-in only decodes the image it is sent (a data URI in
 * "img") and reads no formula from it: every image it decodes answers fail 1 with a message naming
 * the image's size, a latexTip, and as input an empty box (\square) for the user to fill, which
 * the app puts back into the editor. A request without an image it can decode answers 1003.
 * It sits on /calc as a filter; requests without channel=4 go on to the calculation.
 */
public class OcrEndpoint extends Filter {
    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.contains("channel=4")) {
            chain.doFilter(exchange);
            return;
        }
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(StandInServer.read(exchange));
            StandInServer.instance.lastRequest.put("/calc?channel=4", request);
            reply = recognize(request);
        } catch (Exception e) {
            reply = StandInServer.error(1003, "Bad request");
        }
        StandInServer.write(exchange, reply.toString());
    }

    public static JSONObject recognize(JSONObject request) throws Exception {
        String img = request.getString("img");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(img.substring(img.indexOf(',') + 1))));
        if (image == null) {
            return StandInServer.error(1003, "Not an image");
        }
        return new JSONObject().put("fail", 1)
                .put("msg", "No formula recognised in the " + image.getWidth() + "x" + image.getHeight() + " image")
                .put("latexTip", "Check the formula and type what is missing").put("input", "\\square");
    }

    @Override
    public String description() {
        return "Image recognition on /calc?channel=4";
    }
}
