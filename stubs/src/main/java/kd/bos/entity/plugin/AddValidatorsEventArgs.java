// Stand-in for the host platform: argument of the op plugin event onAddValidators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class AddValidatorsEventArgs {

    private final List<HRDataBaseValidator> validators = new ArrayList<>();

    public List<HRDataBaseValidator> getValidators() {
        return validators;
    }
}
