/*
 * Evaluates lines in order, dropping a trailing "=", and stops at the first that fails, answering
 * with that line alone. The LaTeX reader is a small recursive descent over one string with a
 * shared position. sequence reads up to a closing character, command handles a backslash name, and
 * group reads one braced or single-character argument.
 */
package standin;

import net.objecthunter.exp4j.ExpressionBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's calculation: each LaTeX line of the request is plain arithmetic (digits,
 * + - \times \cdot \div, \frac, \sqrt, powers, parentheses, \pi), turned into an expression and
 * evaluated with exp4j. The reply has the shape the app's handleCalcResponse reads: fail 0 with a
 * result block per line, or fail 1 with a message where a line cannot be evaluated.
 */
public class CalcEndpoint {
    public static JSONObject calc(JSONObject request) throws Exception {
        JSONArray latex = request.getJSONArray("latex");
        JSONArray result = new JSONArray();
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < latex.length(); i++) {
            String line = latex.getString(i);
            input.append(i > 0 ? "\\\\" : "").append(line);
            String value;
            try {
                value = format(new ExpressionBuilder(toExpression(line.replaceAll("=\\s*$", ""))).build().evaluate());
            } catch (RuntimeException e) {
                return new JSONObject().put("fail", 1).put("msg", "Cannot evaluate: " + line).put("brkTex", line)
                        .put("brkMsg", String.valueOf(e.getMessage())).put("latexTip", "")
                        .put("data", new JSONObject().put("input", line));
            }
            result.put(new JSONObject().put("type", 0).put("data", new JSONArray().put(line).put("=" + value)));
        }
        return new JSONObject().put("fail", 0).put("msg", "").put("brkTex", "").put("brkMsg", "").put("latexTip", "")
                .put("data", new JSONObject().put("input", input.toString()).put("result", result));
    }

    public static String format(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new ArithmeticException("No finite value");
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        return new java.math.BigDecimal(v).round(new java.math.MathContext(10)).stripTrailingZeros().toPlainString();
    }

    /** LaTeX to an exp4j expression; anything outside plain arithmetic throws. */
    public static String toExpression(String tex) {
        return new CalcEndpoint(tex).sequence('\0');
    }

    private final String s;
    private int pos;

    private CalcEndpoint(String s) {
        this.s = s;
    }

    private String sequence(char end) {
        StringBuilder out = new StringBuilder();
        while (pos < s.length() && s.charAt(pos) != end) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                out.append(command());
            } else if (c == '{') {
                out.append('(').append(sequence('}')).append(')');
                pos++;
            } else if (Character.isWhitespace(c)) {
                continue;
            } else if ("0123456789.+-*/^()".indexOf(c) >= 0) {
                out.append(c);
            } else {
                throw new IllegalArgumentException("Unknown symbol " + c);
            }
        }
        if (end != '\0' && pos >= s.length()) {
            throw new IllegalArgumentException("Missing }");
        }
        return out.toString();
    }

    private String group() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        if (pos >= s.length()) {
            throw new IllegalArgumentException("Missing argument");
        }
        if (s.charAt(pos) != '{') {
            return "(" + s.charAt(pos++) + ")";
        }
        pos++;
        String inner = sequence('}');
        pos++;
        return "(" + inner + ")";
    }

    private String command() {
        int start = pos;
        while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
            pos++;
        }
        String name = s.substring(start, pos);
        switch (name) {
            case "times":
            case "cdot":
                return "*";
            case "div":
                return "/";
            case "pi":
                return "pi";
            case "left":
            case "right":
                return "";
            case "frac":
                return "(" + group() + "/" + group() + ")";
            case "sqrt":
                if (pos < s.length() && s.charAt(pos) == '[') {
                    pos++;
                    String index = sequence(']');
                    pos++;
                    return "(" + group() + "^(1/(" + index + ")))";
                }
                return "sqrt" + group();
            default:
                throw new IllegalArgumentException("Unknown command \\" + name);
        }
    }
}
