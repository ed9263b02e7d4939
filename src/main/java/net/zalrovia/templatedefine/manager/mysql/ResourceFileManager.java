package net.zalrovia.templatedefine.manager.mysql;

/**
 * MySQL/MariaDB的资源文件管理：系统资源(IncludeUrlDefine_sys)的SQL由基类按ifNull写法生成，这里直接沿用。
 */
public class ResourceFileManager extends net.zalrovia.templatedefine.manager.ResourceFileManager {
}
