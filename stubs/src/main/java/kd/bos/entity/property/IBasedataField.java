// Stand-in for the host platform: a field referring to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;

public interface IBasedataField {

    String getName();

    LocaleString getDisplayName();

    /** The number of the referenced entity. */
    String getBaseEntityId();

    /** The key of the "use org" field, or null (then the main org is used). */
    String getOrgProp();

    /** False: disabled base data may also be used. */
    boolean isShowUsed();

    /** The referenced entity's type (a RefEntityType). */
    BasedataEntityType getComplexType();
}
