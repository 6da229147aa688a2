// Part of the stub server, the stand-in for the servers the app talks to.
package stubserver;

/** A small XML writer: open/close elements with attributes given as name, value pairs. */
final class Xml {
    private final StringBuilder sb = new StringBuilder();

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private void tag(String name, String[] attrs) {
        sb.append('<').append(name);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            }
        }
    }

    Xml open(String name, String... attrs) {
        tag(name, attrs);
        sb.append(">");
        return this;
    }

    Xml close(String name) {
        sb.append("</").append(name).append(">\n");
        return this;
    }

    /** An empty element. */
    Xml empty(String name, String... attrs) {
        tag(name, attrs);
        sb.append("/>\n");
        return this;
    }

    /** An element holding text. */
    Xml el(String name, String text, String... attrs) {
        tag(name, attrs);
        sb.append('>').append(esc(text)).append("</").append(name).append(">\n");
        return this;
    }

    /** An element holding text as CDATA (HTML fragments). */
    Xml cdata(String name, String text, String... attrs) {
        tag(name, attrs);
        sb.append("><![CDATA[").append(text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>"))
                .append("]]></").append(name).append(">\n");
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
