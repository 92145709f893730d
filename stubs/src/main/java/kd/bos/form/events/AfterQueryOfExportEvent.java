// Stand-in for the host platform: list event after the export query (no members are used).
package kd.bos.form.events;

public class AfterQueryOfExportEvent {
}
