/*
 * Holds localized message tables indexed first by language and then by message slot. getIndex
 * picks the language row from the configured language, so callers read e.g.
 * ErrorMessage[getIndex()][3].
 */
package net.sylaria.common;

import net.sylaria.util.Configuration;

/**
 * 模板引擎的提示信息，按语言分组：下标 0 为简体中文（zh_cn，缺省），1 为英文（其它语言）。
 */
public class LanguageInfo
{
    /**
     * 访问模板的状态信息，按状态码取值：0 正常，1 模板不存在，2 需要登录，3 权限不足，4 模板无效或内容为空
     */
    public static final String[][] ErrorMessage = {
        { "", "指定的模板不存在", "请先登录系统后再访问", "您没有访问该模板的权限", "模板无效或者模板内容为空，请先编译模板" },
        { "", "The template does not exist", "Please log in first", "You have no permission to access this template",
          "The template is invalid or empty, please compile it first" }
    };

    /**
     * 模板引擎输出时的错误提示：[0] 为部件错误的前缀，[1] 为错误说明
     */
    public static final String[][] TEMPLATE_ENGINE = {
        { "部件", "处理时发生错误：" },
        { "Component ", " error: " }
    };

    /**
     * 根据 Configuration 的语言设置返回信息的下标：zh_cn（或未设置）为 0，其它语言为 1
     */
    public static int getIndex()
    {
        String language = Configuration.getInstance().getLanguage();
        // Only the blank check trims. The zh_cn match ignores case but not spaces, so "zh_CN"
        // gives 0 and " zh_cn " gives 1.
        if (language == null || language.trim().equals("") || language.equalsIgnoreCase("zh_cn"))
        {
            return 0;
        }
        return 1;
    }
}
