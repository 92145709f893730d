// Stand-in for the host platform: one language enabled for multi-language texts.
package kd.bos.inte.api;

public class EnabledLang {

    /** The language code, e.g. "zh_CN" (the same as Lang.name()). */
    public String number;
    /** The display name. */
    public String name;

    public String getNumber() {
        return number;
    }
}
