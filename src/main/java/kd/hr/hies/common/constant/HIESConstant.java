package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

/**
 * 导入导出公共常量
 */
public final class HIESConstant {

    /**
     * 多条校验信息之间的分隔符
     */
    public static final String LINE_SEPARATOR = "\n";

    /**
     * 文件名中不允许出现的字符：\ / : * ? " < > | 及控制字符
     */
    public static final Pattern SpecCharPattern = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
}
