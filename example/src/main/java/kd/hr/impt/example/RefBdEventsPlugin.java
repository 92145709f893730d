/*
 * Narrows reference matching for lc_simplebd through three plugin hooks. Before the query, number2
 * is added to the selected fields. After the query, rows with a blank number2 are dropped. After
 * F7 matching, a list of several candidates that carry number2 keeps only the one with the
 * smallest number2.
 */
package kd.hr.impt.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 示例导入插件：查询lc_simplebd时另取编码2，未维护编码2的资料不参与匹配，匹配到多条时取编码2最小的一条
 */
public class RefBdEventsPlugin implements HRImportPlugin {

    private static final String BD = "lc_simplebd";

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Only lc_simplebd queries are changed; other base data passes through untouched.
        if (BD.equals(args.getBaseDataName())) {
            args.getSelectFields().add("number2");
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        if (BD.equals(args.getBaseDataName())) {
            // isNotBlank drops null, empty and whitespace-only values.
            args.setDatas(Arrays.stream(args.getDatas()).filter(dy -> StringUtils.isNotBlank(dy.getString("number2")))
                    .toArray(DynamicObject[]::new));
        }
    }

    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args) {
        List<DynamicObject> dys = args.getBaseDataDys();
        // Not limited to lc_simplebd: any match list of two or more applies when the first item's
        // type has a number2 property; lists of zero or one are left alone.
        if (dys != null && dys.size() > 1 && dys.get(0).getDataEntityType().getProperties().get("number2") != null) {
            // Compares as strings, so "10" sorts before "9".
            args.setBaseDataDys(Collections.singletonList(dys.stream().min(Comparator.comparing(dy -> dy.getString("number2"))).get()));
        }
    }
}
