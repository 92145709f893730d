/*
 * Worker that turns the uploaded spreadsheet into bills and puts them on its output queue. call
 * waits for the download gate, then drives ExcelReader with BillSheetHandler. The handler resets
 * per sheet, records the header rows, and on the first data row maps each column to its entity,
 * entry and field property. Each data row's non-blank cells are converted by property type. A row
 * with main-entity header values starts a new bill; other rows add entry rows or secondary-entity
 * rows to the current bill. Bills are sent, after the afterParseBillData plugin event, when the
 * next bill starts or the sheet ends.
 */
package kd.hr.impt.core.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 单据解析器：读取上传文件，按 sheet 把数据行组装成单据（ImportBillData）放入解析队列。
 * 一张单据 = 首行 + 其后主实体表头单元格全为空的行（这些行只补充分录行）。
 */
public class Parser extends ImportWorker {

    private static final Log LOG = LogFactory.getLog(Parser.class);

    /**
     * Tried in order with strict parsing, and the first pattern that consumes the whole text wins.
     * Example: a value with hours and minutes but no seconds fails the first pattern and matches
     * the second.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-M-d H:m:s", "yyyy-M-d H:m", "yyyy-M-d", "yyyy/M/d H:m:s",
            "yyyy/M/d H:m", "yyyy/M/d", "yyyy年M月d日 H:m:s", "yyyy年M月d日", "yyyyMMdd"};

    /**
     * 文件下载完成前由下载任务持有
     */
    private final Semaphore fileDownloadSemaphore = new Semaphore(1);

    /**
     * Counts only bills the output queue accepted. It is written to the context after each bill
     * and again in finally.
     */
    private int billCount;

    /**
     * <实体, <列号, 列名>>、<实体, <字段标识, 列号>>，读到各sheet表头时填充
     */
    private final Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>();
    /**
     * Field key to column letter per entity, the reverse of the map above.
     */
    private final Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>();

    public Parser(ImportStart importStart) {
        super(Parser.class.getSimpleName(), importStart, null, null, 0);
    }

    public Semaphore getFileDownloadSemaphore() {
        return fileDownloadSemaphore;
    }

    public Map<String, Map<String, String>> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOG.info("Parser_started.");
        try {
            // 等待文件下载结束
            fileDownloadSemaphore.acquire();
            // Released straight away so the permit stays available.
            fileDownloadSemaphore.release();
            String localPath = importContext.getFileLocalPath();
            if (StringUtils.isBlank(localPath)) {
                LOG.warn("Parser_no_local_file.");
                return null;
            }
            // The parse way type skips workbook.xml and reads only the sheets.
            new ExcelReader(importStart).readByWayType(new File(localPath), new BillSheetHandler(importContext), "parse");
        } catch (Throwable e) {
            LOG.error("Parser-call() error:", e);
            importStart.writeErrorLog(e);
        } finally {
            // Runs even after a failure or a stop, so the count is stored and end() lets
            // downstream workers see that parsing finished.
            importContext.setTotalBillCount(billCount);
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
            LOG.info("Parser_end,billCount:{}", billCount);
            end();
        }
        return null;
    }

    private void sendBill(ImportBillData bill) throws InterruptedException {
        ImportContext importContext = importStart.getImportContext();
        // The plugin event is fired only when user plugins are present, and always before the bill
        // is queued.
        if (importContext.getUserPluginInstances() != null && !importContext.getUserPluginInstances().isEmpty()) {
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterParseBillData", new AfterParseBillDataEventArgs(importContext, bill));
        }
        // A false put means the import stopped. The bill is then dropped and not counted.
        if (outQueue.put(bill)) {
            importStart.getImportContext().setTotalBillCount(++billCount);
        }
    }

    /**
     * 列信息：所属实体、分录、json键、基础资料属性或语言、字段属性
     */
    private static class Col {
        private String entity;
        /**
         * Null for header fields of the entity.
         */
        private String entry;
        private String key;
        /**
         * The part of the field key after the first dot, or number_name for combined base data
         * columns.
         */
        private String attr;
        private IDataEntityProperty prop;
    }

    /**
     * 按模板布局解析各 sheet 的行
     */
    private class BillSheetHandler extends SheetHandler {
        private final ImportContext ctx;
        private final String mainEntity;
        private final String opType;
        private String sheet;
        private boolean mainSheet;
        /**
         * Null marks a sheet that is not parsed.
         */
        private String sheetMainEntity;
        /**
         * 1 when a leading result column shifts every column by one, otherwise 0.
         */
        private int colOffset;
        /**
         * Header rows keyed by column index: entity labels, entry labels, field keys and display
         * names.
         */
        private final Map<Integer, String> entityRow = new HashMap<>();
        private final Map<Integer, String> entryRow = new HashMap<>();
        private final Map<Integer, String> fieldRow = new HashMap<>();
        private final Map<Integer, String> nameRow = new HashMap<>();
        private Map<Integer, Col> cols;
        private ImportBillData bill;
        /**
         * Data rows with at least one usable cell on the current sheet.
         */
        private int dataRows;

        BillSheetHandler(ImportContext ctx) {
            this.ctx = ctx;
            this.mainEntity = ctx.getTpl().getString("entity.id");
            this.opType = ctx.getTpl().getString("importtype");
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // A new sheet is detected on the first element of each part, since ExcelReader sets
            // the name before parsing.
            if (!getCurrentSheetName().equals(sheet)) {
                startSheet();
            }
            // The stop code ends only this part's parse. ExcelReader swallows it and moves to the
            // next sheet.
            if (sheetMainEntity == null || importStart.isStoped() || ctx.isUserHasTerminator()) {
                // 不解析该sheet，或导入已终止
                throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
            }
            super.startElement(uri, localName, qName, attributes);
        }

        private void startSheet() {
            sheet = getCurrentSheetName();
            entityRow.clear();
            entryRow.clear();
            fieldRow.clear();
            nameRow.clear();
            cols = null;
            colOffset = 0;
            dataRows = 0;
            sheetMainEntity = null;
            List<String> effectSheetNames = ctx.getEffectSheetNames();
            Map<String, String> sheetEntityMap = ctx.getSheetEntityMap();
            Map<String, Integer> rowCountMap = ctx.getSheetRowCountMap();
            // A sheet is skipped if it is outside a non-empty list of effective sheets, absent
            // from a given sheet-entity map, or recorded with zero rows. A null setting does not
            // restrict anything.
            if ((effectSheetNames != null && !effectSheetNames.isEmpty() && !effectSheetNames.contains(sheet))
                    || (sheetEntityMap != null && !sheetEntityMap.containsKey(sheet))
                    || (rowCountMap != null && Integer.valueOf(0).equals(rowCountMap.get(sheet)))) {
                return;
            }
            String entities = sheetEntityMap == null ? null : sheetEntityMap.get(sheet);
            if (StringUtils.isBlank(entities)) {
                // Without a mapping, only the workbook's first sheet is parsed, and it is parsed
                // as the main entity.
                mainSheet = getAllSheetNames().indexOf(sheet) == 0;
                sheetMainEntity = mainSheet ? mainEntity : null;
            } else {
                List<String> list = Arrays.asList(entities.split(","));
                // A sheet whose mapping lists the main entity is the main sheet. Otherwise the
                // first listed entity is the sheet's main entity. Example: e1,e2 gives e1.
                mainSheet = list.contains(mainEntity);
                sheetMainEntity = mainSheet ? mainEntity : list.get(0).trim();
            }
            if (sheetMainEntity != null) {
                // Stores the 1-based number of the first data row: 0-based row 6 on a main sheet
                // and 5 otherwise, plus one.
                ctx.getReadRowOfSheetName().put(sheet, (mainSheet ? 6 : 5) + 1);
            }
        }

        @Override
        public void handleRow(ParsedRow row) {
            int rowNum = row.getRowNum();
            if (rowNum == 0) {
                // 结果文件再次导入时第一列为结果列
                colOffset = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0))) && row.get(1) != null ? 1 : 0;
            }
            // Rows relative to base hold the entity labels, entry labels, an unread row, field
            // keys and display names. Data starts at base + 5. Example: on a main sheet the field
            // keys are on 0-based row 4 and data starts on row 6.
            int base = mainSheet ? 1 : 0;
            if (rowNum == base) {
                headerRow(row, entityRow);
            } else if (rowNum == base + 1) {
                headerRow(row, entryRow);
            } else if (rowNum == base + 3) {
                headerRow(row, fieldRow);
            } else if (rowNum == base + 4) {
                headerRow(row, nameRow);
            } else if (rowNum >= base + 5) {
                dataRow(row);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // Sends the sheet's pending bill, so the next sheet starts with no open bill.
            flush();
            if (sheetMainEntity != null) {
                // The data row count is recorded only for sheets that are parsed.
                ctx.getSheetDataSizeMap().put(sheet, dataRows);
            }
        }

        private void headerRow(ParsedRow row, Map<Integer, String> target) {
            row.getData().forEach((col, value) -> {
                String code = HIESUtil.getSplitValue(value);
                // Cells left of colOffset and cells with a blank split value are not recorded.
                if (col >= colOffset && StringUtils.isNotBlank(code)) {
                    target.put(col, code);
                }
            });
        }

        private void flush() {
            if (bill == null) {
                return;
            }
            ImportBillData current = bill;
            // Cleared before sending, so a failed send does not leave the bill pending.
            bill = null;
            try {
                sendBill(current);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
            }
        }

        private void dataRow(ParsedRow row) {
            if (cols == null) {
                // Built on the first data row, when all header rows of the sheet have been read.
                cols = buildCols();
            }
            // 1-based Excel row number.
            int excelIndex = row.getRowNum() + 1;
            // 实体 -> 表头字段值；实体 -> 分录 -> 分录行字段值
            Map<String, JSONObject> heads = new LinkedHashMap<>();
            Map<String, Map<String, JSONObject>> entries = new LinkedHashMap<>();
            row.getData().forEach((colIndex, value) -> {
                Col col = cols.get(colIndex);
                // Cells in unmapped columns and blank cells are ignored.
                if (col == null || StringUtils.isBlank(value)) {
                    return;
                }
                // Header fields go into one object per entity, and entry fields into one object
                // per entity and entry. Insertion order is kept.
                JSONObject target = col.entry == null ? heads.computeIfAbsent(col.entity, k -> new JSONObject(true))
                        : entries.computeIfAbsent(col.entity, k -> new LinkedHashMap<>())
                        .computeIfAbsent(col.entry, k -> new JSONObject(true));
                putValue(target, col, value.trim(), row.getNumber(colIndex));
            });
            // A row with no usable cell is neither counted nor added to any bill.
            if (heads.isEmpty() && entries.isEmpty()) {
                return;
            }
            dataRows++;
            // A row starts a new bill when it is the first one or when it has main-entity header
            // values. Other rows continue the current bill. Example: if row 8 fills only entry
            // columns, rows 7 and 8 form one bill from 7 to 8.
            if (bill == null || heads.containsKey(sheetMainEntity)) {
                flush();
                bill = new ImportBillData();
                bill.setData(new JSONObject(true));
                bill.setSheetName(sheet);
                bill.setStartIndex(excelIndex);
                bill.setMainEntityId(sheetMainEntity);
                bill.setOpType(opType);
                // A bill started by a row without main header values still gets a head object,
                // tagged with its row number.
                JSONObject head = heads.getOrDefault(sheetMainEntity, new JSONObject(true));
                head.put("$excelIndex", excelIndex);
                bill.getData().put(sheetMainEntity, head);
            }
            bill.setEndIndex(excelIndex);
            // Entities from both maps, with header entities first.
            Set<String> entities = new LinkedHashSet<>(heads.keySet());
            entities.addAll(entries.keySet());
            for (String entity : entities) {
                JSONObject target;
                if (entity.equals(sheetMainEntity)) {
                    target = bill.getData().getJSONObject(entity);
                } else {
                    // 同一sheet上的其他实体：每个有表头值的行为一个数据行
                    JSONArray rows = (JSONArray) bill.getData().computeIfAbsent(entity, k -> new JSONArray());
                    if (heads.containsKey(entity) || rows.isEmpty()) {
                        target = heads.getOrDefault(entity, new JSONObject(true));
                        target.put("$excelIndex", excelIndex);
                        target.put("$startIndex", excelIndex);
                        target.put("$opType", opType);
                        rows.add(target);
                    } else {
                        target = rows.getJSONObject(rows.size() - 1);
                    }
                    target.put("$endIndex", excelIndex);
                }
                // Each entry row object is appended to the entry array of the chosen target and
                // tagged with its Excel row.
                entries.getOrDefault(entity, new HashMap<>()).forEach((entry, entryRowJson) -> {
                    entryRowJson.put("$excelIndex", excelIndex);
                    JSONArray entryRows = (JSONArray) target.computeIfAbsent(entry, k -> new JSONArray());
                    entryRows.add(entryRowJson);
                });
            }
        }

        private Map<Integer, Col> buildCols() {
            Map<Integer, Col> result = new HashMap<>();
            String entity = sheetMainEntity;
            String entry = null;
            // The scan ends at the last column with a field key. With no field keys the maximum is
            // -1, so no columns are mapped.
            int maxCol = fieldRow.keySet().stream().mapToInt(i -> i).max().orElse(-1);
            for (int i = colOffset; i <= maxCol; i++) {
                // An entity label switches the entity and resets the entry. Entity and entry
                // labels then apply to the following columns until another label appears.
                if (entityRow.containsKey(i) && !entityRow.get(i).equals(entity)) {
                    entity = entityRow.get(i);
                    entry = null;
                }
                entry = entryRow.getOrDefault(i, entry);
                String fieldKey = fieldRow.get(i);
                if (fieldKey != null) {
                    result.put(i, resolve(entity, entry, fieldKey));
                    String cellIndex = CellReference.convertNumToColString(i);
                    // Records the column letter with its display name, or the field key when there
                    // is no name, plus the reverse field-to-letter map. Both maps are exposed
                    // through the getters.
                    cellIndexOfEntities.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).put(cellIndex, nameRow.getOrDefault(i, fieldKey));
                    cellNameIndexOfEntities.computeIfAbsent(entity, k -> new ConcurrentHashMap<>()).put(fieldKey, cellIndex);
                }
            }
            return result;
        }

        private Col resolve(String entity, String entryHint, String fieldKey) {
            Col col = new Col();
            col.entity = entity;
            // Example: org.number gives field org and attr number. A key with no dot, or one
            // starting with a dot, is kept whole.
            int dot = fieldKey.indexOf('.');
            String field = dot > 0 ? fieldKey.substring(0, dot) : fieldKey;
            col.attr = dot > 0 ? fieldKey.substring(dot + 1) : null;
            col.key = field;
            DataEntityPropertyCollection props = MetadataServiceHelper.getDataEntityType(entity).getProperties();
            IDataEntityProperty prop = props.get(field);
            if (prop instanceof EntryProp) {
                // 分录id、树形分录父id：<分录>_id、<分录>_pid
                col.entry = field;
                // The attr is folded into the key and then cleared, so this column holds the entry
                // row id or parent id.
                col.key = field + '_' + col.attr;
                col.attr = null;
                return col;
            }
            // The entry named in the entry header row is tried first. Only when the field is
            // neither in that entry nor on the entity itself are all entries searched.
            IDataEntityProperty hinted = props.get(entryHint) instanceof EntryProp
                    ? ((EntryProp) props.get(entryHint)).getDynamicCollectionItemPropertyType().getProperties().get(field) : null;
            if (hinted != null || prop == null) {
                col.entry = hinted != null ? entryHint : null;
                col.prop = hinted;
                // Stops changing once a match is found, so the first entry that has the field wins
                // and col.entry names it.
                for (IDataEntityProperty p : props) {
                    if (col.prop == null && p instanceof EntryProp) {
                        col.prop = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties().get(field);
                        col.entry = col.prop == null ? null : p.getName();
                    }
                }
            } else {
                // The field was found on the entity itself and not in the hinted entry.
                col.prop = prop;
            }
            // 导入格式为编码##名称的基础资料只有一列，取值时拆分
            Map<String, DynamicObject> tplFields = ctx.getTplFieldConfig().get(entity);
            DynamicObject tplField = tplFields == null ? null : tplFields.get(field);
            // Only a single base data column with no explicit attr uses the combined format.
            if (col.attr == null && col.prop instanceof BasedataProp && tplField != null
                    && "number_name".equals(tplField.getString("imptattr"))) {
                col.attr = "number_name";
            }
            return col;
        }

        private void putValue(JSONObject target, Col col, String value, Double number) {
            IDataEntityProperty prop = col.prop;
            if (prop instanceof MulBasedataProp) {
                JSONArray array = new JSONArray();
                // Splits on ASCII or full-width commas. Each non-blank item becomes one object
                // keyed by attr, or by number when there is none.
                for (String item : value.split("[,，]")) {
                    if (StringUtils.isNotBlank(item)) {
                        JSONObject bd = new JSONObject(true);
                        bd.put(col.attr == null ? "number" : col.attr, item.trim());
                        array.add(bd);
                    }
                }
                target.put(col.key, array);
            } else if (prop instanceof BasedataProp || prop instanceof RefBillProp || prop instanceof MuliLangTextProp) {
                // 同一字段的多列（如编码、名称，或多个语言）合并到一个对象
                String attr = col.attr != null ? col.attr
                        : prop instanceof RefBillProp ? "billno" : prop instanceof MuliLangTextProp ? "zh_CN" : "number";
                Object old = target.get(col.key);
                // Reuses the object an earlier column of the same field filled in this row.
                JSONObject valueJson = old instanceof JSONObject ? (JSONObject) old : new JSONObject(true);
                if ("number_name".equals(attr)) {
                    // Splits at the first ## only, and a value without the separator gets an empty
                    // name. Example: A01##Head office gives number A01 and name Head office.
                    String[] numberName = value.split("##", 2);
                    valueJson.put("number", numberName[0]);
                    valueJson.put("name", numberName.length > 1 ? numberName[1] : "");
                    valueJson.put("$bdSplit", true);
                } else {
                    valueJson.put(attr, value);
                }
                target.put(col.key, valueJson);
            } else if (prop instanceof DateTimeProp) {
                // Numeric cells are taken as Excel serial dates. Text is tried against
                // DATE_PATTERNS and kept as text when none matches.
                Date date = number != null ? DateUtil.getJavaDate(number) : parseDate(value);
                target.put(col.key, date == null ? value : date);
            } else if (prop instanceof TimeProp) {
                target.put(col.key, parseTime(value, number));
            } else if (prop instanceof IntegerProp || prop instanceof LongProp || prop instanceof DecimalProp) {
                target.put(col.key, parseNumber(prop, value));
            } else if (prop instanceof BooleanProp) {
                // Unrecognised text is kept as is rather than coerced to a boolean.
                target.put(col.key, "是".equals(value) || "true".equalsIgnoreCase(value) || "1".equals(value)
                        ? Boolean.TRUE : "否".equals(value) || "false".equalsIgnoreCase(value) || "0".equals(value)
                        ? Boolean.FALSE : value);
            } else {
                target.put(col.key, value);
            }
        }

        /**
         * 数值字段转为 Integer/Long/BigDecimal，无法转换时保留文本
         */
        private Object parseNumber(IDataEntityProperty prop, String value) {
            try {
                // Thousands separators are removed first. Exact conversion rejects fractions and
                // overflow, which leaves the original text. Example: 1,200 gives 1200, while 1.5
                // on an integer field stays 1.5.
                BigDecimal number = new BigDecimal(value.replace(",", ""));
                return prop instanceof IntegerProp ? Integer.valueOf(number.intValueExact())
                        : prop instanceof LongProp ? Long.valueOf(number.longValueExact()) : number;
            } catch (RuntimeException e) {
                return value;
            }
        }

        private Date parseDate(String value) {
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict mode rejects out-of-range parts such as a thirteenth month.
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(value, position);
                // The whole text must be consumed, so a value with a time part is not cut down to
                // its date.
                if (date != null && position.getIndex() == value.length()) {
                    return date;
                }
            }
            return null;
        }

        private Object parseTime(String value, Double number) {
            if (number != null) {
                // Keeps only the fractional day of a numeric cell. Example: 0.5 gives 43200
                // seconds, which is 12:00:00. The modulo turns a value that rounds to a full day
                // into 00:00.
                long seconds = Math.round((number - Math.floor(number)) * 86400) % 86400;
                return LocalTime.ofSecondOfDay(seconds);
            }
            // Accepts H, H:m or H:m:s, with missing parts set to zero. Text that does not parse,
            // or is out of range, is returned unchanged.
            String[] parts = value.split(":");
            try {
                return LocalTime.of(Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0,
                        parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0);
            } catch (RuntimeException e) {
                return value;
            }
        }
    }
}
