package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

/**
 * MySQL/MariaDB variant of the template class manager, using IFNULL, left, substring and concat.
 */
public class TemplateClassManager extends net.zalrovia.manager.TemplateClassManager {

    /**
     * Returns the class's own hierarchy first and the largest direct child hierarchy second.
     */
    @Override
    protected String getChildHierarchySql(int id) {
        return "select hierarchy,0 from templateClassDefine_sys where Id=" + id
                + " union "
                + "select max(a.hierarchy),0 from templateClassDefine_sys a,templateClassDefine_sys b"
                + " where b.id=" + id + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy"
                + " and length(a.hierarchy)=length(b.hierarchy)+3";
    }

    @Override
    protected String getChildHierarchySql1() {
        return "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
    }

    /**
     * Placeholders: parentId, name, hierarchy. The aggregate makes the insert add exactly one row,
     * also on an empty table.
     */
    @Override
    protected String getAddTemplateClassSql() {
        // 获取 tclass 的 Sequence
        int seq = new SequenceManager("tclass", this.conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        return " insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select " + id
                + ",?,?,? from templateClassDefine_sys";
    }

    @Override
    protected String getUpdateTemplateClassSql(String len, String oldHierarchy) {
        return "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,"
                + len + ") in('" + escapeLiteral(oldHierarchy) + "')";
    }

    /**
     * substring is 1-based, so length+2 skips the '$' and the old prefix.
     */
    @Override
    protected String getOrderOneTemplateClass(String resHierarchy, String newHierarchy) {
        return "update templateClassDefine_sys set hierarchy=concat('" + escapeLiteral(newHierarchy)
                + "',substring(hierarchy," + (resHierarchy.length() + 2) + "))"
                + " where left(hierarchy," + (resHierarchy.length() + 1) + ")='$"
                + escapeLiteral(resHierarchy) + "'";
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
