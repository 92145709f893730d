// Stand-in for the host platform: holds one field control rule.
package kd.bos.permission.api;

public class FieldControlRuleDto {

    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
