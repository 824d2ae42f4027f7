/*
 * Starts the webapp in an embedded Jetty on a free localhost port, once for all tests, and checks
 * its pages over real HTTP requests. Each test first writes its own gallery folder of small PNGs
 * and text files, plus a config file that names that folder, and then passes the config's path in
 * the query string. The server, the base URL and the temporary folder are static and shared by
 * every test, so each gallery must use a new folder name.
 */
package com.lanbetra.pubpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The webapp as its web.xml joins it, in an embedded Jetty, on galleries that the tests write.
 * Its root is a copy of src/main/webapp in web/, where the configs are written.
 * At /fixed the servlet has its config as init parameter.
 */
public class ImagesServletTest {
    @ClassRule
    public static TemporaryFolder tmp=new TemporaryFolder();
    /**
     * Both are set in start and read by every test through open and read.
     */
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server=new Server();
        // No port is set, so the connector binds a free one, and its real number is known only
        // after the server starts.
        ServerConnector conn=new ServerConnector(server);
        conn.setHost("localhost");
        server.addConnector(conn);
        File web=new File(tmp.getRoot(),"web");
        IO.copy(new File("src/main/webapp"),web);
        WebAppContext ctx=new WebAppContext(web.getPath(),"/");
        // These three steps turn on JSP support, which the test with view=/view.jsp needs to
        // render its page.
        ctx.setAttribute("org.eclipse.jetty.containerInitializers",
            Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(),null)));
        ctx.setAttribute(InstanceManager.class.getName(),new SimpleInstanceManager());
        ctx.addBean(new ServletContainerInitializersStarter(ctx),true);
        // The gallery is written before the server starts, so the fixed config already exists when
        // this servlet first runs.
        ctx.addServlet(ImagesServlet.class,"/fixed").setInitParameter("config",gallery("fixed","title=Fixed\n","a.png"));
        server.setHandler(ctx);
        server.start();
        base="http://localhost:"+conn.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void pageLinksEachPictureInNameOrder() throws Exception {
        String[] pics=new String[13];
        // For i from 0 to 11 this gives pl.png down to pa.png, so the page has to reverse the
        // order in which the names were made.
        for (int i=0; i<12; ++i)
            pics[i]="p"+(char)('l'-i)+".png";
        pics[12]="notes.txt";
        String conf=gallery("page","title=Holiday\n",pics);
        String page=read("/images?config="+conf);
        assertTrue(page.contains("<title>Holiday</title>"));
        int last=0;
        for (char c='a'; c<='l'; ++c){
            String show=base+"/images?config="+conf+"&show=p"+c+".png\"";
            // Each link is searched for after the previous one, so the test passes only if pa to
            // pl appear in order.
            int at=page.indexOf("<a href=\""+show,last);
            assertTrue("p"+c,at>last);
            // The image tag must begin right after the '>' that closes the link, with the same
            // show URL.
            assertTrue(page.startsWith("<img src=\""+show,page.indexOf('>',at)+1));
            assertTrue(page.contains(">p"+c+"</font></td>"));
            last=at;
        }
        // Splitting on the link prefix gives one more piece than it has matches, so 12 means one
        // link per picture and none for the text file.
        assertEquals(12,page.split("<a href=\""+base).length-1);
        assertEquals(6,page.split("<tr>").length-1);
        assertFalse(page.contains("notes"));
    }

    @Test
    public void showServesThePictureOnly() throws Exception {
        String conf=gallery("show","expires=60\n","a.png");
        picture(new File(tmp.getRoot(),"secret.png"));
        HttpURLConnection c=open("/images?config="+conf+"&show=a.png");
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(),"show/a.png").toPath()),IO.readBytes(c.getInputStream()));
        assertEquals("image/png",c.getContentType());
        assertEquals("max-age=60",c.getHeaderField("Cache-Control"));
        // Sixty seconds of max-age, minus ten seconds of slack for the request's own time, gives
        // the lower bound of 50000 ms.
        assertTrue(c.getExpiration()>System.currentTimeMillis()+50000);
        // The encoded "../" would name secret.png in the folder above the gallery, and the body
        // must be empty.
        assertEquals("",read("/images?config="+conf+"&show=..%2Fsecret.png"));
    }

    @Test
    public void initParameterNamesTheConfig() throws Exception {
        String page=read("/fixed");
        assertTrue(page.contains("<title>Fixed</title>"));
        assertTrue(page.contains("<a href=\""+base+"/fixed?show=a.png\""));
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(),"fixed/a.png").toPath()),IO.readBytes(open("/fixed?show=a.png").getInputStream()));
    }

    @Test
    public void errorPages() throws Exception {
        // No config parameter is given at all.
        assertTrue(read("/images").contains("Could not read a configuration file"));
        File conf=new File(tmp.getRoot(),"web/nodir.conf");
        write(conf,"dir="+tmp.getRoot()+"/missing\n");
        // The config sits under web/ but names a folder that does not exist.
        assertTrue(read("/images?config="+conf).contains("Could not read a source directory"));
        File outside=new File(tmp.getRoot(),"outside.conf");
        write(outside,"dir="+tmp.getRoot()+"\n");
        // This config is outside web/ and names the temporary root as its folder.
        assertTrue(read("/images?config="+outside).contains("Could not read a source directory"));
    }

    @Test
    public void order2PutsNewestFirst() throws Exception {
        String conf=gallery("order","order=2\n","a.png","b.png","c.png");
        long now=System.currentTimeMillis();
        // The times are b at now-10s, a at now-20s and c at now-30s, so newest first means b, then
        // a, then c.
        new File(tmp.getRoot(),"order/a.png").setLastModified(now-20000);
        new File(tmp.getRoot(),"order/b.png").setLastModified(now-10000);
        new File(tmp.getRoot(),"order/c.png").setLastModified(now-30000);
        String page=read("/images?config="+conf);
        int b=page.indexOf("show=b.png"), a=page.indexOf("show=a.png"), c=page.indexOf("show=c.png");
        assertTrue(page,b>0&&a>b&&c>a);
    }

    @Test
    public void editedConfigIsReadAgain() throws Exception {
        String conf=gallery("edit","title=Before\n","a.png");
        assertTrue(read("/images?config="+conf).contains("<title>Before</title>"));
        File f=new File(conf);
        long edited=f.lastModified();
        write(f,"dir="+tmp.getRoot()+"/edit\ntitle=After\n");
        // The time is moved ten seconds later so that the rewritten file's timestamp surely
        // differs from the first one, even where the file system keeps times in whole seconds.
        f.setLastModified(edited+10000);
        assertTrue(read("/images?config="+conf).contains("<title>After</title>"));
    }

    @Test
    public void viewPageListsThePictures() throws Exception {
        String conf=gallery("view","view=/view.jsp\n","b.png","a.png","notes.txt");
        String page=read("/images?config="+conf);
        // The files were written b first, so finding a before b shows that the view sorts them by
        // name.
        int a=page.indexOf("<br>a.png"), b=page.indexOf("<br>b.png");
        assertTrue(page,a>0&&b>a);
        // Links on this page carry no host, unlike the servlet's own page.
        assertTrue(page.contains("<a href=\"/images?config="+conf+"&show=a.png\">"));
        assertFalse(page.contains("notes"));
    }

    /** Writes a folder of the given files under name, and its config file; returns the config's path. */
    private static String gallery(String name,String conf,String... files) throws IOException {
        // TemporaryFolder.newFolder fails if the folder already exists, which is why every test
        // uses its own name.
        File dir=tmp.newFolder(name);
        for (int i=0; i<files.length; ++i){
            File f=new File(dir,files[i]);
            // Files ending in .txt get plain text, and all others get a valid PNG, so the servlet
            // has to tell pictures apart from other files.
            if (files[i].endsWith(".txt"))
                write(f,"not a picture");
            else
                picture(f);
        }
        // Configs go under web/, inside the webapp root, and the returned path goes into URLs
        // unencoded.
        File f=new File(tmp.getRoot(),"web/"+name+".conf");
        write(f,"dir="+dir+"\n"+conf);
        return f.getPath();
    }

    private static void picture(File f) throws IOException {
        // Writes a 2x2 black RGB PNG, small but a valid picture.
        ImageIO.write(new BufferedImage(2,2,BufferedImage.TYPE_INT_RGB),"png",f);
    }

    private static void write(File f,String text) throws IOException {
        FileWriter w=new FileWriter(f);
        w.write(text);
        w.close();
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection)new URL(base+path).openConnection();
    }

    private String read(String path) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(IO.readBytes(open(path).getInputStream()),"UTF-8");
    }
}
