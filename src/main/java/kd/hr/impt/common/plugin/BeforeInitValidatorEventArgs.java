/*
 * Collects plugin-supplied validators by category: setValidator appends to a lazily created list,
 * and getValidators returns the live map for the caller to read.
 */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 初始化校验器前的事件参数，插件按类别注册自定义校验器
 */
public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {

    /**
     * An EnumMap iterates in declaration order, so MUST_FILL_IN_VALIDATOR entries come before
     * CUSTOM_VALIDATOR entries. A category that was never registered has no entry, and a null key
     * throws NullPointerException.
     */
    private final Map<ValidatorEnum, List<AbstractValidateHandler>> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(ImportContext importContext) {
        super(importContext);
    }

    /**
     * 同一类别可注册多个校验器，按注册顺序执行
     */
    public void setValidator(ValidatorEnum key, AbstractValidateHandler handler) {
        validators.computeIfAbsent(key, k -> new ArrayList<>()).add(handler);
    }

    public Map<ValidatorEnum, List<AbstractValidateHandler>> getValidators() {
        return validators;
    }
}
