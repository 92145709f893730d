// Stand-in for the host platform: a map language code -> text; the current language comes from the RequestContext.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text of the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLang() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    /** The current language's text, else the generic ("GLang") one, else the zh_CN one. */
    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get("GLang");
        }
        return value != null ? value : get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
