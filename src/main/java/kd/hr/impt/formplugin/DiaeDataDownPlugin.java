package kd.hr.impt.formplugin;

/**
 * 数据下载插件
 */
public class DiaeDataDownPlugin {
}
