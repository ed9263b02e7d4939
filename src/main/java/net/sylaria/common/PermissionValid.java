/*
 * Evaluates a permission expression for the session's user. Blank expressions and super
 * administrators pass at once. Otherwise the expression is split into or-parts, the
 * I_PermissionAccess strategy gets the first chance to grant access, and each part is then checked
 * as an and-chain of terms. Single terms are resolved to a type letter and identifier and handed
 * to access.isBelongToObjects with a lazily built PermissionContext. When the request is null,
 * only constant terms and U:anonymous can pass.
 */
package net.sylaria.common;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.common.I_TemplatePara;

/**
 * 权限表达式校验：判断当前会话用户是否满足模板、字段或页面中的权限表达式。
 * 表达式形如 [U:用户ID,G:角色ID,O:机构ID]，逗号/分号/竖线表示"或"，&表示"与"，anonymous表示任何人。
 */
public class PermissionValid {

    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    private Connection conn = null;
    private I_TemplatePara templatePara = null;
    private PermissionContext context = null;
    /**
     * Default access strategy, obtained when this object is created.
     */
    private I_PermissionAccess access = DefaultPermissionAccess.getInstance();

    public PermissionValid(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplatePara(I_TemplatePara templatePara) {
        this.templatePara = templatePara;
    }

    public void setConection(Connection conn) {
        this.conn = conn;
    }

    public Connection getConnection() {
        return this.conn;
    }

    /**
     * 判断当前用户是否满足权限表达式，表达式为空时不作限制
     * @param expression String
     * @return boolean
     */
    public boolean isValidAccess(String expression) {
        if (expression == null || expression.trim().length() == 0) {
            return true;
        }
        Operator opt = getOperator();
        if (opt != null && opt.isSuperAdminUser()) {// 超级管理员不受限制
            return true;
        }
        // Splitting removes brackets and all separators, e.g. "[G:admin,U:tom&O:sales]" becomes
        // {"G:admin", "U:tom&O:sales"}. An expression made only of separators leaves no parts and
        // passes.
        String[] orParts = splitExpression(expression);
        if (orParts.length == 0) {
            return true;
        }
        // The strategy sees all or-parts at once. A false result here does not deny, since the
        // per-part check below still runs.
        if (request != null && access.isUserInPermission(orParts, getPermissionContext())) {
            return true;
        }
        for (int i = 0; i < orParts.length; i++) {
            if (isValidAndPart(orParts[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拆分为"或"关系的各部分，去掉表达式中的方括号
     */
    private String[] splitExpression(String expression) {
        // Brackets, "||", "|" and ";" all become commas, so they are interchangeable as
        // or-separators; empty pieces from adjacent separators are dropped below.
        String exp = expression.replace('[', ',').replace(']', ',').replaceAll("\\|\\|", ",").replace('|', ',')
                .replace(';', ',');
        String[] parts = exp.split(",");
        ArrayList list = new ArrayList();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                list.add(parts[i].trim());
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * "与"关系部分：全部条件满足时为真
     */
    private boolean isValidAndPart(String part) {
        // "&&" and "&" are equivalent. A part made only of ampersands has no terms and is false,
        // so it cannot grant access on its own.
        String[] terms = part.replaceAll("&&", "&").split("&");
        boolean hasTerm = false;
        for (int i = 0; i < terms.length; i++) {
            String term = terms[i].trim();
            if (term.length() == 0) {
                continue;
            }
            hasTerm = true;
            if (!isValidTerm(term)) {
                return false;
            }
        }
        return hasTerm;
    }

    /**
     * 单个条件：U:用户ID、G:角色ID、O:机构ID、anonymous、true/false，没有类型前缀的按角色ID处理
     */
    private boolean isValidTerm(String term) {
        boolean not = false;
        // A leading "!" inverts the final result, including for true, false and anonymous, so
        // "!anonymous" never passes.
        if (term.startsWith("!")) {
            not = true;
            term = term.substring(1).trim();
        }
        boolean result;
        if (term.equalsIgnoreCase("true")) {
            result = true;
        } else if (term.equalsIgnoreCase("false")) {
            result = false;
        } else if (term.equalsIgnoreCase("anonymous")) {
            result = true;
        } else {
            char type = 'G';
            String id = term;
            int pos = term.indexOf(':');
            // The prefix form needs the colon at index 1: "u:tom" gives type U and id tom, while
            // "UU:tom" has no prefix and is checked as the role id "UU:tom".
            if (pos == 1) {
                type = Character.toUpperCase(term.charAt(0));
                id = term.substring(2).trim();
            } else if (term.length() > 3 && term.charAt(1) == '(' && term.endsWith(")")) {
                type = Character.toUpperCase(term.charAt(0));
                id = term.substring(2, term.length() - 1).trim();
            }
            if (request == null) {// 没有请求对象时，只允许匿名
                // The type letter is upper-cased, but the id match is case-sensitive, so
                // "U:Anonymous" fails here.
                result = type == 'U' && id.equals("anonymous");
            } else {
                result = access.isBelongToObjects(getPermissionContext(), type, id);
            }
        }
        return not ? !result : result;
    }

    /**
     * Built on first use and then reused, so every term in one check shares one context.
     */
    private PermissionContext getPermissionContext() {
        if (context == null) {
            context = new PermissionContext(request, response);
        }
        return context;
    }

    /**
     * getSession(false) avoids creating a session just to look up the user. A missing session or
     * attribute yields null, and then there is no super-admin bypass.
     */
    private Operator getOperator() {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return (Operator) session.getAttribute("user_Info");
    }
}
