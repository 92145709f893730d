// Stand-in for the host platform: names the executor of default-value expressions.
package kd.hr.hbp.business.function.service;

public class ReportFunctionExecuteService {
}
