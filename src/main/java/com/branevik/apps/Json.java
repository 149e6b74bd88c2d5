/*
 * The JSON that passes between the pages and the window: parse reads objects as LinkedHashMap
 * (key order kept) and arrays as ArrayList, both mutable, integers as Long and other numbers as
 * Double; write gives the text that JSON.parse reads back. args, string and field read a page's
 * argument array the way the message handlers use it.
 */
package com.branevik.apps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json() {}

    /** JSON text to Object; bad JSON throws an IllegalArgumentException. */
    static Object parse(String text) {
        Reader reader = new Reader(text);
        Object value = reader.value();
        reader.space();
        if (reader.at < text.length()) throw reader.error("text after the value");
        return value;
    }

    /** The JSON text of null, String, Number, Boolean, Map and List, nested. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // As JSON.stringify: no NaN or Infinity, and 45.0 is written 45.
            if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append((long) d);
            else out.append(d);
        } else if (value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(quote(String.valueOf(entry.getKey()))).append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(list.get(i), out);
            }
            out.append(']');
        } else {
            out.append(quote(String.valueOf(value)));
        }
    }

    /** A JSON string literal, safe to paste into a script: U+2028 and U+2029 are escaped too. */
    static String quote(String text) {
        if (text == null) return "null";
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** The page's argument array; what is not an array gives an empty list. */
    @SuppressWarnings("unchecked")
    static List<Object> args(String json) {
        try {
            Object value = json == null ? null : parse(json);
            return value instanceof List ? (List<Object>) value : new ArrayList<>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /** The i-th argument as text: strings as they are, other values as their JSON text; null when missing or null. */
    static String string(List<Object> args, int i) {
        return args == null || i < 0 || i >= args.size() ? null : text(args.get(i));
    }

    /** The named field of the i-th argument, an object, as text in the same way; null when missing. */
    static String field(List<Object> args, int i, String name) {
        if (args == null || i < 0 || i >= args.size() || !(args.get(i) instanceof Map<?, ?> map)) return null;
        return text(map.get(name));
    }

    private static String text(Object value) {
        return value == null ? null : value instanceof String s ? s : write(value);
    }

    /** A recursive descent over the text. */
    private static final class Reader {
        final String text;
        int at;

        Reader(String text) { this.text = text; }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + at + ": " + what);
        }

        void space() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
        }

        boolean take(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) { at++; return true; }
            return false;
        }

        void expect(char c) {
            if (!take(c)) throw error("expected " + c);
        }

        Object value() {
            space();
            if (at >= text.length()) throw error("no value");
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') throw error("expected a name");
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            return number();
        }

        String string() {
            at++; // the opening quote
            StringBuilder out = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in a string");
                if (c != '\\') { out.append(c); continue; }
                if (at >= text.length()) break;
                char e = text.charAt(at++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (at + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException x) {
                            throw error("bad \\u escape");
                        }
                        at += 4;
                    }
                    default -> throw error("bad escape \\" + e);
                }
            }
            throw error("unterminated string");
        }

        Number number() {
            int start = at;
            if (at < text.length() && text.charAt(at) == '-') at++;
            while (at < text.length() && "0123456789.eE+-".indexOf(text.charAt(at)) >= 0) at++;
            String n = text.substring(start, at);
            if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("bad value " + (n.isEmpty() ? "" + text.charAt(start) : n));
            if (n.matches("-?[0-9]+") && n.length() < 19) return Long.parseLong(n);
            return Double.parseDouble(n);
        }
    }
}
