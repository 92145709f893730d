/*
 * List plugin that holds the export thread for ten seconds after the export query runs, before the
 * export continues.
 */
package kd.hr.impt.opplugin.test;

import java.util.concurrent.TimeUnit;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

@ExcludeFromJacocoGeneratedReport
public class DiaeBdtestList extends HRDataBaseList {

    private static Log log = LogFactory.getLog(DiaeBdtestList.class);

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        try {
            // If the sleep is interrupted, the exception is only logged and the method returns
            // without waiting out the remaining time.
            TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException interruptedException) {
            log.error(interruptedException);
        }
    }
}
