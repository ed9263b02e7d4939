/*
 * Change-password component that compares the new password with its confirmation before
 * ChangePassword.doPost performs the change. On a mismatch it sets a "message" request attribute
 * and forwards back to the "url" parameter. That forward happens only when isReturnPath accepts
 * the url; otherwise the response is a 400 error.
 */
package net.gartania.engine.control;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.upload.FileUpLoad;

/**
 * 修改密码部件（syscomponent.xml中的changepwd）：ChangePassword的具体类，由模板引擎按类名创建。
 * 表单提交到procedure.jsp，新密码与确认密码不一致时不修改，返回原页面显示提示信息。
 */
public class ChangePasswordComponent extends ChangePassword
{
  private I_TemplatePara templatePara = null;
  private String cnName = null;

  public ChangePasswordComponent()
  {
  }

  public void setTemplatePara(I_TemplatePara templatePara, FileUpLoad fileUpload)
  {
    this.templatePara = templatePara;
  }

  public void setCnName(String cnName)
  {
    this.cnName = cnName;
  }

  /**
   * 属性按位置读取，不使用缓存
   */
  public void setAttribute(String attrs, boolean useCache) throws Exception
  {
    setAttribute(attrs);
  }

  public void doPost(ServletContext application,
                      HttpServletRequest request,
                      HttpServletResponse response) throws Exception
  {
    String password = request.getParameter("password");
    String confirmPassword = request.getParameter("confirmPassword");
    // A null password skips the check and goes straight to the parent. A non-null password with a
    // missing confirmPassword counts as a mismatch.
    if(password != null && !password.equals(confirmPassword))
    {
      request.setAttribute("message", "新密码与确认密码输入不一致");
      String url = request.getParameter("url");
      if(!isReturnPath(url))
      {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      request.getRequestDispatcher(url).forward(request, response);
      return;
    }
    super.doPost(application, request, response);
  }
}
