// Stand-in for the host platform: evaluates default-value expressions with $field$ variables.
package kd.hr.hbp.business.service.function;

import java.util.Map;

import kd.bos.formula.FormulaEngine;

public class FunctionSubPageService {

    /**
     * Evaluates the expression (variables written $path$, literals, +, comparisons) with the values; on a failure
     * returns null and appends the reason to errorMsg.
     */
    public Object preExecuteExpr(String expression, Map<String, Object> varValues, StringBuilder errorMsg, String executorClassName) {
        String expr = expression == null ? "" : expression.trim();
        try {
            if (expr.matches("\\$[^$]+\\$")) {
                return varValues.get(expr.substring(1, expr.length() - 1).trim());
            }
            return FormulaEngine.execExcelFormula(expr, varValues);
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }
}
