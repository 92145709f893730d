package kd.hr.impt.mservice.api;

/**
 * 导入微服务接口
 */
public interface IImportService {
}
