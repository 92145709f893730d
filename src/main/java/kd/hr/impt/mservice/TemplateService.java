package kd.hr.impt.mservice;

import kd.hr.impt.mservice.api.ITemplateService;

/**
 * 导入模板微服务实现
 */
public class TemplateService implements ITemplateService {
}
