package kd.hr.impt.mservice;

import kd.hr.impt.mservice.api.IImportService;

/**
 * 导入微服务实现
 */
public class ImportServiceImpl implements IImportService {
}
