/*
 * Serializable definition of one template component, built through its constructors and read
 * through getters. getClassName maps the component's type id to a runtime class, using a map that
 * is loaded once from syscomponent.xml and shared by all instances. That map is loaded lazily
 * under the class lock, and refresh clears it so the next lookup reads the file again.
 */
package net.gartania.engine;

import java.io.InputStream;
import java.util.HashMap;

import net.sylaria.util.Configuration;

/**
 * 模板中的一个部件定义（ComponentDefine的一块）：显示名、部件类型id、页面元素名、属性串和编译SQL，
 * 类型id对应的运行类取自syscomponent.xml
 */
public class ComponentData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /** 部件类型id到运行类名的映射，首次使用时从syscomponent.xml读取 */
    private static HashMap componentClasses = null;

    private String name = null;
    private String id = null;
    private String htmlElement = null;
    private String attr = null;
    private String tagData = null;

    public ComponentData(String cnName, String id, String htmlElement, String attr) {
        this.name = cnName;
        this.id = id;
        this.htmlElement = htmlElement;
        this.attr = attr;
    }

    /**
     * Same as the four-argument form, plus the compiled SQL. With the other constructor, tagData
     * stays null.
     */
    public ComponentData(String cnName, String id, String htmlElement, String attr, String tagData) {
        this(cnName, id, htmlElement, attr);
        this.tagData = tagData;
    }

    /** 部件的显示名称 */
    public String getName() {
        return name;
    }

    /** 部件类型id */
    public String getId() {
        return id;
    }

    /** 部件在页面中的元素名 */
    public String getHtmlElement() {
        return htmlElement;
    }

    /** 部件属性串 */
    public String getAttr() {
        return attr;
    }

    /** 列表部件编译生成的SQL */
    public String getTagData() {
        return tagData;
    }

    /**
     * 部件类型对应的运行类(syscomponent.xml中Component元素的class属性)，没有运行类时为null
     */
    public String getClassName() {
        if (id == null) {
            return null;
        }
        // The id is trimmed before lookup, which matches the trimmed keys stored by the loader.
        String className = (String) getComponentClasses().get(id.trim());
        // Components listed without a class, where the map stores an empty string, are reported as
        // null just like unknown ids.
        if (className == null || className.trim().equals("")) {
            return null;
        }
        return className.trim();
    }

    /**
     * Declared static synchronized, like refresh, so a reload and a clear cannot run at the same
     * time.
     */
    private static synchronized HashMap getComponentClasses() {
        if (componentClasses == null) {
            HashMap map = new HashMap();
            InputStream in = null;
            try {
                in = Configuration.getConfigurationFile(ComponentData.class, "syscomponent.xml");
                javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                // External entities are switched off before parsing, so the parser does not fetch
                // entity content from outside the file.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(in));
                org.w3c.dom.NodeList nodes = doc.getDocumentElement().getElementsByTagName("Component");
                for (int i = 0; i < nodes.getLength(); i++) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) nodes.item(i);
                    // DOM getAttribute returns an empty string for a missing attribute, so
                    // className is read only when class is absent or empty.
                    String cls = e.getAttribute("class");
                    if (cls == null || cls.equals("")) {
                        cls = e.getAttribute("className");
                    }
                    // Elements without an id are skipped. A repeated id keeps the class of the
                    // last element.
                    if (e.getAttribute("id") != null && !e.getAttribute("id").equals("")) {
                        map.put(e.getAttribute("id").trim(), cls);
                    }
                }
            } catch (Exception ex) {
                System.out.println("Error：未能读取配置文件syscomponent.xml中的部件类定义");
                ex.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
            // The map is stored even after a read failure, empty or partly filled, so the file is
            // not read again until refresh is called.
            componentClasses = map;
        }
        return componentClasses;
    }

    /**
     * 配置修改后重新读取部件类定义
     */
    public static synchronized void refresh() {
        // Only clears the cache. The file is reread on the next getClassName call, not here.
        componentClasses = null;
    }
}
