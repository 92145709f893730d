/*
 * Loads template configuration records from hies_diaetplconf, either one by primary key or all
 * that share a number. getTplByNumber queries by number first. When nothing matches, it falls back
 * to enabled, full-source import templates whose entity equals that number.
 */
package kd.hr.impt.business.templateConf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TemplateConfService {

	public static DynamicObject load(Object pkid) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
		return helper.loadSingle(pkid);
	}

	public static DynamicObject[] getTplByNumber(String number) {
		DynamicObject[] templates = new HRBaseServiceHelper("hies_diaetplconf")
				.loadDynamicObjectArray(new QFilter[] {new QFilter("number", "=", number)});
		// The fallback runs only on an empty result, so a match by number always wins.
		if(ObjectUtils.isEmpty(templates)){
			templates = getImptFullTplByNumber(number);
		}
		return templates;
	}

	private static DynamicObject[] getImptFullTplByNumber(String number){
		QFilter filter = new QFilter("source", "=", "full");
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("entity","=",number));
		filter.and(new QFilter("tmpltype","=","IMPT"));
		return new HRBaseServiceHelper("hies_diaetplconf")
				.loadDynamicObjectArray(new QFilter[] {filter});
	}
}
