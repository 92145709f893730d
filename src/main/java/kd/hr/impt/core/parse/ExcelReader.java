/*
 * Streams an xlsx file part by part. It opens the package read-only and gives the handler the
 * styles and shared strings. It then lists every sheet name and the non-visible ones from
 * workbook.xml, optionally parses workbook.xml itself, and finally parses each sheet in order with
 * the same handler. Before a sheet is parsed, the handler is told its name and receives its
 * comments table. A handler-thrown stop error is swallowed per part, so the next sheet still runs.
 * The elapsed time is logged, and added to the monitor's statistics when an ImportStart is
 * present.
 */
package kd.hr.impt.core.parse;

import java.io.File;
import java.io.InputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.core.init.ImportStart;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * xlsx 流式读取：按工作簿中的顺序把每个 sheet 作为一个 SAX 文档交给 SheetHandler。
 * 处理器抛出错误码为908的 KDBizException 表示提前结束当前部分的解析，不是错误。
 */
public class ExcelReader {

    private static final Log LOG = LogFactory.getLog(ExcelReader.class);

    private static final String STOP_CODE = "908";

    /**
     * May be null, in which case the elapsed time is only logged.
     */
    private final ImportStart importStart;

    public ExcelReader(ImportStart importStart) {
        this.importStart = importStart;
    }

    /**
     * @param wayType "mergeCell" 时先解析 workbook.xml（活动sheet），其余方式只解析各 sheet
     */
    public void readByWayType(File file, SheetHandler handler, String wayType) throws Exception {
        long start = System.currentTimeMillis();
        // try-with-resources closes the package even when parsing fails.
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            handler.setStylesTable(reader.getStylesTable());
            handler.setSharedStrings(reader.getSharedStringsTable());
            // Cleared so that names from an earlier read by the same handler do not mix in.
            handler.getAllSheetNames().clear();
            try (InputStream in = reader.getWorkbookData()) {
                for (CTSheet sheet : WorkbookDocument.Factory.parse(in, POIXMLTypeLoader.DEFAULT_XML_OPTIONS)
                        .getWorkbook().getSheets().getSheetArray()) {
                    handler.getAllSheetNames().add(sheet.getName());
                    // A sheet with no state attribute is visible. Any other set state marks it as
                    // hidden.
                    if (sheet.isSetState() && sheet.getState() != STSheetState.VISIBLE) {
                        handler.getHiddenSheetNames().add(sheet.getName());
                    }
                }
            }
            // workbook.xml is read a second time as a SAX document, so the handler receives its
            // elements.
            if ("mergeCell".equals(wayType)) {
                try (InputStream in = reader.getWorkbookData()) {
                    parse(in, handler);
                }
            }
            // The cast exposes the current sheet's name and comments.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream in = sheets.next()) {
                    // Set before parsing, so the handler's startElement can detect the change of
                    // sheet.
                    handler.setCurrentSheetName(sheets.getSheetName());
                    Comments comments = sheets.getSheetComments();
                    // Only CommentsTable instances are kept. Sheets without comments add nothing.
                    if (comments instanceof CommentsTable) {
                        handler.getSheetCommentsTable().put(sheets.getSheetName(), (CommentsTable) comments);
                    }
                    parse(in, handler);
                }
            }
        } finally {
            LOG.info("ExcelReader_readByWayType:{},cost:{}", wayType, System.currentTimeMillis() - start);
            if (importStart != null) {
                importStart.getMonitor().addExpenseStatistics("ExcelReader_" + wayType, System.currentTimeMillis() - start, true);
            }
        }
    }

    private void parse(InputStream in, SheetHandler handler) throws Exception {
        // A new XMLReader is created for each part, with the handler as its content handler.
        XMLReader xmlReader = XMLHelper.newXMLReader();
        xmlReader.setContentHandler(handler);
        try {
            xmlReader.parse(new InputSource(in));
        } catch (Exception e) {
            // Only the stop signal is swallowed. Any other error ends the whole read.
            if (!isStop(e)) {
                throw e;
            }
        }
    }

    private static boolean isStop(Throwable e) {
        // Walks the cause chain, so a stop wrapped by the SAX parser is still recognised. A cause
        // that points to itself ends the walk.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof KDBizException && ((KDBizException) t).getErrorCode() != null
                    && STOP_CODE.equals(((KDBizException) t).getErrorCode().getCode())) {
                return true;
            }
        }
        return false;
    }
}
