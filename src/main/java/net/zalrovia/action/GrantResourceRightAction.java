/*
 * Lets an administrator browse resource rights and grant them to organizations and entities.
 * perform checks the session operator, picks a handler by action name, and gives that handler one
 * JDBC connection, which is closed in finally. Each handler reads resId and sometimes orgId from
 * the request. It points the PermissionManager, OrganizeManager or ResourceManager singleton at
 * the connection before querying. It then stores either a JS nested-array tree string or a rights
 * object as a request attribute and returns a view name. saveResourceRights hands the submitted
 * definition to setResourcePermission and chooses a message or a follow-up .pfm address by the
 * action code.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.EntityResourceRight;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

public class GrantResourceRightAction extends Action{
    /**
     * Bit masks tested against the rights value from getResourceRight: right1 is bit 0 (value 1)
     * and right2 is bit 1 (value 2); right3 is bit 2, value 4.
     */
    private int right1 = 1;
    private int right2 = 2;
    private int right3 = 1<<2;

    @Override
    public String perform(ServletContext application, 
                          HttpServletRequest request, 
                          HttpServletResponse response) throws Exception 
    {
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;
        
        try {
            // Only admin operators whose admin right bits include 0x40 get past this point. For
            // example, 0x41 & 0x40 == 0x40 passes, while 0x3F fails, as does a missing user_Info
            // session attribute.
            if( opt == null || !opt.isAdminUser() || (opt.getAdminRightBit()&0x40) != 0x40){
                next = "Message.view";
                request.setAttribute("message","当前用户没有此操作权限");
                return next;
            }

            // Action names are compared case-insensitively, and a connection is taken only inside
            // a matching branch, so an unknown name leaves c_conn null and next null.
            if( actionName.equalsIgnoreCase("GrantResourceRight.pfm") ){
                c_conn = ConnectionManager.getInstance().getConnection();
                //显示组织权限和实体权限的主界面
                next = this.showGrantResourceRight(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("GrantResRightByResource.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listGrantResourceRight(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ListGrantedOrgByResource.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listGrantedOrgByResource(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ListUnGrantedEntityByOrg.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listUnGrantedEntityByOrg(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ListGrantedEntityByOrg.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listGrantedEntityByOrg(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("GetGrantResourceRightsDefine.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getGrantResourceRightsDefine(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ShowAddResRightByResource.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = this.listUnGrantedOrg(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("setEntityResourceRights.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = this.saveResourceRights(c_conn, request, opt);
            }
        }
        catch(Exception ex){
            // The exception is rethrown unchanged; the finally block still runs and closes the
            // connection.
            throw ex;
        }
        finally{
            ConnectionManager.close(c_conn);
        }

        // This is null when no action name matched.
        return next;
    }

    /********************************添加页面(ShowGrantResourceRight.jsp)中的操作**********************************/
    private String showGrantResourceRight(Connection conn, HttpServletRequest request, Operator op){
        // Builds the resource tree the admin may manage and the organize tree, for the main grant
        // page.
        String next = "ShowGrantResourceRight.view";

        PermissionManager pm = null;
        JsTreeGenerator jtg = new JsTreeGenerator();
        Resource res = null;
        StringBuffer bufResJsTree = new StringBuffer();
        Map mapRes = null;
        Iterator resIt = null;
        
        pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        //获取有权限范围内的所有资源
        mapRes = pm.getAdminResoureceByRight(op);
        // Nodes come out in the map's key iteration order; each becomes [id,"parentId","name"]
        // with the id unquoted.
        resIt = mapRes.keySet().iterator();
        while(resIt.hasNext()){
            if( bufResJsTree.length() > 0 ){
                bufResJsTree.append(",");
            }
            bufResJsTree.append("[");
            res = (Resource)mapRes.get(resIt.next());
            bufResJsTree.append(res.getId() + ",");
            // The map is looked up by parent hierarchy, so a resource is attached to its parent
            // only if the parent is also in range. For example, hierarchy "001002" (length 6)
            // whose parent "001" is a key gets its parent id; a top-level "001" (length 3), or one
            // whose parent is absent, hangs under root "0".
            if( res.getHierarchyLen() > 3 && mapRes.containsKey(res.getParentHierarchy()) ){
                bufResJsTree.append("\"" + res.getParentId() + "\",");
            }
            else{
                bufResJsTree.append("\"0\",");
            }
            bufResJsTree.append("\"" + JsTreeGenerator.escapeJs(res.getName()) + "\"");
            bufResJsTree.append("]");
        }
        if( bufResJsTree.length() > 0 ){
            // The outer brackets are added only when at least one node was written, so an empty
            // range leaves the buffer empty and the attribute below becomes null.
            bufResJsTree.insert(0, "[").append("]");
        }

        //输出组织树形结构
        request.setAttribute("organize",jtg.getOrganizeTree(conn,op));
        
        request.setAttribute("resource", bufResJsTree.length() > 0 ? bufResJsTree.toString() : null);

        return next;
    }

    private String listGrantResourceRight(Connection conn,
                                          HttpServletRequest request,
                                          Operator op){
        // Prepares the right types of a resource plus the mask limiting which of them this
        // operator may grant.
        String next = "ListGrantEntityForResource.view";
        int resId = -1;
        int rightbit = 0;
        ResourceManager rm = null;
        PermissionManager pm = null;
        ResourceRightType[] rtt = null;

        try {
            // A missing or non-numeric resId leaves the -1 sentinel, as does a literal "-1"; all
            // three are rejected below.
            resId = Integer.parseInt(request.getParameter("resId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }

        //先验证用户对该资源是否要管理权限
        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        rightbit = pm.getResourceRight(op, resId);

        // A super admin always gets both management bits, whatever getResourceRight returned.
        if( op.isSuperAdminUser() ){
            rightbit = rightbit | right1 | right2;
        }

        // Rejected when the value is zero or negative or carries neither right1 nor right2.
        if( rightbit <= 0 || ((rightbit & right1) != right1 && (rightbit & right2) != right2)){
            request.setAttribute("message","没有资源授权的管理权限");
            return "Message.view";
        }
        else if((rightbit & right1) != right1 ){
            if( (rightbit & right2) == right2 ){
                rightbit -= right2;
            }
        }
        else{
            // Holding right1 opens the mask to the low 24 bits.
            rightbit = 0x00ffffff;
        }
        
        rm = ResourceManager.getInstance();
        rm.setConnection(conn);
        // The resource id is passed as a decimal string.
        rtt = rm.searchResourceRightType(resId + "", true);

        request.setAttribute("rightTypes",new EntityResourceRight(rtt, rightbit));

        return next;
    }
    private String listGrantedOrgByResource(Connection conn,
                                          HttpServletRequest request,
                                          Operator op){
        // Shows, as a tree, the organizations in the operator's admin range that already hold
        // rights on the resource.
        String next = "ListGrantedOrgByResource.view";
        int resId = -1;
        PermissionManager pm = null;
        Map mapOrg = null;
        OrganizeManager om = null;
        ArrayList orgGranted = null;

        try {
            resId = Integer.parseInt(request.getParameter("resId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }

        //获得用户权限范围内的组织
        om = OrganizeManager.getInstance();
        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        om.setConnection(conn);
        // The organizations are keyed by hierarchy string, which getOrgByRightForResource depends
        // on when walking up to parents.
        mapOrg = om.geAdminRangeOrg(op);
        //获得该组织拥有该资源的权限
        orgGranted = pm.getGrantedOrgForResource(op, resId);

        //输出组织树形结构
        request.setAttribute("organize",getOrgByRightForResource(mapOrg, orgGranted, op));
        return next;
    }
    private String listUnGrantedEntityByOrg(Connection conn,
                                          HttpServletRequest request,
                                          Operator op){
        // Lists the entities under one organization that lack rights on the resource, as a JS tree
        // rooted at the configured root organization.
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        String next = "ListUnGrantedEntityByOrg.view";
        int resId = -1;
        int orgId = -1;
        PermissionManager pm = null;
        Map mapEntity = null;
        StringBuffer bufEntityJsTree = new StringBuffer();
        Iterator entityIt = null;

        try {
            // Both ids are parsed in one try, so a bad resId also leaves orgId at -1; each is
            // checked separately so the message names the right one.
            resId = Integer.parseInt(request.getParameter("resId"));
            orgId = Integer.parseInt(request.getParameter("orgId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }

        if( orgId == -1 ){
            request.setAttribute("message","非法的组织ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        //获得该组织下尚未拥有该资源权限的实体
        mapEntity = pm.getUnGrantedEntityForResource(op,resId,orgId);
        
        // Each map value is a String array read as [id, parentId, name, flag].
        entityIt = mapEntity.keySet().iterator();
        //生成根组织的结点标识“0,-1,"orgName",0”
        bufEntityJsTree.append("[");
        // The root node [0,-1,"rootName",0] is written first, so the buffer is never empty
        // afterwards.
        bufEntityJsTree.append("0,");
        bufEntityJsTree.append("-1,");
        bufEntityJsTree.append("\"" + rootOrganizeName + "\",");
        bufEntityJsTree.append("0");
        bufEntityJsTree.append("]");

        while( entityIt.hasNext()){
            // This is always true after the root node, so every entity node is preceded by a
            // comma.
            if( bufEntityJsTree.length() > 0 ){
                bufEntityJsTree.append(",");
            }
            bufEntityJsTree.append("[");
            String[] arrTemp = (String[])mapEntity.get(entityIt.next());
            bufEntityJsTree.append("\"" + arrTemp[0] + "\",");
            // A node keeps its parent only when its flag is "1" and the map has the key "o"
            // followed by that parent id; otherwise it hangs under root "0".
            if( arrTemp[3].equals("1")
                && mapEntity.containsKey("o" + arrTemp[1])){
                bufEntityJsTree.append("\"" + arrTemp[1] + "\",");
            }
            else{
                bufEntityJsTree.append("\"0\",");
            }
            bufEntityJsTree.append("\"" + JsTreeGenerator.escapeJs(arrTemp[2]) + "\",");
            // The flag is written unquoted as the fourth field.
            bufEntityJsTree.append(arrTemp[3]);

            bufEntityJsTree.append("]");
        }
        if( bufEntityJsTree.length() > 0 ){
            // Always wrapped, because the root node guarantees content.
            bufEntityJsTree.insert(0, "[").append("]");
        }

        //输出实体树形结构
        request.setAttribute("entity",bufEntityJsTree.toString());

        return next;
    }
    private String listGrantedEntityByOrg(Connection conn,
                                          HttpServletRequest request,
                                          Operator op){
        // Same tree layout as listUnGrantedEntityByOrg, but filled from the entities that already
        // hold rights on the resource in the organization.
        String next = "ListGrantedEntityByOrg.view";
        int resId = -1;
        int orgId = -1;
        PermissionManager pm = null;
        Map mapEntity = null;
        StringBuffer bufEntityJsTree = new StringBuffer();
        Iterator entityIt = null;
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();

        try {
            resId = Integer.parseInt(request.getParameter("resId"));
            orgId = Integer.parseInt(request.getParameter("orgId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }

        if( orgId == -1 ){
            request.setAttribute("message","非法的组织ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        //获得该组织下已拥有该资源权限的实体
        mapEntity = pm.getGrantedEntityForResource(op,resId,orgId);
        
        entityIt = mapEntity.keySet().iterator();
        //生成根组织的结点标识“0,-1,"orgName",0”
        bufEntityJsTree.append("[");
        bufEntityJsTree.append("0,");
        bufEntityJsTree.append("-1,");
        bufEntityJsTree.append("\"" + rootOrganizeName + "\",");
        bufEntityJsTree.append("0");
        bufEntityJsTree.append("]");

        while( entityIt.hasNext()){
            if( bufEntityJsTree.length() > 0 ){
                bufEntityJsTree.append(",");
            }
            bufEntityJsTree.append("[");
            String[] arrTemp = (String[])mapEntity.get(entityIt.next());
             bufEntityJsTree.append("\"" + arrTemp[0] + "\",");
            if( arrTemp[3].equals("1")
                && mapEntity.containsKey("o" + arrTemp[1])){
                bufEntityJsTree.append("\"" + arrTemp[1] + "\",");
            }
            else{
                bufEntityJsTree.append("\"0\",");
            }
            bufEntityJsTree.append("\"" + JsTreeGenerator.escapeJs(arrTemp[2]) + "\",");
            bufEntityJsTree.append(arrTemp[3]);

            bufEntityJsTree.append("]");
        }
        if( bufEntityJsTree.length() > 0 ){
            bufEntityJsTree.insert(0, "[").append("]");
        }

        //输出实体树形结构
        request.setAttribute("entity",bufEntityJsTree.toString());

        return next;
    }
    //将返回的有权限值的组织构成树形JS结构
    private String getOrgByRightForResource(Map mapAdminOrg, ArrayList orgList,
                                            Operator op){
        // Turns a list of organization hierarchies into a JS tree that includes every in-range
        // ancestor of each listed organization. Nodes are [id,"parentId","name",selected,0].
        StringBuffer bufOrgJsTree = new StringBuffer();
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        String tempHierarchy = null;
        Organize org = null;
        int nextLength = -1;
        // Null input yields null rather than a root-only tree.
        if(mapAdminOrg == null || orgList == null)
            return null;

        bufOrgJsTree.append("[");
        bufOrgJsTree.append("0,");
        bufOrgJsTree.append("-1,");
        bufOrgJsTree.append("\"" + rootOrganizeName + "\",");
        bufOrgJsTree.append("false,");
        // The root node's last field is 0 for a super admin and -1 for anyone else; its selected
        // field is false.
        if( op.isSuperAdminUser() ){//超级管理员的可以给所有组织所拥有的权限的权限
            bufOrgJsTree.append("0");
        }
        else{
            bufOrgJsTree.append("-1");
        }
        
        bufOrgJsTree.append("]");
        
        // For each listed hierarchy, the inner loop walks upward by trimming three characters at a
        // time and emits each ancestor not yet emitted.
        for(int i = 0; i < orgList.size(); i++){
            tempHierarchy = (String)orgList.get(i);
            nextLength = -1;
            while(!tempHierarchy.equals("")){
                org = (Organize)mapAdminOrg.get(tempHierarchy);
                //不在管理范围内或已经加入的组织，停止向上查找父组织
                if(org == null || org.getState() == 1){
					break;
                }
                
                if( bufOrgJsTree.length() > 0 ){
                    bufOrgJsTree.append(",");
                }
                bufOrgJsTree.append("[");
                bufOrgJsTree.append(org.getOrganizeId() + ",");
                // As with resources, the parent id is used only when the parent hierarchy is
                // itself in the admin map; otherwise the node hangs under root "0".
                if( org.getHierarchyLen() > 3 && mapAdminOrg.containsKey(org.getParentHierarchy()) ){
                    bufOrgJsTree.append("\"" + org.getParentId() + "\",");
                }
                else{
                    bufOrgJsTree.append("\"0\",");
                }
                bufOrgJsTree.append("\"" + JsTreeGenerator.escapeJs(org.getName()) + "\",");
                // Only organizations whose own hierarchy is in orgList are marked true; ancestors
                // pulled in just to complete the tree get false.
                bufOrgJsTree.append(orgList.contains(tempHierarchy) ? "true" :"false");
                bufOrgJsTree.append("," + 0);
                bufOrgJsTree.append("]");

                //将状态设置为1，说明已经加入树中
                org.setState(1); 

                // Example: "001002003" is emitted, then "001002", then "001"; from "001"
                // nextLength is 0, so the loop ends after emitting it.
                nextLength = tempHierarchy.length()-3;
                if(nextLength < 3){
                    break;
                }
                tempHierarchy = tempHierarchy.substring(0,nextLength);
            }
        }
        
        if( bufOrgJsTree.length() > 0 ){
            bufOrgJsTree.insert(0, "[").append("]");
        }
        // Once both inputs are non-null this always returns a string, since the root node is
        // always present.
        return bufOrgJsTree.length() > 0 ? bufOrgJsTree.toString(): null;
    }

    public String getGrantResourceRightsDefine(Connection conn, HttpServletRequest request, Operator op){
        // Stores the operator's right settings for the resource under adminRight for the XML view;
        // only resId is validated.
        String next = "ShowResourceRightsByXml.view";
        PermissionManager pm = null;
        int resId = -1;

        try {
            resId = Integer.parseInt(request.getParameter("resId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }
        
        pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        request.setAttribute("adminRight",pm.getRightSettingForResource(op,resId));
        return next;
    }
    /**********************************************************************************************************/

    //返回ShowAddResRightByResource.view输出的页面组织数据，组织树形结构和组织拥有的权限类型
    private String listUnGrantedOrg(Connection conn, HttpServletRequest request, Operator op){
        // Feeds the add-rights page with the grantable right types, their mask, and the tree of
        // organizations not yet granted the resource.
        int resId = -1;
        int rightbit = 0;
        ResourceRightType[] rtt = null;
        ResourceManager rm = null;
        PermissionManager pm = null;

        try {
            resId = Integer.parseInt(request.getParameter("resId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }

        //先验证用户对该资源是否要管理权限
        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        // No super-admin bits are OR'ed in here, unlike listGrantResourceRight, so the check and
        // mask rest only on getResourceRight.
        rightbit = pm.getResourceRight(op, resId);

        if( rightbit <= 0 || ((rightbit & right1) != right1 && (rightbit & right2) != right2)){
            request.setAttribute("message","没有资源授权的管理权限");
            return "Message.view";
        }
        else if((rightbit & right1) != right1 ){
            if( (rightbit & right2) == right2 ){
                rightbit -= right2;
            }
        }
        else{
            rightbit = 0x00ffffff;
        }
        
        rm = ResourceManager.getInstance();
        rm.setConnection(conn);
        rtt = rm.searchResourceRightType(resId + "", true);

        request.setAttribute("rightTypes",new EntityResourceRight(rtt, rightbit));
        request.setAttribute("orgList",getUnGrantedOrgByRight(conn,resId,op));
        return "ShowAddResRightByResource.view";
    }

    //将返回的有权限值的组织构成树形JS结构
    private String getUnGrantedOrgByRight(Connection conn, int resId, Operator op){
        // Returns null when the operator has no admin range; otherwise it builds the tree from the
        // ungranted hierarchy list.
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        Map mapAdminOrg = null;
        ArrayList orgList = null;
        
        OrganizeManager om = OrganizeManager.getInstance();
        PermissionManager pm = PermissionManager.getInstance();
        
        om.setConnection(conn);
        mapAdminOrg = om.geAdminRangeOrg(op);
        if(mapAdminOrg == null)
            return null;

        pm.setConnection(conn);
        orgList = pm.getUnGrantedOrgForResource(op, resId);
        
        return getOrgByRightForResource(mapAdminOrg, orgList, op);
    }

    //保存前台报过来的权限定义结构。包括对添加、修改、移除操作的保存
    public String saveResourceRights(Connection conn, HttpServletRequest request, Operator op){
        // Saves an add, modify or remove of entity resource rights and picks where to go next.
        String rightInfo = request.getParameter("adminRightDefine");
        int resId = -1;
        // state and action are parsed outside any try, so a missing or non-numeric value throws
        // NumberFormatException out through perform; only resId falls back to -1.
        int state = Integer.parseInt(request.getParameter("state"),10);//保存标志，即点击保存后是
        int action = Integer.parseInt(request.getParameter("action"),10);//添加，还是修改、移除资源权限
        String next = "Message.view";
        String message = null;
        String backUrl = null;
        int stateCode = 0;

        try {
            resId = Integer.parseInt(request.getParameter("resId"));
        }
        catch(Exception ex){
        }

        if( resId == -1 ){
            request.setAttribute("message","非法的资源ID");
            return "Message.view";
        }
        
        // A missing definition sends the user back to the add page for this resource.
        if( rightInfo == null ){
            request.setAttribute("message","定义信息为空，可能是数据提交错误");
            request.setAttribute("back_url","ShowAddResRightByResource.pfm?resId=" + resId);
            return next;
        }

        PermissionManager pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        int rightbit = pm.getResourceRight(op, resId);
        // Same permission gate as the listing handlers, but with no mask rewrite, since only the
        // yes-or-no check matters here.
        if( op.isSuperAdminUser() ){
            rightbit = rightbit | right1 | right2;
        }
        if( rightbit <= 0 || ((rightbit & right1) != right1 && (rightbit & right2) != right2)){
            request.setAttribute("message","没有资源授权的管理权限");
            return "Message.view";
        }

        //调用setResourcePermission方法保存权限定义结构
        //返回-1表示出错
        stateCode = pm.setResourcePermission(rightInfo);

        if( stateCode == -1){
            // On failure, action 1 (add) returns to the add page and actions 2 and 3 (modify,
            // remove) return to the grant page. Any other action code leaves the message and
            // back_url attributes null.
            if( action == 1 ){
                message = "添加实体资源权限失败";
                backUrl = "ShowAddResRightByResource.pfm?resId=" + resId;
            }
            else if( action == 2 ){
                message = "修改实体资源权限失败";
                backUrl = "GrantResRightByResource.pfm?resId=" + resId;
            }
            else if( action == 3 ){
                message = "移除实体资源权限失败";
                backUrl = "GrantResRightByResource.pfm?resId=" + resId;
            }

            request.setAttribute("message",message);
            request.setAttribute("back_url",backUrl);
        }
        else if(action == 1 ){//添加时
            // For an add with state 1, next is the add page address itself, with method=post,
            // instead of a view. Any other state shows a success message with refresh set.
            if( state == 1 ){//点击保存后，保留在当前添加页面
                next = "ShowAddResRightByResource.pfm?resId=" + resId + "&method=post";
            }
            else{
                request.setAttribute("message","成功添加实体资源权限");
                request.setAttribute("refresh","yes");
            }
        }
        else{//其它操作后
            // After a successful modify or remove, or any action code other than 1, next is the
            // grant-by-resource address for the same resId.
            next = "GrantResRightByResource.pfm?resId=" + resId;
        }
        
        return next;
    }

}
