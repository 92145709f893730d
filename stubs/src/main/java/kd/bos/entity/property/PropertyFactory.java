// Stand-in for the host platform: builds property objects from the "fields" of a metadata file (internal to the stand-in).
package kd.bos.entity.property;

import java.util.Collection;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;

public final class PropertyFactory {

    /** Adds a property named key of that class to the owner. */
    public static <T extends DynamicProperty> T add(DynamicObjectType owner, String key, T prop) {
        prop.setName(key);
        owner.registerSimpleProperty(prop);
        return prop;
    }

    /** Adds the declared fields to the owner; when only is not null, only the fields named in it. */
    public static void addFields(DynamicObjectType owner, JSONArray fields, Collection<String> only) {
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            if (only == null || only.contains(key)) {
                DynamicProperty prop = add(owner, key, create(field.getString("type"), key));
                prop.setDisplayName(new LocaleString(field.getString("name") != null ? field.getString("name") : key));
                prop.setMustInput(field.getBooleanValue("mustInput"));
                complete(owner, prop, field);
            }
        }
    }

    private static DynamicProperty create(String type, String key) {
        switch (type) {
            case "text": return new TextProp();
            case "varchar": return new VarcharProp();
            case "largetext": return new LargeTextProp();
            case "multilang": return new MuliLangTextProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "decimal": return new DecimalProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "time": return new TimeProp();
            case "boolean": return new BooleanProp();
            case "combo": return new ComboProp();
            case "mulcombo": return new MulComboProp();
            case "itemclasstype": return new ItemClassTypeProp();
            case "basedata": return new BasedataProp();
            case "org": return new OrgProp();
            case "mainorg": return new MainOrgProp();
            case "itemclass": return new ItemClassProp();
            case "mulbasedata": return new MulBasedataProp();
            case "flex": return new FlexProp();
            case "refbill": return new RefBillProp();
            case "admindivision": return new AdminDivisionProp();
            case "attachment": return new AttachmentProp();
            case "entry": return new EntryProp();
            case "treeentry": return new TreeEntryProp();
            case "subentry": return new SubEntryProp();
            case "linkentry": return new LinkEntryProp();
            default: throw new IllegalArgumentException("unknown field type " + type + " of field " + key);
        }
    }

    /** Fills what the kind of property needs from the optional keys of the field. */
    private static void complete(DynamicObjectType owner, DynamicProperty prop, JSONObject field) {
        String key = prop.getName();
        if (prop instanceof ComboProp && field.getJSONArray("items") != null) {
            JSONArray items = field.getJSONArray("items");
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                ((ComboProp) prop).items.add(new ValueMapItem(item.getString("value"),
                        new LocaleString(item.getString("name")), !Boolean.FALSE.equals(item.getBoolean("visible"))));
            }
        } else if (prop instanceof DecimalProp) {
            ((DecimalProp) prop).scale = field.containsKey("scale") ? field.getIntValue("scale") : 2;
        } else if (prop instanceof RefBillProp) {
            ((RefBillProp) prop).billEntityId = field.getString("baseEntity");
        } else if (prop instanceof AbstractBasedataField) {
            AbstractBasedataField bd = (AbstractBasedataField) prop;
            bd.baseEntityId = field.getString("baseEntity");
            bd.orgProp = field.getString("orgProp");
            bd.showUsed = !Boolean.FALSE.equals(field.getBoolean("showUsed"));
            if (prop instanceof ItemClassProp) {
                ((ItemClassProp) prop).typePropName = field.getString("typeProp");
            } else if (prop instanceof FlexProp) {
                ((FlexProp) prop).basePropertyKey = field.getString("baseProperty") != null ? field.getString("baseProperty") : key;
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectType itemType = new DynamicObjectType(key, owner);
                add(itemType, "fbasedataid", new BasedataProp()).baseEntityId = bd.baseEntityId;
                add(itemType, "fbasedataid_id", new LongProp());
                ((MulBasedataProp) prop).itemType = itemType;
            }
        } else if (prop instanceof EntryProp) {
            EntryType rowType = prop instanceof TreeEntryProp ? new TreeEntryType(key, owner) : new EntryType(key, owner);
            add(rowType, "id", new LongProp());
            add(rowType, "seq", new IntegerProp());
            if (rowType instanceof TreeEntryType) {
                add(rowType, "pid", new LongProp());
            }
            addFields(rowType, field.getJSONArray("fields"), null);
            ((EntryProp) prop).itemType = rowType;
        }
    }
}
