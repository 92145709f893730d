// Stand-in for the host platform: HR list-form plugin base.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.AfterQueryOfExportEvent;

public class HRDataBaseList {

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
