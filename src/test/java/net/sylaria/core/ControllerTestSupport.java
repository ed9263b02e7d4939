/*
 * Sends requests through one ActionServlet, with a MockServletContext rooted at src/main/webapp
 * that all subclasses share and that is started once. Each test instance has its own session,
 * which subclasses may replace. call builds a POST request, registers it with
 * RequestContextHolder, runs the servlet, and while the forward names a .pfm action runs it again
 * on the same request, returning the first other forward. attr and the request and response fields
 * refer to the last call, so they are read after it.
 */
package net.sylaria.core;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Drives requests through the front controller as the container does, with Spring's servlet mocks. */
public abstract class ControllerTestSupport
{
    protected static MockServletContext context;
    protected static ActionServlet servlet;
    /**
     * Field initialisers run after the static start-up, so context is already set here.
     */
    protected MockHttpSession session=new MockHttpSession(context);
    protected MockHttpServletRequest request;
    protected MockHttpServletResponse response;

    @BeforeAll
    static void startController() throws Exception
    {
        // The servlet starts once per JVM, however many subclasses run.
        if(servlet!=null)
            return;
        context=new MockServletContext("src/main/webapp",new FileSystemResourceLoader());
        servlet=new ActionServlet();
        servlet.init(new MockServletConfig(context));
    }

    /** Sends path (with its ?query, if any) and name/value pairs; X.pfm forwards re-enter the controller with the same request. Returns the view reached. */
    protected String call(String path,String... params) throws Exception
    {
        String fwd=path;
        // The query part is left out of the request path here; its pairs are added in the loop.
        request=MockRequests.request(context,"POST",path.split("\\?")[0],session,params);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        while(true){
            int q=fwd.indexOf('?');
            // Pairs from the query of each hop are set on the same request, replacing earlier
            // values; pairs with no = or an empty name are skipped, so
            // "ShowSpecifyConfig.pfm?fileName=a" sets fileName to a.
            if(q>=0)
                for(String pair:fwd.substring(q+1).split("&")){
                    int e=pair.indexOf('=');
                    if(e>0)
                        request.setParameter(pair.substring(0,e),URLDecoder.decode(pair.substring(e+1),StandardCharsets.UTF_8));
                }
            // A new response for each hop, so getForwardedUrl reports only this hop's forward.
            response=new MockHttpServletResponse();
            request.setServletPath(q<0?fwd:fwd.substring(0,q));
            servlet.service(request,response);
            fwd=response.getForwardedUrl();
            // null means the servlet did not forward; it is returned as is.
            if(fwd==null||!fwd.contains(".pfm"))
                return fwd;
        }
    }

    protected Object attr(String name)
    {
        return request.getAttribute(name);
    }

    protected String login(String loginId,String password) throws Exception
    {
        // The login is kept in the session field, so later calls run as this user.
        return call("/sysadmin/Login.pfm","loginId",loginId,"password",password);
    }
}
