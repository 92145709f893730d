/*
 * Declares the hooks an HR import plugin can implement, one per event dispatched by
 * HRImpPluginEngine. Each method has an empty default body, so an implementation overrides only
 * the events it needs and the rest do nothing. The engine calls a hook on every loaded plugin in
 * load order; for most events it passes the same args object to all of them, so a plugin can read
 * values set by plugins called earlier.
 */
package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

/**
 * Marked as an SDK plugin interface. Implementations are created by class name in
 * UserImportPluginUtil and kept only if they implement this interface.
 */
@SdkPlugin(name = "HR导入插件接口")
public interface HRImportPlugin {

    /**
     * 加载用户插件后触发该事件
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args){}

    /**
     * 加载起始页面后触发该事件
     */
    default void afterLoadStartPage(AfterLoadStartPageEventArgs args){}

    /**
     * 上传文件后触发该事件
     */
    default void afterUploadFile(AfterUploadFileEventArgs args){}

    /**
     * 展示数据模板列表前触发该事件
     */
    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args){}

    /**
     * 创建表头列前触发该事件
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args){}

    /**
     * 回写数据之前触发该事件
     */
    default void beforeWriteData(BeforeWriteDataEventArgs args){}

    /**
     * 模板表头校验前触发该事件
     */
    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args){}

    /**
     * 模板表头校验后触发该事件
     */
    default void afterTemplateValidate(AfterTemplateValidateEventArgs args){}

    /**
     * 初始化上下文对象{@link ImportContext}数据后触发该事件
     */
    default void afterInitContext(AfterInitContextArgs args){}

    /**
     * 读取Excel文件数据后触发该事件
     */
    default void afterParseBillData(AfterParseBillDataEventArgs args){}

    /**
     * 数据校验前触发该事件
     */
    default void beforeValidate(BeforeValidateEventArgs args){}

    /**
     * 初始化验证器{@link ImportValidator}前触发该事件
     */
    default void beforeInitValidator(BeforeInitValidatorEventArgs args){}

    /**
     * 组装DynamicObject前触发该事件
     */
    default void beforeLoadEntity(BeforeLoadEntityEventArgs args){}

    /**
     * 组装DynamicObject后触发该事件
     */
    default void afterLoadEntity(AfterLoadEntityEventArgs args){}

    /**
     * 引用型文本字段匹配数据库中字段前触发该事件
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args){}

    /**
     * 引用型文本字段匹配数据库中字段后触发该事件
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args){}

    /**
     * 引用型字段自动匹配结束后触发事件
     */
    default void afterF7Matched(AfterF7MatchedEventArgs args){}

    /**
     * 数据校验后触发该事件
     */
    default void afterValidate(AfterValidateEventArgs args){}

    /**
     * 将数据导入到临时表后触发该事件
     */
    default void afterDataTempStore(AfterDataTempStoreArgs args){}

    /**
     * 临时表数据入库前触发该事件
     */
    default void beforeTempStoreInstore(BeforeTempStoreInstoreArgs args){}

    /**
     * 将{@link ImportEntityDataDto}转为{@link DynamicObject}后触发该事件
     */
    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args){}

    /**
     * Op操作请求前触发该事件
     */
    default void beforeCallOperation(BeforeCallOperationEventArgs args){}

    /**
     * Op操作请求后触发该事件
     */
    default void afterCallOperation(AfterCallOperationEventArgs args){}

    /**
     * 数据库事务回滚后触发该事件
     */
    default void afterDbTanRollback(AfterDbTanRollbackEventArgs args){}

    /**
     * 导入完成后触发该事件
     */
    default void afterImportComplete(AfterImportCompleteArgs args){}

}
