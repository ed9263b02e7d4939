/*
 * Serves the admin screens that define right types for each resource. It lets only a super-admin
 * operator from the session through, picks a handler by the request's action name, and returns the
 * name of the view to render. Each handler reads request parameters, points the shared
 * ResourceManager singleton at the connection opened in perform, and calls it. It leaves results,
 * or a message and back_url, in request attributes. The main page also renders every resource as a
 * nested array string for a client-side tree.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Resource;
import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ResourceRightTypeManagerAction extends Action
{

	/**
	 * Label of the root node (id 0, parent -1) that heads the tree built by getRightDefineMain.
	 */
	private String rootResourceName = "资源列表";

	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// Stays null when the action name matches no branch, so the caller then gets null and no
		// connection is opened.
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		// The operator comes from the "user_Info" session attribute; a missing operator, or one
		// who is not a super admin, gets the no-permission message instead of any handler.
		Operator opt = (Operator) session.getAttribute("user_Info");

		Connection c_conn = null;
		try
		{
			if (opt != null && opt.isSuperAdminUser() == true)
			{
				// ---- Action: 权限定义页面 ----
				if (actionName.equalsIgnoreCase("ResourceRightTypeManage.pfm"))
				{
					// Each branch opens its own connection only after its name matches; the
					// finally block closes it whatever the outcome, and the handlers never close
					// it themselves.
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.getRightDefineMain(c_conn, request);

				}
				else if (actionName.equalsIgnoreCase("GetAddResourceRightType.pfm"))
				// ---- Action: 显示添加权限页面 ----
				{
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.showAddRightType(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("AddResourceRightType.pfm"))
				// ---- Action: 添加权限 ----

				{
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.addRightType(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("GetModifyResourceRightType.pfm"))
				// ---- Action: 显示修改权限页面 ----
				{
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.showModifyRightType(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("ModifyResourceRightType.pfm"))
				// ---- Action: 修改权限 ----
				{
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.modifyRightType(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("DelResourceRightType.pfm"))
				// ---- Action: 删除权限 ----
				{
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.delRightType(c_conn, request);
				}
				else if (actionName.equalsIgnoreCase("ListRightType.pfm"))
				// ---- Action: 显示某个资源下全部权限 ----
				{
					// This preset view is replaced by Message.view when resId is absent or empty.
					next = "ListResourceRightType.view";
					c_conn = ConnectionManager.getInstance().getConnection();
					String resId = request.getParameter("resId");

					if (resId != null && !"".equals(resId))
					{
						// getListRight catches its own errors and returns null, so rrts can be
						// null here and the view then receives null.
						ResourceRightType[] rrts = this.getListRight(c_conn, request, resId);
						request.setAttribute("rrts", rrts);
						request.setAttribute("resId", resId);
					}
					else
					{
						request.setAttribute("message", "资源ID获取不正常，请重新登录操作！");
						next = "Message.view";
					}
				}
			}
			else
			{
				request.setAttribute("message", "当前用户没有此操作权限！");
				next = "Message.view";
			}
		} catch (Exception ex)
		{
			// Any exception that escapes a handler, including one from getting the connection,
			// ends on the generic failure message.
			ex.printStackTrace();
			request.setAttribute("message", "操作失败，请稍后重试");
			next = "Message.view";
		} finally
		{
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * 删除权限
	 * 
	 * @param conn
	 * @param request
	 * @return
	 */
	private String delRightType(Connection conn, HttpServletRequest request)
	{
		// The result is always Message.view; success or failure shows only through the message and
		// back_url attributes.
		String next = "Message.view";
		String resId = "";
		try
		{
			resId = request.getParameter("resId");
			String sequenceId = request.getParameter("sequenceId");
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			if (resId != null && sequenceId != null && !"".equals(resId) && !"".equals(sequenceId))
			{
				// sequenceId may carry several comma-separated ids: "4,9" deletes right types 4
				// and 9 of the same resource, one call each. A non-numeric id throws partway
				// through, after the calls for earlier ids have already been made, and lands in
				// the catch with the failure message.
				String[] ids = sequenceId.split(",");
				if (ids != null)
				{
					for (int i = 0; i < ids.length; i++)
					{
						rm.deleteRightType(Integer.parseInt(resId), Integer.parseInt(ids[i]));
					}
					request.setAttribute("message", "删除成功");

				}
			}

			// back_url is set even when a parameter was missing, pointing back to the list for
			// this resource.
			request.setAttribute("back_url", "ListRightType.pfm?resId=" + resId);
		} catch (Exception ex)
		{
			request.setAttribute("message", "删除失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListRightType.pfm?resId=" + resId);
		}
		return next;
	}

	/**
	 * 显示修改权限
	 * 
	 * @param request
	 * @return
	 */
	private String showModifyRightType(Connection conn, HttpServletRequest request)
	{
		String next = "ModifyResourceRightType.view";
		String resId = request.getParameter("resId");
		// Only resId is checked for presence; sequenceId goes to the manager as given.
		String sequenceId = request.getParameter("sequenceId");
		if (resId != null && !"".equals(resId))
		{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);

			Resource res = rm.getResource(resId);
			ResourceRightType rightType = rm.getResourceRightType(resId, sequenceId);
			// The form needs both the resource, for its name, and the right type being edited. If
			// either lookup returns null, the message view is shown instead.
			if (res != null && rightType != null)
			{
				request.setAttribute("name", res.getName());
				request.setAttribute("rightType", rightType);
				request.setAttribute("resId", resId);
			}
			else
			{
				request.setAttribute("message", "获取权限类型不成功");
				next = "Message.view";
			}

		}
		else
		{
			request.setAttribute("message", "获取资源ID参数不成功");
			next = "Message.view";
		}
		return next;
	}

	/**
	 * 修改权限
	 * 
	 * @param conn
	 * @param request
	 * @return
	 */
	private String modifyRightType(Connection conn, HttpServletRequest request)
	{
		// Like the other write handlers, this always renders Message.view.
		String next = "Message.view";
		ResourceRightType rightType = new ResourceRightType();
		String resId = "";
		try
		{
			resId = request.getParameter("resId");
			// An empty resId passes this check, but then parseInt throws, so it ends in the catch
			// block with the failure message. A missing or non-numeric rightClass or sequenceId
			// does the same.
			if (resId != null)
			{
				rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				rightType.setResourceId(Integer.parseInt(resId));
				rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));
				rightType.setSequenceId(Integer.parseInt(request.getParameter("sequenceId")));
				ResourceManager rm = ResourceManager.getInstance();
				rm.setConnection(conn);
				// updateResRightType signals failure by returning -1; any other value counts as
				// success.
				if (rm.updateResRightType(rightType) == -1)
				{
					request.setAttribute("message", "修改失败");
				}
				else
				{
					request.setAttribute("message", "修改成功");
				}
				// After an edit, the user goes back to the list of right types for the resource.
				request.setAttribute("back_url", "ListRightType.pfm?resId=" + resId);
			}
			else
			{
				request.setAttribute("message", "资源ID获取失败，请重新登录");
			}
		} catch (Exception ex)
		{
			request.setAttribute("message", "修改失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListRightType.pfm?resId=" + resId);
		}
		return next;
	}

	/**
	 * 显示添加权限
	 * 
	 * @param request
	 * @return
	 */
	private String showAddRightType(Connection conn, HttpServletRequest request)
	{
		String next = "AddResourceRightType.view";
		String resId = request.getParameter("resId");
		if (resId != null && !"".equals(resId))
		{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			Resource res = rm.getResource(resId);
			// The resource name is optional for the add form; resId is set either way so the form
			// can post it back.
			if (res != null)
			{
				request.setAttribute("name", res.getName());
			}
			request.setAttribute("resId", resId);
		}
		else
		{
			request.setAttribute("message", "获取资源ID参数不成功");
			next = "Message.view";
		}
		return next;
	}

	/**
	 * 添加权限
	 * 
	 * @param conn
	 * @param request
	 * @return
	 */
	private String addRightType(Connection conn, HttpServletRequest request)
	{
		String next = "Message.view";
		ResourceRightType rightType = new ResourceRightType();
		String resId = "";
		try
		{
			resId = request.getParameter("resId");
			if (resId != null)
			{
				// Unlike modifyRightType, no sequenceId is read; the new right type carries only
				// the name, resource id and class.
				rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				rightType.setResourceId(Integer.parseInt(resId));
				rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));
				ResourceManager rm = ResourceManager.getInstance();
				rm.setConnection(conn);
				// As with updates, a return of -1 from addResRightType means failure.
				if (rm.addResRightType(rightType) == -1)
				{
					request.setAttribute("message", "新增失败");
				}
				else
				{
					request.setAttribute("message", "新增成功");
				}
				// The back link returns to the add form for the same resource, so another right
				// type can be added.
				request.setAttribute("back_url", "GetAddResourceRightType.pfm?resId=" + resId);
			}
			else
			{
				request.setAttribute("message", "资源ID获取失败，请重新登录");
			}
		} catch (Exception ex)
		{
			request.setAttribute("message", "新增失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "GetAddResourceRightType.pfm?resId=" + resId);
		}
		return next;
	}

	/**
	 * 获取权限列表
	 * 
	 * @param request
	 * @return
	 */
	private ResourceRightType[] getListRight(Connection conn, HttpServletRequest request, String resId)
	{
		// Returns null rather than throwing when the search fails; the exception is only printed.
		ResourceRightType[] rrts = null;
		try
		{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			rrts = rm.searchResourceRightType(resId);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return rrts;
	}

	/**
	 * 加载资源信息
	 * 
	 * @param conn
	 * @param request
	 * @return
	 */
	private String getRightDefineMain(Connection conn, HttpServletRequest request)
	{
		String next = "ResourceRightTypeManage.view";
		StringBuffer bufResJsTree = new StringBuffer();
		try
		{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			TreeMap resourceMap = rm.getAllResource();
			String check = "";

			// ---- 根组织 ----
			bufResJsTree.append("[");
			// Only the root entry has an unquoted parent (-1); resource entries below quote their
			// parent id.
			bufResJsTree.append("0,"); // NodeId
			// NodePreId
			bufResJsTree.append("-1,");
			bufResJsTree.append("\"" + rootResourceName + "\"");
			bufResJsTree.append("]");

			if (resourceMap != null && resourceMap.size() > 0)
			{

				// TreeMap keys are visited in sorted order, and a resource's parent is found by
				// looking up its parent hierarchy among these same keys.
				Set set = resourceMap.keySet();
				Iterator it = set.iterator();
				while (it.hasNext())
				{
					// Always true, since the root entry is already in the buffer, so a comma
					// precedes every resource entry.
					if (bufResJsTree.length() > 0)
					{
						bufResJsTree.append(",");
					}
					bufResJsTree.append("[");
					Resource resource = (Resource) resourceMap.get(it.next());

					// check collects each distinct parent id once, between commas. Parents 3, 7, 3
					// give ",3," then ",3,7,", and the third leaves it unchanged. Searching with
					// commas on both sides keeps 3 from matching inside 13.
					if (check.equals(""))
					{
						check = "," + resource.getParentId() + ",";
					}
					else if (check.indexOf("," + resource.getParentId() + ",") == -1)
					{
						check = check + resource.getParentId() + ",";
					}

					// Node Id
					bufResJsTree.append(resource.getId() + ",");

					// Node Pre Id
					if (resource.getHierarchyLen() > 3 && resourceMap.containsKey(resource.getParentHierarchy()))
					{
						// A resource nests under its parent only when its hierarchy length exceeds
						// 3 and its parent hierarchy is a key of the map; otherwise it hangs under
						// root node 0.
						bufResJsTree.append("\"" + resource.getParentId() + "\",");
					}
					else
					{
						bufResJsTree.append("\"0\",");
					}
					// Node Name
					bufResJsTree.append("\"" + JsTreeGenerator.escapeJs(resource.getName()) + "\"");
					bufResJsTree.append("]");
				}
			}
			if (bufResJsTree.length() > 0)
			{
				// Wrapping turns the string into one outer array, e.g. the root plus resource 5
				// under parent 3 gives [[0,-1,"label"],[5,"3","name"]]. The condition always holds
				// here because the root entry was appended.
				bufResJsTree.insert(0, "[");
				bufResJsTree.append("]");
				request.setAttribute("orgTree", bufResJsTree.toString());
				request.setAttribute("check", check);
			}
		} catch (Exception ex)
		{
			// On any failure, orgTree and check are left unset and the message view is shown.
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

}
