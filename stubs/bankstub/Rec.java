package bankstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the bank server stand-in (see BankServer): one record of the body format of the README's
 * "Bank server stand-in" section ("[kind]" followed by key=value lines), with its child records.
 * The same format holds the stand-in's data file.
 */
final class Rec {
    /** Child kind → parent kind; a child belongs to the nearest preceding record of its parent kind. */
    static final Map<String, String> PARENTS = Map.of(
            "audit", "order", "signatureInfo", "order", "logicalPayment", "order",
            "transaction", "logicalPayment", "statement", "account", "statementTransaction", "statement");

    final String kind;
    final List<String[]> fields = new ArrayList<>();
    final List<Rec> kids = new ArrayList<>();

    Rec(String kind) {
        this.kind = kind;
    }

    String get(String key) {
        for (String[] f : fields) {
            if (f[0].equals(key)) {
                return f[1];
            }
        }
        return "";
    }

    long num(String key) {
        String v = get(key);
        return v.isEmpty() ? 0 : Long.parseLong(v);
    }

    boolean is(String key) {
        return get(key).equals("1");
    }

    List<String> all(String key) {
        List<String> out = new ArrayList<>();
        for (String[] f : fields) {
            if (f[0].equals(key)) {
                out.add(f[1]);
            }
        }
        return out;
    }

    Rec set(String key, Object value) {
        String v = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        for (String[] f : fields) {
            if (f[0].equals(key)) {
                f[1] = v;
                return this;
            }
        }
        fields.add(new String[]{key, v});
        return this;
    }

    Rec add(String key, Object value) {
        fields.add(new String[]{key, String.valueOf(value)});
        return this;
    }

    List<Rec> kids(String k) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : kids) {
            if (r.kind.equals(k)) {
                out.add(r);
            }
        }
        return out;
    }

    /** A copy with the same fields and only the children of the given kinds (not their children). */
    Rec copy(String... kidKinds) {
        Rec c = new Rec(kind);
        for (String[] f : fields) {
            c.fields.add(f.clone());
        }
        for (Rec r : kids) {
            if (List.of(kidKinds).contains(r.kind)) {
                c.kids.add(r.copy());
            }
        }
        return c;
    }

    /** Parses a body or the data file; throws IllegalArgumentException when it is malformed. */
    static Rec parse(byte[] bytes) {
        Rec top = new Rec("");
        List<Rec> all = new ArrayList<>();
        Rec cur = top;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                cur = new Rec(line.substring(1, line.length() - 1));
                Rec parent = top;
                String pk = PARENTS.get(cur.kind);
                for (int i = all.size() - 1; pk != null && i >= 0; i--) {
                    if (all.get(i).kind.equals(pk)) {
                        parent = all.get(i);
                        break;
                    }
                }
                parent.kids.add(cur);
                all.add(cur);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("bad line: " + line);
            }
            cur.add(line.substring(0, eq), unescape(line.substring(eq + 1)));
        }
        return top;
    }

    byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void write(StringBuilder sb) {
        if (!kind.isEmpty()) {
            sb.append('[').append(kind).append("]\n");
        }
        for (String[] f : fields) {
            sb.append(f[0]).append('=').append(escape(f[1])).append('\n');
        }
        for (Rec r : kids) {
            r.write(sb);
        }
    }

    private static String escape(String v) {
        return v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c != '\\') {
                sb.append(c);
            } else if (++i < v.length() && "\\nr".indexOf(v.charAt(i)) >= 0) {
                char e = v.charAt(i);
                sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : '\\');
            } else {
                throw new IllegalArgumentException("bad escape: " + v);
            }
        }
        return sb.toString();
    }
}
