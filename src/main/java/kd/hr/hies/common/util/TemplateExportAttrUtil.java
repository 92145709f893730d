/*
 * Lists the reference attributes that a template can export for a basedata field.
 * getF7ReferAttrsProp looks up the referenced entity from the field's base entity id. It maps the
 * keys number and name to that entity's number and name properties, then adds the entity's other
 * plain fields under their own names. getF7ReferAttrs turns that map into combo items: number,
 * name and the combined number##name come first, followed by each remaining key with its display
 * caption.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.field.ComboItem;

/**
 * 导出模板中基础资料字段可导出的引用属性：编码、名称、编码##名称及引用实体的普通字段
 */
public class TemplateExportAttrUtil {

    /**
     * These three keys serve both as map keys in getF7ReferAttrsProp and as combo item values in
     * getF7ReferAttrs.
     */
    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String NUMBER_NAME = "number_name";

    /**
     * 引用属性 -> 引用实体的属性（编码##名称没有对应属性）；每次返回新的可修改map
     */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty basedataProp) {
        // Insertion order matters here. getF7ReferAttrs emits the remaining keys in this map's
        // order, so number and name go in first and the other fields follow in the entity's
        // property order.
        Map<String, IDataEntityProperty> attrs = new LinkedHashMap<>(16);
        MainEntityType baseType = getBaseEntityType(basedataProp);
        // A blank base entity id gives an empty map. getF7ReferAttrs then still returns its three
        // fixed items, with the default captions.
        if (baseType == null) {
            return attrs;
        }
        if (baseType instanceof BasedataEntityType) {
            // Only basedata entity types expose number and name properties; for any other entity
            // type these two keys stay absent.
            putProp(attrs, NUMBER, baseType, ((BasedataEntityType) baseType).getNumberProperty());
            putProp(attrs, NAME, baseType, ((BasedataEntityType) baseType).getNameProperty());
        }
        for (IDataEntityProperty prop : baseType.getProperties()) {
            // Primary key, attachment and non-field properties are left out, so only ordinary
            // fields become exportable attributes.
            if (prop instanceof FieldProp && !(prop instanceof PKFieldProp) && !(prop instanceof AttachmentProp)) {
                // putIfAbsent stops a field whose own name is number or name from replacing the
                // entry that putProp already set.
                attrs.putIfAbsent(prop.getName(), prop);
            }
        }
        return attrs;
    }

    /**
     * 可选的引用属性：值为属性标识，标题为显示名称
     */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty basedataProp) {
        Map<String, IDataEntityProperty> props = getF7ReferAttrsProp(basedataProp);
        String numberText = caption(props.get(NUMBER), ResManager.loadKDString("编码", "TemplateExportAttrUtil_0", "hrmp-hies-common", new Object[0]));
        String nameText = caption(props.get(NAME), ResManager.loadKDString("名称", "TemplateExportAttrUtil_1", "hrmp-hies-common", new Object[0]));
        // The capacity covers the three fixed items plus one item per map entry.
        List<ComboItem> items = new ArrayList<>(props.size() + 3);
        items.add(new ComboItem(new LocaleString(numberText), NUMBER));
        items.add(new ComboItem(new LocaleString(nameText), NAME));
        // The caption joins the two captions: for example, Code and Name give Code##Name. This key
        // has no matching property in the map.
        items.add(new ComboItem(new LocaleString(numberText + "##" + nameText), NUMBER_NAME));
        props.forEach((key, prop) -> {
            // Number and name were already added as fixed items, so they are skipped here to avoid
            // listing them twice.
            if (!NUMBER.equals(key) && !NAME.equals(key)) {
                items.add(new ComboItem(new LocaleString(caption(prop, key)), key));
            }
        });
        return items;
    }

    private static MainEntityType getBaseEntityType(IDataEntityProperty basedataProp) {
        // The property must implement IBasedataField, or this cast throws ClassCastException.
        String baseEntityId = ((IBasedataField) basedataProp).getBaseEntityId();
        return baseEntityId == null || baseEntityId.isEmpty() ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    private static void putProp(Map<String, IDataEntityProperty> attrs, String key, MainEntityType type, String propName) {
        // A null property name, or a name the entity does not have, leaves the key out of the map.
        IDataEntityProperty prop = propName == null ? null : type.getProperties().get(propName);
        if (prop != null) {
            attrs.put(key, prop);
        }
    }

    private static String caption(IDataEntityProperty prop, String defaultText) {
        if (prop == null || prop.getDisplayName() == null) {
            return defaultText;
        }
        String text = prop.getDisplayName().getLocaleValue();
        // A null, blank or whitespace-only caption falls back to the default text instead of
        // showing an empty title.
        return text == null || text.trim().isEmpty() ? defaultText : text;
    }
}
