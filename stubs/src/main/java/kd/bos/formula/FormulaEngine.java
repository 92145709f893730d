// Stand-in for the host platform: evaluates simple rule expressions (a small recursive-descent evaluator).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Grammar: or := and (("or"|"||") and)*; and := cmp (("and"|"&&") cmp)*;
 * cmp := sum [("="|"=="|"<>"|"!=") sum | "in" "(" sum ("," sum)* ")"]; sum := atom ("+" atom)*;
 * atom := number | 'text' | "text" | variable | $variable$ | "(" or ")". Variables may contain dots ("dept.number").
 */
public class FormulaEngine {

    /** Evaluates the expression (its text; any other object by its toString()) with the variable values. Never null. */
    public static Object execExcelFormula(Object expr, Map<String, Object> varValues) {
        Object result = new Parser(expr instanceof String ? (String) expr : String.valueOf(expr)).parse().eval(varValues);
        return result == null ? Boolean.FALSE : result;
    }

    /** The expression as a query filter: "=" and "in" between a variable (the property) and literals, joined by and/or. */
    public static QFilter toQFilter(String expr) {
        return new Parser(expr).parse().toQFilter();
    }

    private static final class Node {
        final String op; // lit, var, or, and, =, !=, in, +
        final Object value;
        final List<Node> kids;

        Node(String op, Object value, Node... kids) {
            this.op = op;
            this.value = value;
            this.kids = new ArrayList<>(Arrays.asList(kids));
        }

        Object eval(Map<String, Object> vars) {
            switch (op) {
                case "lit":
                    return value;
                case "var":
                    return lookup(vars, (String) value);
                case "or":
                    return Boolean.TRUE.equals(kids.get(0).eval(vars)) || Boolean.TRUE.equals(kids.get(1).eval(vars));
                case "and":
                    return Boolean.TRUE.equals(kids.get(0).eval(vars)) && Boolean.TRUE.equals(kids.get(1).eval(vars));
                case "=":
                    return same(kids.get(0).eval(vars), kids.get(1).eval(vars));
                case "!=":
                    return !same(kids.get(0).eval(vars), kids.get(1).eval(vars));
                case "in":
                    Object left = kids.get(0).eval(vars);
                    return kids.subList(1, kids.size()).stream().anyMatch(k -> same(left, k.eval(vars)));
                default:
                    return plus(kids.get(0).eval(vars), kids.get(1).eval(vars));
            }
        }

        QFilter toQFilter() {
            if ("or".equals(op)) {
                return kids.get(0).toQFilter().or(kids.get(1).toQFilter());
            }
            if ("and".equals(op)) {
                return kids.get(0).toQFilter().and(kids.get(1).toQFilter());
            }
            boolean literalsOnly = kids.stream().allMatch(k -> "lit".equals(k.op));
            if (literalsOnly && !kids.isEmpty()) {
                return new QFilter("1", "=", Boolean.TRUE.equals(eval(null)) ? 1 : 0);
            }
            Node var = kids.isEmpty() ? null : kids.get(0);
            if ("=".equals(op) && "lit".equals(var.op)) {
                var = kids.get(1);
            }
            if (("=".equals(op) || "in".equals(op)) && "var".equals(var.op)) {
                List<Object> values = new ArrayList<>();
                for (Node k : kids) {
                    if (k != var && "lit".equals(k.op)) {
                        values.add(k.value);
                    }
                }
                if (values.size() == kids.size() - 1) {
                    return "=".equals(op) ? new QFilter((String) var.value, "=", values.get(0)) : new QFilter((String) var.value, "in", values);
                }
            }
            throw new KDBizException("The rule cannot be used as a filter: " + op);
        }
    }

    private static Object lookup(Map<String, Object> vars, String name) {
        if (vars == null) {
            return null;
        }
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        return vars.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Object plus(Object a, Object b) {
        BigDecimal na = a instanceof Number ? number(a) : null;
        BigDecimal nb = b instanceof Number ? number(b) : null;
        if (na != null && nb != null) {
            return na.add(nb);
        }
        return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        Node parse() {
            Node node = or();
            skip();
            if (pos < text.length()) {
                throw error();
            }
            return node;
        }

        private Node or() {
            Node node = and();
            while (word("or") || symbol("||")) {
                node = new Node("or", null, node, and());
            }
            return node;
        }

        private Node and() {
            Node node = cmp();
            while (word("and") || symbol("&&")) {
                node = new Node("and", null, node, cmp());
            }
            return node;
        }

        private Node cmp() {
            Node left = sum();
            if (symbol("==") || symbol("=")) {
                return new Node("=", null, left, sum());
            }
            if (symbol("<>") || symbol("!=")) {
                return new Node("!=", null, left, sum());
            }
            if (word("in")) {
                Node in = new Node("in", null, left);
                expect("(");
                do {
                    in.kids.add(sum());
                } while (symbol(","));
                expect(")");
                return in;
            }
            return left;
        }

        private Node sum() {
            Node node = atom();
            while (symbol("+")) {
                node = new Node("+", null, node, atom());
            }
            return node;
        }

        private Node atom() {
            skip();
            if (symbol("(")) {
                Node node = or();
                expect(")");
                return node;
            }
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos);
            if (c == '\'' || c == '"') {
                StringBuilder s = new StringBuilder();
                pos++;
                while (pos < text.length()) {
                    char ch = text.charAt(pos++);
                    if (ch == c && pos < text.length() && text.charAt(pos) == c) {
                        s.append(c);
                        pos++;
                    } else if (ch == c) {
                        return new Node("lit", s.toString());
                    } else {
                        s.append(ch);
                    }
                }
                throw error();
            }
            if (c == '$') {
                int end = text.indexOf('$', pos + 1);
                if (end < 0) {
                    throw error();
                }
                String name = text.substring(pos + 1, end).trim();
                pos = end + 1;
                return new Node("var", name);
            }
            int start = pos;
            if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                String num = text.substring(start, pos);
                return new Node("lit", num.contains(".") ? new BigDecimal(num) : Long.valueOf(num));
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw error();
            }
            return new Node("var", text.substring(start, pos));
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean symbol(String s) {
            skip();
            if (text.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        /** A keyword, not followed by a name character. */
        private boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (text.regionMatches(true, pos, w, 0, w.length())
                    && (end >= text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '.'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(String s) {
            if (!symbol(s)) {
                throw error();
            }
        }

        private KDBizException error() {
            return new KDBizException("Formula syntax error at " + pos + ": " + text);
        }
    }
}
