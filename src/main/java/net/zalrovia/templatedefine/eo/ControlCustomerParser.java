/*
 * Builds the HTML and JavaScript for a template editor's component palette from the
 * syscomponent.xml configuration. The constructor stores a template-type character and then parses
 * the file at once. One pass over the Component elements fills four shared buffers: a list of
 * clickable palette rows, a hidden property pane per component, a controlsAttr array naming each
 * component's properties, and one valid_Com_<id> validation function per component. The inner
 * Attrs class writes the per-property checks. Callers read the results through the getters after
 * construction. getComponentInitScript works on its own, turning a saved text definition of placed
 * components into script that rebuilds them.
 */
package net.zalrovia.templatedefine.eo;

import java.io.BufferedReader;
import java.io.StringReader;

import net.gartania.engine.common.ComponentParser;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Element;

/**
 * Title: 敷面模板定制控件校验
 */
public class ControlCustomerParser {

    /**
     * 部件配置标志字符
     */
    private static String COMPONENT_COMMENT = "comment";

    /**
     * 常量：css
     */
    private static String SHOW_CSS = "showcss";
    /**
     * readConfiguration lower-cases a property's url attribute and compares it with this value and
     * with SHOW_CSS to choose a colour picker, a CSS picker or a generic launchUrl call.
     */
    private static String SHOW_COLOR = "showcolor";


    /**
     * 常量：回车、引号
     */
    private static final String quoteMark = "--q--u--o--t--e--";

    /**
     * Accumulates one table row per accepted component for the palette, each row calling
     * setControl with the component's id and name when clicked.
     */
    private StringBuffer controlInterface  = new StringBuffer();
    /**
     * Accumulates one hidden div per component, with id attr_pane_<id>, holding that component's
     * property editor table.
     */
    private StringBuffer controlAttrInterface = new StringBuffer();
    /**
     * Starts the script declaring controlsAttr, to which each component adds an entry such as
     * controlsAttr["c_x"] = ["permission","a","b"]; listing its property element names.
     */
    private StringBuffer controlAttrScript = new StringBuffer("  var controlsAttr = new Array();");//控件关联的属性
    /**
     * Holds every generated valid_Com_<id>() function, each opened and closed within a single
     * component's pass in readConfiguration.
     */
    private StringBuffer validScript = new StringBuffer();

    /**
     * 部件个数
     */
    private int count = 0;

    /**
     * 判断所需模板类型
     */
    char templateType = (char) 255;

    /**
     * constructor
     */
    public ControlCustomerParser(char templateType) {
        // templateType must be set before init runs, because readConfiguration filters components
        // on it during construction.
        this.templateType = templateType;
        init();
    }

    /**
     * 返回所有部件个数
     * @return int
     */
    public int getComponentCount() {
      // Counts only components that passed the hidden, template-type, missing id or name, and
      // duplicate-id checks.
      return this.count;
    }

    /**
     * 返回控件的HTML界面代码
     * @return String
     */
    public String getControlInterface() {
        return controlInterface.toString();
    }

    /**
     * 返回控件的属性界面代码
     * @return String
     */
    public String getControlAttrInterface() {
        return controlAttrInterface.toString();
    }

    /**
     * 返回所有校验脚本代码
     */
    public String getValidScript() {
        // Empty if the configuration could not be read, since the buffers are filled only during
        // construction.
        return this.validScript.toString();
    }

    /**
     * 返回控件属性关联脚本代码
     */
    public String getControlAttrScript() {
        return this.controlAttrScript.toString();
    }

    /**
     * function:系统初始化
     */
    private void init() {
        try {
          // A missing or unreadable file is only reported, so the object is still built and the
          // getters return whatever was produced before the failure.
          readConfiguration(Configuration.getConfigurationFile(this, "syscomponent.xml"));
        } catch (Exception ex) {
          System.out.println("Error：未能找到配置文件syscomponent.xml");
          ex.printStackTrace();
        }
    }

    /**
     * function:读取部件配置信息
     */
    private void readConfiguration(java.io.InputStream inputStream) {
        try {
            //read xml
            org.xml.sax.InputSource xmlInp = new org.xml.sax.InputSource(inputStream);
            javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            //不解析外部实体
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = parser.parse(xmlInp);
            org.w3c.dom.Element  root  = doc.getDocumentElement();
            // normalize merges adjacent text nodes through the whole tree, which lets later code
            // read a property's full label from item(0) of its children.
            root.normalize();
            org.w3c.dom.NodeList allNodes = root.getChildNodes();
            org.w3c.dom.NodeList dbNodes  = null;
            org.w3c.dom.Node tempNode   = null;

            String id = null;
            String name = null;
            // permitType, id, name and the other locals are declared outside the loop and reused,
            // so each one must be reassigned or reset for every component.
            int permitType = -1;

            //读取属性信息
            String icon = null;
            String attrName = null;
            String enumValues = null;
            String listIcon = null;
            String validUrl = null;
            java.util.ArrayList cmExist = new java.util.ArrayList();
            String _templateType = null;

            // Only element children named Component are handled; any other element, text or
            // comment child of the root is skipped.
            for (int x = 0; x < allNodes.getLength(); x++) {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {

                    //填充属性界面
                    StringBuffer bufAttrInterface = new StringBuffer();

                    //数据部件
                    if (tempNode.getNodeName().equals("Component")) {

                        // A component marked hidden="true" is dropped before any checks, so it
                        // neither reserves its id nor counts toward getComponentCount.
                        if("true".equals(((org.w3c.dom.Element) tempNode).getAttribute("hidden"))) continue;//没用的废弃模板忽略

                        // Reset for each component; otherwise a permit value from the previous
                        // component would carry over when this one has none.
                        permitType = -1;
                        name = ((org.w3c.dom.Element) tempNode).getAttribute("name");
                        // A non-integer or absent permit leaves permitType at -1, which means no
                        // permission row and no "permission" entry in controlsAttr.
                        if(StringTools.isInteger(((org.w3c.dom.Element) tempNode).getAttribute("permit"))){
                            permitType = Integer.parseInt(((org.w3c.dom.Element) tempNode).getAttribute("permit"));
                        }
                        id = ((org.w3c.dom.Element) tempNode).getAttribute("id");
                        _templateType = ((org.w3c.dom.Element) tempNode).getAttribute("templateType");
                        // An empty templateType attribute makes the component apply to every
                        // template. Otherwise the attribute text must contain the constructor's
                        // character: "AB" keeps the component for 'B' and skips it for 'C'.
                        if(_templateType!=null&&!_templateType.equals("")&&_templateType.indexOf(this.templateType)==-1){
                          continue;//判断所需模板类型
                        }

                        //返回合法性判断
                        if (id == null || id.trim().equals("") || name == null || name.trim().equals("")) {
                          // Reported and skipped: a component needs both a non-blank id and a
                          // non-blank name.
                          System.out.println("ERROR: 部件配置错误，未设置名称或id标志");
                          continue;
                        }

                        //部件id是否冲突
                        if (cmExist.contains(id)) {
                          // The first component with a given id wins, and later duplicates are
                          // reported and dropped. Only components that passed the earlier filters
                          // are recorded in cmExist.
                          System.out.println(new StringBuilder("ERROR: 部件配置错误,").append(name).append("的id[").append(id).append("]同其它部件id名称冲突").toString());
                          continue;
                        } else {
                          cmExist.add(id);
                        }

                        icon = ((org.w3c.dom.Element) tempNode).getAttribute("icon");
                        //保存校验链接
                        validUrl = ((org.w3c.dom.Element) tempNode).getAttribute("validUrl");

                        listIcon = icon;
                        // listIcon keeps the raw icon for the palette row, while icon itself is
                        // rewritten after the property loop. An empty icon becomes index.gif,
                        // giving <img id="icon" src="images/icon/index.gif" ...>.
                        if (listIcon == null || listIcon.trim().equals("")) listIcon = "index.gif";//默认图标
                        listIcon = new StringBuilder("<img id=\"icon\" src=\"images/icon/").append(listIcon).append("\" width=\"18\" height=\"15\">").toString();

                        //初始化方法
                        validScript.append(new StringBuilder("\r\nfunction valid_Com_").append(id).append("()\r\n{\r\n").toString());
                        validScript.append(new StringBuilder("    if(!validComName(document.getElementById(\"c_").append(id).append("_comName\"))) return false;\r\n").toString());

                        if (name != null && id != null) {
                            controlInterface.append(new StringBuilder("<tr><td class=\"t0\" onclick=\"setControl('").append(id).append("','").append(name).append("')\" id=\"c_").append(id).append("\" noWrap>").append(listIcon).append(name).append("</td></tr>").toString());
                            // Opens this component's controlsAttr entry, which is closed with "];"
                            // once all properties have been listed.
                            controlAttrScript.append(new StringBuilder("\r\n  controlsAttr[\"c_").append(id).append("\"] = [").toString());
                            //循环部件
                            this.count++;
                            // dbNodes is taken before tempNode is reused as the inner loop
                            // variable; after the loop tempNode no longer refers to the component
                            // element.
                            dbNodes = tempNode.getChildNodes();
                            int attrCount = 0;
                            if (permitType >= 0) controlAttrScript.append("\"permission\",");
                            //读取部件属性
                            for (int y = 0; y < dbNodes.getLength(); y++) {
                                tempNode = dbNodes.item(y);

                                // Declared inside the loop so each property starts with fresh
                                // flags, while enumValues and attrName stay shared and are
                                // reassigned before use.
                                boolean isMustInput = false;
                                boolean hidden      = false;
                                boolean isHaveUrl   = false;//读取链接
                                boolean readonly    = false;
                                String  defaultValue = null;
                                String menu = null;
                                String url = null;
                                if (tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                    attrName = tempNode.getNodeName();

                                    // A comment child adds only a centred caption row to the pane;
                                    // it adds no controlsAttr name and no validation.
                                    if (attrName.equals(COMPONENT_COMMENT)) {
                                        //注释属性
                                        if(tempNode.getChildNodes().item(0)!=null){
                                          bufAttrInterface.append("    <tr><td colspan=\"2\" align=\"center\" noWrap>").append(getComment(tempNode.getChildNodes().item(0).getNodeValue())).append("</td></tr>");
                                        }else{
                                          bufAttrInterface.append("    <tr><td colspan=\"2\" align=\"center\" noWrap>").append(getComment(null)).append("</td></tr>");
                                        }
                                    } else {
                                        //其它属性

                                        if (attrCount > 0) controlAttrScript.append(",");
                                        // Every non-comment property, hidden or not, is listed in
                                        // controlsAttr. The comma comes before each name after the
                                        // first, and "permission", already ends with its own
                                        // comma.
                                        controlAttrScript.append("\"").append(attrName).append("\"");

                                        // new Boolean(String) is true only for "true" in any
                                        // letter case, so an absent or other value means false.
                                        isMustInput = new Boolean(((org.w3c.dom.Element) tempNode).getAttribute("isMustInput")).booleanValue();
                                        readonly    = new Boolean(((org.w3c.dom.Element) tempNode).getAttribute("readonly")).booleanValue();
                                        hidden      = new Boolean(((org.w3c.dom.Element) tempNode).getAttribute("hidden")).booleanValue();
                                        defaultValue = ((org.w3c.dom.Element) tempNode).getAttribute("defaultValue");
                                        url         = ((org.w3c.dom.Element) tempNode).getAttribute("url");
                                        menu        = ((org.w3c.dom.Element) tempNode).getAttribute("menu");

                                        //必输项且默认值不为空时，不隐藏
                                        if((defaultValue==null||!defaultValue.equals(""))&&isMustInput) hidden = false;

                                        // Counted before the hidden test, so hidden properties
                                        // also take part in comma placement.
                                        attrCount++;//属性合法个数

                                        if (!hidden) {
                                          enumValues = ((org.w3c.dom.Element) tempNode).getAttribute("enum");
                                          // A url is used only when the property has no enum. It
                                          // makes the label cell clickable through
                                          // getSelInterface.
                                          if ((enumValues == null || enumValues.equals("")) && url != null && !url.equals("")) isHaveUrl = true;
                                          bufAttrInterface.append("    <tr><td noWrap ").append((isHaveUrl ? getSelInterface(id, attrName, url) : "")).append(">").append(tempNode.getChildNodes().item(0) != null ? tempNode.getChildNodes().item(0).getNodeValue() : "").append("</td>");

                                          // An enum list becomes a select box validated as a list
                                          // control; any other property becomes a text input
                                          // validated as a text control.
                                          if (enumValues != null && !enumValues.trim().equals("")) {
                                            //枚举类型
                                            bufAttrInterface.append("<td>").append(getListBox(enumValues, attrName, id, defaultValue, readonly)).append(getAsterisk(isMustInput)).append("</td></tr>\r\n");//添加了必输项“*”
                                            validScript.append(new Attrs(tempNode, id, attrName, Attrs.LIST_CONTROL).getScript());
                                          } else {
                                            //普通文本类型
                                            bufAttrInterface.append("<td>").append(getInputControl(attrName, id, defaultValue, menu, "text", readonly)).append(getAsterisk(isMustInput)).append("</td></tr>\r\n");//添加了必输项“*”
                                            validScript.append(new Attrs(tempNode, id, attrName, Attrs.TEXT_CONTROL).getScript());
                                          }
                                        } else {
                                          //隐藏属性
                                          bufAttrInterface.append(getInputControl(attrName, id, defaultValue, menu, "hidden",readonly)).append("\r\n");
                                        }

                                    }
                                }
                            }

                            //填充属性控件
                            if (icon != null && !icon.equals("")) {
                                // icon is turned into attribute text such as icon="x.gif" for the
                                // pane div, or an empty string when none was configured.
                                icon = new StringBuilder(" icon=\"").append(icon).append("\"").toString();
                            } else {
                                icon = "";
                            }
                            controlAttrInterface.append("<div id=\"attr_pane_").append(id).append("\"").append(icon).append(" style=\"display:none\">\r\n");
                            controlAttrInterface.append("  <table border=\"0\" style=\"font-size:12px;white-space:nowrap;\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\r\n");
                            // Each pane starts with a fixed component-type row and a required
                            // component-name input c_<id>_comName, which the validation function
                            // checks first.
                            controlAttrInterface.append("    <tr><td noWrap height=\"22\">部件类型</td><td>").append(name).append("</td></tr>\r\n");//功能部件类型
                            controlAttrInterface.append("    <tr><td noWrap>部件名称</td><td>").append(getInputControl("comName", id, null, null,"text", false)).append(getAsterisk(true)).append("</td></tr>\r\n");//功能部件名称
                            if(permitType>=0){
                              // The permission row's label opens setPermission on field
                              // c_<id>_permission with the permit level. The field is disabled and
                              // marked as not editable by hand.
                              controlAttrInterface.append("    <tr><td noWrap").append("  title=\"点击选择\" style=\"cursor:pointer\" onclick=\"setPermission(");
                              controlAttrInterface.append("'c_").append(id).append("_permission',").append(permitType).append(")\"").append(">访问控制</td><td>");//访问控制
                              controlAttrInterface.append("<input disabled id=\"c_").append(id).append("_permission").append("\" size=\"15\" class=\"c_inp\" onkeypress=\"c_chgBtnStatus()\"");
                              controlAttrInterface.append(" nRead title=\"不能手动编辑\"");
                              controlAttrInterface.append(" onchange=\"c_chgBtnStatus()\">");
                              controlAttrInterface.append("</td></tr>\r\n");
                            }
                            // The property rows are added only after the fixed rows, so they
                            // always follow type, name and permission in the pane.
                            controlAttrInterface.append(bufAttrInterface);
                            controlAttrInterface.append("  </table>\r\n");
                            controlAttrInterface.append("</div>\r\n");

                            //追加校验
                            if(validUrl!=null&&!validUrl.equals("")){
                              // With validUrl configured, validation also calls launchUrl on field
                              // c_pub_tagData using the split URL parameters. A null return fails
                              // validation.
                              validScript.append("    var retValue = launchUrl('").append("c_pub_").append("tagData',").append(splitUrlParam(validUrl)).append(")\r\n");
                              validScript.append("    if(retValue == null) return false;\r\n");
                            }

                            //校验方法
                            validScript.append("    return true;\r\n}");
                            controlAttrScript.append("];");
                        } else {
                            System.out.println("ERROR: 部件配置文件格式错误");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 得到部件注释
     * @param comment String
     * @return String
     */
    private String getComment(String comment) {
        if(StringTools.isBlankStr(comment)){
          return "<font color=\"#3333A0\">--------------注释--------------</font>";
        }

        int len = getCharsNumber(comment);
        // Pads the caption to about 34 display columns with equal dash runs on each side. For
        // example "ab" has width 2 and gets (34-2)/2 = 16 dashes per side, and two Chinese
        // characters have width 4 and get 15.
        return new StringBuilder("<font color=\"#3333A0\">").append(StringTools.getMultiChar("-", (34 - len) / 2)).append(comment).append(StringTools.getMultiChar("-", (34 - len) / 2)).append("</font>").toString();
    }

    /**
     * 得到字符串字符数，中文为两个字符
     * @param chars String
     * @return int
     */
    private int getCharsNumber(String chars){
      int count = 0;
      int len = 0;
      len = chars.length();
      for(int m=0;m<len;m++){
         // Each character is tested on its own: characters in the CJK range count 2 and all others
         // count 1.
         if(isChinese(chars.substring(m,m+1))){
           count+=2;
         }else{
           count+=1;
         }
      }
      return count;
    }

    /**
     * 判断中文字符
     * @param str String
     * @return boolean
     */
    private boolean isChinese(String str) {
      return java.util.regex.Pattern.matches("[\u4e00-\u9fa5]", str);
    }

    /**
     * 得到输入框的动作
     * @param id String
     * @param attrName String
     * @return String
     */
    private String getSelInterface(String id, String attrName, String url) {
      // Every result makes the label clickable and targets field c_<id>_<attrName>; only the
      // called function and its arguments differ.
      if (url.toLowerCase().equals(this.SHOW_CSS))
        return new StringBuilder(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"selectCss('c_").append(id).append("_").append(attrName).append("')\"").toString();
      else
      if (url.toLowerCase().equals(this.SHOW_COLOR))
        return new StringBuilder(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"selectColor('c_").append(id).append("_").append(attrName).append("')\"").toString();
      else
        return new StringBuilder(" title=\"点击选择\" style=\"cursor:pointer\" onclick=\"launchUrl('c_").append(id).append("_").append(attrName).append("',").append(this.splitUrlParam(url)).append(")\"").toString();
    }

    /**
     * 分解Url参数
     * @param url String
     * @return String
     */
    private String splitUrlParam(String url){
      // Turns a comma list into quoted JavaScript arguments: page,400,300 becomes
      // 'page','400','300'.
      return new StringBuilder("'").append(url.replaceAll(",", "','")).append("'").toString();
    }

    /**
     * 得到属性的“*”
     * @param isMustInput boolean
     * @return String
     */
    private String getAsterisk(boolean isMustInput) {
        if (isMustInput) {
            return "<font color=\"red\">(*)</font>";
        }
        return "";
    }

    /**
     * 得到属性输入控件
     * @param id String
     */
    private String getInputControl(String name, String id, String defaultValue, String menu, String type,boolean readonly) {
        // A null type yields this error text in place of an input.
        if (type == null) return "定义错误";
        StringBuffer objHtml = new StringBuffer();
        if (type.equals("text")) {
            //文本输入框

            String menuStr = null;//菜单
            // A menu list adds an onclick that opens showComponentMenu with the menu items as
            // quoted arguments.
            if (menu != null && !menu.equals("")) {
                menuStr = new StringBuilder(" onclick=\"showComponentMenu(event,").append(this.splitUrlParam(menu)).append(")\"").toString();
            }
            if (menuStr == null) menuStr = "";
            // Fields are built disabled, carry their default in a dValue attribute rather than in
            // value, and call c_chgBtnStatus on key presses and changes.
            objHtml.append("<input disabled id=\"c_").append(id).append("_").append(name).append("\" size=\"15\" class=\"c_inp\" onkeypress=\"c_chgBtnStatus()\"").append((defaultValue != null && !defaultValue.equals("") ? (new StringBuilder(" dValue=\"").append(defaultValue).append("\"").toString()) : ""));
            // Read-only text fields without a menu get nRead. With a menu they become readOnly, so
            // a value can only come from the menu.
            if(menuStr.equals("")){
              objHtml.append((readonly ? " nRead title=\"不能手动编辑\"" : ""));
            }else{
              objHtml.append((readonly ? " readOnly title=\"点击下拉菜单选择\"" : "")).append(menuStr);
            }
            objHtml.append(" onchange=\"c_chgBtnStatus()\">");
        } else if (type.equals("hidden")) {
            //隐藏域
            objHtml.append("<input type=\"hidden\" id=\"c_").append(id).append("_").append(name).append("\"").append((defaultValue != null && !defaultValue.equals("") ? (new StringBuilder(" dValue=\"").append(defaultValue).append("\"").toString()) : "")).append("\">");
        } else {
            // Any type other than text or hidden produces an input that also has a name attribute
            // and puts the default directly in value.
            objHtml.append("<input type=\"").append(type).append("\" id=\"c_").append(id).append("_").append(name);
            objHtml.append("\"").append(" name=\"c_").append(id).append("_").append(name).append("\"");
            objHtml.append((defaultValue != null && !defaultValue.equals("") ? (new StringBuilder(" value=\"").append(defaultValue).append("\"").toString()) : ""));
            objHtml.append((readonly ? " nRead title=\"不能手动编辑\"" : "")).append("\" onclick=\"c_chgBtnStatus()\">");
        }
        return objHtml.toString();
    }

    /**
     * 得到下拉菜单
     * @param enumString String
     */
    private String getListBox(String enumString, String name, String id, String defaultValue,boolean readonly) {
        StringBuffer bufListBox = new StringBuffer(new StringBuilder("<select disabled id=\"c_").append(id).append("_").append(name).append("\"").append((defaultValue != null && !defaultValue.equals("") ? (new StringBuilder(" dValue=\"").append(defaultValue).append("\"").toString()) : "")).append((readonly ? " nRead title=\"不能手动选择\"" : "")).append(" onchange=\"c_chgBtnStatus()\">").toString());
        // Option values are positions, not text: "red,blue" gives an empty option and then options
        // with values 0 and 1.
        String[] elements = enumString.split(",");
        bufListBox.append("<option value=\"\"></option>");
        for (int l = 0; l < elements.length; l++) {
            bufListBox.append("<option value=\"").append(l).append("\">").append(elements[l]).append("</option>");
        }
        bufListBox.append("</select>");
        return bufListBox.toString();
    }

    /**
     * 得到已定制部件初始化的脚本
     * @param componentDefine String
     */
    public String getComponentInitScript(String componentDefine) {
        StringBuffer bufInitScript = new StringBuffer();
        BufferedReader br          = null;
        String[] arrComponent = null;
        String name      = null;
        String id        = null;
        String htmlElement = null;
        String attr        = null;
        String tagData     = null;

        if (componentDefine == null || componentDefine.trim().equals("")) return "";
        // Components in a saved definition are separated by a blank line (CRLF CRLF). Each block
        // is read as lines in the order name, id, htmlElement, attr, tagData.
        arrComponent = componentDefine.split("\r\n\r\n");
        try {
            for (int i = 0; i < arrComponent.length; i++) {
                br = new BufferedReader(new StringReader(arrComponent[i]));
                name       = br.readLine();
                // A name of three or more characters loses its first and last characters, so
                // "(ab)" becomes ab, while shorter names are kept whole.
                if(name!=null&&name.length()>2){
                  name = name.substring(1,name.length()-1);
                }
                id         = br.readLine();
                if(id == null) id = "";
                htmlElement = br.readLine();
                attr        = br.readLine();
                tagData     = br.readLine();

                bufInitScript.append("  c = new Component();\r\n");
                bufInitScript.append("  c.name = \"").append(name.trim()).append("\";\r\n");
                bufInitScript.append("  c.id = \"").append(id.trim()).append("\";\r\n");
                if (htmlElement != null && !htmlElement.trim().equals(""))
                    bufInitScript.append("  c.htmlElement = \"").append(htmlElement).append("\";\r\n");
                // attr is written without quotes, so it must already be a JavaScript expression,
                // while htmlElement is written inside quotes.
                if (attr != null && !attr.trim().equals(""))
                    bufInitScript.append("  c.attr = ").append(attr).append(";\r\n");
                // Escapes double quotes in tagData and replaces each ComponentParser.CRLF_MARK
                // with the two-character escapes \r\n, so the value stays one quoted JavaScript
                // string.
                if (tagData != null && !tagData.trim().equals(""))
                    bufInitScript.append("  c.tagData = \"").append(tagData.replaceAll("\"","\\\\\"").replaceAll(ComponentParser.CRLF_MARK, "\\\\\\r\\\\\\n")).append("\";\r\n");
                bufInitScript.append("  c_Item.add(c)\r\n");
            }
        } catch (Exception ex) {
            // Any exception, such as a null name reaching trim, discards everything built so far,
            // so no partial script is returned.
            ex.printStackTrace();
            bufInitScript = new StringBuffer("");
        }

        // The header declaring c is added only when some component script was produced, so empty
        // input returns an empty string.
        if (bufInitScript.length() > 0)
                bufInitScript.insert(0, "  //已定制部件初始化\r\n  var c = null;\r\n");
        return bufInitScript.toString();
    }

    /**
     * 部件属性校验对象
     */
    class Attrs {

        //文本控件
        public static final int TEXT_CONTROL = 1;

        //下拉菜单
        public static final int LIST_CONTROL = 2;

        //复选框
        public static final int CHECK_CONTROL = 3;

        //单选框
        public static final int RADIO_CONTROL = 4;

        //正则属性
        String regExp = null;

        //是否必输
        boolean isMustInput = false;

        //数据类型
        int dataType = 1;

        //长度
        int length = 0;

        //部件标识号
        String id = null;

        //属性名
        String attrName = null;

        //中文名称
        String cnName = null;

        //控件类型
        int controlType = TEXT_CONTROL;

        //是否为只读标志
        boolean isReadOnly = false;

        /**
         * Reads one property element's settings for the text built by getScript. The label text
         * becomes cnName, used in every alert message.
         */
        public Attrs(org.w3c.dom.Node node, String id, String attrName, int controlType){
            Element element = (Element)node;
            this.id = id;
            this.attrName = attrName;
            this.cnName = node.getChildNodes().item(0) != null ? node.getChildNodes().item(0).getNodeValue() : "";
            this.controlType = controlType;
            this.isMustInput = new Boolean(element.getAttribute("isMustInput")).booleanValue();
            this.isReadOnly = new Boolean(element.getAttribute("readonly")).booleanValue();

            //得到数据类型
            String type = element.getAttribute("type");
            String strLength = null;

            try{
              // A missing or non-numeric type leaves dataType at 1, which adds no extra type
              // check. Likewise a missing length leaves 0, which disables the length check.
              this.dataType = Integer.parseInt(type,10);
            }catch(Exception ex){
            }
            this.regExp = element.getAttribute("regExp");
            strLength = element.getAttribute("length");

            try{
              this.length = Integer.parseInt(strLength,10);
            }catch(Exception ex){
            }
        }

        /**
         * 返回JAVASCRPIT脚本代码
         * @return String
         */
        public String getScript(){
            StringBuffer bufScript = new StringBuffer();
            // Every check targets the same element, c_<id>_<attrName>, matching the id given to
            // the property's input or select.
            String elementRef = new StringBuilder("document.getElementById(\"c_").append(this.id).append("_").append(this.attrName).append("\")").toString();
            // Checks run in a fixed order: required value, then length, then data type, then
            // pattern. Each failing check ends validation with false.
            if(this.isMustInput){
              //必输项验证
              switch(this.controlType){
                // The required-value alert for a text field moves focus back to it unless the
                // field is read-only.
                case TEXT_CONTROL:bufScript.append("    if(").append(elementRef).append(".value.trim()==\"\") {alert(\"").append(this.cnName).append("不能为空\"); ").append((this.isReadOnly ? "" : new StringBuilder(elementRef).append(".focus();").toString())).append("return false;}\r\n");break;
                case LIST_CONTROL:bufScript.append("    if(!validSelect(").append(elementRef).append(",\"").append(this.cnName).append("\")) return false;\r\n");break;
                case CHECK_CONTROL:bufScript.append("    if(!validCheckbox(").append(elementRef).append(",\"").append(this.cnName).append("\", 1, 0, true)) return false;\r\n");break;
                case RADIO_CONTROL:bufScript.append("    if(!validRadio(").append(elementRef).append(",\"").append(this.cnName).append("\")) return false;\r\n");break;
              }
            }
            //判断字符串的长度
            if(this.controlType==TEXT_CONTROL){
              // A positive length adds validInputLength with bounds 1 and length, for example 1
              // and 20 when length="20".
              if(this.length>0){
                //长度验证
                bufScript.append("    if(!validInputLength(").append(elementRef).append(",\"").append(this.cnName).append("\", 1, ").append(this.length).append(", false)) return false;\r\n");
              }
            }
            //扩展类型验证
            switch(this.dataType){
             // Type 2 requires a numeric value and type 3 a date; any other type adds no check.
             case 2: bufScript.append("    if(!isNumeric(").append(elementRef).append(".value)) {alert(\"").append(new StringBuilder(String.valueOf(this.cnName)).append("必须为数值\");").toString()).append(elementRef).append(".focus(); return false;}\r\n");break;
             case 3: bufScript.append("    if(!isValidDate(").append(elementRef).append(".value)) {alert(\"").append(this.cnName).append("必须为时间类型\");").append(elementRef).append(".focus(); return false;}\r\n");break;
            }

            //判断正则表达式
            if(this.regExp!=null&&!this.regExp.trim().equals("")&&(this.controlType==TEXT_CONTROL)){
              //正则校验
              bufScript.append("    var pattern = /").append(this.regExp).append("/;\r\n");
              // The pattern is applied only to non-blank text values. regExp is inserted as-is
              // between slashes, so it must be valid JavaScript regex syntax.
              bufScript.append("    if(").append(elementRef).append(".value.trim()!=\"\" && !pattern.test(").append(elementRef).append(".value)) {alert(\"").append(this.cnName).append("数据格式非法\");").append(elementRef).append(".focus(); return false;}\r\n");
            }

            return bufScript.toString();
        }
    }
}
