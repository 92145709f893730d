// Stand-in for the host platform: a data-rule expression such as "org.number = 'A01' and status in ('B','C')".
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BOSExpression {

    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "true", "false");

    private final String expression;
    private final Set<String> vars = new LinkedHashSet<>();
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        if (expression == null) {
            error = true;
        } else {
            parse(expression);
        }
    }

    /** Collects the variables (identifiers outside quotes that are not keywords); unbalanced quotes or brackets are an error. */
    private void parse(String text) {
        int depth = 0;
        int i = 0;
        while (i < text.length() && depth >= 0) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    error = true;
                    return;
                }
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                String word = text.substring(start, i);
                if (!KEYWORDS.contains(word.toLowerCase())) {
                    vars.add(word);
                }
            } else if (Character.isDigit(c)) {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
            } else {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                i++;
            }
        }
        error = depth != 0;
    }

    public String getExpression() {
        return expression;
    }

    /** The variable names, e.g. "dept.number"; never null. */
    public Set<String> getVars() {
        return Collections.unmodifiableSet(vars);
    }

    public boolean isError() {
        return error;
    }

    /** The expression text itself (for FormulaEngine), or null when it is blank or could not be parsed. */
    public Object getExpr() {
        return error || expression.trim().isEmpty() ? null : expression;
    }

    @Override
    public String toString() {
        return expression == null ? "" : expression;
    }
}
