// Stand-in for the host platform: simplified to traditional Chinese conversion (no table here, text is kept).
package kd.bos.lang;

public class STConverter {

    public static String sc2tc(String simplifiedChinese) {
        return simplifiedChinese;
    }
}
