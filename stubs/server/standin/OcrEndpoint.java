package standin;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The stand-in server's image recognition: /calc?channel=4, plain JSON both ways, as the app's
 * recognizeImage sends and reads it. It decodes the image it is sent (a data URI in "img") and has
 * Debian's tesseract (tesseract-ocr, tesseract-ocr-eng) read it as one line of print (--psm 7). What
 * it reads is calculated as /calc calculates a line (CalcEndpoint.calc), and a line that calculates
 * answers that reply. One that does not is a failed recognition carrying the read text: fail 1, a
 * latexTip and the text as the top-level input, which the app puts into the editor to be mended.
 * Made to read one line, tesseract names something even in an empty picture, with
 * confidence 0; only words it has some confidence in count. Where it reads none, the answer is
 * fail 1 with a message naming the image's size, a latexTip, and as input an empty box (\square)
 * for the user to fill, which the app puts back into the editor. A request without an image it
 * can decode answers 1003.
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
        String text = read(image);
        if (!text.isEmpty()) {
            JSONObject reply = CalcEndpoint.calc(new JSONObject().put("latex", new JSONArray().put(text)));
            return reply.getInt("fail") == 0 ? reply
                    : reply.put("latexTip", "Check the formula and mend what was misread").put("input", text);
        }
        return new JSONObject().put("fail", 1)
                .put("msg", "No formula recognised in the " + image.getWidth() + "x" + image.getHeight() + " image")
                .put("latexTip", "Check the formula and type what is missing").put("input", "\\square");
    }

    /** The words tesseract reads in the image as one line, with a confidence above 0. */
    public static String read(BufferedImage image) throws Exception {
        File file = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(image, "png", file);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout", "--psm", "7", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            StringBuilder text = new StringBuilder();
            for (String line : tsv.split("\n")) {
                // level, page, block, paragraph, line, word, left, top, width, height, conf, text
                String[] f = line.split("\t");
                if (f.length == 12 && f[0].equals("5") && Float.parseFloat(f[10]) > 0 && !f[11].isBlank()) {
                    text.append(text.length() > 0 ? " " : "").append(f[11].trim());
                }
            }
            return text.toString();
        } finally {
            file.delete();
        }
    }

    @Override
    public String description() {
        return "Image recognition on /calc?channel=4";
    }
}
