/*
 * Default permission check, a singleton that reads the Operator stored in the session under
 * user_Info and tests whether it is a given user ('U'), holds a given role ('G') or belongs to a
 * given organization ('O'). The other interface methods give fixed false or null answers.
 */
package net.sylaria.common;

import javax.servlet.http.HttpSession;

import net.sylaria.util.Configuration;

/**
 * I_PermissionAccess接口默认实现类
 * 
 */
public class DefaultPermissionAccess implements I_PermissionAccess {

	/**
	 * Created eagerly, so the constructor's debug log runs once, when the class initializes.
	 */
	private static DefaultPermissionAccess access = new DefaultPermissionAccess();

	public static DefaultPermissionAccess getInstance() {
		return access;
	}

	private DefaultPermissionAccess() {
		if (Configuration.getInstance().isDebug()) {
			System.out.println("Log\uff1a\u4f7f\u7528\u7f3a\u7701\u7684\u6743\u9650\u673a\u5236......");
		}
	}

	/**
	 * 用来判断当前用户用户是否属于对应的对象
	 * 
	 * @param context
	 *            PermissionContext
	 * @param identiferType
	 *            char
	 * @param identifer
	 *            String
	 * @return boolean
	 */
	public boolean isBelongToObjects(PermissionContext context, char identiferType, String identifer) {
		boolean belongs = false;
		HttpSession session = context.getServletRequest().getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		// With no logged-in operator, only the 'U'/anonymous pair gets past here and every other
		// check returns false, which lets the cases below use opt without null checks.
		if (opt == null&&(identiferType!='U'||!identifer.equals("anonymous"))) return false;

		switch (identiferType) {
		case 'U':
			// The anonymous identifier matches every visitor, logged in or not.
			if(identifer.equals("anonymous")){
				return true;
			}
			belongs = identifer.equals(opt.getUserId());
			break;

		// 角色（Role）用指定操作用户用户的角色

		case 'G':
			String[] existIds = opt.getRoleID();
			// 角色ID
			if (existIds==null) {
				return false;
			}
			for (int j = 0; j < existIds.length; j++) {
				// Role ids must match exactly, and the first match ends the search.
				if (existIds[j].equals(identifer)) {
					belongs = true;
					break;
				}
			}

			break;

			// 机构（Organize）当前用户是否属于指定的机构
		case 'O':
			// Only the user's direct org id is compared, and getFullOrgId plays no part.
			if(opt.getUserOrgId()!=null&&opt.getUserOrgId().equals(identifer)){
				return true;
			}
			break;
		// Any other identifier type leaves belongs false.
		default:
			break;

		}
		return belongs;
	}

	public boolean isUserInPermission(String[] expression,
			PermissionContext context) {

		return false;
	}

	/**
	 * 解析权限码中的自定义类型
	 */
	public Object parseSystemCode(String alias) {

		return null;
	}

	public boolean isEnableItemRightBind() {

		return false;
	}

}
