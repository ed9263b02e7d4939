/*
 * Renders a configured query list as HTML or as a data-unit response, saves rows edited in that
 * list, and turns the list's data-item definition into client-side validation and line-formula
 * scripts. doInitAttribute parses the attributes that drive the rest. doView then calls init to
 * build the request wrapper, the cached list definition and the query tables, builds the base SQL
 * from the component's tag data plus filter, and hands it to a query-list unit. In multi-area mode
 * each child of a top item node gets its own query, limited by areaField, laid out in a table
 * grid. getCompileTailHtml only has content after getValidJavaScript has run compileInit, which
 * appends to both script buffers on every call.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.compile.FieldItemValid;
import net.gartania.engine.control.unit.HtmlQueryListUnit;
import net.gartania.engine.control.unit.QueryDataItemsEdit;
import net.gartania.engine.control.unit.QueryListUnit;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 数据列表，将基本列表数据显示独立出来
 */
public class DataListComponent extends BaseComponent implements I_Compile, I_FetchValue {
	/**
	 * 列表对象定义
	 */
	private ListObject listObject = null;
	/**
	 * Query-condition tables built from queryField in init; they stay null when queryField is
	 * blank, and they are also handed to the template context and list parameters.
	 */
	private TableObject[] tables = null;
	/**
	 * 列表结果输出对象
	 */
	private I_QueryListUnit qlu = null;
	/**
	 * Extra SQL condition appended to the tag-data statement in doView, joined with " and " or "
	 * where ".
	 */
	private String filter = null;//sql语句条件 QueryCondition

	
	/**
	 * 列表数据录入项定义
	 */
	private String dataItems = null;
	/**
	 * 查询对应的表单条件
	 */
	private String queryField = null;
	/**
	 * 对应的分页Id
	 */
	private int pagenitionId = -1;
	/**
	 * Only the part of the listId attribute before its first comma is parsed, so "12,x" gives 12,
	 * while "12" with no comma leaves -1 and makes init and doPost throw.
	 */
	private int listId = -1;
	/**
	 * 输出单元Id
	 */
	private int unitId = -1;
	/**
	 * Tag-data SQL plus filter, rebuilt on each doView; in multi-area mode each cell adds its own
	 * areaField condition on top of it.
	 */
	private String baseSqlStatement = null;
	/**
	 * 用户数据管理器
	 */
	private UserDataManager udm = null;
	/*
	 * 记录显示行数
	 */
	private int lines = 0;
	/*
	 * 显示格式
	 */
	private String format = null;

	/*
	 * 是否对浮点数的输出结果进行格式化
	 */
	private boolean isFormatFloatValue = false;

	/**
	 * Node whose children become the areas in multi-area output; it is filled by
	 * initResourceFactory, either from the request attribute cache, the application's
	 * SERVICE_ITEMS factory or a newly made factory.
	 */
	private ItemNode topNode = null;
	/**
	 * 节点工厂类名
	 */
	private String factoryClass = null;
	/**
	 * Default node key for initResourceFactory; a non-blank request parameter named by itemMarkId
	 * replaces it.
	 */
	private String nodId = null;
	/**
	 * 分区标识字段名称
	 */
	private String areaField = null;
	/**
	 * 分区行
	 */
	private int area_Rows = 1;
	/**
	 * 多区列时一行的列数
	 */
	private int area_Columns = 1;
	/**
	 * 是否多区显示
	 */
	private boolean isMultiArea = false;
	
	/**
	 * itemId标记
	 */
	private String itemMarkId = null;

	/**
	 * Title and id of the area being rendered, read back through getVariableValue as v_title and
	 * v_itemid while each area is queried.
	 */
	private String itemName = null;
	private String itemId = null;
	private String beforeActionClass = null;
	private String afterActionClass = null;
	/**
	 * Request wrapper made in init: a RequestObject for a live request, or a MapObject over
	 * parameterValues when there is none.
	 */
	private I_ValuesObject _request = null;
	private ObjectCache cache = null;

	/**
	 * Stores the raw attributes into fields and derived flags; nothing is queried here.
	 */
	@Override
	protected void doInitAttribute(String attrs) throws Exception {
		if (templatePara != null && templatePara.getContext() != null) {
			// Registers this component in the template context under "o_" plus its display name,
			// so other parts of the template can look it up.
			templatePara.getContext().put("o_" + this.cnName, this);
		}
		String tempConfig = null;
		if (templatePara != null) {
			tempConfig = templatePara.getTemplate().getTempConfig();
		}
		// tempConfig stays null when there is no template parameter; the cache is still fetched
		// with it.
		cache = ObjectCache.getInstance(tempConfig, null);
		
		String strListId = getAttribute("listId");// 数据列表Id
		String strUnitId = getAttribute("unitId");// 输出单元Id
		String _pagePara = getAttribute("pagePara");// 分页控件Id
		String floatValue = getAttribute("floatValue");// 浮点数取值时是否进行格式化操作,"1"进行，反之不进行,(默认)
		String _actionClass = getAttribute("actionClass");// 扩展类
		int pos = -1;

		this.dataItems = this.getAttribute("dataItem");// 录入数据项
		this.queryField = this.getAttribute("queryField");// 查询表单Id
		this.filter = this.getAttribute("filter");// sql条件语句
		this.format = this.getAttribute("format");// 显示格式
		if (strListId != null) {
			pos = strListId.indexOf(",");
			// A listId with no comma, or with a non-integer first part, leaves listId at -1.
			if (pos != -1 && StringTools.isInteger(strListId.substring(0, pos))) {
				this.listId = Integer.parseInt(strListId.substring(0, pos), 10);
			}
		}
		if (StringTools.isInteger(strUnitId)) {
			this.unitId = Integer.parseInt(strUnitId, 10);
		}

		if (floatValue != null && floatValue.equals("1")) {
			this.isFormatFloatValue = true;
		}
		if (StringTools.isInteger(_pagePara)) {
			this.pagenitionId = Integer.parseInt(_pagePara, 10);
		}

		String _rows = getAttribute("rows");// 默认固定显示行数
		String _columns = getAttribute("columns");// 记录区域定义-列
		if (StringTools.isInteger(_rows)) {
			// Rows are stored one higher than given: rows=2 gives area_Rows 3. Any stored value of
			// 9 or more, meaning rows=8 or above, becomes 100.
			this.area_Rows = Integer.parseInt(_rows, 10) + 1;
			if (this.area_Rows >= 9) {// 固定几行显示
				this.area_Rows = 100;
			}
		}
		if (StringTools.isInteger(_columns)) {
			// Columns are also stored one higher, so columns=2 gives 3 cells per row and doView's
			// width works out to 100/3 = 33 percent.
			this.area_Columns = Integer.parseInt(_columns, 10) + 1;
		}
		this.factoryClass = getAttribute("factoryClass");
		this.nodId = getAttribute("nodId");// 分区缺省参数
		this.areaField = getAttribute("areaField");// 分区字段
		itemMarkId = getAttribute("itemMarkId");
		
		// Multi-area output needs areaField to name the area column (a "$n" value only picks a
		// default node, see init) and at least one of rows or columns to differ from the default 1.
		if ((this.area_Columns != 1 || this.area_Rows != 1) && !StringTools.isBlankStr(areaField)
				&& !areaField.startsWith("$")) {// 区域定义
			this.isMultiArea = true;
		}

		if (!StringTools.isBlankStr(_actionClass)) {
			// actionClass "A,B" sets before=A and after=B; ",B" sets only after; "A" with no comma
			// sets only before.
			int _pos = _actionClass.indexOf(",");
			if (_pos != -1) {
				if (_pos > 0) {
					this.beforeActionClass = _actionClass.substring(0, _pos);

				}
				this.afterActionClass = _actionClass.substring(_pos + 1);
			} else {
				this.beforeActionClass = _actionClass;
			}
		}
	}

	@Override
	public String getTailHtml() {
		// Uses qlu, which only exists after doView has run; before that this call throws.
		return qlu.getTailHtml().toString();
	}

	private ListObjectPara listObjectPara = null;

	public ListObjectPara getListObjectPara() {
		return listObjectPara;
	}

	/**
	 * 输出列表内容，多区显示时按分区节点逐个输出
	 */
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StringBuffer content = null;
		MessageObject mo = null;
		ComponentData cd = templatePara.getTemplate().getComponent(name);
		// init must come first: it builds _request, listObject and tables, all of which are used
		// below, and it returns 1 when there is no servlet request.
		int method = init(request, response);

		content = new StringBuffer();
		if (cd != null) {
			baseSqlStatement = cd.getTagData();
			if (!StringTools.isBlankStr(this.filter)) {
				
				// Only checks for " where" with a leading space, so a statement with WHERE in
				// upper case or after a line break gets a second " where ".
				if (baseSqlStatement.indexOf(" where") != -1) {
					baseSqlStatement += " and " + this.filter;
				} else {
					baseSqlStatement += " where " + this.filter;
				}
			}
			//数据管理对象
			 udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
			 udm.setConnection(conn);
			// A type 1 wrapper gets a QueryListUnit with an encoding, taken from the template's
			// "encoding" variable or else the configured content encoding; any other type gets
			// HTML output.
			if (_request.getType() == 1) {
				qlu = new QueryListUnit(_request,this);
				String encoding = templatePara.getTemplate().getVariable("encoding");
				if (encoding == null) {
					encoding = Configuration.getInstance().getContentEncoding();
				}
				qlu.setEncoding(encoding);
				if (this.afterActionClass != null) {
					((QueryListUnit) qlu).setAfterActionClass(this.afterActionClass);
				}
			} else {
				qlu = new HtmlQueryListUnit(_request, this);
			}
			if(unitId!=-1){
				qlu.setUnitId(unitId);
			}
			qlu.setDataManager(udm);

			// The list parameters come from the list definition combined with the query tables and
			// the base SQL; doView then adds the component name, template id, page size, float
			// formatting and field formats.
			listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
			listObjectPara.setComponentName(this.cnName); // 在“显示单元参数”中存储“查询列表名称”
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id()); // 在“显示单元参数”中存储“模板ID”

			// lines is only set by formatField, which runs after this, so on a first call this
			// check sees 0 and the page size comes from formatField instead.
			if (this.lines > 0) {
				listObjectPara.setPageSize(this.lines);
			}
			listObjectPara.setFormatFloat(this.isFormatFloatValue);
			// formatField calls qlu.setLimitRows, so it has to run after qlu has been created
			// above.
			this.formatField(listObjectPara);
			qlu.setListObjectPara(listObjectPara);
			if (templatePara.getTemplate().getVariable("debug") != null
					&& Configuration.getInstance().isDebug()) {
				listObjectPara.setPrintSql(true);
			}
			TemplateContext _t = this.getTemplatePara().getContext();
			TemplateContext _context = null;
			// When the template has no context yet, a new one is built around this request and
			// connection and stored back, so later calls share it.
			if (_t == null) {
				_context = new TemplateContext(request, response, request.getSession().getServletContext(),
						this.templatePara);
				_context.setConn(conn);
				_context.setTemplate(templatePara.getTemplate());
				templatePara.setTemplateContext(_context);
			} else {
				_context = _t;
			}
			_context.setTables(tables);
			_context.setListObjectPara(listObjectPara);
			/* 设置页面变量全局,用于分页查询 */
			listObjectPara.setTemplateContext(_context);

			// 如果通过参数获取，则跳转到指定页
			String currentPage = _context.getReqParameter("currentPage");
			int pageNo = 1;
			// currentPage is honoured only for paged lists (style 1, or single-area with pagination),
			// and values below 1 become 1.
			if (StringTools.isInteger(currentPage)
					&& (listObjectPara.getListStyle() == 1 || (pagenitionId != -1 && !this.isMultiArea))) {
				pageNo = Integer.parseInt(currentPage, 10);
				if (pageNo < 1) {
					pageNo = 1;
				}
				listObjectPara.setCurrentPage(pageNo);
			}

			if (beforeActionClass != null) {
				/**
				 * 每次转向前加载的初试化处理
				 */
				I_TemplateAction beforeShowAction = (I_TemplateAction) Class.forName(beforeActionClass).newInstance();
				beforeShowAction.execute(_context);
			}
			if (this.isMultiArea) {
				boolean isAreaEnd = false;
				int y = 0;
				// Integer division: 3 columns give 33 percent each, so a row of cells can sum to
				// less than 100.
				int width = 100 / this.area_Columns;
				int j = 0;
				// Multi-area output forces style 2, a one-shot query per area, whatever the list
				// defines.
				listObjectPara.setListStyle(2); // 在“显示中数据列表单元”的“输出形式”中设置一次性输出方式
				this.initResourceFactory(_request, application, method);
				
				// Rows continue until area_Rows is reached or the children of topNode run out; j
				// counts children across all rows.
				for (int x = 0; x < this.area_Rows && !isAreaEnd; x++) {
					content.append("<tr>");
					for (y = 0; y < this.area_Columns; y++) {
						if (j >= topNode.length()) {
							isAreaEnd = true;
						}
						if (isAreaEnd) {
							break;
						}
						// Result of length() is discarded; the call only forces get(j) to be
						// evaluated.
						topNode.get(j).length();
						
						content.append("<td valign=\"top\" width=\"" + width
								+ "%\" style=\"padding-bottom:12px\">");
						this.itemName = topNode.get(j).getName();
						
						// Each area replaces the list's base SQL with the stored base statement
						// plus areaField equal to this child's id; getFieldSqlValue also sets
						// itemId, so v_itemid matches the area being queried.
						this.listObjectPara
								.setBaseSql(getSelectSql(this.baseSqlStatement, getFieldSqlValue(topNode.get(j++))));
						
						mo = qlu.doQueryByNormal(_request);
						
						// A code of -1 from the list unit aborts the whole view with the unit's
						// message.
						if (mo.getCode() == -1) {// 异常
							throw new Exception(mo.getMessage());
						}
						content.append(mo.getMessage());
						content.append("</td>");
					}
					// Empty padding cells are added only to rows after the first; a short first
					// row keeps fewer cells.
					if (x > 0 && y < this.area_Columns) {
						for (; y < this.area_Columns; y++) {
							content.append("<td>&nbsp;</td>");
						}
					}
					content.append("</tr>\r\n");
				}
				content.insert(0, "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");

			} else {
				// With a pagination id, single-area output switches to paged style 1 and records
				// which pagination control it belongs to.
				if (pagenitionId != -1) {
					listObjectPara.setPaginationId(pagenitionId);
					listObjectPara.setListStyle(1);
				}
				
				mo = qlu.doQueryByNormal(_request);
			
				if (mo.getCode() == -1) {// 异常
					throw new Exception(mo.getMessage());
				}
				content.append(mo.getMessage());
			}
		} else {
			throw new Exception("数据提取规则不存在");
		}
		return content.toString();
	}

	public String getComponentName() {
		return this.name;
	}

	public String getVariableValue(String varibleName) {
		// v_title and v_itemid are matched ignoring case, but the V_C_ prefix below must be upper
		// case.
		if(varibleName.equalsIgnoreCase("v_title")) {
			return this.itemName;
		} else if(varibleName.equalsIgnoreCase("v_itemid")) {
			return this.itemId;
		} else if(varibleName.startsWith("V_C_")) {
			// V_C_ followed by a component's display name renders that component inline; if no
			// component has that name the result is "", and on an error it is the exception
			// message.
			String cnName = varibleName.substring(4);
			ComponentData cd;
			try {
				cd = templatePara.getTemplate().getComponentByCnName(cnName);
				if (cd == null)
					return "";
				if (cd == null)
					return "";
				else {
					I_Component c = initComponent(cd, cd.getHtmlElement());
					return doWithComponent(c, cd);
				}
			} catch (Exception ex) {
				// 处理异常时，只输出异常原因而不终止程序运行
				ex.printStackTrace();
				return ex.getMessage();
			}
		}
		
		TemplateContext context = templatePara.getContext();
		if (context != null) {
			Object o = null;
			try {
				// Any leading "v_", in either case, is dropped before the context lookup, so
				// v_user and user read the same entry; a missing value or a failing lookup yields
				// "".
				if(varibleName.toLowerCase().startsWith("v_")) varibleName = varibleName.substring(2);
				o = context.get(varibleName);
			} catch (Exception e) {
				o = null;
			}
			if (o != null) {
				return String.valueOf(o);
			}
		}
		return "";	
	}
	
	/**
	 * Builds a fresh component from its class name with this template, the connection and its
	 * stored attributes; it returns null when the data has no class name.
	 */
	private I_Component initComponent(ComponentData cd, String htmlElement)
			throws Exception {
		I_Component currComponent = null;
		if (cd.getClassName() != null) {
			currComponent = (I_Component) Class.forName(
					cd.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(templatePara,null);
			currComponent.setName(htmlElement);
			currComponent.setCnName(cd.getName());
			currComponent.setConnection(conn);
			if (cd.getAttr() != null) {
				currComponent.setAttribute(cd.getAttr(),
						!Configuration.getInstance().isDebug());
			}
		}
		return currComponent;
	}
	/**
	 * Charset used to decode the byte output of stream components in doWithComponent.
	 */
	private String encoding = Configuration.getInstance().getSaveEncoding();
	
	private String doWithComponent(I_Component currComponent, ComponentData cd)throws Exception{
		// Stream components are decoded with the save encoding, and null bytes give ""; any other
		// component returns its doView HTML.
		if (currComponent instanceof I_OutputStream) {
			byte[] outContent = ((I_OutputStream) currComponent)
					.getStream(templatePara.getContext().getServletContext(),templatePara.getContext().getRequest(),templatePara.getContext().getResponse());
			
			return (outContent == null) ? "" : new String(outContent, encoding);
		} else {
			return currComponent.doView(
					templatePara.getContext().getServletContext(), templatePara
					.getContext().getRequest(), templatePara
					.getContext().getResponse());
		}
	}

	/**
	 * 追加限制条件
	 */
	private String getSelectSql(String sql, String id) {
		// id is put into the SQL as given, so it must already be a numeric literal or a quoted
		// string from getFieldSqlValue; a null id leaves the statement unchanged.
		if (id != null) {
			// Here " where " must have spaces on both sides, a slightly different test from the
			// one in doView.
			if (sql.indexOf(" where ") != -1) {
				return sql + " and " + this.areaField + "=" + id;
			} else {
				return sql + " where " + this.areaField + "=" + id;
			}
		} else {
			return sql;
		}
	}

	public boolean isMultiArea() {
		return this.isMultiArea;
	}

	private String getFieldSqlValue(ItemNode _node) {
		// Also records the node id in itemId for v_itemid, as a side effect.
		this.itemId = _node.getNodeId();
		String nodeId = _node.getNodeId();
		// Data types 1 and 12 are always quoted; other ids are quoted unless they look numeric.
		// "42" and "-3.5" stay bare, while "A'B" becomes 'A''B'. A null id of another type returns
		// null, which adds no condition.
		if (_node.getNodeIdDataType() == 1
				|| _node.getNodeIdDataType() == 12) {// 需加引号的节点类型
			return quoteSqlLiteral(nodeId);
		}
		if (nodeId != null && !Pattern.matches("-?\\d+(\\.\\d+)?", nodeId.trim())) {
			return quoteSqlLiteral(nodeId);
		}
		return nodeId;
	}

	private String quoteSqlLiteral(String value) {
		if (value == null) {
			// A null value becomes the string literal 'null', not SQL NULL.
			return "'null'";
		}
		// Single quotes are doubled so the value stays one SQL string literal.
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * 用于分区数据初试化输出
	 */
	private void initResourceFactory(I_ValuesObject request, ServletContext application, int method) throws Exception {
		// Finds the top node for multi-area output. Both areaField and factoryClass must be set,
		// and factoryClass must look like a dotted Java class name.
		I_ItemNodeFactory nodeFactory = null;
		if (StringTools.isBlankStr(areaField)) {
			throw new Exception("分区标记字段未设置");
		}
		if (StringTools.isBlankStr(factoryClass)) {
			throw new Exception("没有设置节点工厂类");
		}
		factoryClass = factoryClass.trim();// 去掉前后空格
		// The name check runs before Class.forName, so a value such as "a b" or "x;y" fails with a
		// format message.
		if (!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", factoryClass)) {
			throw new Exception("节点工厂类[" + factoryClass + "]格式非法");
		}

		// 更新节点ID
		if (!StringTools.isBlankStr(itemMarkId) && !StringTools.isBlankStr(request.getParameter(itemMarkId))) {
			// 设置了项目标记的，优先使用项目标记传递的项目标识
			this.nodId = request.getParameter(itemMarkId);
		}
		
		// A node already built for this key during the same request is reused from the request
		// attributes.
		if (nodId != null && request.getAttribute("save_item_node_" + nodId) != null) {
			topNode = (ItemNode) request.getAttribute("save_item_node_" + nodId);

			return;
		}
		I_ItemNodeFactory serviceFactory = null;
		// A factory stored in the application under SERVICE_ITEMS is asked first by id and then by
		// tag. A node found there is returned without being cached in the request.
		if (application != null && (serviceFactory = (I_ItemNodeFactory) application.getAttribute("SERVICE_ITEMS")) != null) {
			ItemNode node = serviceFactory.getNodeById(nodId);
			if (node == null) {
				node = serviceFactory.getNodeByTag(nodId);
			}
			if (node != null) {
				topNode = node;
				return;
			}
		}
		try {
			// Any reflection failure is printed and turned into a generic initialisation message.
			nodeFactory = (I_ItemNodeFactory) Class.forName(factoryClass).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("节点工厂类[" + factoryClass + "]初始化失败");
		}
		try {
			nodeFactory.setConnection(conn);
			topNode = nodeFactory.getTopNode(nodId, request, method, 2);
			// The new node is cached in the request under save_item_node_ plus nodId, so a later
			// call with the same key skips the factory.
			request.setAttribute("save_item_node_" + nodId, topNode);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("调用节点工厂类[" + factoryClass + "]getTopNode()方法失败");
		}
	}

	/**
	 * Prepares the per-request state and returns the access method: 0 for a servlet request, 1 for
	 * a parameter map.
	 */
	private int init(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceBuilder rb = null;
		int method = 0;
		if (request != null) {
			this._request = new RequestObject(request);
		} else {
			this._request = new MapObject(parameterValues, null);
			method = 1;
		}
		if (this.listId == -1) {
			throw new Exception("查询列表Id传递错误");
		}
		// The list definition comes from the object cache on every call, so a missing or wrong
		// listId fails here with an exception.
		listObject = cache.getListObject1(this.listId);
		if (this.listObject == null) {
			throw new Exception("关联的查询列表不存在");
		}
		if (!StringTools.isBlankStr(queryField)) {
			rb = new ResourceBuilder();
			this.tables = rb.createQueryTableByString(this.templatePara.getTemplate(), queryField);
			// A queryField that cannot be parsed logs the template id and component name, then
			// throws a generic user-facing error.
			if(tables ==null){
				System.out.println("表单运行错误：模板[ID:"+templatePara.getTemplate().getTemp_Id()+"]定义的查询["+this.cnName+"]条件解析错误");
				throw new TemplateInitException("系统运行错误，请联系系统管理员");
			}
		}
		// An areaField of "$n" means "use the nth child as the default item". itemId starts at
		// "-1" and is replaced only when some query-table field has a "$" default.
		if (this.areaField != null && this.areaField.startsWith("$")) {
			this.itemId = "-1";
			boolean isIncVariable = false;
			if (tables != null) {
				// The inner break only leaves the field loop; the outer loop stops because it
				// tests isIncVariable.
				for (int i = 0; !isIncVariable && i < tables.length; i++) {
					for (int j = 0; j < tables[i].length(); j++) {
						TableField theField = tables[i].get(j);
						String defaultValue = theField.getDefaultValue();
						if (defaultValue != null && defaultValue.startsWith("$")) {
							isIncVariable = true;
							break;
						}
					}
				}
			}
			if (isIncVariable) {
				// 数据界面上传递缺省的节点ID值
				int index = Integer.parseInt(this.areaField.substring(1)) - 1;
				this.initResourceFactory(this._request, request != null ? request.getSession().getServletContext() : null, method);
				if (topNode != null && topNode.length() > index) {
					this.itemId = topNode.get(index).getNodeId();
					this.itemName = topNode.get(index).getName();
				}
			}
		}
		if (tables != null) {
			// Query-table values are filled in after itemId and itemName are known, presumably so
			// "$" defaults can read them through this component.
			Tools.setQueryTableValues(_request, templatePara, tables, this);// 获取查询表数据值(如有)
		}
		return method;
	}

	/**
	 * 格式化显示字段
	 */
	private void formatField(ListObjectPara listpara) {
		if (StringTools.isBlankStr(this.format)) {
			return;
		}
		// format looks like "10;3,#,##0.00;5,2": an optional row count first, then fieldId,pattern
		// pairs split at the first comma. A pair with no comma throws.
		String[] temp = format.split(";");
		int type = 0;
		int pos = -1;
		if (StringTools.isInteger(temp[0])) {// 显示行数
			// The row count sets both the page size and qlu's row limit, and is kept in lines for
			// later views.
			this.lines = Integer.parseInt(temp[0]);
			listpara.setPageSize(lines);
			qlu.setLimitRows(lines);// 输入形式为表格时，可能指定只显示固定行数，而不是按全部数据输出

		}
		if (temp.length <= 1)
			return;
		for (int j = 0; j < listpara.length(); j++) {
			type = listpara.get(j).getListField().getFieldType();
			// Field types 2, 32, 8 and 128 take the rest of the pair as a display pattern; type
			// 256 parses it as an integer precision.
			if (type == 2 || type == 32 || type == 8 || type == 128) {// 设置显示格式
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					if (listpara.get(j).getListField().getListFieldId() == Integer
							.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setFieldFormat(temp[i].substring(pos + 1));
						// continue has no effect here: the loop goes on through the remaining
						// pairs, so a later pair for the same field overrides an earlier one.
						continue;
					}
				}
			} else if (type == 256) {// 设置精度
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					if (listpara.get(j).getListField().getListFieldId() == Integer
							.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setPrecision(Integer.parseInt(temp[i].substring(pos + 1)));
						continue;
					}
				}
			}
		}
	}

	@Override
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Saves edited rows only when dataItems has a non-blank first ";;" section; blank sections
		// or zero edited lines do nothing.
		if (this.dataItems == null || this.dataItems.trim().equals("")) {
			return;
		}
		String[] arr = this.dataItems.split(";;");
		if (arr[0] == null || arr[0].trim().equals("")) {
			return;
		}
		if (this.listId == -1) {
			throw new Exception("查询列表Id传递错误");
		}
		this.listObject = cache.getListObject1(this.listId);
		if (this.listObject == null) {
			throw new Exception("关联的查询列表不存在");
		}
		// The editor reads the posted rows from the template context, using the first section's
		// column definitions against the list definition.
		QueryDataItemsEdit itemsEdit = new QueryDataItemsEdit(this.listObject, arr[0],this.getTemplatePara().getContext());
		if (itemsEdit.getDataLines() == 0) {
			return;
		}
		itemsEdit.doPost(this.conn);
	}

	private StringBuffer validJavaScript = new StringBuffer();

	/**
	 * Each call runs compileInit again and appends to both script buffers, so repeated calls
	 * repeat the output.
	 */
	public String getValidJavaScript(HashMap components) throws Exception {
		compileInit(components);
		return this.validJavaScript.toString();
	}

	private int formEncodingType = 0;

	public int getFormEncodingType() {
		return formEncodingType;
	}

	public void setFormEncodingType(int formEncodingType) {
		this.formEncodingType = formEncodingType;
	}

	@Override
	public String getCompileTopHtml(HashMap components) throws Exception {
		// The view script is emitted once per page: the "queryJs" key in the shared components map
		// blocks later components. A configured language other than zh_cn selects
		// sinc/lang/scriptForView_<lang>.js.
		if (CompileMediator.validTemplateType(components, 'v')
				&& !components.containsKey("queryJs")) {
			String _language = Configuration.getInstance().getLanguage();
			String lang = "";
			String _langExt = "";
			if (_language != null && !_language.equals("") && !_language.equals("zh_cn")) {
				lang = "lang/";
				_langExt = "_" + _language;
			}
			components.put("queryJs", "queryJs");
			return "<script language=\"javascript\" src=\"sinc/" + lang + "scriptForView" + _langExt + ".js\"></script>\r\n";
		}
		return "";
	}

	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	@Override
	public String getFormElements(HashMap components) throws Exception {
		return "";
	}

	@Override
	public String getCompileTailHtml(HashMap components) throws Exception {
		// Empty until compileInit has run through getValidJavaScript.
		return tailHtml.toString();
	}

	private StringBuffer tailHtml = new StringBuffer();

	/**
	 * Linear search for the list field whose id matches; returns null when there is none.
	 */
	private ListField findListField(int index) {
		for (int i = 0; i < this.listObject.length(); i++) {
			if (this.listObject.get(i).getListFieldId() == index) {
				return this.listObject.get(i);
			}
		}
		return null;
	}

	/**
	 * dataItems has up to three ";;" sections. The first holds ";"-separated entries of
	 * listFieldId,control name,"*" for required,optional rule. The second is
	 * formula,precision,fire event. The third is sum entries joined by "#", then ";" and a default
	 * precision.
	 */
	private void compileInit(HashMap components) throws Exception {
		if (this.dataItems == null || this.dataItems.trim().equals("")) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		String[] arr = this.dataItems.split(";;");
		if (!arr[0].trim().equals("")) {
			String[] lines = arr[0].split(";");// 每一列
			ArrayList list = new ArrayList();
			StringBuffer validDefine = new StringBuffer();
			for (int i = 0; i < lines.length; i++) {
				String[] parameters = lines[i].split(",");
				// listFieldId, 表单控件名称, 是否必输, 验证规则
				if (parameters.length > 2) {
					if (this.listObject == null) {
						this.listObject = cache.getListObject1(listId);
						if (this.listObject == null) {
							throw new Exception("关联的查询列表不存在");
						}
					}
					ListField listField = this.findListField(Integer.parseInt(parameters[0]));
					if (listField == null) {
						throw new Exception("部件[" + this.cnName + "]定义错误,指定的列不存在，请检查[数据明细处理]定义");
					}
					if (listField.isSystemField()) {
						continue;// 系统字段，不支持处理
					}
					String cnName = listField.getListItemName();
					// The control name includes the JavaScript loop variable __pp, so each check
					// indexes the matching element of the named group.
					String ctrlName = this.name + "_" + parameters[1] + "_S[__pp]";
					Template template = null;
					if (this.templatePara != null) {
						template = this.templatePara.getTemplate();
					}
					FieldItemValid field = new FieldItemValid(ctrlName, cnName, template);
					if (parameters[2].equals("*")) {
						field.setMustInput(true);
					}
					if (parameters.length > 3) {
						field.setVerify(parameters[3]);// 规则表达式
					}
					list.add(field);
					validDefine.append("    var " + this.name + "_" + parameters[1] + "_S = document.getElementsByName(\""
							+ parameters[1] + "\");\r\n");
					// Row count comes from the first field's element group; later fields supply it
					// only while it is still 0.
					if (list.size() == 1) {
						validDefine.append("    var " + this.name + "_length = " + this.name + "_" + parameters[1]
								+ "_S.length;\r\n");
					} else if (list.size() > 1) {
						validDefine.append("    if(" + this.name + "_length == 0)" + this.name + "_length = " + this.name
								+ "_" + parameters[1] + "_S.length;\r\n");
					}
				}
			}
			if (list.size() > 0) {// 增加验证
				validDefine.append("    for(var __pp=0; __pp<" + this.name + "_length; __pp++)\r\n");
				validDefine.append("    {\r\n");
				for (int i = 0; i < list.size(); i++) {
					FieldItemValid field = (FieldItemValid) list.get(i);
					validDefine.append("        if(" + field.getFormCtrlName() + " != null){" + field.getValidJavaScript()
							+ "}\r\n");
				}
				validDefine.append("    }");
			}
			// 设置生成静态的js处理语句
			if (validDefine.length() > 0) {
				this.validJavaScript.append(validDefine);
			}
		}
		if (arr.length > 1) {
			String[] formulaParts = arr[1].split(",");
			String formula = formulaParts[0];
			// Precision is written into the script as bare JavaScript, so the literal null is used
			// when none is given; the fire event name, by contrast, is quoted, so a missing one
			// becomes the string "null".
			String precision = "null";
			String fireEventName = null;
			String objName = "line_" + this.name;
			if (formulaParts.length > 1 && !formulaParts[1].equals(""))
				precision = formulaParts[1];
			if (formulaParts.length > 2 && !formulaParts[2].equals(""))
				fireEventName = formulaParts[2];
			sb.append("var " + objName + " = new LineFormula(\"");
			sb.append(formula + "\"");
			sb.append("," + precision + ",\"" + fireEventName + "\");\r\n");
			sb.append(objName + ".name = \"script_" + this.name + "\";\r\n");
			sb.append(objName + ".init();\r\n");
			if (arr.length > 2 && arr[2] != null && !arr[2].trim().equals("")) {// 存在汇总单行
				String[] summaryParts = arr[2].split(";");
				String[] sums = summaryParts[0].split("#");
				for (int i = 0; i < sums.length; i++) {
					String[] sumParts = sums[i].split(",");
					// [0]需要汇总的字段[1]格式化表达式[2]精度
					String subObjName = "sum_" + this.name + "_" + i;
					String sumPrecision = null;
					// Each sum uses its own integer precision when it has one, otherwise the
					// default after ";". Sum entries need at least a field and a pattern, and a
					// missing default makes summaryParts[1] throw.
					if (sumParts.length > 2 && StringTools.isInteger(sumParts[2])) {
						sumPrecision = sumParts[2];
					} else {
						sumPrecision = summaryParts[1];
					}
					sb.append("var " + subObjName + " = new sumFormula(\"" + sumParts[0] + "\",\"" + sumParts[1] + "\","
							+ sumPrecision + ");\r\n");
					sb.append(objName + ".addSum(" + subObjName + ")\r\n");
				}
			}
			sb.append(objName + ".calculateAll();");
		}
		if (sb.length() > 0) {
			sb.insert(0, "\r\n<script language=\"javascript\">\r\n");
			sb.append("\r\n</script>");
			// sinc/listitems.js is added once per page, marked by "datalist_bottom_html", and only
			// when a formula section exists.
			if (arr.length > 1 && !components.containsKey("datalist_bottom_html")) {
				sb.insert(0, "\r\n<script language=\"javascript\" src=\"sinc/listitems.js\"></script>");
				components.put("datalist_bottom_html", "datalist_bottom_html");
			}
		}
		if (sb.length() > 0) {
			this.tailHtml.append(sb);
		}
	}

	@Override
	public String getCompileAlertMessage() {
		return null;
	}

}
