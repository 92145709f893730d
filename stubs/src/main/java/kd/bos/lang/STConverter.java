// Stand-in for the host platform: simplified to traditional Chinese conversion, handed on to ICU4J.
package kd.bos.lang;

import com.ibm.icu.text.Transliterator;

public class STConverter {

    private static final Transliterator SC2TC = Transliterator.getInstance("Simplified-Traditional");

    public static String sc2tc(String simplifiedChinese) {
        return simplifiedChinese == null ? null : SC2TC.transliterate(simplifiedChinese);
    }
}
