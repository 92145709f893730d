// Stand-in for the host platform: the error of one data entity in an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final int dataEntityIndex;
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(int dataEntityIndex, Object pkValue, String message) {
        this.dataEntityIndex = dataEntityIndex;
        this.pkValue = pkValue;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
