/*
 * Runs a configured class implementing I_ExecObject as a page tag. init instantiates it by
 * reflection, places the database connection, the tag parameters and this tag in request
 * attributes, then hands over the servlet objects; doPost and doView call the instance's doPost or
 * doView. A class name starting with "#" on a post request runs its doPost once during attribute
 * setup, and the later doPost call skips it. Compile hooks share one cached instance and return
 * empty text unless that class also implements I_Compile.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.BaseExecObject;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_ExecObject;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 标记名称：组件执行标记
 * 
 * 标记说明：实例化className指定的java类（须实现接口[net.gartania.engine.common.I_ExecObject]）并执行其doPost或doView方法，
 * doView返回的HTML页面流写入到标记所在的页面中。若该类同时实现[net.gartania.engine.common.I_Compile]，
 * 编译时的脚本校验、页面头尾HTML及表单元素也委托给该类生成。继承于net.business.engine.common.BaseExecObject的类
 * 在执行前会被设置当前的ExecComponent对象。
 * 
 * 配置解释：
 * 1）className是指要执行java类的全称，以#开头时，在post请求的属性初始化阶段即执行其doPost方法；
 * 2）paraValue、para2、para3、para4是传递的参数值，可在request的"parameter_values"属性中取得：
 * 仅配置paraValue时为该字符串，否则为按paraValue, para2, para3, para4顺序的String[4]数组；
 * 3）needConn，当其取0时，将数据库连接放入request的"connection_save"属性中。
 * @see net.gartania.engine.common.I_ExecObject
 * @see net.gartania.engine.common.BaseExecObject
 * @see net.gartania.engine.common.I_Compile
 */
public class ExecComponent extends BaseComponent implements I_Compile{
	
	private String className = null; //需要执行实现类名
	private boolean isNeedConn = false; //执行过程是否需要数据库连接
	private String paraValue = null; //参数1
	private String paraValue2 = null; //参数2
	private String paraValue3 = null; //参数3
	private String paraValue4 = null; //参数4
	
	public String getName() {
		return name;
	}
	
	/**
	 * 初始化该标记参数
	 */
	protected void doInitAttribute(String matchContent) throws Exception {
		// Only the exact value "0" makes the connection available.
		String needConn = null;
		this.className = this.getAttribute("className");
		this.paraValue = this.getAttribute("paraValue"); //参数1
		this.paraValue2 = this.getAttribute("para2"); //参数2
		this.paraValue3 = this.getAttribute("para3"); //参数3
		this.paraValue4 = this.getAttribute("para4"); //参数4
		needConn = this.getAttribute("needConn");
		if (!StringTools.isBlankStr(needConn)){
			if (needConn.equals("0")){
				this.isNeedConn = true;
			}
		}
		// 类名以#开头：仅在post请求时提前执行
		if(className!=null&&className.charAt(0)=='#') {
			if(this.templatePara != null && this.templatePara.isPost()) {
				this.isBeforeSubmit=true;
			}
			className=className.substring(1);
		}
		
		// 提交前执行
		if(this.isBeforeSubmit) {
			// Uses the template context's request and response with a null ServletContext; if
			// permission is 0 it returns silently with isBeforeSubmit still true, so doPost skips
			// the class too.
			I_ExecObject exec = null;
			TemplateContext context = this.templatePara.getContext();
			int right = this.getPermitAccess(context.getRequest());
			if (right == 0){
				return;
			}
			exec = init(null,context.getRequest(),context.getResponse());
			exec.doPost();
		}
	}
	
	// 是否已在属性初始化阶段执行了doPost
	private boolean isBeforeSubmit=false;

	/**
	 * Post请求的处理函数，已在属性初始化阶段执行过时不再执行
	 * 
	 * @param request
	 * 			当前的请求对象
	 * @param response
	 * 			当前的响应对象
	 */
	public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		// 提交前已执行
		if(isBeforeSubmit) {
			return;
		}
		I_ExecObject exec = null;
		// Permission 0 skips the post silently instead of raising an error.
		int right = this.getPermitAccess(request);
		if (right == 0){
			return;
		}
		exec = init(application,request,response);
		exec.doPost();
	}
	
	/**
	 * Compile的HTML生成函数，即执行本标记
	 * 
	 * @param request
	 * 			当前的请求对象
	 * @param response
	 * 			当前的响应对象
	 * @return
	 * 			返回页面流字符串
	 */
	public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		I_ExecObject exec = null;
		String content = null;
		// Permission 0 renders a non-breaking space as a placeholder; a null view result becomes
		// an empty string.
		int right = this.getPermitAccess(request);
		if (right == 0){
			return "&nbsp;";
		}
		
		// Each call builds a fresh instance through init, separate from the cached one used by the
		// compile hooks.
		exec = init(application,request,response);
		content = exec.doView();
		return (content == null?"":content);
	}
	
	private I_ExecObject init(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		I_ExecObject exec = null;
		
		try{
			// Only a wrong type or a missing class is reworded; other reflection failures
			// propagate as thrown.
			exec = (I_ExecObject)Class.forName(this.className).newInstance();
		}catch(ClassCastException ex1){
			throw new Exception("类"+this.className+"必需实现[net.gartania.engine.common.I_ExecObject]接口");
		}catch(ClassNotFoundException ex2){
			throw new Exception("不能找到类["+this.className+"]");
		}
		if (exec == null){
			throw new Exception("实例化类["+this.className+"]发生错误");
		}
		
		if (this.isNeedConn){ //判断是否需要数据库连接
			request.setAttribute("connection_save", this.conn);
		}
		Object parameters = null;
		
		// Only paraValue is passed as a plain string when para2, para3 and para4 are all blank; if
		// any is set, all four go in an array in the order paraValue, para2, para3, para4.
		if (StringTools.isBlankStr(paraValue2) && StringTools.isBlankStr(paraValue3) && StringTools.isBlankStr(paraValue4)) {
			parameters = this.paraValue;
		}else{
			parameters = new String[]{this.paraValue,this.paraValue2,this.paraValue3,this.paraValue4};
		}
		request.setAttribute("parameter_values", parameters); //设置参数值
		// Publishes this tag so the executed object can reach it through the request.
		request.setAttribute("eec_component", this);
		//当exec为BaseExecObject时，将当前标记对象设置到base对象中。
		if (exec instanceof BaseExecObject){
			BaseExecObject bexec = (BaseExecObject)exec;
			bexec.setExecComponent(this);
		}
		// Called last so every request attribute above is already set when the object receives the
		// request.
		exec.setParameter(application,request,response);
		return exec;
	}
	
	private StringBuffer bufScript = null;
	/**
	 * 用于添加其他脚本(内嵌)
	 */
	public void addScriptCode(String script) {
		// Created on first use; getOtherScriptCode returns "" until something is added.
		if(bufScript==null) {
			bufScript=new StringBuffer();
		}
		bufScript.append(script);
	}
	
	public String getOtherScriptCode() {
		if(bufScript!=null) {
			return bufScript.toString();
		}
		return "";
	}
	
	public TableObject[] getTableObject(){
		return this.templateTables;
	}
	
	public FileUpLoad getFileUpload(){
		return this.fileUpload;
	}
	
	private I_ExecObject nativeExec = null;
	/**
	 * Creates the instance once and reuses it for all compile hooks; a missing class propagates as
	 * ClassNotFoundException because only the cast failure is reworded here.
	 */
	private I_ExecObject getExecObject() throws Exception{
		I_ExecObject exec = nativeExec;
		
		try{
			if (exec == null){
				exec = (I_ExecObject)Class.forName(this.className).newInstance();
				nativeExec = exec;
			}
			return exec;
		}catch(ClassCastException ex1){
			throw new Exception("类"+this.className+"必需实现[net.gartania.engine.common.I_ExecObject]接口");
		}
	}
	
	public String getValidJavaScript(HashMap components) throws Exception {
		I_ExecObject exec = getExecObject();
		
		if (exec instanceof I_Compile){
			// The components map is keyed by class name; the first tag using a class registers
			// itself and later tags do not replace it before the map is passed to the delegate.
			if (components.get(this.className) == null){
				components.put(this.className, this);
			}
			String t = ((I_Compile)exec).getValidJavaScript(components);
			// A null result from the delegate is returned as "".
			if (t != null){
				return t;
			}
		}
		return "";
	}

	/**
	 * Same delegation and registration as getValidJavaScript, for the HTML placed at the top of
	 * the page.
	 */
	public String getCompileTopHtml(HashMap components) throws Exception {
		I_ExecObject exec = getExecObject();
		
		if (exec instanceof I_Compile){
			if (components.get(this.className) == null){
				components.put(this.className, this);
			}
			String t = ((I_Compile)exec).getCompileTopHtml(components);
			if (t != null){
				return t;
			}
		}
		return "";
	}

	/**
	 * Same delegation for the HTML placed at the end of the page.
	 */
	public String getCompileTailHtml(HashMap components) throws Exception {
		I_ExecObject exec = getExecObject();
		
		if (exec instanceof I_Compile){
			if (components.get(this.className) == null){
				components.put(this.className, this);
			}
			String t = ((I_Compile)exec).getCompileTailHtml(components);
			if (t != null){
				return t;
			}
		}
		return "";
	}
	
	/**
	 * Same delegation for the form elements.
	 */
	public String getFormElements(HashMap components) throws Exception {
		I_ExecObject exec = getExecObject();
		
		if (exec instanceof I_Compile){
			if (components.get(this.className) == null){
				components.put(this.className, this);
			}
			String t = ((I_Compile)exec).getFormElements(components);
			if (t != null){
				return t;
			}
		}
		return "";
	}

	/**
	 * These two return fixed values and are not delegated, even when the class implements
	 * I_Compile.
	 */
	public int getFormEncodingType() {
		return 0;
	}
	public String getCompileAlertMessage() {
		return null;
	}
}
