/*
 * Checks that the include component on a view template pulls in the inner markup of a local HTML
 * file, turns an image URL into an img tag, and refuses a path that leaves the web root. It also
 * checks that a local JSP is fetched over HTTP with the caller's session cookie. setUp writes the
 * files once under ComponentFixture.WEB and its parent directory. Each test builds and compiles
 * its own template, through page or f.template, then renders it with ComponentFixture.show.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

/** Content include on a view template: a local HTML file, a local JSP (fetched over HTTP), an image, a file outside the web root. */
class ContentIncludeTest
{
    @RegisterExtension
    static ComponentFixture f = new ComponentFixture();

    @BeforeAll
    static void setUp() throws Exception
    {
        f.table("Id int primary key, mc varchar(50)", new String[]{"Id","编号","INT(10)","1","addone"}, new String[]{"mc","名称","VARCHAR(50)","0",""});
        // The directory name carries f.n, the same suffix that every URL in the tests uses; mkdirs
        // must run first or the write below has no folder to go into.
        File dir = new File(ComponentFixture.WEB, "inc" + f.n);
        dir.mkdirs();
        // The fragment keeps its html and body wrapper so the first test can check that only the
        // inner markup is copied into the page.
        Files.write(new File(dir, "part.htm").toPath(), "<html><body><b>本地片段</b></body></html>".getBytes(StandardCharsets.UTF_8));
        // Written one level above WEB, so the URL "/../outside…" points at this file; the test
        // then expects that its text never appears.
        Files.write(new File(ComponentFixture.WEB.getParentFile(), "outside" + f.n + ".htm").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // Only the file outside the web root is deleted here; the inc directory and part.htm are
        // left in place.
        new File(ComponentFixture.WEB.getParentFile(), "outside" + f.n + ".htm").delete();
    }

    /**
     * Builds a view template with a bound mc span and an include component aimed at the div with
     * id inc, with appendPara set to 1, compiles it and returns its id.
     */
    int page(String url) throws Exception
    {
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"inc\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"包含","include","inc","{includeUrl:\"" + url + "\",appendPara:\"1\",contentFilter:\"\"}"});
        f.compile(t);
        return t;
    }

    @Test
    void includesLocalHtmlImageAndRefusesOutside() throws Exception
    {
        String html = ComponentFixture.show(page("/inc" + f.n + "/part.htm"), null);
        assertTrue(html.contains("<b>本地片段</b>"), html);
        // The body tag must not come through, which proves that the wrapper around the fragment is
        // removed.
        assertFalse(html.contains("<body><b>"), html);

        // setUp writes no logo.gif, so the img tag asserted below comes from the URL alone.
        html = ComponentFixture.show(page("/inc" + f.n + "/logo.gif"), null);
        assertTrue(html.contains("<img src=\"/inc" + f.n + "/logo.gif\" border=\"0\">"), html);

        html = ComponentFixture.show(page("/../outside" + f.n + ".htm"), null);
        assertFalse(html.contains("secret"), html);
        // Instead of content, the page holds a not-found message that repeats the URL exactly as
        // it was given.
        assertTrue(html.contains("包含的资源[/../outside" + f.n + ".htm]不存在"), html);
    }

    @Test
    void includesALocalFileWhenParametersAreAppended() throws Exception
    {
        // The same template as page builds, but with appendPara set to 0.
        int t = f.template('v', "<span name=\"mc\" datafld=\"mc\"></span><div id=\"inc\"></div>", new String[][]{{"mc","mc","text","1"}},
            new String[]{"包含","include","inc","{includeUrl:\"/inc" + f.n + "/part.htm\",appendPara:\"0\",contentFilter:\"\"}"});
        f.compile(t);
        String html = ComponentFixture.show(t, null);
        assertTrue(html.contains("<b>本地片段</b>"), html);
    }

    @Test
    void includesLocalJspOutputWithTheSession() throws Exception
    {
        // Port 0 lets the system choose a free port; the stub answers only on the JSP path that
        // the include asks for.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A one-element array lets the handler lambda keep the Cookie header it receives, for the
        // check at the end.
        String[] cookie = new String[1];
        server.createContext("/inc" + f.n + "/part.jsp", ex -> {
            cookie[0] = ex.getRequestHeaders().getFirst("Cookie");
            // The response echoes the query string, so the page shows whether the a=1 parameter
            // reached the JSP.
            byte[] b = ("<html><body>动态内容 " + ex.getRequestURI().getQuery() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            int t = page("/inc" + f.n + "/part.jsp?a=1");
            MockHttpServletRequest r = ComponentFixture.request("GET", "gettemplate.jsp", null, "temp_Id", String.valueOf(t));
            // The request claims the stub server's port, which is how the include's HTTP fetch of
            // the local JSP ends up at the stub.
            r.setServerPort(server.getAddress().getPort());
            String html = ComponentFixture.show(r);
            assertTrue(html.contains("动态内容 a=1"), html);
            // The fetch must send the rendering request's own session as JSESSIONID.
            assertEquals("JSESSIONID=" + r.getSession().getId(), cookie[0]);
        } finally {
            // The stop sits in finally so the server shuts down even when an assertion fails.
            server.stop(0);
        }
    }
}
