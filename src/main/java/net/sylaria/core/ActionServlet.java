/*
 * Maps request paths to actions and views. init reads the action and view tables from
 * /WEB-INF/action.xml and then starts the shared Scheduler, and destroy stops it. Each request
 * either names a view directly or runs an action whose returned string names the next step.
 * forward turns that string into a dispatcher target in the request's directory. Both tables are
 * keyed by lower-cased names, so lookups ignore case.
 */
package net.sylaria.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.common.Scheduler;
import net.sylaria.util.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**************************************************
 * 功能：前端控制器。*.pfm 按 /WEB-INF/action.xml 找到 Action 类执行，
 * *.view 转到同一目录下的同名 JSP（action.xml 中的 view 可另行指定）。
 * 启动时启动 Scheduler，停止时关闭。
 ****************************************************/
public class ActionServlet extends HttpServlet
{
    private final Map<String,String> actions=new HashMap<String,String>();
    private final Map<String,String> views=new HashMap<String,String>();

    public void init() throws ServletException
    {
        try{
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            // A document type declaration makes parsing fail, so the mapping file can carry no
            // DTD.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
            InputStream in=getServletContext().getResourceAsStream("/WEB-INF/action.xml");
            try{
                Element root=dbf.newDocumentBuilder().parse(in).getDocumentElement();
                NodeList list=root.getElementsByTagName("action");
                for(int i=0;i<list.getLength();i++){
                    Element e=(Element)list.item(i);
                    actions.put(e.getAttribute("name").toLowerCase(),e.getAttribute("class"));
                }
                list=root.getElementsByTagName("view");
                for(int i=0;i<list.getLength();i++){
                    Element e=(Element)list.item(i);
                    views.put(e.getAttribute("name").toLowerCase(),e.getAttribute("path"));
                }
            }finally{
                in.close();
            }
        }catch(Exception ex){
            throw new ServletException("无法读取 /WEB-INF/action.xml",ex);
        }
        // Reached only when the mapping file loaded; on failure init throws before the Scheduler
        // starts.
        Scheduler.getInstance(getServletContext()).init();
    }

    public void destroy()
    {
        Scheduler.getInstance(getServletContext()).destroy();
    }

    protected void service(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
    {
        // Set before any parameter is read, since the request encoding applies only to parameters
        // not yet parsed.
        request.setCharacterEncoding(Configuration.getInstance().getContentEncoding());
        String path=request.getServletPath();
        // The directory keeps its trailing slash: /admin/user/List.pfm gives dir /admin/user/ and
        // name List.pfm.
        String dir=path.substring(0,path.lastIndexOf('/')+1);
        String name=path.substring(dir.length());
        String next;
        if(name.toLowerCase().endsWith(".view")){
            next=name;
        }else{
            // Every name not ending in .view is looked up here, whatever its extension.
            String className=actions.get(name.toLowerCase());
            if(className==null){
                response.sendError(HttpServletResponse.SC_NOT_FOUND,name);
                return;
            }
            try{
                Action action=(Action)Class.forName(className).getDeclaredConstructor().newInstance();
                action.setName(name);
                next=action.perform(getServletContext(),request,response);
            }catch(Exception ex){
                ex.printStackTrace();
                request.setAttribute("message",ex.getMessage());
                next="Message.view";
            }
        }
        // A null result, or a response the action has already committed, ends the request without
        // forwarding.
        if(next==null||response.isCommitted())
            return;
        forward(dir,next,request,response);
    }

    /** X.view[?q] goes to the view's JSP, anything else (X.pfm[?q]) back through the controller. */
    private void forward(String dir,String next,HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
    {
        String target=next,query="";
        int q=next.indexOf('?');
        if(q>=0){
            target=next.substring(0,q);
            query=next.substring(q);
        }
        // For Edit.view?id=3 in /admin/user/ with no view entry, the five characters of .view are
        // cut off and the target becomes /admin/user/Edit.jsp?id=3. A mapped view path is used
        // exactly as written.
        if(target.toLowerCase().endsWith(".view")){
            String jsp=views.get(target.toLowerCase());
            if(jsp==null)
                jsp=dir+target.substring(0,target.length()-5)+".jsp";
            target=jsp;
        }else if(!target.startsWith("/")){
            target=dir+target;
        }
        RequestDispatcher rd=request.getRequestDispatcher(target+query);
        rd.forward(request,response);
    }
}
