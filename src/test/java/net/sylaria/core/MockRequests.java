package net.sylaria.core;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import net.sylaria.common.Operator;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** Requests and sessions as the container hands them to the program's pages, built with Spring's servlet mocks. */
public final class MockRequests
{
    private MockRequests()
    {
    }

    /**
     * A request for path with name/value pairs; a GET also carries them, URL-encoded, in its query string as a
     * browser sends them. A null session: a new one.
     */
    public static MockHttpServletRequest request(ServletContext context,String method,String path,HttpSession session,String... params)
    {
        MockHttpServletRequest r=new MockHttpServletRequest(context,method,path);
        r.setServletPath(path);
        r.setSession(session==null?new MockHttpSession(context):session);
        StringBuilder query=new StringBuilder();
        for(int i=0;i+1<params.length;i+=2){
            r.addParameter(params[i],params[i+1]);
            query.append(query.length()>0?"&":"").append(params[i]).append('=').append(URLEncoder.encode(params[i+1],StandardCharsets.UTF_8));
        }
        if(method.equals("GET")&&query.length()>0)
            r.setQueryString(query.toString());
        return r;
    }

    /**
     * A multipart/form-data POST to path (its "?query" becomes the query string): fields are name/value pairs,
     * each file {fieldName, fileName, contentType, content: a String (UTF-8), bytes or null}.
     */
    public static MockHttpServletRequest multipart(ServletContext context,String path,HttpSession session,String[] fields,Object[]... files) throws Exception
    {
        String boundary="----test"+System.nanoTime();
        ByteArrayOutputStream body=new ByteArrayOutputStream();
        for(int i=0;i+1<fields.length;i+=2)
            body.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+fields[i]+"\"\r\n\r\n"+fields[i+1]+"\r\n").getBytes(StandardCharsets.UTF_8));
        for(Object[] f:files){
            body.write(("--"+boundary+"\r\nContent-Disposition: form-data; name=\""+f[0]+"\"; filename=\""+f[1]+"\"\r\nContent-Type: "+f[2]+"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
            if(f[3]!=null)
                body.write(f[3] instanceof byte[]?(byte[])f[3]:f[3].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8));
        int q=path.indexOf('?');
        MockHttpServletRequest r=request(context,"POST",q<0?path:path.substring(0,q),session);
        if(q>=0)
            r.setQueryString(path.substring(q+1));
        r.setContentType("multipart/form-data; boundary="+boundary);
        r.setContent(body.toByteArray());
        return r;
    }

    /** A session of a logged-in user (the Operator the login puts in user_Info); roleIds may be null. */
    public static MockHttpSession session(ServletContext context,String userId,String userName,int userType,String roleIds)
    {
        Operator op=new Operator();
        op.setUserId(userId);
        op.setUserName(userName);
        op.setUserType(userType);
        op.setRoleID(roleIds);
        MockHttpSession s=new MockHttpSession(context);
        s.setAttribute("user_Info",op);
        return s;
    }
}
