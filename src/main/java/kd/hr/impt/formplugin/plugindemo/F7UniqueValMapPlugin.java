/*
 * Before validation, registers number2 as the extended unique-value field of lc_importtest1, both
 * for its F7 field simplebd and for the entity itself. After entities load, each loaded object's
 * number2 is filled from simplebd.number2.
 */
package kd.hr.impt.formplugin.plugindemo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class F7UniqueValMapPlugin extends HRDataBaseList implements HRImportPlugin {

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        //1.为实体中的F7字段配置扩展唯一值字段
        Map<String, Map<String, String>> f7UniqueValMap = Maps.newHashMapWithExpectedSize(6);
        // The outer key is the entity; the inner map goes from an F7 field to the field used as
        // that field's unique value.
        Map<String, String> fieldUniqueValMap = f7UniqueValMap.computeIfAbsent("lc_importtest1", entity -> Maps.newHashMapWithExpectedSize(3));

        fieldUniqueValMap.put("simplebd", "number2");
        args.setF7ExtUniqueValMap(f7UniqueValMap);
        //2.为实体配置扩展唯一值字段
        Map<String, String> entityExtUniqueValMap = Maps.newHashMapWithExpectedSize(3);
        entityExtUniqueValMap.put("lc_importtest1", "number2");
        args.setEntityExtUniqueValMap(entityExtUniqueValMap);
    }

    @Override
    public void afterLoadEntity(AfterLoadEntityEventArgs args) {
        args.getListDys().forEach(dys -> {
            for (DynamicObject dy : dys) {
                // The dotted path reads number2 from the object that simplebd refers to.
                Object f7Attr = dy.get("simplebd.number2");
                dy.set("number2", f7Attr);
            }
        });

    }
}
