/*
 * Rebuilds the parsed import workbook as one or two result workbooks: an error workbook holding
 * only the rows of failed ranges, and, when some bills succeeded, an all-data workbook that marks
 * every data row as success or failure. The constructor uses the context's counts to decide
 * whether the all-data workbook exists, and copies the source styles into each workbook. handleRow
 * passes each parsed row to the all-data workbook first and then to the error workbook, both
 * through the inherited initBook. handleSheet adds the result column and moves error rows onto
 * consecutive lines. At the end of the last sheet, endDocument writes each workbook to a temp
 * file, uploads it and stores the URL in the import context and the task cache.
 */
package kd.hr.impt.core.end;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.SheetHandler;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

/**
 * @description 导入失败sheet生成
 */
public class ExcelImportFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportFailedSheetHandler.class);

    /**
     * Error-only workbook, always created with a 5000-row access window, so only that many rows
     * stay in memory before older ones are flushed to disk.
     */
    private final SXSSFWorkbook sxssfWorkbookOfErr;
    /**
     * Stays null while isOnlyErrorReport is true, so every use of it is guarded by that flag.
     */
    private SXSSFWorkbook sxssfWorkbook = null; // 全部数据
    /**
     * Sheets of each workbook keyed by sheet name, handed to initBook and handleValidations.
     */
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    private final Map<String, SXSSFSheet> sheetsOfErrMap = new HashMap<>();
    /**
     * Keyed by sheet name only, so one map serves both workbooks and holds whichever workbook's
     * column-name row was stored last.
     */
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();
    /**
     * Keyed by source style index; keys -1 and -2 are read later for the failure and success
     * result cells.
     */
    private final Map<Integer, CellStyle> stylesOfAllMap = new ConcurrentHashMap<>();
    private final Map<Integer, CellStyle> stylesOfErrMap = new ConcurrentHashMap<>();
    /**
     * Per sheet name, every 1-based row number covered by any error range, built once on the
     * sheet's first handleSheet call.
     */
    private final Map<String, Set<Integer>> errIndexOfSheet = new ConcurrentHashMap<>();
    /**
     * Per sheet name, the 1-based start row of each error range.
     */
    private final Map<String, Set<Integer>> errHeadIndexOfSheet = new ConcurrentHashMap<>();

    private final Reporter importWorker;
    /**
     * Set once in the constructor; when true only the error workbook is built, filled and
     * uploaded.
     */
    private final boolean isOnlyErrorReport;
    private String templateNum;
    /**
     * Each error row is written one line below this value, so failed rows end up contiguous in the
     * error workbook.
     */
    private int curErrorLineNum = 0; // 当前错误行号，只针对异常数据行使用
    /**
     * The first sheet has a taller header block, so its column-name row is index 5 rather than 4.
     */
    private boolean isFirstSheet = true;
    /**
     * Recomputed on every handleSheet call and read by countIndex to shift data columns right by
     * one.
     */
    private boolean currentSheetNeedErrorColum = true;

    public ExcelImportFailedSheetHandler(Reporter reporter, StylesTable stylesTable) {
        this.importWorker = reporter;
        ImportContext importContext = importWorker.getImportStart().getImportContext();
        this.templateNum = importContext.getTpl().getString("number");
        // For a "full" source the text from the last underscore is dropped, e.g. "ABC_01" becomes
        // "ABC", so it matches the number written in the sheet.
        if ("full".equalsIgnoreCase(importContext.getTpl().getString("source"))){
            templateNum = templateNum.substring(0,templateNum.lastIndexOf("_"));
        }
        sxssfWorkbookOfErr = new SXSSFWorkbook(null, 5000, false, true);
        // Styles are copied once into each workbook, indexed like the source style table, so that
        // source style indexes map directly to local styles. The copy runs on this thread, as the
        // workbook's style table is not thread-safe and the rows that follow need the styles.
        for (int i = 0; i < stylesTable.getNumCellStyles(); i++) {
            if (stylesOfErrMap.get(i) == null) {
                CellStyle cellStyle = sxssfWorkbookOfErr.createCellStyle();
                cellStyle.cloneStyleFrom(stylesTable.getStyleAt(i));
                stylesOfErrMap.put(i, cellStyle);
            }
        }
        initStylesMap(sxssfWorkbookOfErr, stylesOfErrMap);
        // The successful bill count is read once and used in both modes below.
        int successedBillCount = importContext.getSuccessedBillCount().get();
        if (importContext.isSerialModel()) {
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            int totalBillCount = importContext.getTotalBillCount();
            //校验成功条数大于0并且小于总条数时，同时生成全部数据文件
            if (0 < successedValidateBillCount &&  successedValidateBillCount < totalBillCount){
                isOnlyErrorReport = false;
            }else{
                //校验全部成功且导入成功条数不为0时才生成全部数据文件，否则只生成报错数据
                isOnlyErrorReport = successedValidateBillCount == totalBillCount && successedBillCount != 0 ? false : true;
            }
        } else {
            // Outside serial mode, the all-data workbook exists only when at least one bill was
            // imported.
            isOnlyErrorReport = successedBillCount == 0 ? true : false;
        }

        // Builds the second workbook and its own style copies only when it will be uploaded.
        if (!isOnlyErrorReport) {
            sxssfWorkbook = new SXSSFWorkbook(null, 5000, false, true);
            for (int i = 0; i < stylesTable.getNumCellStyles(); i++) {
                if (stylesOfAllMap.get(i) == null) {
                    CellStyle cellStyle = sxssfWorkbook.createCellStyle();
                    cellStyle.cloneStyleFrom(stylesTable.getStyleAt(i));
                    stylesOfAllMap.put(i, cellStyle);
                }
            }
            initStylesMap(sxssfWorkbook, stylesOfAllMap);
        }
    }

    @Override
    public void handleRow(ParsedRow row) {
        // 每5w条数据打印一次
        if (row.getRowNum() % 50000 == 0) {
            LOGGER.info("Reporter_handleRow_rowNumber:{}", row.getRowNum());
        }
        // 报表导出数据
        if (!isOnlyErrorReport) {
            initBook(sxssfWorkbook, sheetsMap, stylesOfAllMap, row, true);
        }

        initBook(sxssfWorkbookOfErr, sheetsOfErrMap, stylesOfErrMap, row, false);
    }

    @Override
    public void handleSheet(ParsedRow row, SXSSFWorkbook workbook, SXSSFSheet sheet
            , Map<Integer, CellStyle> cellStyleMap, boolean isAllData) {
        //获取当前导入结果
        ImportLog importLog = importWorker.getImportStart().getImportContext().getImportLog();
        // Row errors of the current sheet keyed by row number; null when the sheet has no errors.
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(getCurrentSheetName());
        //errIndex 表示报错的行数
        Set<Integer> errIndex = errIndexOfSheet.get(getCurrentSheetName());
        Set<Integer> errHeadIndex = errHeadIndexOfSheet.get(getCurrentSheetName());
        // First call for this sheet: each range is expanded, e.g. start 10 and end 12 add 10, 11
        // and 12 to errIndex and 10 to errHeadIndex.
        if (errIndex == null) {
            int expectedSize = errorLog == null ? 0 : errorLog.size();
            errIndex = Sets.newHashSetWithExpectedSize(expectedSize);
            errHeadIndex = Sets.newHashSetWithExpectedSize(expectedSize);
            Set<Integer> finalErrIndex = errIndex;
            Set<Integer> finalErrHeadIndex = errHeadIndex;
            if (errorLog != null) {
                errorLog.values().forEach(importRowErrorLog -> {
                    for (int i = importRowErrorLog.getStartIndex(); i <= importRowErrorLog.getEndIndex(); i++) {
                        finalErrIndex.add(i);
                    }
                    finalErrHeadIndex.add(importRowErrorLog.getStartIndex());
                });
            }
            // putIfAbsent keeps the sets built first, so later calls for the same sheet reuse
            // them.
            errIndexOfSheet.putIfAbsent(getCurrentSheetName(), finalErrIndex);
            errHeadIndexOfSheet.putIfAbsent(getCurrentSheetName(), finalErrHeadIndex);
        }
        //全部数据 或者当前sheet有错误数据，才需要错误信息列
        currentSheetNeedErrorColum = isAllData || (errorLog != null && errorLog.size() != 0);
        int currRowNum = row.getRowNum();
        // Row 0 carries the layout: hint row detection, the first-sheet check, merged cells and
        // column styles are set here once per sheet.
        if (currRowNum == 0) {
            // 验证是否有数据提示行，目前只校验第一行
            hasErrorRow = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0)));
            isFirstSheet = templateNum.equals(HIESUtil.getSplitValue(
                    row.get(hasErrorRow ? 1 : 0)));
            //初始化异常数据的当前行号
            curErrorLineNum = isFirstSheet ? 2 + 3 : 2 + 2;
            // 处理合并单元格
            handleMergeCells(sheet, getMergeCellList().get(getCurrentSheetName()),
                    hasErrorRow, currentSheetNeedErrorColum);
            // 处理样式
            handleDataColStyle(workbook, sheet, cellStyleMap, hasErrorRow);
        }
        // Column-name row index: 5 on the first sheet, 4 on the others.
        int sheetReadRow = isFirstSheet ? 2 + 3 : 2 + 2;
        DynamicObject tpl = importWorker.getImportStart().getImportContext().getTpl();
        if ("localupload".equalsIgnoreCase(tpl.getString("tplgenmode"))){
            // The configured read row is two above the column-name row, e.g. a configured 7 gives
            // 5; a missing entry defaults to sheetReadRow + 2, which gives back the same value.
            sheetReadRow = importWorker.getImportStart().getImportContext().getReadRowOfSheetName()
                    .getOrDefault(getCurrentSheetName(), sheetReadRow +2) - 2;
            // For locally uploaded templates the error-line counter starts at the column-name row
            // taken from the configured read row; data rows keep counting from there.
            if (currRowNum <= sheetReadRow) {
                curErrorLineNum = sheetReadRow;
            }
        }
        // Rows above this index are copied unchanged at the same index in both workbooks.
        if (currRowNum == sheetReadRow) { // 列名行
            SXSSFRow curRow = getRow(sheet, currRowNum); //createRow找不到就新建
            nameRowsMap.put(getCurrentSheetName(), curRow);
            // Column 0 holds the result heading only on sheets that show a result column.
            if (currentSheetNeedErrorColum) {
                SXSSFCell cell = curRow.createCell(0);
                ImportContext importContext = importWorker.getImportStart().getImportContext();
                // The validation-result heading is used in serial mode, when not partially stored,
                // and when not every bill passed validation; otherwise the import-result heading
                // is used.
                if (importContext.isSerialModel() && !importContext.issMPartInstore() && importContext.getSuccessedValidateBillCount().get() != importContext.getTotalBillCount()){
                    cell.setCellValue(ResManager.loadKDString("校验结果", "ExcelImportFailedSheetHandler_4", "hrmp-hies-import", new Object[0]));
                } else {
                    cell.setCellValue(ResManager.loadKDString("导入结果", "ExcelImportFailedSheetHandler_0", "hrmp-hies-import", new Object[0]));
                }
                // Column width is in 1/256 of a character, so 12800 gives about 50 characters.
                sheet.setColumnWidth(0, 12800);
            }
        } else if (currRowNum > sheetReadRow) { // 数据行
            int curLine; // 返回负数表示当前行无需写入
            // Example: in the error workbook a clean row outside every range returns -1 and is not
            // copied at all.
            if ((curLine = writeErrCell(sheet, cellStyleMap, isAllData, currRowNum, errorLog, errIndex, errHeadIndex,row))
                    < 0) return;
            currRowNum = curLine;
        }

        // 处理失败、成功数据样式
        handleCorrectRow(row, workbook, sheet, cellStyleMap, currRowNum, currRowNum > sheetReadRow && isIgnoreStyle());

    }

    /**
     * 写入报错信息单元格
     */
    @ExcludeFromJacocoGeneratedReport
    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> cellStyleMap, boolean isAllData, int currRowNum, ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, Set<Integer> errIndex, Set<Integer> errHeadIndex,ParsedRow parsedRow) {
        // Error logs are keyed by 1-based row number, so row index 9 is looked up under 10.
        ImportRowErrorLog rowErrLog = ( errorLog == null ? null : errorLog.get(currRowNum + 1) );
        if (rowErrLog != null) { //有报错信息
            String mergeLogStr;
            // 处理提示信息超过4000进行截取,防止单元格溢出
            if (rowErrLog.getMsg().length() > 4000){
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996).concat("...");
            }else {
                mergeLogStr = rowErrLog.getMsg();
            }
            SXSSFRow curRow;
            SXSSFCell cell;
            // The all-data workbook keeps the source row index, while the error workbook moves the
            // row to the next free error line.
            if (isAllData) { // 全部数据行

                curRow = getRow(sheet, currRowNum);
                cell = getCell(curRow);
            } else { // 异常数据
                curRow = getRow(sheet, ++curErrorLineNum);
                cell = getCell(curRow);
                currRowNum = curErrorLineNum;
            }
            //同步原行的隐藏状态
            curRow.setHidden(parsedRow.isHideRow());
            cell.setCellValue(mergeLogStr);
            // Style -1 is the failure style; the same key is used for every failure marker.
            cell.setCellStyle(cellStyleMap.get(-1));
            return currRowNum;

        } else { //没有报错信息
            if (isAllData) { // 全部数据行
                // The row lies inside an error range but has no log entry under its own number.
                if (errorLog != null && hasEntry(currRowNum, errIndex)) {
                    // A range start without its own entry still gets the failure label.
                    if (errHeadIndex.contains(currRowNum + 1)){
                        SXSSFRow row = getRow(sheet, currRowNum);
                        SXSSFCell cell = getCell(row);
                        cell.setCellValue(ResManager.loadKDString("失败", "ExcelImportFailedSheetHandler_5", "hrmp-hies-import", new Object[0]));
                        cell.setCellStyle(cellStyleMap.get(-1));
                    }
                    // Other rows of the range get no result cell but are still copied.
                    return currRowNum;
                } else {
                    // Rows outside every range, or any row when the sheet has no errors, are
                    // marked successful with style -2.
                    SXSSFRow row = getRow(sheet, currRowNum);
                    SXSSFCell cell = getCell(row);
                    cell.setCellValue(ResManager.loadKDString("成功", "ExcelImportFailedSheetHandler_1", "hrmp-hies-import", new Object[0]));
                    cell.setCellStyle(cellStyleMap.get(-2));
                    return currRowNum;
                }
            } else { // 异常数据
                if (errorLog != null && hasEntry(currRowNum, errIndex)) {
                    if (errHeadIndex.contains(currRowNum + 1)){
                        // The label goes on the next line, because the return below advances
                        // curErrorLineNum to that same line.
                        SXSSFRow row = getRow(sheet, curErrorLineNum + 1);
                        SXSSFCell cell = getCell(row);
                        cell.setCellValue(ResManager.loadKDString("失败", "ExcelImportFailedSheetHandler_5", "hrmp-hies-import", new Object[0]));
                        cell.setCellStyle(cellStyleMap.get(-1));
                    }
                    return ++curErrorLineNum;
                }
            }
        }
        // Negative tells handleSheet to drop the row: only reached in the error workbook for rows
        // outside every range.
        return -1;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean hasEntry(int currRowNum, Set<Integer> errIndex) {
        // Converts the 0-based row index to the 1-based numbers stored in the set.
        return errIndex.contains(currRowNum + 1);
    }

    @Override
    public void endDocument() throws SAXException {
        LOGGER.info("Reporter_endDocument_sheetName:{},stylesOfAllMap_size:{},stylesOfErrMap_size:{}",
                getCurrentSheetName(), stylesOfAllMap.size(), stylesOfErrMap.size());
        // The superclass runs first; the sheet's row and column counts used below are then read.
        super.endDocument();
        XSSFSheet errSheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName());
        // Null when nothing was written for this sheet in the error workbook.
        if (errSheet != null) {
            //计算结束列，无提示行时多出报错信息列
            String endCol = HIESUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount() + 1);

            if (!isOnlyErrorReport) {
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
                // Sets the sheet dimension to "A1:" plus the end column and the row count, so it
                // covers the written rows.
                ctSheet.getDimension().setRef("A1:".concat(endCol).concat(String.valueOf(getRowCount()))); // 重置最后一行
            }
            CTWorksheet ctSheetOfErr = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
            ctSheetOfErr.getDimension().setRef("A1:".concat(endCol).concat(String.valueOf(getRowCount()))); // 重置最后一行
        }

        // 最后一个sheet结束时保存到文件
        int len = getAllSheetNames().size();
        String lastsheet = getAllSheetNames().get(len - 1);
        if (getCurrentSheetName() != null && getCurrentSheetName().equals(lastsheet)) {
            if (!isOnlyErrorReport) {
                ignoreSheet(sxssfWorkbook);
            }
            ignoreSheet(sxssfWorkbookOfErr);
            LOGGER.info("Reporter_before_write_file.");
            try {
                if (!isOnlyErrorReport) {
                    // The all-data file is uploaded on a pool thread and the error file on this
                    // thread; a failure on the pool thread is only logged.
                    ThreadPools.executeOnce("ExcelImportFailedSheetHandler.endDocument.generateFileUrl", () -> {
                        try {
                            generateFileUrl(sxssfWorkbook, true);
                        } catch (IOException e) {
                            LOGGER.error("ExcelImportFailedSheetHandler_endDocument() ioException:{}", e.getMessage());
                        }
                    });
                }
                generateFileUrl(sxssfWorkbookOfErr, false);
                LOGGER.info("Reporter_after_write_file.");
            } catch (IOException ioException) {
                LOGGER.error("ExcelImportFailedSheetHandler_endDocument() ioException:{}", ioException.getMessage());
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void generateFileUrl(SXSSFWorkbook workbook, boolean isAllData) throws IOException {
        // A failure while activating the tab is logged and does not stop the upload.
        if (getActiveTab() != null) {
            try {
                workbook.setActiveSheet(workbook.getSheetIndex(getActiveTab()));
            } catch (Exception e) {
                LOGGER.error("setActiveSheet_activeTab=" + getActiveTab(), e);
            }
        }
        ImportStart importStart = importWorker.getImportStart();
        ImportContext importContext = importStart.getImportContext();
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // Both streams use one temp file: the workbook is written through the output stream, then
        // the upload reads it back through the input stream.
        try (FileOutputStream fos = new FileOutputStream(temp);
             FileInputStream fis = new FileInputStream(temp)) {
            workbook.write(fos); // 写入文件
            String firstFileName = ResManager.loadKDString("导入失败_", "ExcelImportFailedSheetHandler_2", "hrmp-hies-import", new Object[0]);
            // The success prefix is used only when every bill was imported; otherwise the file is
            // named as failed.
            if (importStart.getImportContext().getSuccessedBillCount().intValue() == importStart.getImportContext().getTotalBillCount()){
                firstFileName = ResManager.loadKDString("导入成功_", "ExcelImportFailedSheetHandler_3", "hrmp-hies-import", new Object[0]);
            }
            LocalDate now = LocalDate.now();
            // Example: "staff.data.xlsx" on March 7 becomes prefix + "staff.data_0307.xlsx", as
            // only the last extension is removed.
            String fileName = firstFileName
                    .concat(importContext.getFileName().replaceFirst("\\.[^.]*$", ""))
                    .concat("_")
                    .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            // 过滤文件名中的特殊字符
            fileName = HIESConstant.SpecCharPattern.matcher(fileName).replaceAll("");
            RequestContext rc = RequestContext.getOrCreate();
            // A random UUID in the storage path keeps repeated exports of the same form from
            // sharing a path.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), importContext.getAppId(),
                    importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(fileName, path, fis));
            // The flag selects which context field and which cache key receive the URL.
            if (isAllData) {
                importContext.setErrorFileForAllData(uploadUrl);
                writeUrlCache("errorFileForAllData", uploadUrl);
            } else {
                importContext.setErrorFileForErrorData(uploadUrl);
                writeUrlCache("errorFileForErrorData", uploadUrl);
            }
        } finally {
            // Runs even when writing or upload fails; dispose removes the workbook's own streaming
            // temp files.
            workbook.dispose();
            // 删除临时文件
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }

    // 写入url到缓存中
    private synchronized void writeUrlCache(String key, String url) {
        ImportStart importStart = importWorker.getImportStart();
        IHRAppCache cache = HRAppCache.get("hies");
        // Both URLs share one cache entry per task, so the stored map is read and merged before it
        // is put back; the method is synchronized as the two files are uploaded on two threads.
        Map<String, String> customData = (Map<String, String>) cache.get(
                MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()),
                        ImportCacheKeyType.IMPORT, "urls"), Map.class);
        if (customData == null) {
            // Two entries are expected, one URL per workbook.
            customData = Maps.newHashMapWithExpectedSize(2);
        }
        customData.put(key, url);
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()),
                ImportCacheKeyType.IMPORT, "urls"), customData);
    }

    @Override
    public void handleDataValidation(Set<CellValidation> dataValidations) {
        // Cell validations are copied into each workbook that is built.
        if (!isOnlyErrorReport) {
            handleValidations(dataValidations, sheetsMap);
        }
        handleValidations(dataValidations, sheetsOfErrMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> sheetCommendTable) {
        if (!isOnlyErrorReport) {
            // The column-name row index comes from isFirstSheet, as set on row 0 of the current
            // sheet.
            handleSheetComments(sxssfWorkbook, nameRowsMap, isFirstSheet ? 2 + 3 : 2 + 2);
        }
        handleSheetComments(sxssfWorkbookOfErr, nameRowsMap, isFirstSheet ? 2 + 3 : 2 + 2);
        if (sheetCommendTable != null){
            // The passed table is cleared once its comments have been handled.
            sheetCommendTable.clear();
        }
    }

    @Override
    protected int countIndex(int index) {
        // With no hint row and a result column at index 0, every source column moves right, e.g.
        // index 3 becomes 4.
        if (!hasErrorRow && currentSheetNeedErrorColum){
            return ++index;
        }
        return index;
    }
}
