// Stand-in for the host platform: a multi-language text field (value: LocaleString).
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
}
