package kd.hr.impt.core.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint.ValidationType;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCols;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * sheet 的 SAX 解析基类：由 ExcelReader 逐个 sheet 驱动，组装行数据后回调 handleRow；
 * 另提供把行复制到 SXSSF 工作簿的写入方法（报告文件使用）
 */
public abstract class SheetHandler extends DefaultHandler {

    /**
     * The order must match POI's OperatorType constants, because the list index is passed on as
     * the operator code.
     */
    private static final List<String> OPERATORS = Arrays.asList("between", "notBetween", "equal", "notEqual",
            "greaterThan", "lessThan", "greaterThanOrEqual", "lessThanOrEqual");

    /**
     * The keys are the values of the OOXML type attribute.
     */
    private static final Map<String, Integer> VALIDATION_TYPES = new HashMap<>();

    static {
        VALIDATION_TYPES.put("list", ValidationType.LIST);
        VALIDATION_TYPES.put("whole", ValidationType.INTEGER);
        VALIDATION_TYPES.put("decimal", ValidationType.DECIMAL);
        VALIDATION_TYPES.put("date", ValidationType.DATE);
        VALIDATION_TYPES.put("time", ValidationType.TIME);
        VALIDATION_TYPES.put("textLength", ValidationType.TEXT_LENGTH);
        VALIDATION_TYPES.put("custom", ValidationType.FORMULA);
    }

    /**
     * 一行数据：行号从0开始，为物理行号；列号取自单元格引用
     */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();
        private final Map<Integer, Integer> styles = new TreeMap<>();
        private final Map<Integer, Double> numbers = new HashMap<>();
        private boolean hideRow;

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public String get(int colIndex) {
            return data.get(colIndex);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isHideRow() {
            return hideRow;
        }

        /** 数值单元格的原始值（日期单元格为 Excel 日期序号），非数值单元格为 null */
        public Double getNumber(int colIndex) {
            return numbers.get(colIndex);
        }
    }

    /**
     * 源 sheet 的一条数据有效性
     */
    public static class CellValidation {
        private final Attributes attrs;
        private String formula1;
        private String formula2;

        public CellValidation(Attributes attrs) {
            // SAX reuses the Attributes object after startElement returns, so the values are
            // copied here to outlive the event.
            this.attrs = new AttributesImpl(attrs);
        }
    }

    protected boolean hasErrorRow;

    private String currentSheetName;
    private final List<String> allSheetNames = new ArrayList<>();
    private final Set<String> hiddenSheetNames = new HashSet<>();
    private final Map<String, List<String>> mergeCellList = new HashMap<>();
    private final Map<String, CommentsTable> sheetCommentsTable = new HashMap<>();
    private String activeTab;
    private StylesTable stylesTable;
    private SharedStrings sharedStrings;
    private boolean ignoreStyle;
    private int colCount;
    private int rowCount;

    private ParsedRow rowHolder = new ParsedRow(0);
    private final DataFormatter formatter = new DataFormatter();
    private final StringBuilder text = new StringBuilder();
    private final List<Attributes> cols = new ArrayList<>();
    /**
     * CellValidation has no equals method, so every parsed validation is kept, in source order.
     */
    private Set<CellValidation> dataValidations = new LinkedHashSet<>();
    private CellValidation curValidation;
    private boolean inCell;
    private boolean collecting;
    private int cellCol = -1;
    private String cellType;
    private String cellStyle;

    public SheetHandler() {
        super();
    }

    @Override
    public void startDocument() throws SAXException {
        // This is reset for each sheet. Workbook-level fields such as sheet names, merges and
        // comments stay across sheets.
        rowHolder = new ParsedRow(0);
        colCount = 0;
        rowCount = 0;
        cols.clear();
        dataValidations = new LinkedHashSet<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Handles parsers with and without namespace support.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        switch (name) {
            case "row":
                String r = attributes.getValue("r");
                // The r attribute is 1-based. When it is absent, the row is numbered one after the
                // previous row.
                rowHolder = new ParsedRow(r == null ? rowHolder.getRowNum() + 1 : Integer.parseInt(r) - 1);
                rowHolder.hideRow = "1".equals(attributes.getValue("hidden")) || "true".equals(attributes.getValue("hidden"));
                cellCol = -1;
                break;
            case "c":
                String ref = attributes.getValue("r");
                // Digits are stripped from the reference before conversion, so "AB12" becomes
                // "AB", which is index 27. Without a reference, the cell is placed one column
                // right of the previous cell; the first cell in a row gets 0.
                cellCol = ref == null ? cellCol + 1 : CellReference.convertColStringToIndex(ref.replaceAll("\\d", ""));
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                inCell = true;
                // The buffer is cleared once per cell, so several t runs of a rich inline string
                // join into one value.
                text.setLength(0);
                break;
            case "v":
            case "t":
                // Text is collected only inside a c element, so t elements elsewhere in the sheet
                // are ignored.
                collecting = inCell;
                break;
            case "col":
                // The attributes are copied for the same reason: the parser reuses the Attributes
                // instance.
                cols.add(new AttributesImpl(attributes));
                break;
            case "dataValidation":
                curValidation = new CellValidation(attributes);
                break;
            case "formula1":
            case "formula2":
                text.setLength(0);
                // Formula text is collected only inside a dataValidation element.
                collecting = curValidation != null;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (collecting) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        switch (name) {
            case "v":
            case "t":
                collecting = false;
                break;
            case "c":
                inCell = false;
                String value = cellText();
                // Empty values are not stored. A cell that only carries a style still gets an
                // entry in styles.
                if (value != null && !value.isEmpty()) {
                    rowHolder.data.put(cellCol, value);
                }
                if (cellStyle != null) {
                    rowHolder.styles.put(cellCol, Integer.valueOf(cellStyle));
                }
                // Styled but empty cells also widen colCount.
                colCount = Math.max(colCount, cellCol + 1);
                break;
            case "row":
                // This is taken from the last row number seen, not from a count of rows. If the
                // last row has r="10", rowCount is 10 even when earlier rows are missing.
                rowCount = rowHolder.getRowNum() + 1;
                // By default, rows without any value are not passed on, even if they are hidden or
                // styled.
                if (!isSkipEmptyRow() || !rowHolder.data.isEmpty()) {
                    handleRow(rowHolder);
                }
                break;
            case "formula1":
                curValidation.formula1 = text.toString();
                collecting = false;
                break;
            case "formula2":
                curValidation.formula2 = text.toString();
                collecting = false;
                break;
            case "dataValidation":
                dataValidations.add(curValidation);
                curValidation = null;
                break;
            default:
                break;
        }
    }

    /**
     * sheet 结束：回调数据有效性及批注
     */
    @Override
    public void endDocument() throws SAXException {
        // The comments map holds every sheet's comments, not just the current sheet's.
        handleDataValidation(dataValidations);
        handleSheetComments(sheetCommentsTable);
    }

    private String cellText() {
        String v = text.toString();
        // A missing t attribute means a numeric cell.
        if (cellType == null || "n".equals(cellType)) {
            if (v.isEmpty()) {
                return null;
            }
            double d = Double.parseDouble(v);
            // The raw number is kept so that writing can restore the numeric type. Date cells keep
            // their serial number here.
            rowHolder.numbers.put(cellCol, d);
            XSSFCellStyle style = stylesTable == null || cellStyle == null ? null : stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            // Format 0 is General, so no number format applies.
            if (style == null || style.getDataFormat() == 0) {
                // 整数（如长整型id）按整数原样输出，不用科学计数法
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : NumberToTextConverter.toText(d);
            }
            // A formatted date cell yields text such as "2020/1/1", while numbers still holds the
            // serial.
            return formatter.formatRawCellContents(d, style.getDataFormat(), style.getDataFormatString());
        }
        switch (cellType) {
            case "s":
                // The value is an index into the shared string table. setSharedStrings must be
                // called before parsing a sheet with such cells.
                return v.isEmpty() ? null : sharedStrings.getItemAt(Integer.parseInt(v)).getString();
            case "b":
                return "1".equals(v) ? "TRUE" : "FALSE";
            default:
                // Inline strings, formula string results and error codes are returned as the raw
                // text.
                return v;
        }
    }

    public abstract void handleRow(ParsedRow row);

    public void handleSheet(ParsedRow row, SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> cellStyleMap,
                            boolean isAllData) {
    }

    public void handleDataValidation(Set<CellValidation> dataValidations) {
    }

    public void handleSheetComments(Map<String, CommentsTable> sheetCommentsTable) {
    }

    protected boolean isSkipEmptyRow() {
        return true;
    }

    /**
     * 源列号到目标列号的转换，子类插入列时重写
     */
    protected int countIndex(int index) {
        // By default, columns keep their position.
        return index;
    }

    /**
     * 增加失败(-1)、成功(-2)两个提示样式
     */
    protected void initStylesMap(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap) {
        // The keys are negative so they never clash with source style indexes, which start at 0.
        stylesMap.put(-1, colorStyle(workbook, IndexedColors.RED.getIndex()));
        stylesMap.put(-2, colorStyle(workbook, IndexedColors.GREEN.getIndex()));
    }

    private CellStyle colorStyle(SXSSFWorkbook workbook, short color) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(color);
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    /**
     * 取得（或创建）当前 sheet 对应的输出 sheet，再交给 handleSheet 处理该行
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
                            ParsedRow row, boolean isAllData) {
        SXSSFSheet sheet = sheetsMap.get(currentSheetName);
        if (sheet == null) {
            // A sheet that already exists in the workbook is reused rather than created again.
            sheet = workbook.getSheet(currentSheetName);
            if (sheet == null) {
                sheet = workbook.createSheet(currentSheetName);
            }
            sheetsMap.put(currentSheetName, sheet);
        }
        handleSheet(row, workbook, sheet, stylesMap, isAllData);
    }

    protected void handleMergeCells(SXSSFSheet sheet, List<String> mergeRefs, boolean hasErrorRow, boolean needResultColumn) {
        if (mergeRefs == null) {
            return;
        }
        // The result column is inserted at column 0 only when the source has none, so merged
        // ranges move one column right. For example, A1:B1 becomes B1:C1.
        int shift = !hasErrorRow && needResultColumn ? 1 : 0;
        for (String ref : mergeRefs) {
            CellRangeAddress range = CellRangeAddress.valueOf(ref);
            // The unsafe variant skips POI's overlap check, so source ranges are copied exactly as
            // they were merged.
            sheet.addMergedRegionUnsafe(new CellRangeAddress(range.getFirstRow(), range.getLastRow(),
                    range.getFirstColumn() + shift, range.getLastColumn() + shift));
        }
    }

    /**
     * 复制源 sheet 的列宽、列隐藏及列默认样式
     */
    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> cellStyleMap,
                                      boolean hasErrorRow) {
        if (cols.isEmpty()) {
            return;
        }
        CTWorksheet worksheet = workbook.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        // An existing cols element is reused, because a worksheet normally has only one.
        CTCols ctCols = worksheet.sizeOfColsArray() > 0 ? worksheet.getColsArray(0) : worksheet.addNewCols();
        for (Attributes attrs : cols) {
            CTCol col = ctCols.addNewCol();
            // The col min and max are 1-based while countIndex works 0-based, so the value is
            // converted both ways. It is then capped at 16384, the last column an xlsx sheet
            // allows.
            col.setMin(Math.min(countIndex(Integer.parseInt(attrs.getValue("min")) - 1) + 1, 16384));
            col.setMax(Math.min(countIndex(Integer.parseInt(attrs.getValue("max")) - 1) + 1, 16384));
            if (attrs.getValue("width") != null) {
                col.setWidth(Double.parseDouble(attrs.getValue("width")));
                col.setCustomWidth(true);
            }
            if ("1".equals(attrs.getValue("hidden")) || "true".equals(attrs.getValue("hidden"))) {
                col.setHidden(true);
            }
            CellStyle style = attrs.getValue("style") == null ? null : cellStyleMap.get(Integer.valueOf(attrs.getValue("style")));
            if (style != null) {
                col.setStyle(style.getIndex());
            }
        }
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        SXSSFRow row = sheet.getRow(rowNum);
        return row == null ? sheet.createRow(rowNum) : row;
    }

    protected SXSSFCell getCell(SXSSFRow row) {
        // Column 0 is the result column written by this class.
        SXSSFCell cell = row.getCell(0);
        return cell == null ? row.createCell(0) : cell;
    }

    /**
     * 把源行的单元格（值及样式）复制到目标行 targetRowNum；源文件自带的结果列（hasErrorRow）不复制，由本次结果取代
     */
    protected void handleCorrectRow(ParsedRow row, SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> cellStyleMap,
                                    int targetRowNum, boolean ignoreStyle) {
        SXSSFRow target = getRow(sheet, targetRowNum);
        if (row.isHideRow()) {
            target.setHidden(true);
        }
        // The keys of data and styles are merged, so cells with a style but no value are copied
        // too.
        Set<Integer> colIndexes = new TreeSet<>(row.data.keySet());
        colIndexes.addAll(row.styles.keySet());
        if (hasErrorRow) {
            // Column 0 is treated as the old result column and dropped. This checks the field, not
            // a parameter.
            colIndexes.remove(0);
        }
        for (Integer col : colIndexes) {
            SXSSFCell cell = target.createCell(countIndex(col));
            Double number = row.numbers.get(col);
            // A number takes priority over its formatted text, so numeric and date cells stay
            // numeric in the output.
            if (number != null) {
                cell.setCellValue(number);
            } else if (row.data.get(col) != null) {
                cell.setCellValue(row.data.get(col));
            }
            // This uses the ignoreStyle parameter, not the field of the same name.
            CellStyle style = ignoreStyle || row.styles.get(col) == null ? null : cellStyleMap.get(row.styles.get(col));
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * 源文件中隐藏的 sheet 在输出文件中同样隐藏
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        for (String sheetName : hiddenSheetNames) {
            int index = workbook.getSheetIndex(sheetName);
            if (index >= 0) {
                workbook.setSheetHidden(index, true);
            }
        }
    }

    /**
     * 在输出 sheet 上重建当前 sheet 的数据有效性
     */
    protected void handleValidations(Set<CellValidation> dataValidations, Map<String, SXSSFSheet> sheetsMap) {
        SXSSFSheet sheet = sheetsMap.get(currentSheetName);
        if (sheet == null || dataValidations == null) {
            return;
        }
        for (CellValidation validation : dataValidations) {
            Attributes attrs = validation.attrs;
            String sqref = attrs.getValue("sqref");
            if (sqref == null) {
                continue;
            }
            // Types not in the map become ANY.
            int type = VALIDATION_TYPES.getOrDefault(attrs.getValue("type"), ValidationType.ANY);
            // Missing or unknown operators give index -1, so the value falls back to 0 (between).
            // Otherwise the list position is the POI operator constant.
            int operator = Math.max(0, OPERATORS.indexOf(attrs.getValue("operator")));
            // List and custom-formula constraints take only formula1. The other types use the
            // operator and both formulas.
            XSSFDataValidationConstraint constraint = type == ValidationType.LIST || type == ValidationType.FORMULA
                    ? new XSSFDataValidationConstraint(type, validation.formula1)
                    : new XSSFDataValidationConstraint(type, operator, validation.formula1, validation.formula2);
            CellRangeAddressList ranges = new CellRangeAddressList();
            // An sqref is a space-separated list of ranges, such as "A1:A10 C1". Rows are kept and
            // columns are mapped through countIndex.
            for (String ref : sqref.trim().split("\\s+")) {
                CellRangeAddress range = CellRangeAddress.valueOf(ref);
                ranges.addCellRangeAddress(range.getFirstRow(), countIndex(range.getFirstColumn()),
                        range.getLastRow(), countIndex(range.getLastColumn()));
            }
            DataValidation dataValidation = sheet.getDataValidationHelper().createValidation(constraint, ranges);
            dataValidation.setEmptyCellAllowed(isTrue(attrs.getValue("allowBlank")));
            dataValidation.setShowErrorBox(isTrue(attrs.getValue("showErrorMessage")));
            dataValidation.setShowPromptBox(isTrue(attrs.getValue("showInputMessage")));
            if (attrs.getValue("error") != null) {
                dataValidation.createErrorBox(attrs.getValue("errorTitle"), attrs.getValue("error"));
            }
            if (attrs.getValue("prompt") != null) {
                dataValidation.createPromptBox(attrs.getValue("promptTitle"), attrs.getValue("prompt"));
            }
            sheet.addValidationData(dataValidation);
        }
    }

    /**
     * OOXML booleans appear as "1" or "true".
     */
    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equals(value);
    }

    /**
     * 把当前 sheet 列名行（nameRowIndex）的批注复制到 workbook 中该 sheet 的列名行（行号取自 nameRowsMap）
     */
    protected void handleSheetComments(SXSSFWorkbook workbook, Map<String, SXSSFRow> nameRowsMap, int nameRowIndex) {
        CommentsTable comments = sheetCommentsTable.get(currentSheetName);
        SXSSFRow nameRow = nameRowsMap.get(currentSheetName);
        SXSSFSheet sheet = workbook.getSheet(currentSheetName);
        if (comments == null || nameRow == null || sheet == null) {
            return;
        }
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (Iterator<CellAddress> it = comments.getCellAddresses(); it.hasNext(); ) {
            CellAddress address = it.next();
            XSSFComment source = comments.findCellComment(address);
            // Only comments on the column-name row are copied. Comments elsewhere are skipped.
            if (address.getRow() != nameRowIndex || source == null) {
                continue;
            }
            int col = countIndex(address.getColumn());
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            // The comment box spans four rows and three columns from the name cell.
            anchor.setRow1(nameRow.getRowNum());
            anchor.setRow2(nameRow.getRowNum() + 4);
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(workbook.getCreationHelper().createRichTextString(source.getString().getString()));
            comment.setAuthor(source.getAuthor());
        }
    }

    protected ParsedRow getRowHolder() {
        return rowHolder;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public void setCurrentSheetName(String currentSheetName) {
        this.currentSheetName = currentSheetName;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public Set<String> getHiddenSheetNames() {
        return hiddenSheetNames;
    }

    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    public Map<String, CommentsTable> getSheetCommentsTable() {
        return sheetCommentsTable;
    }

    public String getActiveTab() {
        return activeTab;
    }

    public void setActiveTab(String activeTab) {
        this.activeTab = activeTab;
    }

    public StylesTable getStylesTable() {
        return stylesTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSharedStrings(SharedStrings sharedStrings) {
        this.sharedStrings = sharedStrings;
    }

    public int getColCount() {
        return colCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isIgnoreStyle() {
        return ignoreStyle;
    }

    public void setIgnoreStyle(boolean ignoreStyle) {
        this.ignoreStyle = ignoreStyle;
    }
}
