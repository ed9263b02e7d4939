/*
 * Loads background jobs from /WEB-INF/task.xml of the web application and drives their lifecycle.
 * getInstance stores the servlet context on the single shared instance, and init then needs that
 * context to find the file and to pass to each job. init creates each task's class by name and
 * gives it the task name and trigger text. It then calls init(context) on every loaded job, and
 * destroy calls destroy on each job in the same order.
 */
package net.sylaria.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.util.Configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Scheduler
{
  private static Scheduler scheduler = new Scheduler();
  private ArrayList jobs = null;
  private ServletContext context = null;
  Configuration conf = Configuration.getInstance();

  private Scheduler()
  {
  }

  /**
   * Each call replaces the stored context, so init uses whichever context was passed last.
   */
  public static Scheduler getInstance(ServletContext context)
  {
    synchronized (scheduler)
    {
      scheduler.context = context;
    }
    return scheduler;
  }

  public void init()
  {
    // The list is only created when a job is added, so if no task loads, every later init call
    // reads and parses the file again.
    if (jobs == null)
    {
      Document doc = null;
      InputStream in = null;
      try
      {
        URL url = context.getResource("/WEB-INF/task.xml");
        in = url.openStream();
        InputSource xmlInp = new InputSource(in);

        // Initialize DOM parser
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off, so the parser does not pull in
        // content from outside task.xml.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
        doc = parser.parse(xmlInp);
        Element root = doc.getDocumentElement(); // get root node (API)
        root.normalize();

        // Matches task elements at any depth, in document order.
        NodeList nl = root.getElementsByTagName("task"); // get all task nodes
        for (int i = 0; i < nl.getLength(); i++)
        {
          Node n = nl.item(i);
          if (n.getNodeType() == Node.ELEMENT_NODE)
          {
            Element el = (Element) n;
            String name = el.getAttribute("name");
            String className = el.getAttribute("class");

            I_Job job = null;
            try
            {
              // The class needs a public no-argument constructor and must implement I_Job; on
              // failure the error is printed and that task is skipped.
              job = (I_Job) Class.forName(className).newInstance();
            }
            catch (Exception ex1)
            {
              ex1.printStackTrace();
            }

            if (job != null)
            {
              job.setJobName(name);

              // 读出所有的定制属性
              if (el.hasChildNodes())
              {
                NodeList list = el.getChildNodes();
                for (int y = 0; y < list.getLength(); y++)
                {
                  Node tempNode = list.item(y);
                  if (tempNode.getNodeType() != Node.ELEMENT_NODE)
                  {
                    continue;
                  }

                  if (tempNode.getNodeName().equals("trigger")) //获取触发器
                  {
                    // Only the value of the first child node is taken as the trigger text, and
                    // setTrigger is called once for each trigger element.
                    if (tempNode.getChildNodes().getLength() > 0)
                    {
                      String trigger = tempNode.getChildNodes().item(0).getNodeValue();
                      job.setTrigger(trigger);
                    }
                  }
                }
              }

              if (jobs == null)
              {
                jobs = new ArrayList();
              }
              if (conf.isDebug())
              {
                System.out.println("添加后台任务：[" + name + "]");
              }
              jobs.add(job);
            }
          }
        }
      }
      catch (Exception e)
      {
        // A failure here, such as a missing resource or a parse error, ends the loop, but jobs
        // already added are kept and are still initialised below.
        e.printStackTrace();
      }
      finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          }
          catch (IOException ioe)
          {
          }
        }
      }
    }

    if (jobs != null && jobs.size() > 0)
    {
      for (int i = 0; i < jobs.size(); i++)
      {
        I_Job job = (I_Job) jobs.get(i);
        try
        {
          // Exceptions are swallowed for each job, so one failing job does not stop the rest from
          // starting.
          job.init(context);
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public void destroy()
  {
    if (jobs != null && jobs.size() > 0)
    {
      for (int i = 0; i < jobs.size(); i++)
      {
        I_Job job = (I_Job) jobs.get(i);
        try
        {
          job.destroy();
        }
        catch (Exception e)
        {
        }
      }
    }
  }
}
