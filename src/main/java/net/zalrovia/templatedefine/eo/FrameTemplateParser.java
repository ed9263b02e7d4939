/*
 * Turns a frame design, kept in the inherited accessCondition text, into page JavaScript. The
 * first line of that text is a separator; each block after it starts with a header holding a type
 * and a name between two bracket characters, followed by value lines. getHtmlBottom uses
 * generateInitScript to set frame locations and button onclick handlers. getDefineInitScript emits
 * the same blocks as data arrays for the design screen. generateInitScript fills frameTable, which
 * getFrameLocation reads at the end of that same call, and it also appends the frame refresh
 * include to htmlBottom.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Hashtable;

/**
 * 框架设计的解析器
 */

public class FrameTemplateParser
    extends ViewTemplateParser
{

  public FrameTemplateParser()
  {
    super();
  }

  /**
   * Maps a frame name to the JavaScript expression for its location, as built in
   * generateInitScript; only that method fills it.
   */
  private Hashtable frameTable = new Hashtable();

  /**
   * Frame pages add no dynamic header, unlike the parent parser.
   */
  protected String getDynamicHeader(String contentPath)
  {
    return "";
  }

  public String getHtmlBottom(String contentPath)
  {
    String initScript = generateInitScript();
    // The emitted getQueryString returns the querystring parameter segment of the page URL, up to
    // the next ampersand; for "p.jsp?a=1&querystring=x&b=2" it returns "&querystring=x", and it
    // returns "" when the parameter is absent.
    String getQSFunction = "function getQueryString() \r\n" +
                           "{\r\n" +
                           "    var queryString = new String(window.location);\r\n" +
                           "    var pos1 = queryString.indexOf(\"?querystring\");\r\n" +
                           "    var pos2 = 0;\r\n\r\n" +
                           "    if(pos1 == -1)\r\n" +
                           "    pos1 = queryString.indexOf(\"&querystring\");\r\n" +
                           "    if(pos1 >= 0)\r\n" +
                           "    {\r\n" +
                           "        pos2 = queryString.indexOf(\"&\", pos1 + 1);\r\n" +
                           "        if(pos2 == -1) pos2 = queryString.length;\r\n" +
                           "        queryString = queryString.substring(pos1, pos2);\r\n" +
                           "    }\r\n" +
                           "    else\r\n" +
                           "    {\r\n" +
                           "        queryString = \"\";\r\n" +
                           "    }\r\n\r\n" +
                           "    return queryString;\r\n" +
                           "}\r\n";

    // The helper function and script tags are added only when there is init code, so an empty
    // design adds nothing here.
    if (!initScript.equals(""))
    {
      initScript = "<Script language=\"JavaScript\">\r\n<!--\r\n" + getQSFunction + "\r\n" +
          initScript + "\r\n//-->\r\n</Script>";
    }

    // htmlBottom is read after generateInitScript, because that call appends the framerefresh.js
    // include to it.
    initScript = htmlBottom + initScript;

    return initScript;
  }

  //生成框架和按钮的初始化脚本
  private String generateInitScript()
  {
    String sysSpilter = "";
    String[] ObjectDefine = null;
    String[] itemValue = null;
    StringBuffer defineScript = new StringBuffer();

    String elementType = "";
    String elementName = "";

    // At least one CRLF is required, because the first line is the separator and the blocks follow
    // it.
    if (this.accessCondition == null || this.accessCondition.trim().equals("") ||
        accessCondition.indexOf("\r\n") == -1)
    {
      return "";
    }

    // The separator is the first line plus CRLF; String.split treats it as a regular expression,
    // and element 0 is the text before the first separator, so the loop starts at index 1.
    sysSpilter = accessCondition.substring(0, accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = accessCondition.split(sysSpilter);
    sysSpilter = accessCondition.substring(0, accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = accessCondition.split(sysSpilter);

    for (int i = 1; i < ObjectDefine.length; i++)
    {
      itemValue = ObjectDefine[i].split("\r\n");
      String btnOnclickScript = "";
      String btnValidAction = "";
      String btnDoAction = "";
      String otherAction = "";

      // The header loses its first and last characters; "[frame,main]" gives type "frame" and name
      // "main". A header without a comma makes substring throw.
      elementType = itemValue[0].substring(1, itemValue[0].indexOf(","));
      elementName = itemValue[0].substring(itemValue[0].indexOf(",") + 1,
                                           itemValue[0].length() - 1);

      if (itemValue.length > 1)
      {
        for (int j = 1; j < itemValue.length; j++)
        {
          if (elementType.equals("frame"))
          {
            // Each frame value line writes a location assignment. frameTable is overwritten per
            // line, so the last value line of a frame is the one the top and bottom variables use.
            defineScript.append("frames[\"" + elementName + "\"].location = \"" +
                                itemValue[j] + "\" + getQueryString();\r\n");
            // An about:blank location is stored without the query string suffix.
            if (!itemValue[j].trim().toLowerCase().equals(
                "about:blank"))
            {
              frameTable.put(elementName, "\"" + itemValue[j] + "\" + getQueryString()");
            }
            else
            {
              frameTable.put(elementName, "\"" + itemValue[j] + "\"");
            }
          }
          else if (elementType.equals("button"))
          {
            // Each button value line is parsed into its check, action and side-effect parts, and
            // these are merged across lines.
            ButtonAction bt = getButtonActionScript(itemValue[j]);
            if (!bt.getValidAction().equals(""))
            {
              // Checks are joined with && so every one must pass; for example
              // "frames[\"a\"].validSave() && frames[\"b\"].validDelete()".
              if (btnValidAction.length() > 0)
              {
                btnValidAction += " && ";
              }

              btnValidAction += bt.getValidAction();
            }
            if (!bt.getDoAction().equals(""))
            {
              if (btnDoAction.length() > 0)
              {
                btnDoAction += "\r\n";
              }
              btnDoAction += "        " + bt.getDoAction();
            }
            if (!bt.getOtherAction().equals(""))
            {
              if (otherAction.length() > 0)
              {
                otherAction += "\r\n";
              }
              otherAction += "        " + bt.getOtherAction();
            }
          }
        }
        // Frame blocks always stop here, since they never fill the three button strings; a button
        // with no usable setting gets no handler.
        if ( (btnValidAction + btnDoAction + otherAction).equals(""))
        {
          continue;
        }
        if (!btnValidAction.equals(""))
        {
          btnOnclickScript += "if(!(" + btnValidAction + ")) return;\r\n";
        }
        if (!btnDoAction.equals(""))
        {
          if (!otherAction.equals(""))
          {
            otherAction = "\r\n" + otherAction;
          }

          // Print actions run directly without the confirm dialog; any other action waits for the
          // user to confirm, with the button's own label in the prompt.
          if (btnDoAction.indexOf(".initPrint()") == -1)
          {
            btnOnclickScript += (btnValidAction.equals("") ? "" : "    ") +
                "if(confirm(\"确认\" + this.value + \"吗？\"))\r\n    {\r\n" +
                btnDoAction + otherAction + "    \r\n    }";
          }
          else
          {
            btnOnclickScript += btnDoAction.trim() + otherAction;
          }
        }
        else
        {
          btnOnclickScript += otherAction.trim();
        }

        // The handler body sits in a try whose catch ignores errors, so a script failure in a
        // frame leaves the click silently doing nothing.
        defineScript.append("document.all[\"" + elementName + "\"].onclick = function(){\r\n" +
                            "try\r\n{\r\n" +
                            "    " + btnOnclickScript + "\r\n}\r\n" +
                            "catch(e)\r\n{;}\r\n}\r\n");
      }
    }

    // The top and bottom locations come from frameTable, filled by the loop above, and are emitted
    // as global variables only when those frames are defined.
    String theFmTopSrc = getFrameLocation("frametop");
    String theFmBottomSrc = getFrameLocation("framebottom");
    if (!theFmTopSrc.equals(""))
    {
      theFmTopSrc = "\r\nvar theFrameTop = " + theFmTopSrc + ";";
      defineScript.append(theFmTopSrc);
    }
    if (!theFmBottomSrc.equals(""))
    {
      theFmBottomSrc = "\r\nvar theFrameBottom = " + theFmBottomSrc + ";";
      defineScript.append(theFmBottomSrc);
    }

    this.htmlBottom = this.htmlBottom +
        "<Script language=\"JavaScript\" src=\"sinc/framerefresh.js\">\r\n</Script>\r\n";
    return defineScript.toString();
  }

  private String getFrameLocation(String frameName)
  {
    String strLocation = (String) frameTable.get(frameName);
    return (strLocation == null) ? "" : strLocation;
  }

  /**
   * A setting has the form action,targetType,targetName; quotes are stripped first, and anything
   * other than exactly three fields gives empty parts. For example "\"save\",\"frame\",\"main\""
   * yields the check frames["main"].validSave() and the action frames["main"].saveAction();.
   */
  private ButtonAction getButtonActionScript(String buttonSettingValue)
  {
    String[] strParameter = null;
    String strScript = "";
    String validScript = "";
    String doScript = "";
    String otherScript = "";

    if (buttonSettingValue == null || buttonSettingValue.trim().equals(""))
    {
      return new ButtonAction("", "", "");
    }

    strParameter = buttonSettingValue.replaceAll("\"", "").split(",");

    if (strParameter.length != 3)
    {
      return new ButtonAction("", "", "");
    }

    if (strParameter[1].equals("frame"))
    {
      if (strParameter[0].equals("save"))
      {
        validScript = "frames[\"" + strParameter[2] + "\"].validSave()";
        doScript = "frames[\"" + strParameter[2] + "\"].saveAction();";
      }
      else if (strParameter[0].equals("delete"))
      {
        validScript = "frames[\"" + strParameter[2] + "\"].validDelete()";
        doScript = "frames[\"" + strParameter[2] + "\"].deleteAction();";
      }
      else if (strParameter[0].equals("print"))
      {
        doScript = "frames[\"" + strParameter[2] + "\"].initPrint();";
      }
    }
    else if (strParameter[1].equals("button"))
    {
      // Button targets only toggle the target's disabled flag, which goes in the side-effect part
      // and never needs confirmation.
      if (strParameter[0].equals("disabled"))
      {
        otherScript = "document.all[\"" + strParameter[2] + "\"].disabled=1;";
      }
      else if (strParameter[0].equals("enabled"))
      {
        otherScript = "document.all[\"" + strParameter[2] + "\"].disabled=0;";
      }
    }
    return new ButtonAction(validScript, doScript, otherScript);
  }

  /**
   * Holds the check, action and side-effect script for one button setting; an empty string means
   * that part is absent.
   */
  class ButtonAction
  {
    private String validAction = "";
    private String doAction = "";
    private String otherAction = "";
    ButtonAction(String validAction, String doAction, String otherAction)
    {
      this.validAction = validAction;
      this.doAction = doAction;
      this.otherAction = otherAction;
    }
    String getValidAction()
    {
      return this.validAction;
    }
    String getDoAction()
    {
      return this.doAction;
    }
    String getOtherAction()
    {
      return this.otherAction;

    }
  }

  //生成数据定义框架的初始化数据
  public String getDefineInitScript()
  {
    // Parses the same blocks as generateInitScript but emits data: arrButton and arrFrame entries
    // per element, plus the arrFrameName and arrButtonName lists of names in block order.
    String sysSpilter = "";
    String[] ObjectDefine = null;
    String[] itemValue = null;
    StringBuffer defineScript = new StringBuffer();

    String elementType = "";
    String elementName = "";
    String arrFrameName = "";
    String arrButtonName = "";

    if (this.accessCondition == null || this.accessCondition.trim().equals("") ||
        accessCondition.indexOf("\r\n") == -1)
    {
      return "";
    }

    sysSpilter = accessCondition.substring(0, accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = accessCondition.split(sysSpilter);

    for (int i = 1; i < ObjectDefine.length; i++)
    {
      itemValue = ObjectDefine[i].split("\r\n");
      elementType = itemValue[0].substring(1, itemValue[0].indexOf(","));
      elementName = itemValue[0].substring(itemValue[0].indexOf(",") + 1,
                                           itemValue[0].length() - 1);

      if (elementType.equals("frame"))
      {
        if (!arrFrameName.equals(""))
        {
          arrFrameName += ",";
        }
        arrFrameName += "\"" + elementName + "\"";
      }
      else if (elementType.equals("button"))
      {
        if (!arrButtonName.equals(""))
        {
          arrButtonName += ",";
        }
        arrButtonName += "\"" + elementName + "\"";
        defineScript.append("arrButton[\"" + elementName + "\"] = new ButtonClass();\r\n");
      }

      if (itemValue.length > 1)
      {
        for (int j = 1; j < itemValue.length; j++)
        {
          if (elementType.equals("frame"))
          {
            defineScript.append("arrFrame[\"" + elementName + "\"] = \"" + itemValue[j] +
                                "\";\r\n");
          }
          else if (elementType.equals("button"))
          {
            // Unlike getButtonActionScript, the raw setting line, quotes included, is pasted as
            // the constructor arguments.
            defineScript.append("tempButtonAttr = new ButtonSettingClass(" + itemValue[j] +
                                ");\r\n");
            defineScript.append("arrButton[\"" + elementName +
                                "\"].add(tempButtonAttr);\r\n");
          }
        }
      }
    }

    if (!arrFrameName.equals(""))
    {
      defineScript.append("arrFrameName = [" + arrFrameName + "];\r\n");
    }
    if (!arrButtonName.equals(""))
    {
      defineScript.append("arrButtonName = [" + arrButtonName + "];\r\n");
    }

    return defineScript.toString();
  }

  public boolean isNewDefine()
  {
    // A blank or missing definition counts as a new design.
    if (this.accessCondition == null || this.accessCondition.trim().equals(""))
    {
      return true;
    }
    return false;

  }

  public static void main(String[] args)
  {

  }
}
