import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder art: one solid rounded square per name with the name as its word, written
 * as a PNG into the given folder. Colours tell kinds and states apart: disabled icons (_dis) grey,
 * digits dark, tool and menu icons blue, filled states (_fill, _sel) orange, the rest teal; text is
 * white or black for contrast.
 * Run: java build/Placeholders.java OUTPUT_DIR SIZE_PX NAME...
 */
public class Placeholders {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int size = Integer.parseInt(args[1]);
        dir.mkdirs();
        for (int i = 2; i < args.length; i++) {
            String name = args[i];
            Color bg = new Color(0x00796B);
            Color fg = Color.WHITE;
            // The first matching rule wins, so a disabled icon stays grey even when its name also
            // starts with "icon" or ends in _fill.
            if (name.endsWith("_dis")) { bg = new Color(0xCFD8DC); fg = Color.BLACK; }
            else if (name.matches("(base)?n\\d")) bg = new Color(0x37474F);
            else if (name.startsWith("icon")) bg = new Color(0x1565C0);
            else if (name.endsWith("_fill") || name.endsWith("_sel")) { bg = new Color(0xFFB300); fg = Color.BLACK; }
            // Drops an "icon_" or "icons_" prefix and reduces n3 or basen3 to the digit alone; for
            // example "icons_undo" gives "undo" and "basen7" gives "7".
            String word = name.replaceFirst("^icons?_", "").replaceFirst("^(base)?n(\\d)$", "$2");
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(bg);
            // The corner arcs are a quarter of the side, so a 96 px square has 24 px arcs.
            g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
            float fontSize = size / 2.5f;
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.round(fontSize));
            FontMetrics fm = g.getFontMetrics(font);
            // Shrinks one point at a time until the word fits 90% of the side, stopping at 6 pt.
            // For example, size 100 starts at 40 pt and must fit within 90 px.
            while (fm.stringWidth(word) > size * 0.9 && fontSize > 6) {
                fontSize -= 1;
                font = font.deriveFont(fontSize);
                fm = g.getFontMetrics(font);
            }
            g.setFont(font);
            g.setColor(fg);
            // The line box (height) is centred, so the baseline sits one ascent below its top.
            g.drawString(word, (size - fm.stringWidth(word)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
            ImageIO.write(img, "png", new File(dir, name + ".png"));
        }
    }
}
