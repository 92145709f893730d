/*
 * Makes a cheap SAX pass that only collects the merge ranges of each sheet and the workbook's
 * active sheet into the state that SheetHandler holds. It ignores cell text and rows. startElement
 * gathers each mergeCell's ref under the current sheet and maps workbookView's activeTab index to
 * a sheet name. endElement aborts the parse with error code 908 as soon as either section closes.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.core.parse.SheetHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 读取各sheet的合并单元格及活动sheet
 */
@ExcludeFromJacocoGeneratedReport
public class MergeCellReadSheetHandler extends SheetHandler {


    public MergeCellReadSheetHandler() {

    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // 无需解析字符
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("mergeCell".equalsIgnoreCase(name)) {
            // getOrDefault hands back a fresh list for a sheet's first merge, and the put stores
            // it, so later refs on that sheet go into the same list.
            List<String> mergeCells = getMergeCellList().getOrDefault(getCurrentSheetName(), new ArrayList<>());
            mergeCells.add(attributes.getValue("ref"));
            getMergeCellList().put(getCurrentSheetName(), mergeCells);
        }
        if ("workbookView".equals(name) && !StringUtils.isBlank(attributes.getValue("activeTab"))) {
            // 记录当前活动sheet
            setActiveTab(getAllSheetNames().get(Integer.parseInt(attributes.getValue("activeTab"))));
        }
    }


    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Closing mergeCells or workbookView means the wanted section has been read, so the parse
        // stops there rather than scanning the rest of the sheet.
        if ("mergeCells".equalsIgnoreCase(name) || "workbookView".equalsIgnoreCase(name)) {
            // 所需信息已读取完毕，终止解析
            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."), new Object[0]);
        }
    }

    @Override
    public void handleRow(ParsedRow currentRow) {
        // 无需处理行数据
    }

    @Override
    public void endDocument() throws SAXException {
    }
}
