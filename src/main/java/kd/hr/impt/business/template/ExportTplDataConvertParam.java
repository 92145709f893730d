/*
 * Carries the inputs and running state for turning template data into export rows. The constructor
 * takes the fixed inputs: records, writer format, sheet style, template, field rules, main org and
 * the parent-fill flag. Setters hold state that changes during conversion, such as the current and
 * batch base index, parent row data and the last primary key. The class has no logic, and each
 * getter returns the stored reference, so a caller that changes a returned map changes the shared
 * state.
 */
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

public class ExportTplDataConvertParam {

	/**
	 * Both index fields default to 0 and change only through setters; nothing here checks them
	 * against the length of datas.
	 */
	private int currentIndex;

	private int batchBaseIndex;

	/**
	 * The constructor and setDatas keep the caller's array without copying it, so element changes
	 * made elsewhere show here.
	 */
	private DynamicObject[] datas;

	private ExportDataWriterFormat dataWriterFormat;

	private ExportSheetStyle styles;

	private DynamicObject templateData;

	/**
	 * This is not a constructor argument, so it stays null until setSensitiveArgs is called.
	 */
	private SensitiveArgs sensitiveArgs;

	private FieldControlRules fieldControlRules;

	private String mainOrg;

	/**
	 * It is set at construction and only stored; the class itself never reads it.
	 */
	private boolean fillParentDta;

	/**
	 * This stays null until setParentRowData is called, unlike existRowDataMap, which starts as an
	 * empty map.
	 */
	private Map<Integer, Map<String,Object>> parentRowData;

	//已存在的子分录行数据
	private Map<Integer, Map<Integer,Map<String,Object>>> existRowDataMap = new HashMap<>(16);

	/**
	 * This defaults to 0 until a caller sets it.
	 */
	private int parentBillColSize;

	//导出模版数据是否是实体数据
	private boolean isEntityData;

	//上次循环的主键
	private Object lastPkId;

	//HR扩展之虚拟字段类型信息
	private DynamicObject hrVirtualFieldRegister;

	/**
	 * key: FieldNumber , value: VirtualFieldType
	 */
	private Map<String,String> tplHRVirtualFields;

	/**
	 * Only the fixed inputs are taken here; every other field keeps its default (0, false or
	 * null), except existRowDataMap, which is already an empty map.
	 */
	public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat,
									 ExportSheetStyle styles, DynamicObject templateData,
									 FieldControlRules fieldControlRules, String mainOrg, boolean fillParentDta) {
		this.datas = datas;
		this.dataWriterFormat = dataWriterFormat;
		this.styles = styles;
		this.templateData = templateData;
		this.fieldControlRules = fieldControlRules;
		this.mainOrg = mainOrg;
		this.fillParentDta = fillParentDta;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getBatchBaseIndex() {
		return batchBaseIndex;
	}

	public void setBatchBaseIndex(int batchBaseIndex) {
		this.batchBaseIndex = batchBaseIndex;
	}

	public DynamicObject[] getDatas() {
		return datas;
	}

	public void setDatas(DynamicObject[] datas) {
		this.datas = datas;
	}

	public ExportDataWriterFormat getDataWriterFormat() {
		return dataWriterFormat;
	}

	public void setDataWriterFormat(ExportDataWriterFormat dataWriterFormat) {
		this.dataWriterFormat = dataWriterFormat;
	}

	public ExportSheetStyle getStyles() {
		return styles;
	}

	public void setStyles(ExportSheetStyle styles) {
		this.styles = styles;
	}

	public DynamicObject getTemplateData() {
		return templateData;
	}

	public void setTemplateData(DynamicObject templateData) {
		this.templateData = templateData;
	}

	public SensitiveArgs getSensitiveArgs() {
		return sensitiveArgs;
	}

	public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
	}

	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}

	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}


	public boolean isFillParentDta() {
		return fillParentDta;
	}

	public void setFillParentDta(boolean fillParentDta) {
		this.fillParentDta = fillParentDta;
	}

	public Map<Integer, Map<String, Object>> getParentRowData() {
		return parentRowData;
	}

	public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
		this.parentRowData = parentRowData;
	}

	public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
		return existRowDataMap;
	}

	/**
	 * This replaces the whole map; passing null makes getExistRowDataMap return null afterwards.
	 */
	public void setExistRowDataMap(Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
		this.existRowDataMap = existRowDataMap;
	}


	public int getParentBillColSize() {
		return parentBillColSize;
	}

	public void setParentBillColSize(int parentBillColSize) {
		this.parentBillColSize = parentBillColSize;
	}

	public boolean isEntityData() {
		return isEntityData;
	}

	/**
	 * The boolean field isEntityData is reached through the bean-style pair isEntityData and
	 * setEntityData.
	 */
	public void setEntityData(boolean entityData) {
		isEntityData = entityData;
	}

	public Object getLastPkId() {
		return lastPkId;
	}

	/**
	 * It is held as Object so any key type fits, and callers decide how to compare it with the
	 * next key.
	 */
	public void setLastPkId(Object lastPkId) {
		this.lastPkId = lastPkId;
	}

	public DynamicObject getHrVirtualFieldRegister() {
		return hrVirtualFieldRegister;
	}

	public void setHrVirtualFieldRegister(DynamicObject hrVirtualFieldRegister) {
		this.hrVirtualFieldRegister = hrVirtualFieldRegister;
	}

	public Map<String, String> getTplHRVirtualFields() {
		return tplHRVirtualFields;
	}

	public void setTplHRVirtualFields(Map<String, String> tplHRVirtualFields) {
		this.tplHRVirtualFields = tplHRVirtualFields;
	}
}
