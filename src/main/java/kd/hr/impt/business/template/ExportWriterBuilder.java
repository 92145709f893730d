/*
 * Turns an import or export template record into ExportHeaderWriterFormat objects that lay out the
 * sheet headers: one for the main entity and one for each related entity. build groups the
 * template's tree rows by entity and adds entry id and tree parent-id columns where the import
 * type needs them. It then calls parse for each entity. parse walks the entity metadata
 * recursively, nests entry writers under their parent, counts columns and records each field's
 * input type, help text and multi-column layout. For import templates, basedata fields can get
 * dropdown values through getTopBaseData or lookup sheets through getSheetBaseData; both read
 * through getBaseDataFromDB, which applies permission and condition filters and lets user plugins
 * change the query and its rows. The shared mapParam carries the template type, source, plugins
 * and per-entity permission app id from build down to those queries.
 */
package kd.hr.impt.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.collections4.MapUtils;

public class ExportWriterBuilder {
	public static final String BIZOBJECT = "bizobject";
	private static final String NUMBER = "number";
	private static final Log log = LogFactory.getLog(ExportWriterBuilder.class);
	/**
	 * Keys of the map that getBaseDataFromDB returns; that method writes the same strings
	 * literally, so renaming a key means changing both places.
	 */
	private static final String  BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";
	private static final String  BASEDATA_KEY_NUMBER_FIELD = "numberField";
	private static final String  BASEDATA_KEY_NAME_FIELD = "nameField";
	private static final String  BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";
	private static final String  BASEDATA_KEY_SELECTFIELDS = "selectFields";
	private static final String FLEX_PROP_GROUPS = "flexpropgroups";
	/**
	 * Localized captions for name, code and internal-id columns, looked up once per builder
	 * instance and reused by codeToName, getDisplayName and getDefaultFieldNameMap.
	 */
	private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import",new Object[0]);
	private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import",new Object[0]);
	private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import",new Object[0]);

	/**
	 * Returns one writer per entity: the main entity first, then the related entities in
	 * entityrelation order. mapParam is changed as a side effect: tmpltype is stored, and
	 * entityRightAppPkId is rewritten for each entity before its fields are parsed. If any entity
	 * has no configured field, the whole build stops with a KDBizException.
	 */
	public List<ExportHeaderWriterFormat> build(DynamicObject templateData, DynamicObject sysparam,
			Map<String, Object> mapParam) {
		String entitytype = templateData.getString("entitytype");
		String mainEntityName = templateData.getString("entity.id");
		Map<String, Map<String, DynamicObject>> fieldSetMapping = Maps.newHashMapWithExpectedSize(6);
		Map<String, Map<String, List<DynamicObject>>> cusFieldMap = Maps.newHashMapWithExpectedSize(6);
		Map<String, Map<String, List<DynamicObject>>> virtualFieldMap = Maps.newHashMapWithExpectedSize(6);
		Map<String, Boolean> entityHasFieldimportdesc = Maps.newHashMapWithExpectedSize(4);
		boolean isQueryEntity = false;
		String tmpltype = templateData.getString("tmpltype");
		mapParam.put("tmpltype", tmpltype);
		// Only an "IMPT" template, ignoring case, counts as an import template. The flag selects
		// importable rather than exportable metadata checks and turns on the basedata dropdown and
		// lookup-sheet queries in parse.
		boolean isForImport = "IMPT".equalsIgnoreCase(tmpltype);
		String importtype = templateData.getString("importtype");
		List<MainEntityType> entityTypes = new ArrayList();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
		entityTypes.add(mainEntityType);
		DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
		for (DynamicObject child : entityrelation) {
			MainEntityType childEntityType = EntityMetadataCache.getDataEntityType(child.getString("rentity.id"));
			entityTypes.add(childEntityType);
		}

		// Template tree rows: a pid of 0 marks an entity's root row, and every other row hangs
		// beneath an entity or entry node whose row id is its pid.
		DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
		// Indexes the generated entry id columns, whose field numbers end in ".id", by their
		// parent node's id so dealEntryIdPIdField can add them on demand; Collectors.toMap throws
		// IllegalStateException if two such rows share a parent.
		Map<Long, DynamicObject> entryIdField = templateEntry.stream().filter(item -> {
			return item.getString("fieldnumber").endsWith(".id");
		}).collect(Collectors.toMap(dy -> {
			return dy.getLong("pid");
		}, dy -> {
			return dy;
		}));
		// Same index for tree-entry parent-id columns ending in ".pid"; a node that owns such a
		// row is treated as a tree entry.
		Map<Long, DynamicObject> treeEntryPidField = templateEntry.stream().filter(item -> {
			return item.getString("fieldnumber").endsWith(".pid");
		}).collect(Collectors.toMap(dy -> {
			return dy.getLong("pid");
		}, dy -> {
			return dy;
		}));
		// Groups the rows by owning entity; each group is processed independently, so the
		// unordered group sequence does not matter for the maps it fills.
		Map<String, List<DynamicObject>> rowsByChildEntity = templateEntry.stream().collect(
				Collectors.groupingBy((item) -> {
					return item.getString("childentity");
				}, Collectors.toList()));
		// Kept across groups: it is set from a group's root row and names the entry under which
		// that group's maps and help-text flag are filed.
		String entityNumber = "";
		Iterator<Map.Entry<String, List<DynamicObject>>> iterator = rowsByChildEntity.entrySet().iterator();

		while (iterator.hasNext()) {
			// Fresh maps per group. They are registered under the entity name as soon as the root
			// row appears and are filled through the same references afterwards, so field rows
			// before or after the root both land in them.
			Map<String, DynamicObject> fieldSet = new LinkedHashMap();
			Map<String, List<DynamicObject>> cusFieldSet = new LinkedHashMap();
			Map<String, List<DynamicObject>> virtualFieldSet = new LinkedHashMap();

			Map.Entry<String, List<DynamicObject>> next = iterator.next();
			String childEntity = next.getKey();
			AtomicBoolean hasFieldimportdesc = new AtomicBoolean(false);

			for (DynamicObject row : next.getValue()) {
				String attr = row.getString("fieldnumber");
				long pid = row.getLong("pid");
				// Only imported non-root rows become columns; a non-root row with isimport off is
				// dropped here.
				if (pid != 0L && row.getBoolean("isimport")) {
					// A custom field is filed under its parent node's field number, for example an
					// entry key such as "entryentity". A parent with an empty field number, which
					// is the entity root, files it under the group's entity name. parse later
					// looks these lists up by entity type name.
					if (row.getBoolean("iscusfield")) {
						Optional<DynamicObject> pidObj = next.getValue().stream().filter((x) -> {
							return x.getLong("id") == row.getLong("pid");
						}).findFirst();
						if (pidObj.isPresent()) {
							String pfieldnumber = pidObj.get().getString("fieldnumber");
							if (StringUtils.isEmpty(pfieldnumber)) {
								pfieldnumber = childEntity;
							}

							List<DynamicObject> cusFields = cusFieldSet.computeIfAbsent(pfieldnumber, (x) -> {
								return new LinkedList();
							});
							cusFields.add(row);
						}
					}

					// Virtual fields are filed under the group's entity name whatever their parent
					// is.
					if (row.getBoolean("isvirfield")) {
						List<DynamicObject> virtualFields = virtualFieldSet.computeIfAbsent(childEntity, (x) -> {
							return new LinkedList();
						});
						virtualFields.add(row);
					}

					if (StringUtils.isNotEmpty(row.getString("fieldimportdesc"))) {
						hasFieldimportdesc.set(true);
					}

					// Runs before the row itself is stored, so an id or pid column of the row's
					// parent node enters the LinkedHashMap ahead of that node's first field.
					this.dealEntryIdPIdField(importtype, entryIdField, treeEntryPidField, fieldSet, pid,
							hasFieldimportdesc);
					fieldSet.put(attr, row);
				} else if (pid == 0L) {
					entityNumber = attr;
					fieldSetMapping.put(entityNumber, fieldSet);
					cusFieldMap.put(entityNumber, cusFieldSet);
					virtualFieldMap.put(entityNumber, virtualFieldSet);
				}
			}
			// Recorded once the group's root row has named the entity, so help text on a row
			// before the root, or on an added id column, still counts for this entity.
			if (hasFieldimportdesc.get()) {
				entityHasFieldimportdesc.put(entityNumber, Boolean.TRUE);
			}
		}
		// The enabled languages decide how many per-language columns a multilingual text field
		// gets in parse.
		IInteService service = ServiceFactory.getService(IInteService.class);
		List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
		List<ExportHeaderWriterFormat> formatlist = new ArrayList(10);

		for (MainEntityType entityType : entityTypes) {
			String entityName = entityType.getName();
			Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityName);
			// Each top-level writer starts at column 0; entry writers created in parse start
			// further right.
			ExportHeaderWriterFormat writer = new ExportHeaderWriterFormat(entityName,
					entityType.getDisplayName().toString(), 0);
			writer.setBelongEntityName(entityName);
			// The main entity's rows start at index 0. Related entities of a "MESS" template start
			// at 1, and others keep the writer's default.
			if (entityName.equals(mainEntityName)) {
				writer.setMainEntity(true);
				writer.setRowStartIndex(0);
			} else if ("MESS".equals(entitytype)) {
				writer.setRowStartIndex(1);
			}

			writer.setHasFieldimportdesc(entityHasFieldimportdesc.containsKey(entityName));
			// Number of repeated column triples a flex field expands into, taken from the form's
			// bill parameter.
			int flexGroups = this.getFlexPropGroups(entityName);
			String appid = (String) mapParam.get("appId");
			boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));
			String entityRightAppPkId;
			// The caller's appId is used only for the main entity and only outside preview. Every
			// other case resolves the permission app without an app id.
			if (!isPreView && entityName.equalsIgnoreCase(mainEntityName)) {
				if (StringUtils.isEmpty(appid)) {
					entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(null, entityName, false);
				} else {
					entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(appid, entityName, true);
				}
			} else {
				entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(null, entityName, false);
			}

			// Rewritten for each entity; getBaseDataFromDB reads it back when it builds the
			// permission filter, so it must be stored before parse runs.
			mapParam.put("entityRightAppPkId", entityRightAppPkId);
			log.info("ExportWriterBuilder_build,enitytName:{},appid:{},entityRightAppPkId:{}",
					new Object[] { entityName, appid, entityRightAppPkId });
			HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityName, entityRightAppPkId);
			Map<String, DynamicObject> fieldSet = fieldSetMapping.get(entityName);
			// An entity with configured rows goes to parse. An entity with none, or with no group
			// at all, aborts the build with a message asking for at least one import or export
			// field, chosen by tmpltype.
			if (fieldSet != null && fieldSet.size() != 0) {
				Set<String> f7BDSheetNameSet = new HashSet(16);
				this.parse(entityName, fieldApMap, sysparam, entityType, fieldSet, writer, multiLangEnabledLang,
						isForImport, flexGroups, mapParam, hasPermOrg, f7BDSheetNameSet,
						cusFieldMap.get(entityName), virtualFieldMap.get(entityName));
				// ready receives the configured field numbers in template order; fieldSet was
				// checked non-empty just above, so the first branch is taken.
				formatlist.add(writer.ready(MapUtils.isNotEmpty(fieldSetMapping.get(entityName))
						? fieldSetMapping.get(entityName).keySet()
						: new HashSet(16)));
			} else {
				String importText = ResManager.loadKDString("导入", HiesCommonRes.TemplateSaveValidator_1.resId(),
						"hrmp-hies-common", new Object[0]);
				String exportText = ResManager.loadKDString("导出", HiesCommonRes.TemplateSaveValidator_2.resId(),
						"hrmp-hies-common", new Object[0]);
				String tip = "IMPT".equalsIgnoreCase(tmpltype) ? importText : exportText;
				throw new KDBizException(String.format(Locale.ROOT,
						ResManager.loadKDString("每个实体都必须至少配置一个%1$s字段。", "ExportWriterBuilder_29", "hrmp-hies-import",
								new Object[0]),
						new Object[] { tip }));
			}
		}

		return formatlist;
	}

	/**
	 * Reads flexpropgroups from the form's bill parameter. A missing parameter, or a value outside
	 * 1 to 50, falls back to 16; for example, 0 and 60 both give 16.
	 */
	private int getFlexPropGroups(String formId) {
		int groups = 16;
		DynamicObject billParameter = ParameterReader.getBillParameter(formId);
		if (null != billParameter) {
			groups = billParameter.getInt("flexpropgroups");
			if (groups < 1 || groups > 50) {
				groups = 16;
			}
		}

		return groups;
	}

	@ExcludeFromJacocoGeneratedReport
	private String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
		if (f7BDSheetNameSet.isEmpty()) {
			f7BDSheetNameSet.add(sheetName);
			return sheetName;
		} else if (f7BDSheetNameSet.contains(sheetName)) {
			f7BDSheetNameSet.add(sheetName + sheetNumber);
			return sheetName + sheetNumber;
		} else {
			f7BDSheetNameSet.add(sheetName);
			return sheetName;
		}
	}

	/**
	 * Adds a column descriptor to writer for each configured field of entityType, recursing into
	 * entries with their own writers, and returns the column after the last one used. Properties
	 * are visited in metadata order, with custom and virtual template fields appended at the end.
	 * A property is emitted only when fieldSet holds its column key. fieldSet, the sheet-name set
	 * and mapParam are shared across all recursion levels.
	 */
	private int parse(String entityName, Map<String, ControlAp<?>> fieldApMap, DynamicObject sysparam,
			DynamicObjectType entityType, Map<String, DynamicObject> fieldSet, ExportHeaderWriterFormat writer,
			List<EnabledLang> enableLangs, boolean isForImport, int flexGroups, Map<String, Object> mapParam,
			HasPermOrgResult hasPermOrg, Set<String> f7BDSheetNameSet, Map<String, List<DynamicObject>> cusFieldMap,
			Map<String, List<DynamicObject>> virtualFieldMap) {
		int col = writer.getStartColNumber();
		DataEntityPropertyCollection properties = entityType.getProperties();
		String entityTypeName = entityType.getName();
		// Custom and virtual template fields have no metadata, so they are added to this
		// collection as TextProps and are visited after the real properties.
		properties = new DataEntityPropertyCollection(properties, entityType, false);
		this.addCustomFieldProperties(properties, cusFieldMap.get(entityTypeName));
		this.addCustomFieldProperties(properties, virtualFieldMap.get(entityTypeName));

		for (IDataEntityProperty prop : properties) {
			// Only a tree entry's pid counts as the parent-id column; a pid on any other type
			// stays an ordinary property.
			boolean isID = "id".equalsIgnoreCase(prop.getName());
			boolean isPID = entityType instanceof TreeEntryType && "pid".equalsIgnoreCase(prop.getName());
			DynamicObject fieldInfo = fieldSet.get(prop.getName());
			// skip properties that cannot be imported/exported
			if (!isID && !isPID
					&& (prop instanceof LongProp || prop instanceof AttachmentProp
							|| prop instanceof DynamicLocaleProperty
							|| prop instanceof IFieldHandle && !isFieldExportable(prop, isForImport) && fieldInfo != null
									&& !fieldInfo.getBoolean("iscusfield") && !fieldInfo.getBoolean("isvirfield")
							|| prop instanceof FlexProp && !isControlFieldExportable(entityType,
									((FlexProp) prop).getBasePropertyKey(), isForImport)
							|| prop instanceof ItemClassProp && !isControlFieldExportable(entityType,
									((ItemClassProp) prop).getTypePropName(), isForImport))) {
				continue;
			}
			String propName = prop.getName();
			// Entry and tree-entry ids are keyed by their owner, for example "entryentity.id", to
			// match the template rows ending in ".id" or ".pid"; the main entity's id keeps its
			// plain name.
			if ((isID || isPID) && !(entityType instanceof MainEntityType)) {
				propName = prop.getParent().getName() + "." + propName;
			}
			// Linked entries produce no columns.
			if (prop instanceof LinkEntryProp) {
				continue;
			}

			// An entry gets its own writer placed just right of the parent's current column. A
			// leading "*" in its caption marks an entry that must have rows.
			if (prop instanceof EntryProp) {
				ExportHeaderWriterFormat subWriter = new ExportHeaderWriterFormat(propName,
						(((EntryProp) prop).isEntryMustInput() ? "*" : "") + prop.getDisplayName().toString(),
						col + 1);
				subWriter.setBelongEntityName(writer.getBelongEntityName());
				subWriter.setMainEntity(writer.isMainEntity());
				subWriter.setEntryentity(true);
				// In the main entity a plain entry starts one row below its parent and a sub-entry
				// shares the parent's start row; entries of other entities always share it.
				if (subWriter.isMainEntity()) {
					if (prop instanceof SubEntryProp) {
						subWriter.setRowStartIndex(writer.getRowStartIndex());
					} else {
						subWriter.setRowStartIndex(writer.getRowStartIndex() + 1);
					}
				} else {
					subWriter.setRowStartIndex(writer.getRowStartIndex());
				}

				subWriter.setHasFieldimportdesc(writer.isHasFieldimportdesc());
				int subCol = this.parse(entityName, fieldApMap, sysparam,
						((EntryProp) prop).getDynamicCollectionItemPropertyType(), fieldSet, subWriter,
						enableLangs, isForImport, flexGroups, mapParam, hasPermOrg, f7BDSheetNameSet, cusFieldMap,
						virtualFieldMap);
				// The entry writer is kept only if it advanced the column and gathered fields;
				// otherwise two columns are still consumed. For example, from col 3 a returned 6
				// sets col to 6, while an empty entry sets col to 5.
				if (subCol - col >= 1 && subWriter.getFields().size() > 0) {
					writer.getNext().add(subWriter);
					col = subCol;
				} else {
					col += 2;
				}
				continue;
			}

			// A property becomes a column when it is an id or pid, is importable or exportable, or
			// is a custom or virtual template field, and its column key is configured. build only
			// passes a non-empty fieldSet, so membership is what decides.
			if (prop instanceof IFieldHandle
					&& (isID || isPID || ((IFieldHandle) prop).isImportable() || ((IFieldHandle) prop).isExportable()
							|| fieldInfo != null
									&& (fieldInfo.getBoolean("iscusfield") || fieldInfo.getBoolean("isvirfield")))
					&& (fieldSet.isEmpty() || fieldSet.containsKey(propName))) {
				// Current UI language code, used as the data key of multilingual text and to put
				// that language's column first.
				String currLang = RequestContext.getOrCreate().getLang().name();
				DynamicObject templateRow = fieldSet.get(propName);
				// Index-aligned lists for basedata and large-text sub-columns: props holds the
				// referenced field keys, dataKeyProps the keys used to read values, and
				// propDisplayNames the header suffixes.
				List<String> props = new LinkedList();
				List<String> dataKeyProps = new LinkedList();
				List<String> propDisplayNames = new LinkedList();
				Map<String, IDataEntityProperty> f7ReferAttrsProp = null;
				boolean isBasedata = prop instanceof IBasedataField;
				boolean isMultiLang = prop instanceof MuliLangTextProp;
				boolean isLargeText = prop instanceof LargeTextProp;
				boolean isRefBillProp = prop instanceof RefBillProp;
				// Import templates derive the sub-columns from imptattr, export templates from
				// exptattr.
				if (isBasedata && templateRow != null) {
					if (isForImport) {
						this.prepareImptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop,
								currLang);
						String isSheet = templateRow.getString("issheet");
						// An issheet value of "1" asks for the basedata values to be listed on
						// separate lookup sheets in addition to the column.
						if ("1".equals(isSheet)) {
							IBasedataField baseProp = (IBasedataField) prop;
							// An item-class field can refer to several basedata types through its
							// type field, so one sheet is made per base entity id listed on that
							// type property. Each sheet name joins the field caption and the base
							// type caption with "_".
							if (prop instanceof ItemClassProp) {
								String typePropFieldNumber = ((ItemClassProp) prop).getTypePropName();
								MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
								IDataEntityProperty typeProperty = mainType.getAllFields()
										.get(typePropFieldNumber);
								List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();

								for (String baseEntityId : baseEntityIds) {
									MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
									F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
									String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_")
											.concat(baseEntityType.getDisplayName().getLocaleValue());
									sheetName = this.getF7bdSheetName(sheetName, baseProp.getName(), f7BDSheetNameSet);
									f7BdWriteFormat.setSheetName(sheetName);
									f7BdWriteFormat.setNumber(baseProp.getName());
									f7BdWriteFormat.setBaseEntityId(baseEntityId);
									// The template row's seq orders the lookup sheets; every
									// format is sorted by it at the end of parse.
									f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
									Map<String, String> bdNumberNameText = MethodUtil
											.getBdNumberNameText(baseEntityType);
									f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
									f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
									// For the number_name format the combined header joins both
									// captions with "##", the same separator used for the combined
									// values.
									if ("number_name".equalsIgnoreCase(templateRow.getString("imptattr"))) {
										f7BdWriteFormat.setHeadNumberAndNameText(
												f7BdWriteFormat.getHeadNumberText().concat("##")
														.concat(f7BdWriteFormat.getHeadNameText()));
									}

									// sheetbdfields holds a JSON object keyed by base entity id,
									// giving each type's select fields. If it does not parse, the
									// raw string is passed on unchanged as the field list.
									String sheetBDFields = templateRow.getString("sheetbdfields");
									if (StringUtils.isNotBlank(sheetBDFields)) {
										try {
											Map<String, String> selectFieldMap = JSON.parseObject(sheetBDFields,
													new TypeReference<LinkedHashMap<String, String>>() {
													});
											sheetBDFields = selectFieldMap.get(baseEntityId);
										} catch (Exception e) {
										}
									}

									// Fills the format's value lists in place; the map it returns
									// is not used here.
									this.getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer,
											prop.getName(), hasPermOrg, sheetBDFields);
									writer.getF7BdWriteFormats().add(f7BdWriteFormat);
								}
							} else {
								F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
								String sheetName = this.getF7bdSheetName(baseProp.getDisplayName().getLocaleValue(),
										baseProp.getName(), f7BDSheetNameSet);
								f7BdWriteFormat.setSheetName(sheetName);
								f7BdWriteFormat.setNumber(baseProp.getName());
								f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
								f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
								Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
								f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
								f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
								if ("number_name".equalsIgnoreCase(templateRow.getString("imptattr"))) {
									f7BdWriteFormat.setHeadNumberAndNameText(
											f7BdWriteFormat.getHeadNumberText().concat("##")
													.concat(f7BdWriteFormat.getHeadNameText()));
								}

								String sheetBDFields = templateRow.getString("sheetbdfields");
								this.getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, writer,
										prop.getName(), hasPermOrg, sheetBDFields);
								writer.getF7BdWriteFormats().add(f7BdWriteFormat);
							}
						}
					} else {
						// Export templates start from every reference attribute the field offers;
						// prepareExptBasedataProps then removes those not chosen in exptattr.
						f7ReferAttrsProp = TemplateExportAttrUtil.getF7ReferAttrsProp(prop);
						this.prepareExptBasedataProps(templateRow, props, dataKeyProps, propDisplayNames, prop,
								f7ReferAttrsProp);
					}
				} else if (isLargeText) {
					this.prepareLargeTextProps(props, propDisplayNames, prop, propName);
				}

				// Column descriptor read by the writer; keys such as InputType, DataKey,
				// DropdownValues and InputDesc are fixed strings shared with it.
				Map<String, Object> property = new HashMap(16);
				property.put("Prop", prop);
				property.put("propName", propName);
				LocaleString displayName = prop.getDisplayName();
				// Id columns get a fixed caption and three lines of help on how the internal id
				// matches rows and how to export it; dealEntryIdPIdField writes the same text into
				// the template row.
				if (isID) {
					property.put("InputType", "id");
					displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_2", "hrmp-hies-import", new Object[0]));
					StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", "ExportWriterBuilder_51", "hrmp-hies-import",new Object[0]));
					builder.append('\n');
					builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；", "ExportWriterBuilder_52", "hrmp-hies-import",new Object[0]));
					builder.append('\n');
					builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。","ExportWriterBuilder_53","hrmp-hies-import",new Object[0]));
					property.put("InputDesc", builder.toString());

				} else if (isPID) {
					property.put("InputType", "pid");
					displayName = new LocaleString(ResManager.loadKDString("上级内码", "ExportWriterBuilder_4",
							"hrmp-hies-import", new Object[0]));
				} else if (isLargeText) {
					property.put("InputType", "largetext");
					property.put("DataKey", "largetext");
				} else if (isMultiLang) {
					property.put("InputType", "multilang");
					property.put("DataKey", currLang);
				} else if (!(prop instanceof TextProp) && !(prop instanceof VarcharProp)) {
					if (prop instanceof AdminDivisionProp) {
						property.put("InputType", "varchar");
					} else if (isRefBillProp) {
						property.put("InputType", "varchar");
					} else if (prop instanceof DecimalProp) {
						property.put("InputType", "decimal");
						Map<String, Object> decimalformat = new HashMap();
						// The precision placed in the descriptor is the decimal property's scale.
						decimalformat.put("precision", ((DecimalProp) prop).getScale());
						property.put("DecimalFormat", decimalformat);
					} else if (isBasedata) {
						// propName is replaced here by the list of sub-column captions, whereas
						// other columns keep the column key under it.
						property.put("InputType", prop instanceof FlexProp ? "flex" : "basedata");
						property.put("PropType", prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
						property.put("propKey", props);
						property.put("propName", propDisplayNames);
						property.put("f7Prop", f7ReferAttrsProp);
						String bdEntityName = null;
						// Only single-value, non-item-class basedata of import templates gets a
						// dropdown. getTopBaseData yields an empty map for the id format or for
						// more than maxshownum values, and null when nothing is found.
						if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp) && isForImport) {
							bdEntityName = ((BasedataProp) prop).getComplexType().getName();
							int maxshownum = sysparam.getInt("maxshownum");
							String baseinfoformat = templateRow.getString("imptattr");
							Map<String, List<String>> predata = this.getTopBaseData(entityName, bdEntityName, prop,
									baseinfoformat, maxshownum, mapParam, writer, prop.getName(), hasPermOrg);
							property.put("DropdownValues", predata);
						} else if (prop instanceof MulBasedataProp) {
							bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
						}

						property.put("BdEntityName", bdEntityName);
						property.put("imptattr", templateRow.getString("imptattr"));
						property.put("exptattr", templateRow.getString("exptattr"));
						List<String> mulDataKey = null;
						// Multi-basedata values are read through the fbasedataid link, for example
						// "fbasedataid.number".
						if (prop instanceof MulBasedataProp) {
							mulDataKey = new ArrayList(props.size());
							for (String p : props) {
								mulDataKey.add("fbasedataid." + p);
							}
						}

						property.put("DataKey", mulDataKey == null ? dataKeyProps : mulDataKey);
					} else if (prop instanceof TimeProp) {
						// The example mask shown in the help text comes from the field's control
						// in the form layout.
						String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
						property.put("InputType", "time");
						property.put("InputDesc", String.format(
								ResManager.loadKDString("时间，示例：%s", "ExportWriterBuilder_10", "hrmp-hies-import", new Object[0]),
								mask));
					} else if (prop instanceof DateProp) {
						String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
						property.put("InputType", "date");
						property.put("InputDesc", String.format(
								ResManager.loadKDString("日期，示例：%s", "ExportWriterBuilder_11", "hrmp-hies-import", new Object[0]),
								mask));
					} else if (prop instanceof DateTimeProp) {
						String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
						property.put("InputType", "datetime");
						property.put("InputDesc", String.format(ResManager.loadKDString("日期时间，示例：%s",
								"ExportWriterBuilder_12", "hrmp-hies-import", new Object[0]), mask));
					} else if ((prop instanceof BooleanProp)) {
						property.put("InputType", "boolean");
						List<String> predata = new ArrayList(2);
						predata.add(ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import",
								new Object[0]));
						predata.add(ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import",
								new Object[0]));
						property.put("DropdownValues", predata);
					} else if ((prop instanceof ComboProp)) {
						// Only visible combo items are offered. Any failure while reading them is
						// logged and rethrown as a business error naming the field.
						try {
							List<ValueMapItem> itemList = new ArrayList(((ComboProp) prop).getComboItems());
							Iterator<ValueMapItem> iterator = itemList.iterator();
							while (iterator.hasNext()) {
								ValueMapItem next = iterator.next();
								if (!next.isItemVisible()) {
									iterator.remove();
								}
							}
							List<String> items = new ArrayList(itemList.size());
							String[] itemDesc = new String[itemList.size()];
							for (int index = 0; index < itemList.size(); index++) {
								String name = itemList.get(index).getName().toString();
								items.add(name);
								itemDesc[index] = name;
							}
							property.put("DropdownValues", items);
							property.put("InputType", "dropdownList");
							// Multi-select combos list every option, joined with "、", in the help
							// text, and accept several values separated by English commas.
							if ((prop instanceof MulComboProp)) {
								property.put("PropType", "MulComboProp");
								property.put("InputDesc",
										String.format(Locale.ROOT,
												ResManager.loadKDString("可选项：%s，填写多个值时用英文逗号分隔。",
														"ExportWriterBuilder_16",
														"hrmp-hies-import", new Object[0]),
												new Object[]{String.join("、", itemDesc)}));
							}
						} catch (Throwable e) {
							log.error(e);
							throw new KDBizException("get combo item list ".concat(prop.getDisplayName()
									.getLocaleValue()).concat("'s failed'：key=").concat(prop.getName()));
						}
					} else {
						if ((prop instanceof FlexProp)) {
							property.put("DataKey", "value");
						}
					}
				} else {
					property.put("InputType", "varchar");
				}
				// A template row overrides the metadata: its mustinput flag wins, and a non-blank
				// fieldimportdesc replaces any generated InputDesc. Without a row, the required
				// flag comes from the field metadata.
				if (fieldSet.containsKey(propName)) {
					DynamicObject tprop = fieldSet.get(propName);
					property.put("MustInput", tprop.getBoolean("ismustinput"));
					property.put("EntityDescription", tprop.getString("EntityDescription"));
					String fieldImportDesc = tprop.getString("fieldimportdesc");
					if (StringUtils.isNotBlank(fieldImportDesc)) {
						property.put("fieldimportdesc", fieldImportDesc);
						property.put("InputDesc", fieldImportDesc);
					}
				} else if ((prop instanceof FieldProp)) {
					property.put("MustInput", ((FieldProp) prop).isMustInput());
				} else if ((prop instanceof BasedataProp)) {
					property.put("MustInput", ((BasedataProp) prop).isMustInput());
				} else if ((prop instanceof MulBasedataProp)) {
					property.put("MustInput", ((MulBasedataProp) prop).isMustInput());
				}

				// A simple field takes one column. Basedata, multilingual and large-text fields
				// expand into sub-columns stored in the writer's flex maps under the column key,
				// and col advances by their count.
				if ((!isBasedata) && (!isMultiLang) && (!isLargeText)) {
					col++;
				} else {
					List<String> items = new ArrayList();
					List<String> display = new ArrayList();
					List<String> desc = new ArrayList();
					// Not null here: the entry condition above required fieldSet to contain
					// propName.
					DynamicObject tprop = fieldSet.get(propName);
					String fieldImportDesc = tprop.getString("fieldimportdesc");
					int idx;
					// Flex fields repeat a value, number and name column once per group, so 16
					// groups give 48 columns.
					if ((prop instanceof FlexProp)) {
						for (idx = 0; idx < flexGroups; idx++) {
							items.add(propName);
							display.add(prop.getDisplayName().getLocaleValue());
							desc.add("");
							items.add(propName + ".number");
							display.add(codeToName("number"));
							desc.add(fieldImportDesc);
							items.add(propName + ".name");
							display.add(codeToName("name"));
							desc.add(fieldImportDesc);
						}
					} else if (((prop instanceof BasedataProp)) || ((prop instanceof MulBasedataProp))) {
						boolean isMulBasedata = prop instanceof MulBasedataProp;
						String basedataColumnKey = propName;
						String basedataColumnName = prop.getDisplayName().getLocaleValue();
						// Each sub-column key is the field key plus the referenced field, for
						// example "dept.number"; the empty placeholder of the number_name format
						// keeps the bare key.
						if (!props.isEmpty()) {
							for (String p : props) {
								if (StringUtils.isNotEmpty(p)) {
									items.add(basedataColumnKey + "." + p);
								} else {
									items.add(basedataColumnKey);
								}
							}
							for (idx = 0; idx < propDisplayNames.size(); idx++) {
								String disname = propDisplayNames.get(idx);
								if (StringUtils.isNotEmpty(disname)) {
									display.add(basedataColumnName + disname);
								} else {
									display.add(basedataColumnName);
								}
								// A single empty sub-column means the number_name format. The help
								// text shows the code##name pattern, adds the comma rule for
								// multi-basedata, and appends any template help text on a new
								// line.
								if ((props.size() == 1) && (StringUtils.isEmpty(props.get(0)))) {
									if (isMulBasedata) {
										String mulNumberNameHint = ResManager.loadKDString("请维护编码##名称，例如100023##张三，T002##产品设计。多个基础资料请用英文逗号分隔。",
												"ExportWriterBuilder_22",
												"hrmp-hies-import", new Object[0]);
										if (StringUtils.isNotBlank(fieldImportDesc)) {
											StringBuilder sb = new StringBuilder(mulNumberNameHint);
											sb.append("\n");
											sb.append(fieldImportDesc);
											desc.add(sb.toString());
										} else {
											desc.add(mulNumberNameHint);
										}
									} else {
										String numberNameHint = ResManager.loadKDString("请维护编码##名称，例如100023##张三、T002##产品设计。",
												"ExportWriterBuilder_21", "hrmp-hies-import", new Object[0]);
										if (StringUtils.isNotBlank(fieldImportDesc)) {
											StringBuilder sb = new StringBuilder(numberNameHint);
											sb.append("\n");
											sb.append(fieldImportDesc);
											desc.add(sb.toString());
										} else {
											desc.add(numberNameHint);
										}
									}
								} else if (isMulBasedata) {
									String mulValuesHint = ResManager.loadKDString("填写多个值时用英文逗号分隔。",
											"ExportWriterBuilder_20",
											"hrmp-hies-import", new Object[0]);
									if (StringUtils.isNotBlank(fieldImportDesc)) {
										StringBuilder sb = new StringBuilder(mulValuesHint);
										sb.append("\n");
										sb.append(fieldImportDesc);
										desc.add(sb.toString());
									} else {
										desc.add(mulValuesHint);
									}
								} else if (StringUtils.isNotBlank(fieldImportDesc)) {
									desc.add(fieldImportDesc);
								}
							}
						}
					} else if (isMultiLang) {
						// The current language's column is inserted at the front so it comes
						// first, and the others follow in enabled-language order. Each column's
						// help text is the fieldimportdesc in that language.
						for (EnabledLang lang : enableLangs) {
							if (lang.number.equals(currLang)) {
								items.add(0, propName + "." + lang.number);
								display.add(0, getDisplayName(prop) + "(" + lang.name + ")");

								desc.add(0, tprop.getLocaleString("fieldimportdesc").getLocaleValue());
							} else {
								items.add(propName + "." + lang.number);
								display.add(getDisplayName(prop) + "(" + lang.name + ")");
								desc.add(tprop.getLocaleString("fieldimportdesc").get(lang.getNumber()));
							}
						}
					} else if (isLargeText) {
						// Large text expands into the text column and its _tag companion, both
						// carrying the template help text.
						for (String p : props) {
							items.add(p);
						}
						for (idx = 0; idx < propDisplayNames.size(); idx++) {
							display.add(propDisplayNames.get(idx));
							desc.add(fieldImportDesc);
						}
					}

					writer.getFlexColumn().put(propName, items);
					writer.getFlexColumnDisplay().put(propName, display);
					writer.getFlexColumnDesc().put(propName, desc);
					col += items.size();
				}
				property.put("DisplayName", displayName.toString());
				writer.getFields().add(propName);
				writer.getProperties().put(propName, property);
				// Some branches, such as the final else, set no InputType; this case is only
				// logged.
				if (StringUtils.isEmpty((String) property.get("InputType"))) {
					log.error("field_property_InputType is null.propName:{}", propName);
				}
			}
		}

		// Lookup sheets collected on this writer are ordered by template seq.
		writer.getF7BdWriteFormats().sort(Comparator.comparingInt(F7BdWriteFormat::getSeq));
		return col;
	}

	@ExcludeFromJacocoGeneratedReport
	private void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
		if (!CollectionUtils.isEmpty(cusFields)) {
			for (DynamicObject field : cusFields) {
				TextProp tp = new TextProp();
				tp.setName(field.getString("fieldnumber"));
				LocaleString displayName = new LocaleString();
				displayName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
				tp.setDisplayName(displayName);
				tp.setMustInput(field.getBoolean("ismustinput"));
				properties.add(tp);
			}

		}
	}

	/**
	 * Adds the text column and a propName_tag column. The tag caption comes from a sibling
	 * property of that name, or is empty if there is none.
	 */
	private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop,
			String propName) {
		props.add(propName);
		propDisplayNames.add(getDisplayName(prop));
		props.add(propName + "_tag");
		propDisplayNames.add(getDisplayName(
				prop.getParent().getProperties().get(propName + "_tag")));
	}

	@ExcludeFromJacocoGeneratedReport
	private void prepareImptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps,
			List<String> propDisplayNames, IDataEntityProperty prop, String currLang) {
		String imptPropName = "";
		String imptPropNumber = "";
		String imptPropId = "";
		String imptProp = "";
		boolean isHrQueryBd = false;
		boolean isItemClassBd = false;
		String baseinfoformat = templateRow.getString("imptattr");
		BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
		DataEntityPropertyCollection properties = refPropType.getProperties();
		String nameField;
		String numberField;
		if (!(prop instanceof IQueryProp) && !(prop instanceof ItemClassProp)) {
			nameField = refPropType.getNameProperty();
			numberField = refPropType.getNumberProperty();
		} else {
			if (prop instanceof IQueryProp) {
				isHrQueryBd = true;
			} else if (prop instanceof ItemClassProp) {
				isItemClassBd = true;
			}

			nameField = "name";
			numberField = "number";
		}

		switch (baseinfoformat) {
		case "number":
			imptPropNumber = numberField;
			if (!numberField.equalsIgnoreCase(nameField)) {
				imptPropName = nameField;
			}
			break;
		case "name":
			imptPropName = nameField;
			break;
		case "number_name":
			imptProp = "number_name";
			break;
		case "id":
			imptPropId = "id";
		}

		IDataEntityProperty refprop;
		if (StringUtils.isNotEmpty(imptPropNumber)) {
			refprop = properties.get(imptPropNumber);
			props.add(imptPropNumber);
			dataKeyProps.add(imptPropNumber);
			if (isHrQueryBd) {
				propDisplayNames.add(ResManager.loadKDString("工号", "ExportWriterBuilder_27", "hrmp-hies-import", new Object[0]));
			} else if (isItemClassBd) {
				propDisplayNames.add(ResManager.loadKDString("编码", "ExportWriterBuilder_1", "hrmp-hies-import", new Object[0]));
			} else {
				propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropNumber);
			}
		}

		if (StringUtils.isNotEmpty(imptPropName)) {
			refprop = properties.get(imptPropName);
			props.add(imptPropName);
			// A multilingual name is read in the current language, for example "name.zh_CN"; the
			// plain key stays in props.
			dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
			if (isHrQueryBd) {
				propDisplayNames.add(ResManager.loadKDString("姓名", "ExportWriterBuilder_28", "hrmp-hies-import", new Object[0]));
			} else if (isItemClassBd) {
				propDisplayNames.add(ResManager.loadKDString("名称", "ExportWriterBuilder_0", "hrmp-hies-import", new Object[0]));
			} else {
				propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
			}
		}

		if (StringUtils.isNotEmpty(imptPropId)) {
			refprop = properties.get("id");
			props.add("id");
			dataKeyProps.add(imptPropId);
			propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropId);
		}

		// The placeholder keeps the three lists aligned, and parse recognises number_name from
		// this single empty key.
		if (StringUtils.isNotEmpty(imptProp)) {
			props.add("");
			dataKeyProps.add("");
			propDisplayNames.add("");
		}

	}

	@ExcludeFromJacocoGeneratedReport
	public void prepareExptBasedataProps(DynamicObject templateRow, List<String> props, List<String> dataKeyProps,
			List<String> propDisplayNames, IDataEntityProperty prop,
			Map<String, IDataEntityProperty> f7ReferAttrsProp) {
		String baseinfoformat = templateRow.getString("exptattr");
		String[] split = StringUtils.split(baseinfoformat, ",");
		List<ComboItem> f7ReferAttrs = TemplateExportAttrUtil.getF7ReferAttrs(prop);
		for (String field : split) {
			boolean adapt = false;
			for (ComboItem item : f7ReferAttrs) {
				if (field.equalsIgnoreCase(item.getValue())) {
					if (field.equalsIgnoreCase("number_name")) {
						props.add("");
						dataKeyProps.add("");
						propDisplayNames.add("");
					} else {
						props.add(field);
						dataKeyProps.add(field);
						LocaleString disp = item.getCaption();
						propDisplayNames.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
					}
					adapt = true;
				}
			}

			if (!adapt) {
				f7ReferAttrsProp.remove(field);
			}
		}

	}

	/**
	 * Checks importability for import templates and exportability otherwise; prop must be a field
	 * handle.
	 */
	private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
		return isForImport ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable();
	}

	@ExcludeFromJacocoGeneratedReport
	private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
		IFieldHandle prop;
		if (StringUtils.isNotEmpty(propName)) {
			if (entityType == null) {
				return false;
			} else {
				prop = (IFieldHandle) entityType.getProperties().get(propName);
				if (prop == null) {
					return this.isControlFieldExportable(entityType.getParent(), propName, isForImport);
				} else {
					return isForImport ? prop.isImportable() : prop.isExportable();
				}
			}
		} else {
			return true;
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private String codeToName(String code) {
		String columnName = code;
		if ("number".equals(code)) {
			columnName = this.kdCode;
		} else if ("name".equals(code)) {
			columnName = this.kdName;
		}

		return columnName;
	}

	/**
	 * A null property gives an empty string and "id" always shows the localized internal-id
	 * caption. Otherwise a blank display name falls back to the property key.
	 */
	private String getDisplayName(IDataEntityProperty prop) {
		if (prop == null) {
			return "";
		} else if ("id".equals(prop.getName())) {
			return this.kdId;
		} else {
			LocaleString displayName = prop.getDisplayName();
			return StringUtils.isBlank(displayName.getLocaleValue()) ? prop.getName() : displayName.getLocaleValue();
		}
	}

	/**
	 * Pairs the id, name and number keys with their localized captions.
	 */
	private Map<String, String> getDefaultFieldNameMap() {
		Map<String, String> map = new HashMap(10);
		map.put("id", this.kdId);
		map.put("name", this.kdName);
		map.put("number", this.kdCode);
		return map;
	}

	@ExcludeFromJacocoGeneratedReport
	private Map<String, List<String>> getSheetBaseData(String entityName, F7BdWriteFormat f7BdWriteFormat,
			IDataEntityProperty prop, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId,
			HasPermOrgResult hasPermOrg, String sheetBDFields) {
		Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
		String baseEntityId = f7BdWriteFormat.getBaseEntityId();
		// maxshownum 0 has no effect here because checkCount is false, so no row limit applies.
		Map<String, Object> result = this.getBaseDataFromDB(entityName, baseEntityId, prop, 0, mapParam, writer, fieldId,
				hasPermOrg, false, sheetBDFields);
		if (ObjectUtils.isEmpty(result)) {
			return new HashMap(0);
		} else {
			String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
			String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
			String selectFields = (String) result.get(BASEDATA_KEY_SELECTFIELDS);
			String[] selectFieldArray = selectFields.split(",");
			// Extra columns are the selected fields other than the number and name fields.
			List<String> extSelectFields = Arrays.stream(selectFieldArray)
					.filter((field) -> !field.equals(nameField) && !field.equals(numberField))
					.collect(Collectors.toList());
			boolean isExistExtCol = false;
			Map<String, IDataEntityProperty> allFields = new HashMap(0);
			HashMap<String, String> marksMap = new HashMap(0);
			Map<String, String> sortF7fields = new HashMap(0);
			if (!CollectionUtils.isEmpty(extSelectFields)) {
				isExistExtCol = true;
				allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
				sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
			}

			// Combined values are built only when parse set the combined header, which happens for
			// the number_name format.
			boolean isShowNumberAndName = StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText());
			DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
			boolean noDatas = ObjectUtils.isEmpty(dynamicObjects);
			int dynSize = noDatas ? 0 : dynamicObjects.length;
			List<String> numbers = new ArrayList(dynSize);
			List<String> names = new ArrayList(dynSize);
			List<String> numberAndNames = new ArrayList(dynSize);
			Map<String, String> fieldMappingName = new HashMap(extSelectFields.size());
			Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap(extSelectFields.size());
			LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap(extSelectFields.size());
			f7BdWriteFormat.setNameValList(names);
			f7BdWriteFormat.setNumberValList(numbers);
			f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
			f7BdWriteFormat.setExtColMap(extColMap);
			// 处理表头
			for (String extSelectField : extSelectFields) {
				IDataEntityProperty property = allFields.get(extSelectField);
				// 先找优化后的配置名称
				String fieldName = sortF7fields.get(extSelectField);
				if (StringUtils.isBlank(fieldName)) {
					// 再取模型的字段名称
					fieldName = property.getDisplayName().getLocaleValue();
				}
				// Extra columns are keyed by header caption, and fieldMappingName links each field
				// back to its caption.
				extColMap.put(fieldName, new ArrayList(dynSize));
				fieldMappingName.put(extSelectField, fieldName);
				fieldMappingProperty.put(extSelectField, property);
			}

			if (noDatas) {
				return new HashMap(0);
			} else {
				DataTypeHelper dataTypeHelper = new DataTypeHelper();
				// Combined values turn nulls into empty strings, for example "T002##Design" or
				// "T002##". The separate number and name lists keep whatever getString returned.
				if (isShowNumberAndName) {
					for (DynamicObject item : dynamicObjects) {
						String numberValue = "";
						String nameValue = "";
						if (StringUtils.isNotEmpty(numberField)) {
							numberValue = item.getString(numberField);
						}

						if (StringUtils.isNotEmpty(nameField)) {
							nameValue = item.getString(nameField);
						}

						numbers.add(numberValue);
						names.add(nameValue);
						numberValue = numberValue == null ? "" : numberValue;
						nameValue = nameValue == null ? "" : nameValue;
						numberAndNames.add(numberValue.concat("##").concat(nameValue));
						// 处理附加字段
						if (isExistExtCol) {
							for (String extSelectField : extSelectFields) {
								extColMap.get(fieldMappingName.get(extSelectField))
										.add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField),
												fieldMappingProperty.get(extSelectField), marksMap));
							}
						}
					}
				} else {
					for (DynamicObject item : dynamicObjects) {
						String numberValue = "";
						String nameValue = "";
						if (StringUtils.isNotEmpty(numberField)) {
							numberValue = item.getString(numberField);
						}

						if (StringUtils.isNotEmpty(nameField)) {
							nameValue = item.getString(nameField);
						}
						numbers.add(numberValue);
						names.add(nameValue);
						// 处理附加字段
						if (isExistExtCol) {
							for (String extSelectField : extSelectFields) {
								extColMap.get(fieldMappingName.get(extSelectField))
										.add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField),
												fieldMappingProperty.get(extSelectField), marksMap));
							}
						}
					}
				}

				return map;
			}
		}
	}

	/**
	 * Queries the basedata type bdEntityName with permission and field-condition filters. It
	 * returns a map with nameField, numberField, isHRPerson, resultDyObjs and selectFields. In
	 * dropdown mode (checkCount true) it returns null when more than maxshownum rows match. For
	 * import templates, user plugins can change the filters, select fields and order before the
	 * query and replace the rows after it.
	 */
	private Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop,
			int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer, String fieldId,
			HasPermOrgResult hasPermOrg, boolean checkCount, String sheetBDFields) {
		Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
		String tmpltype = (String) mapParam.get("tmpltype");
		// The key ties this call's log lines together; the timestamp separates repeated calls for
		// the same field.
		String logKey = entityName + "&" + bdEntityName + "&" + prop.getName() + "_" + System.currentTimeMillis();
		String tplSource = checkCount ? "dropdownList" : "sheetList";
		boolean isHrPersonField = false;
		String nameField;
		String numberField;
		// HR person query fields take their name and number keys from the person main properties
		// instead of the basedata type.
		if (prop instanceof IQueryProp) {
			isHrPersonField = true;
			Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
			nameField = (String) hrPersonMainProp.get("name");
			numberField = (String) hrPersonMainProp.get("number");
		} else {
			nameField = (String) bdMainProp.get("name");
			numberField = (String) bdMainProp.get("number");
		}

		HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);
		Set<String> fields;
		// A comma-separated sheetBDFields replaces the default selection of the name and number
		// fields.
		if (StringUtils.isNotBlank(sheetBDFields)) {
			fields = Arrays.stream(sheetBDFields.split(",")).collect(Collectors.toCollection(LinkedHashSet::new));
		} else {
			fields = new LinkedHashSet(16);
			if (StringUtils.isNotEmpty(nameField)) {
				fields.add(nameField);
			}

			if (StringUtils.isNotEmpty(numberField)) {
				fields.add(numberField);
			}
		}

		List<QFilter> qFilterList = new ArrayList(3);
		// The constant 1 = 1 filter keeps the filter array non-empty when neither permission nor
		// condition filter applies.
		qFilterList.add(new QFilter("1", "=", 1));
		QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(entityName,
				(String) mapParam.get("entityRightAppPkId"), prop, hasPermOrg, bdMainProp);
		if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
			qFilterList.add(f7BdAuthQFilter);
		}

		QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(entityName, prop);
		if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
			qFilterList.add(f7BdCondQFilter);
		}

		QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
		MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_beforeQueryRefBdEventArgs_" + logKey + "_filter");
		List<HRImportPlugin> hrTemplatePlugin = (List) mapParam.get("userPlugins");
		// 查询引用基础资料字段的前处理插件，包含导入导出
		BaseBeforeQueryRefBdEventArgs args = new BaseBeforeQueryRefBdEventArgs(null, null);
		// Plugins run only for import templates. A source equal to the EXPORT operation value uses
		// the export module's event classes, loaded by name at run time; otherwise the import
		// plugin engine gets its own args.
		if ("IMPT".equalsIgnoreCase(tmpltype)) {
			String orderbys;
			if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {

				args = (BaseBeforeQueryRefBdEventArgs) this.getExportBeforeQueryRefBdEventArgs((String) mapParam.get("extParam"), // extParams
						null, // customParams
						writer.getBelongEntityName(), // entityId
						fieldId, // fieldId
						bdEntityName, // baseDataName
						qFilters, // qFilters
						fields);
				if (args != null) {
					args.setSource(tplSource);
				}
				this.fireExportUserPluginEvent(hrTemplatePlugin, "beforeQueryRefBd", args);
			} else {
				args = new BeforeQueryRefBdEventArgs((String) mapParam.get("extParam"), null);
				args.setEntityId(writer.getBelongEntityName());
				args.setBaseDataName(bdEntityName);
				args.setFieldId(fieldId);
				args.setFilters(qFilters);
				args.setSelectFields(fields);
				args.setSource(tplSource);
				fireImportUserPluginEvent(hrTemplatePlugin, "beforeQueryRefBd", args);
			}

			// If the export args could not be built, empty args take their place, and the filters,
			// order and select fields read below come from them.
			if (args == null) {
				args = new BaseBeforeQueryRefBdEventArgs(null, null);
			}

			// Filters are refreshed from the args so that plugin changes reach both the count and
			// the query.
			qFilters = args.getFilters();
			orderbys = args.getOrderbys();
			// Configured F7 sort fields are appended after any plugin order; for example, plugin
			// "number" plus configured "name" gives "number,name".
			List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
			if (StringUtils.isNotBlank(orderbys)) {
				if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
					orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
					args.setOrderbys(orderbys);
				}
			} else {
				if (!CollectionUtils.isEmpty(sortF7OrderBys)) {
					orderbys = String.join(",", sortF7OrderBys);
					args.setOrderbys(orderbys);
				}
			}
		}

		MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + logKey + "_filter");
		// The count on the final filters decides both the dropdown limit and which query path is
		// taken.
		int count = helper.count(bdEntityName, qFilters);
		// checkCount是true的话，要检查可选项的数量
		if (checkCount) {
			log.info("getBaseDataFromDB_" + logKey + ",count=" + count);
			// Too many values for a dropdown: null tells getTopBaseData to offer none.
			if (count > maxshownum) {
				return null;
			}
		}

		// The fields actually selected are the ones on the args, which plugins may have changed.
		String selectFields = String.join(",", args.getSelectFields());
		log.info("getBaseDataFromDB_" + logKey + ",selectFields=" + selectFields);
		DynamicObject[] dyObjs;
		if (StringUtils.isNotEmpty(selectFields)) {
			String orderBys = args.getOrderbys();
			// Above 10000 rows, order terms through a referenced field (those containing ".") are
			// dropped, and the query runs through QueryServiceHelper capped at 100000 rows.
			// Smaller results with such terms use helper.query, and the rest use
			// queryOriginalCollection.
			if (count > 10000) {
				if (StringUtils.isNotBlank(orderBys)) {
					if (orderBys.contains(".")) {
						List<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter((item) -> {
							return !item.contains(".");
						}).collect(Collectors.toList());
						orderBys = String.join(",", clearMultLevelOrderBys);
						args.setOrderbys(orderBys);
					}
				}

				DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields,
						qFilters, orderBys, 100000);
				dyObjs = collection.toArray(new DynamicObject[0]);
			} else if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
				dyObjs = helper.query(selectFields, qFilters, orderBys);
			} else {
				DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
				dyObjs = collection.toArray(new DynamicObject[0]);
			}
		} else {
			// With no select fields there is no query, and an empty array is passed on.
			dyObjs = new DynamicObjectCollection().toArray(new DynamicObject[0]);
		}

		log.info("getBaseDataFromDB_" + logKey + ",count:{}", dyObjs.length);
		BaseAfterQueryRefBdEventArgs afterArgs = new BaseAfterQueryRefBdEventArgs(null, null, null);
		// After-query plugins can replace the rows. The result carries afterArgs.getDatas(), not
		// the queried array.
		if ("IMPT".equalsIgnoreCase(tmpltype)) {
			if (OprType.EXPORT.getValue().equalsIgnoreCase((String) mapParam.get("source"))) {
				afterArgs = (BaseAfterQueryRefBdEventArgs) this.getExportAfterQueryRefBdEventArgs(
						(String) mapParam.get("extParam"), bdEntityName, dyObjs);
				afterArgs.setSource(tplSource);
				this.fireExportUserPluginEvent(hrTemplatePlugin, "AfterQueryRefBd", afterArgs);
			} else {
				afterArgs = new AfterQueryRefBdEventArgs((String) mapParam.get("extParam"), bdEntityName, dyObjs);
				afterArgs.setSource(tplSource);
				this.fireImportUserPluginEvent(hrTemplatePlugin, "AfterQueryRefBd", afterArgs);
			}
		}
		log.info("getBaseDataFromDB_afterQueryRefBdEventArgs_" + logKey + ",count:{}",
				afterArgs.getDatas() != null ? afterArgs.getDatas().length : 0);
		Map<String, Object> result = new HashMap(4);
		result.put("nameField", nameField);
		result.put("numberField", numberField);
		result.put("isHRPerson", isHrPersonField);
		result.put("resultDyObjs", afterArgs.getDatas());
		result.put(BASEDATA_KEY_SELECTFIELDS, selectFields);
		return result;
	}

	@ExcludeFromJacocoGeneratedReport
	private Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop,
			String baseinfoformat, int maxshownum, Map<String, Object> mapParam, ExportHeaderWriterFormat writer,
			String fieldId, HasPermOrgResult hasPermOrg) {
		Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
		if ("id".equalsIgnoreCase(baseinfoformat)) {
			return map;
		} else {
			Map<String, Object> result = this.getBaseDataFromDB(entityName, bdEntityName, prop, maxshownum, mapParam,
					writer, fieldId, hasPermOrg, true, null);
			if (ObjectUtils.isEmpty(result)) {
				return map;
			} else {
				String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
				String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
				boolean isHrPersonField = (Boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);
				DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
				if (ObjectUtils.isEmpty(dynamicObjects)) {
					log.error("tmpltype is null, mapParam:{}", mapParam);
					return null;
				} else {
					List<String> numbers = new ArrayList(dynamicObjects.length);
					List<String> names = new ArrayList(dynamicObjects.length);
					for (DynamicObject item : dynamicObjects) {
						switch (baseinfoformat) {
						case "number":
							if (StringUtils.isNotEmpty(numberField)) {
								numbers.add(item.getString(numberField));
							}
							if (StringUtils.isNotEmpty(nameField)) {
								names.add(item.getString(nameField));
							}
							break;
						case "name":
							if (StringUtils.isNotEmpty(nameField)) {
								names.add(item.getString(nameField));
							}
							break;
						case "number_name":
							if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
								numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
							}
						}
					}
					map.put(isHrPersonField ? "number" : numberField, numbers);
					map.put(isHrPersonField ? "name" : nameField, names);
					return map;
				}
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void fireImportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
		if (CollectionUtils.isEmpty(userPlugins)) {
			return;
		} else {
			Object userPlugin = userPlugins.get(0);
			if (userPlugin instanceof HRImportPlugin) {
				List<HRImportPlugin> hrTemplatePlugin = userPlugins;
				HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, evt, args);
			}

		}
	}

	/**
	 * Builds the export module's before-query args through its seven-argument constructor, found
	 * by reflection. Any failure is logged and null is returned, which getBaseDataFromDB replaces
	 * with empty args.
	 */
	private AbstractEventArgs getExportBeforeQueryRefBdEventArgs(String extParams,
			ConcurrentHashMap<String, Object> customParams, String entityId, String fieldId, String baseDataName,
			QFilter[] filters, Set<String> selectFields) {
		try {
			Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs");
			Constructor<?> constructor = eventArgsClass.getConstructor(new Class[] { String.class,
					ConcurrentHashMap.class, String.class, String.class, String.class, QFilter[].class, Set.class });
			return (AbstractEventArgs) constructor.newInstance(new Object[] { extParams, customParams, entityId, fieldId,
					baseDataName, filters, selectFields });
		} catch (Throwable e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Builds the export module's after-query args by reflection. On any failure it logs and
	 * returns empty base args, so the rows handed back come from those.
	 */
	private AbstractEventArgs getExportAfterQueryRefBdEventArgs(String extParams, String baseDataName,
			DynamicObject[] datas) {
		try {
			Class<?> eventArgsClass = Class.forName("kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs");
			Constructor<?> constructor = eventArgsClass
					.getConstructor(new Class[] { String.class, String.class, DynamicObject[].class });
			return (AbstractEventArgs) constructor.newInstance(new Object[] { extParams, baseDataName, datas });
		} catch (Throwable e) {
			log.error(e);
			return new BaseAfterQueryRefBdEventArgs(null, null, null);
		}
	}

	/**
	 * Calls the export engine's static fireUserPluginEvent by reflection when plugins exist.
	 * Failures are logged, and the query continues without plugin changes.
	 */
	private void fireExportUserPluginEvent(List userPlugins, String evt, AbstractEventArgs args) {
		if (!CollectionUtils.isEmpty(userPlugins)) {
			try {
				Class<?> engineClass = Class.forName("kd.hr.expt.common.plugin.UserExportPluginEngine");
				Method fireUserPluginEvent = engineClass.getMethod("fireUserPluginEvent",
						new Class[] { List.class, String.class, AbstractEventArgs.class });
				fireUserPluginEvent.invoke(null, new Object[] { userPlugins, evt, args });
			} catch (Throwable e) {
				log.error(e);
			}

		}
	}

	/**
	 * Adds the id column of node pid to fieldSet with generated help text, and for a tree entry
	 * its parent-id column too. The id is added for update and updateandnew imports and for tree
	 * entries; delete imports get neither. Each row is removed from its index once added, so later
	 * rows of the same node do not add it again. For example, a plain entry under any other import
	 * type gets no id column, while a tree entry gets both. Only the id column sets the help-text
	 * flag.
	 */
	private void dealEntryIdPIdField(String importtype, Map<Long, DynamicObject> entryIdField,
			Map<Long, DynamicObject> treeEntryPidField, Map<String, DynamicObject> fieldSet, long pid,
			AtomicBoolean hasFieldimportdesc) {
		DynamicObject pidObj = treeEntryPidField.get(pid);
		if (!"delete".equalsIgnoreCase(importtype)
				&& ("update".equalsIgnoreCase(importtype) || "updateandnew".equalsIgnoreCase(importtype)
						|| pidObj != null)) {
			DynamicObject idObj = entryIdField.get(pid);
			if (idObj != null) {
				hasFieldimportdesc.set(true);
				StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；"
						,"ExportWriterBuilder_51", "hrmp-hies-import",new Object[0]));
				builder.append('\n');
				builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；","ExportWriterBuilder_52","hrmp-hies-import",new Object[0]));
				builder.append('\n');
				builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。","ExportWriterBuilder_53","hrmp-hies-import",new Object[0]));

				// The help text is written into the template row itself, so parse later shows it
				// through fieldimportdesc.
				idObj.set("fieldimportdesc", builder.toString());
				fieldSet.put(idObj.getString("fieldnumber"), idObj);
				entryIdField.remove(pid);
			}

			if (pidObj != null) {
				StringBuilder builder = new StringBuilder(ResManager.loadKDString("1. 上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系；","ExportWriterBuilder_30", "hrmp-hies-import",new Object[0]));
				builder.append('\n');
				builder.append(ResManager.loadKDString("2.如当前分录行不是一级分录，则需填写上级内码；","ExportWriterBuilder_31","hrmp-hies-import",new Object[0]));
				builder.append('\n');
				builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。","ExportWriterBuilder_32","hrmp-hies-import",new Object[0]));
				pidObj.set("fieldimportdesc", builder.toString());
				fieldSet.put(pidObj.getString("fieldnumber"), pidObj);
				treeEntryPidField.remove(pid);
			}
		}

	}
}
