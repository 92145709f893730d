package kd.hr.impt.mservice.api;

/**
 * 导入模板微服务接口
 */
public interface ITemplateService {
}
