// Stand-in for the host platform: a text per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    void setItem(String lang, String value);

    /** The text of the current request language. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);
}
