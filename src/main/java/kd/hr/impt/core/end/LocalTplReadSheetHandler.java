/*
 * Reads only the header rows of each sheet in an uploaded local template and records which sheets
 * carry which entity codes. It does this as SAX callbacks on top of SheetHandler. handleRow
 * classifies each sheet from its first row: the template code marks the main sheet, a listed
 * entity code marks a related sheet, and anything else makes the rest of that sheet ignored. Along
 * the way it collects the rows used for template checks and a sheet-to-entity-code map, which
 * callers read through the getters after the parse. startElement throws a KDBizException once the
 * row limit for the current sheet is reached, so no data rows are parsed.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.formplugin.DiaeDataDownPlugin;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 本地模板解析
 */
@ExcludeFromJacocoGeneratedReport
public class LocalTplReadSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(DiaeDataDownPlugin.class);


    private final String tplNumber;

    /**
     * Entity codes expected in the template; the first element must equal the code in row 1 of the
     * main sheet, and the whole list is the membership test for related sheets and for cells in
     * that row.
     */
    private final List<String> entityNumbers;

    /**
     * When true, every cell of the main sheet's row 1 whose code is in entityNumbers is added to
     * the sheet's code list; when false, only the first entity code is stored.
     */
    private final boolean isMESS;

    /**
     * key：sheetName
     * value：该sheet用于模板校验的行数据
     */
    private final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();

    /**
     * key-sheet名称，value-实体编码
     * 一个sheet可能配置多个实体，多个实体编码以逗号拼接
     */
    private final Map<String, String> sheetEntityMap = new LinkedHashMap<>(3);

    /**
     * Set from row 0 of each sheet; only when true is row 1 checked and stored as the entity code
     * row.
     */
    private boolean isMainEntitySheet;

    /**
     * Reset to true whenever a new sheet starts; once false, handleRow ignores every remaining row
     * of that sheet.
     */
    private boolean isEntitySheet = true;

    /**
     * Name of the sheet the previous row belonged to, compared with the current sheet to detect a
     * switch; it starts empty so the first sheet also triggers the reset.
     */
    private String curSheetName = "";

    private final List<String> errMsgs = new ArrayList<>(8);




    public LocalTplReadSheetHandler(String tplNumber,
                                    List<String> entityNumbers,
                                    boolean isMESS) {
        this.tplNumber = tplNumber;
        this.entityNumbers = entityNumbers;
        this.isMESS = isMESS;
    }

    /**
     * 默认只解析各sheet前四行数据，主实体sheet解析前五行
     */
    private int onlyParserCount = 4;

    @Override
    protected boolean isSkipEmptyRow() {
        return false;
    }

    /**
     * The row limit is the current onlyParserCount, which handleRow raises to 5 on the main sheet,
     * so rows 0 to 4 are read there and rows 0 to 3 elsewhere; reaching it aborts the SAX parse
     * with error code 908 instead of reading on.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        int curRowNum = getRowHolder().getRowNum();
        if (curRowNum < onlyParserCount) {
            super.startElement(uri, localName, name, attributes);
        } else {
            // 不需要解析了，终止解析
            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
        }
    }

    @Override
    public void handleRow(ParsedRow row) {
        String currentSheetName = getCurrentSheetName();
        int currRowNum = row.getRowNum();
        // Rows after index 4 are never used, even though the main sheet's limit of 5 would let
        // them reach this method.
        if (currRowNum > 4) {
            // 超出解析行数
            return;
        }

        // 切换到新的sheet时重置状态
        if (!currentSheetName.equals(curSheetName)) {
            isEntitySheet = true;
            curSheetName = currentSheetName;
        }

        if (!isEntitySheet) {
            // 不解析该sheet
            return;
        }

        // Row 0 holds the sheet's identifying code; if column 0 splits to an empty value, the code
        // and the later code row are read from column 1 instead.
        if (currRowNum == 0) {
            hasErrorRow = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0)));
            String numberRow = row.get(hasErrorRow ? 1 : 0);
            String number = HIESUtil.getSplitValue(numberRow);
            if (tplNumber.equals(number)) {
                // 模板编码行
                isEntitySheet = true;
                isMainEntitySheet = true;
                onlyParserCount = 5;
            } else if (entityNumbers.contains(number)) {
                isEntitySheet = true;
                isMainEntitySheet = false;
                onlyParserCount = 4;
                // 关联实体：同一sheet可配置多个实体，编码以逗号拼接
                String existingNumbers = sheetEntityMap.get(currentSheetName);
                if (StringUtils.isBlank(existingNumbers)) {
                    sheetEntityMap.put(currentSheetName,number);
                    templateValidater.add(currentSheetName,row.getData());
                } else {
                    sheetEntityMap.put(currentSheetName,existingNumbers + ',' + number);
                }
            } else {
                // 不符合的表单标识，那么该sheet不解析
                isEntitySheet = false;
            }
        } else if (currRowNum < onlyParserCount && currRowNum > 0) {
            // On the main sheet, row 1 must start with entityNumbers' first code; a mismatch logs
            // the sheet name and the value and drops the sheet without storing any rows.
            if (isMainEntitySheet && currRowNum == 1) {
                // 主实体sheet的第二行是实体编码行
                String numberRow = row.get(hasErrorRow ? 1 : 0);
                String entityNumber = HIESUtil.getSplitValue(numberRow);
                if (!entityNumbers.get(0).equals(entityNumber)) {
                    // 模板首个实体编码不匹配
                    LOGGER.warn("系统检测到{}页第{}行的实体编码{}配置不正确，请检查上传文件。",currentSheetName,2,entityNumber);
                    isEntitySheet = false;
                    return;
                }
                Map<Integer, String> data = row.getData();
                if (isMESS) {
                    // 收集该行中所有已配置的实体编码
                    data.forEach((colIndex, cellValue) -> {
                        String cellEntityNumber = HIESUtil.getSplitValue(cellValue);
                        if (entityNumbers.contains(cellEntityNumber)) {
                            String sheetEntityNumbers = sheetEntityMap.get(currentSheetName);
                            if (StringUtils.isBlank(sheetEntityNumbers)) {
                                sheetEntityMap.put(currentSheetName,cellEntityNumber);
                            } else {
                                sheetEntityMap.put(currentSheetName,sheetEntityNumbers + ',' + cellEntityNumber);
                            }
                        }
                    });
                } else {
                    // 直接使用主实体编码
                    sheetEntityMap.put(currentSheetName,entityNumber);
                }
                // Row 1 of the main sheet is stored as a check row whether or not isMESS added
                // more codes.
                templateValidater.add(currentSheetName,data);
            }
            // The field row is index 4 on the main sheet (limit 5) and index 3 on related sheets
            // (limit 4).
            if (currRowNum == onlyParserCount - 1) {
                // 最后一个解析行为字段行
                templateValidater.add(currentSheetName,row.getData());
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
        // Closing tags past the row limit are not forwarded, which keeps the base class from
        // finishing rows that are not parsed.
        if (getRowHolder().getRowNum() < onlyParserCount) {
            super.endElement(uri, localName, tag);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Per sheet, the stored rows appear in the order they were added: rows 1 and 4 for the main
     * sheet, and rows 0 and 3 for a related sheet.
     */
    public MultiValueMap<String, Map<Integer, String>> getTemplateValidater() {
        return templateValidater;
    }



    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }
}
