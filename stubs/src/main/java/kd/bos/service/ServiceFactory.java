// Stand-in for the host platform: looks up platform services by interface.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {

    /** The enabled languages are the records of the stand-in entity inte_enabledlang (number, name); zh_CN when there is none. */
    private static final IInteService INTE_SERVICE = () -> {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("inte_enabledlang", "number,name", new QFilter[0])) {
            langs.add(lang(record.getString("number"), record.getString("name")));
        }
        if (langs.isEmpty()) {
            langs.add(lang("zh_CN", "中文简体"));
        }
        return langs;
    };

    public static <T> T getService(Class<T> serviceInterface) {
        if (serviceInterface == IInteService.class) {
            return serviceInterface.cast(INTE_SERVICE);
        }
        throw new KDBizException("No stand-in service for " + serviceInterface.getName());
    }

    private static EnabledLang lang(String number, String name) {
        EnabledLang lang = new EnabledLang();
        lang.number = number;
        lang.name = name;
        return lang;
    }
}
