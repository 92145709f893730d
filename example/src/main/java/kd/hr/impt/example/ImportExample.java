/*
 * Runs the import module from the command line in one of four modes chosen by the first argument:
 * import, header, templates or export. Import reads the workbook with the local-template sheet
 * handler, fires the upload and validation plugin events, and counts data rows. It then uploads
 * the file, saves a task record and dispatches the parameter map. Finally it polls the task record
 * and the hies app cache until the task ends. Header builds column descriptors and asks plugins
 * for sample rows in the same column layout. Printed records are flattened by plain.
 */
package kd.hr.impt.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ListExportServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.template.ExportWriterBuilder;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.end.LocalTplReadSheetHandler;
import kd.hr.impt.core.init.ImportTaskDispatcher;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.validate.BaseTemplateValidator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 示例：扮演宿主上传页面的角色（列出可选模板、上传文件并校验模板、建任务记录、组装参数、分发导入任务并等待结果），
 * 以及打印模板表头和示例数据行、列表引出的记录
 */
public class ImportExample {

    /**
     * Sent as both appId and ServiceAppId in the import parameters, and as appId in the header
     * builder's parameter map.
     */
    private static final String APP_ID = "lctest";

    /**
     * The saved record's id becomes taskPkId, and the record is reloaded by that id while polling.
     */
    private static final String TASK_ENTITY = "hies_diaetask";

    public static void main(String[] args) {
        // 导入线程池的线程不会自行结束，打印完结果后退出进程
        try {
            run(args);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // Import needs at least a template number and a file; arguments from the fourth on are
        // either key=value pairs or positional values, kept in their order.
        if (args.length >= 3 && "import".equals(args[0])) {
            // 其余参数：concurrent|serial、终止毫秒数、以及 key=value 形式的导入参数（如 sMPartInstore=true）
            Map<String, Object> extra = new HashMap<>(8);
            List<String> rest = new ArrayList<>();
            for (int i = 3; i < args.length; i++) {
                if (args[i].contains("=")) {
                    // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a
                    // repeated key keeps its last value, and every value stays a string.
                    extra.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
                } else {
                    rest.add(args[i]);
                }
            }
            // 宿主替身的记录（权限、数据规则、字段权限、基础资料分配、组织职能等）：records=<json文件>，内容为 {实体: [记录, ...]}
            if (extra.containsKey("records")) {
                // Removed before import so the records path is not copied into the import
                // parameters by putAll; the records are saved before the file is read.
                saveRecords(new File(String.valueOf(extra.remove("records"))));
            }
            try {
                // Concurrent mode only when the first positional value is exactly "concurrent",
                // otherwise serial; a missing second positional value gives -1, which never sends
                // a stop, and a non-numeric one throws out to main and exits with 1.
                importFile(args[1], new File(args[2]), !rest.isEmpty() && "concurrent".equals(rest.get(0)),
                        rest.size() > 1 ? Long.parseLong(rest.get(1)) : -1L, extra);
            } catch (KDBizException e) {
                // A failed template validation is printed here and run returns normally, so the
                // process still exits with 0.
                System.out.println("error: " + e.getMessage());
            }
        } else if (args.length >= 2 && "header".equals(args[0])) {
            List<ExportHeaderWriterFormat> headers;
            try {
                // Only the third argument is checked for the scene plugin list.
                headers = header(args[1], importPluginArg(args));
            } catch (KDBizException e) {
                System.out.println("error: " + e.getMessage());
                return;
            }
            // 列描述中的属性对象（Prop、f7Prop）不打印
            PropertyFilter noProps = (owner, name, value) -> !(value instanceof IDataEntityProperty);
            System.out.println(JSON.toJSONString(headers, noProps, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
            // Rebuilds the template plugins and fires beforeWriteData with the columns taken from
            // the headers printed above.
            Map<String, List<Map<Integer, Map<String, Object>>>> data = sampleRows(args[1], importPluginArg(args), headers);
            // Null when no plugin put data into the event arguments.
            if (data != null) {
                data.forEach((entity, rows) -> {
                    System.out.println("sample rows " + entity + " (" + rows.size() + "):");
                    rows.forEach(row -> System.out.println("  " + row.values().stream()
                            .map(cell -> cell.get("key") + "[" + cell.get("col") + "]=" + cell.get("val"))
                            .collect(Collectors.joining(", "))));
                });
            }
        } else if (args.length >= 2 && "templates".equals(args[0])) {
            for (DynamicObject tpl : templates(args[1], importPluginArg(args))) {
                System.out.println(tpl.getString("number") + " " + tpl.getString("name"));
            }
        } else if (args.length >= 2 && "export".equals(args[0])) {
            // 与列表的引出一样：查询记录后由实体的列表插件处理（afterQueryOfExport）
            long begin = System.currentTimeMillis();
            // Returns the records after the entity's list plugins have processed them; the elapsed
            // time covers both query and plugin work.
            DynamicObject[] rows = ListExportServiceHelper.export(args[1]);
            printRecords("exported " + args[1] + " in " + (System.currentTimeMillis() - begin) + " ms", rows);
        } else {
            System.out.println("usage: import <templateNumber> <file.xlsx> [concurrent|serial] [stop-after-ms] [param=value ...]"
                    + " | header <templateNumber> [importPlugin=a.B,c.D] | templates <entity> [importPlugin=a.B,c.D]"
                    + " | export <entity>");
        }
    }

    private static String importPluginArg(String[] args) {
        // 13 is the length of "importPlugin=", so "header T1 importPlugin=a.B" gives "a.B";
        // without that prefix in args[2] the result is null.
        return args.length > 2 && args[2].startsWith("importPlugin=") ? args[2].substring(13) : null;
    }

    /**
     * 场景插件（importPlugin，可为空）和模板插件
     */
    private static List<HRImportPlugin> templatePlugins(DynamicObject tpl, String importPlugin) {
        // Combines the scene plugin list with the template's own plugin field, for every entity
        // the template covers.
        return UserImportPluginUtil.getHRImportPlugin(importPlugin, tpl.getString("plugin"), null, null, null,
                MethodUtil.getTplAllEntitys(tpl));
    }

    /**
     * 与导入起始页面一样：加载场景插件（importPlugin，可为空），触发 afterLoadStartPage、beforeShowTemplateSelectList，
     * 返回该实体已启用的导入模板中满足插件过滤条件的模板
     */
    private static DynamicObject[] templates(String entity, String importPlugin) {
        // No template is chosen yet, so only scene plugins for the single entity are loaded.
        List<HRImportPlugin> plugins = UserImportPluginUtil.getHRImportPlugin(importPlugin, null, null, null, null,
                Collections.singletonList(entity));
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterLoadStartPage", new AfterLoadStartPageEventArgs());
        BeforeShowTemplateSelectListEventArgs args = new BeforeShowTemplateSelectListEventArgs();
        HRImpPluginEngine.fireImptPluginEvent(plugins, "beforeShowTemplateSelectList", args);
        // Base conditions are the entity, the enabled flag "1" and the IMPT template type; plugin
        // filters are appended to the same array.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("entity", "=", entity),
                new QFilter("enable", "=", "1"), new QFilter("tmpltype", "=", "IMPT")));
        // A null list from the plugins adds no conditions.
        if (args.getqFilterList() != null) {
            filters.addAll(args.getqFilterList());
        }
        return BusinessDataServiceHelper.load("hies_diaetplconf", "", filters.toArray(new QFilter[0]));
    }

    /**
     * 与模板下载页面一样：加载场景插件（importPlugin，可为空）和模板插件，生成表头后触发 beforeCreateHeaderColumn
     */
    public static List<ExportHeaderWriterFormat> header(String tplNumber, String importPlugin) {
        DynamicObject tpl = findTpl(tplNumber);
        List<HRImportPlugin> plugins = templatePlugins(tpl, importPlugin);
        Map<String, Object> mapParam = new HashMap<>(8);
        mapParam.put("appId", APP_ID);
        mapParam.put("userPlugins", plugins);
        // The system parameter record is loaded without a filter and handed to the builder with
        // the app id and the plugin list.
        List<ExportHeaderWriterFormat> headers = new ExportWriterBuilder().build(tpl,
                BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null), mapParam);
        // Fired after building, with the same list that is returned, so plugin changes to it reach
        // the caller.
        HRImpPluginEngine.fireImptPluginEvent(plugins, "beforeCreateHeaderColumn", new BeforeCreateHeaderColumnEventArgs(headers));
        return headers;
    }

    /**
     * 与模板下载页面一样：按表头的列（实体 -> 字段 -> 列号）触发 beforeWriteData，返回插件给的数据行，没有时为null
     */
    public static Map<String, List<Map<Integer, Map<String, Object>>>> sampleRows(String tplNumber, String importPlugin,
            List<ExportHeaderWriterFormat> headers) throws IOException {
        // Maps sheet entity to field key to column index, in header order.
        Map<String, Map<String, Integer>> entityFieldsIndex = new LinkedHashMap<>();
        headers.forEach(format -> putColumns(entityFieldsIndex, format));
        // A throwaway in-memory workbook is handed to plugins through the event and closed after
        // the event returns.
        try (Workbook book = new XSSFWorkbook()) {
            BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(book, entityFieldsIndex);
            HRImpPluginEngine.fireImptPluginEvent(templatePlugins(findTpl(tplNumber), importPlugin), "beforeWriteData", args);
            return args.getData();
        }
    }

    /**
     * 表头写入的列：从起始列起按字段顺序，多语言、基础资料等字段每个子列一列；分录的列属于其sheet的实体
     */
    private static void putColumns(Map<String, Map<String, Integer>> entityFieldsIndex, ExportHeaderWriterFormat format) {
        // Formats with the same belong entity share one column map, and a key seen twice keeps the
        // later column.
        Map<String, Integer> columns = entityFieldsIndex.computeIfAbsent(format.getBelongEntityName(), k -> new LinkedHashMap<>());
        int col = format.getStartColNumber();
        for (String field : format.getFields()) {
            // A field with no sub-columns takes one column under its own key; with start column 0,
            // fields [number, name] and name split into [name_zh, name_en], the result is number
            // 0, name_zh 1, name_en 2.
            for (String key : format.getFlexColumn().getOrDefault(field, Collections.singletonList(field))) {
                columns.put(key, col++);
            }
        }
        // Nested formats are laid out depth-first after the parent's own columns.
        format.getNext().forEach(next -> putColumns(entityFieldsIndex, next));
    }

    /**
     * 上传文件、建任务、分发导入并等待结束，返回任务记录；extra 覆盖同名的导入参数。模板校验不通过时抛出
     * KDBizException（错误信息），不导入
     */
    public static DynamicObject importFile(String tplNumber, File file, boolean concurrent, long stopAfterMs,
                                           Map<String, Object> extra) throws Exception {
        DynamicObject tpl = findTpl(tplNumber);
        // The first entity is treated as the main entity, both for row counting and as formId.
        List<String> entities = MethodUtil.getTplAllEntitys(tpl);
        // 全字段模板的编码带“_后缀”，sheet中写的是去掉后缀的编码
        String sheetTplNumber = tpl.getString("number");
        if ("full".equalsIgnoreCase(tpl.getString("source"))) {
            // For example "T1_full" becomes "T1", cutting at the last underscore.
            sheetTplNumber = sheetTplNumber.substring(0, sheetTplNumber.lastIndexOf('_'));
        }
        LocalTplReadSheetHandler handler = new LocalTplReadSheetHandler(sheetTplNumber, entities,
                "MESS".equals(tpl.getString("entitytype")));
        // The reader fills the handler, which then supplies the sheet-to-entity map and the
        // validator input used below.
        new ExcelReader(null).readByWayType(file, handler, "localTpl");
        Map<String, String> sheetEntityMap = handler.getSheetEntityMap();
        // 与上传页面一样：上传文件后校验模板（插件可指定不校验的字段），不通过时不分发导入
        List<HRImportPlugin> plugins = templatePlugins(tpl, (String) extra.get("importPlugin"));
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterUploadFile", new AfterUploadFileEventArgs());
        BeforeTemplateValidateEventArgs validateArgs = new BeforeTemplateValidateEventArgs();
        HRImpPluginEngine.fireImptPluginEvent(plugins, "beforeTemplateValidate", validateArgs);
        String errMsg = new BaseTemplateValidator().validate(tpl, sheetEntityMap, handler.getTemplateValidater(),
                validateArgs.getIgnoreValidateMap());
        // Fired whether or not validation passed, before the failure is thrown.
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterTemplateValidate", new AfterTemplateValidateEventArgs());
        if (!errMsg.isEmpty()) {
            throw new KDBizException(errMsg);
        }
        Map<String, Integer> sheetCountRow = countDataRows(file, sheetEntityMap, entities.get(0));
        // totalRow is the sum over all sheets, for example 3 + 2 gives 5.
        int totalRow = sheetCountRow.values().stream().mapToInt(Integer::intValue).sum();
        System.out.println("sheets: " + sheetEntityMap + ", data rows: " + sheetCountRow);

        String url;
        try (InputStream in = new FileInputStream(file)) {
            // The returned address is sent as fileUrl and printed.
            url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(), file.getName(), in));
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.set("template", tpl);
        task.set("filename", file.getName());
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("stime", new Date());
        task.set("progress", 0);
        // The text of the first saved result is parsed as the task id, which is needed for every
        // later cache path and reload.
        Long taskId = Long.valueOf(String.valueOf(BusinessDataServiceHelper.save(new DynamicObject[]{task})[0]));

        Map<String, Object> params = new HashMap<>(32);
        params.put("isRecoveryTask", Boolean.FALSE);
        params.put("taskPkId", taskId);
        // The request context travels as JSON text inside the parameters.
        params.put("requestContext", JSON.toJSONString(RequestContext.get()));
        params.put("fileUrl", url);
        params.put("tplpkid", String.valueOf(tpl.getPkValue()));
        params.put("serialModel", concurrent ? "concurrent" : "serial");
        params.put("sMPartInstore", "false");
        params.put("appId", APP_ID);
        params.put("ServiceAppId", APP_ID);
        params.put("formId", entities.get(0));
        // A fresh random page id for each run.
        params.put("pageId", UUID.randomUUID().toString());
        params.put("fileSize", file.length());
        params.put("fileName", file.getName());
        params.put("sheetEntityMap", JSON.toJSONString(sheetEntityMap));
        params.put("sheetCountRow", JSON.toJSONString(sheetCountRow));
        // All sheets in the handler's map are treated as effective.
        params.put("effectSheetNames", JSON.toJSONString(new ArrayList<>(sheetEntityMap.keySet())));
        params.put("totalRow", totalRow);
        params.put("importPlugin", "");
        params.put("userStartTime", System.currentTimeMillis());
        params.put("extParam", "");
        // Applied last, so any extra key replaces a default, for example sMPartInstore=true
        // replaces "false".
        params.putAll(extra);
        System.out.println("task " + taskId + " dispatched, file " + url);
        Future<Object> future = new ImportTaskDispatcher(1).dispatch(params);

        // Progress, time remaining, status, result and urls are read from this cache under
        // per-task paths built by cachePath.
        IHRAppCache cache = HRAppCache.get("hies");
        long begin = System.currentTimeMillis();
        boolean stopSent = false;
        String seen = null;
        DynamicObject record;
        // Polls every 100 ms and stops on FINISHED or TERMINATED in the record, or when the
        // dispatched future is done.
        while (true) {
            record = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
            String status = record.getString("status");
            Object cacheStatus = cache.get(cachePath(taskId, "status"), Object.class);
            String now = "progress " + cache.get(cachePath(taskId, "progress"), Object.class) + ", time remaining "
                    + cache.get(cachePath(taskId, "timeRemaining"), Object.class) + " ms, task status " + status
                    + ", cache status " + cacheStatus;
            // Prints only when the combined status line changes, so unchanged polls stay silent.
            if (!now.equals(seen)) {
                System.out.println(now);
                seen = now;
            }
            if ("FINISHED".equals(status) || "TERMINATED".equals(status) || future.isDone()) {
                break;
            }
            // 与页面的终止按钮一样，只在任务运行中（缓存状态为run）发出终止
            if (stopAfterMs >= 0 && !stopSent && "run".equals(cacheStatus) && System.currentTimeMillis() - begin >= stopAfterMs) {
                // Writing stop into the task's cache status is the signal the running task reads.
                cache.put(cachePath(taskId, "status"), "stop");
                stopSent = true;
                System.out.println("stop requested after " + (System.currentTimeMillis() - begin) + " ms");
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        try {
            // Waits up to 60 s for the worker; a timeout or task exception is printed, not
            // rethrown.
            future.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("import task: " + e);
        }
        // 任务可能在上次读取记录后才结束，结束后再读一次
        record = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        // 有失败单据时报告在导入线程池中异步生成，等它把文件地址写回任务
        long reportDeadline = System.currentTimeMillis() + 30_000L;
        // Waits only while the task is finished, has failures and has neither report address,
        // polling every 200 ms for at most 30 s.
        while ("FINISHED".equals(record.getString("status")) && record.getInt("failamount") > 0
                && isBlank(record.getString("alldatafileurl")) && isBlank(record.getString("errdatafileurl"))
                && System.currentTimeMillis() < reportDeadline) {
            TimeUnit.MILLISECONDS.sleep(200);
            record = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        }

        System.out.println("task record: " + toJson(record));
        System.out.println("cache result: " + JSON.toJSONString(cache.get(cachePath(taskId, "result"), Object.class)));
        System.out.println("cache urls: " + JSON.toJSONString(cache.get(cachePath(taskId, "urls"), Object.class)));
        // Each report address present on the record is downloaded through ImportFileUtil and
        // printed.
        for (String key : Arrays.asList("alldatafileurl", "errdatafileurl")) {
            if (!isBlank(record.getString(key))) {
                System.out.println("report " + key + ": " + ImportFileUtil.downloadFile(record.getString(key)));
            }
        }
        // Loads every stored record of each template entity, with no filter.
        for (String entity : entities) {
            printRecords("stored " + entity, BusinessDataServiceHelper.load(entity, "", null));
        }
        return record;
    }

    private static void printRecords(String title, DynamicObject[] records) {
        System.out.println(title + " (" + records.length + "):");
        for (DynamicObject obj : records) {
            System.out.println("  " + toJson(obj));
        }
    }

    private static DynamicObject findTpl(String number) {
        DynamicObject[] tpls = TemplateConfService.getTplByNumber(number);
        // A null or empty result fails with IllegalArgumentException; with several matches the
        // first is used.
        if (tpls == null || tpls.length == 0) {
            throw new IllegalArgumentException("no template " + number);
        }
        return tpls[0];
    }

    /**
     * 各sheet的数据行数：主实体sheet从第7行起，其他sheet从第6行起，空行不计
     */
    private static Map<String, Integer> countDataRows(File file, Map<String, String> sheetEntityMap, String mainEntity)
            throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        // Opened read-only with no password.
        try (Workbook book = WorkbookFactory.create(file, null, true)) {
            sheetEntityMap.forEach((sheet, entityNumbers) -> {
                // The entity value is a comma-separated list; a sheet holding the main entity
                // counts from row index 6 (the seventh row), others from index 5.
                int first = Arrays.asList(entityNumbers.split(",")).contains(mainEntity) ? 6 : 5;
                int count = 0;
                // Iteration only visits rows present in the sheet.
                for (Row row : book.getSheet(sheet)) {
                    boolean hasValue = false;
                    for (Cell cell : row) {
                        // A row counts only if some cell's formatted text is not blank, so
                        // whitespace-only cells do not count.
                        hasValue |= !formatter.formatCellValue(cell).trim().isEmpty();
                    }
                    // Rows before the first data row are read but never counted.
                    count += row.getRowNum() >= first && hasValue ? 1 : 0;
                }
                counts.put(sheet, count);
            });
        }
        return counts;
    }

    private static String cachePath(Long taskId, String item) {
        // Paths are keyed by task id under the IMPORT cache type, so every item of one task shares
        // a prefix.
        return MethodUtil.getTaskCachePath(String.valueOf(taskId), ImportCacheKeyType.IMPORT, item);
    }

    private static void saveRecords(File file) throws Exception {
        // The file is read as UTF-8 JSON whose keys are entity numbers and whose values are arrays
        // of objects.
        JSONObject records = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (String entity : records.keySet()) {
            for (Object record : records.getJSONArray(entity)) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                ((JSONObject) record).forEach(obj::set);
                // Saved one record at a time, so an earlier record is stored even if a later one
                // fails.
                BusinessDataServiceHelper.save(new DynamicObject[]{obj});
            }
            System.out.println("saved " + entity + ": " + records.getJSONArray(entity));
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String toJson(DynamicObject obj) {
        // Dates are written with the serializer's date format rather than as numbers.
        return JSON.toJSONString(plain(obj, true), SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * 记录转为普通Map：分录为行列表，引用的基础资料只取id和编码
     */
    private static Object plain(Object value, boolean record) {
        // Entry collections become lists of full records.
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(plain(row, true)));
            return rows;
        }
        // Scalars are returned unchanged.
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject obj = (DynamicObject) value;
        Map<String, Object> map = new LinkedHashMap<>();
        // Referenced objects shrink to id and number, with number null when the type has no number
        // property.
        if (!record) {
            map.put("id", obj.getPkValue());
            map.put("number", obj.containsProperty("number") ? obj.get("number") : null);
            return map;
        }
        // Top-level and entry rows pass false for their values, so a referenced object is reduced
        // one level down while entries nested inside stay full.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            map.put(prop.getName(), plain(obj.get(prop.getName()), false));
        }
        return map;
    }
}
