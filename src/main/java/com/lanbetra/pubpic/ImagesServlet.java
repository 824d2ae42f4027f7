/*
 * Publishes a directory of images as an HTML gallery driven by a key=value configuration file.
 * doPost finds the file name from the "config" init parameter, the "config=" query value or the
 * bare query string. It loads the file through getConfig, which caches parsed tables keyed by that
 * name in the shared static configs map and reloads them when the file's modification time
 * changes. It then streams one image for "show=", forwards a sorted file list to the "view" page,
 * or renders a thumbnail table through showDirectory. init must run first, because it creates the
 * cache and its lock.
 */
package com.lanbetra.pubpic;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * A simple ImagesServlet
 * The configuration file can be specified as an initial parameter
 * or you may pass it in through the URL.
 *
 */

public class ImagesServlet extends HttpServlet {
	
	/**
	 * Keys looked up in each parsed configuration table; EDITED holds the config file's
	 * lastModified stamp as a string.
	 */
	private static final String
		COL = "col", 
		WIDTH= "width", 
		HEIGHT = "height", 
		DIR = "dir", 
		NAMES = "names", 
		SHOW = "show", 
		TITLE = "title", 
		BGCOLOR = "bgcolor", 
		FGCOLOR = "fgcolor", 
		BORDER = "border", 
		FACE = "face", 
		SIZE = "size", 
		HEADER = "header", 
		FOOTER = "footer", 
		CONFIG = "config",
		EDITED = "edtd",
		SPACE = "space",
		TARGET = "target",
		ORDER = "order",
		VIEW = "view",
		REL = "rel",
		EXPIRES = "expires",
		IMAGEFILES = "imagefiles";

	/**
	 * Values readConfig fills in when a key is absent or, for numeric keys, not a positive
	 * integer.
	 */
	private static final String
		DEFTITLE = "", 
		DEFNAMES = "1", 
		DEFCOL = "5",  
		DEFWIDTH = "100",  
		DEFHEIGHT = "50", 
		DEFBGCOLOR = "#FFFFFF", 
		DEFFGCOLOR = "#000000", 
		DEFBORDER = "1", 
		DEFSPACE = "20",
		DEFTARGET = "_blank",
		DEFORDER = "1";
  
	private static final String
		VERSION = "ver. 1.9",
		CPR = "&copy;&nbsp;<a href=mailto:info@gallery.example>Gallery Soft</a>&nbsp;";
    
	/**
	 * Set in init from system properties; used when joining directory paths and ending generated
	 * lines.
	 */
	static String separator="";
	static String NEWLINE="\n";
	/**
	 * Shared by every request and every instance; init replaces it, so entries cached earlier are
	 * dropped.
	 */
	private  static Hashtable configs;
    private ServletContext context;
	/**
	 * Guards all reads and writes of configs, so concurrent requests parse a given file only once.
	 */
	private static Object forLock;


    /** Standard servlet initialization method
     * Server initialization parameters:
     * <ul>
     * <li><em>config</em><br>
     * Specifies the configuration file for the gallery.
     * If it is not set, the configuration file is taken from the URL,
     * and must stand inside the server root.
     * </ul>
     */
    public void init(ServletConfig config) throws ServletException {
        super.init( config );
        context = config.getServletContext();
		separator=System.getProperty("file.separator");
		NEWLINE=System.getProperty("line.separator");
        configs=new Hashtable();
		forLock=new Object();
    }

    /** Handle GET request.
     */
    public void doGet( HttpServletRequest request, HttpServletResponse response )
           throws ServletException, IOException {
        // GET and POST are served identically, so parameters are read only from the query string.
        doPost(request,response);
    }

    /** Handle POST request.
     */
    public void doPost( HttpServletRequest request, HttpServletResponse response )
           throws ServletException, IOException {
		PrintWriter out=null;
		String name="";
        String queryStr="";
        int index;
		// The query is cut off so the base URL can be reused in generated image links.
		String url=HttpUtils.getRequestURL(request).toString();
		if ((index=url.indexOf("?"))>0)
			url=url.substring(0,index);
		if ((queryStr=request.getQueryString())==null)
			queryStr="";
		// An init parameter wins; otherwise "?gallery.cfg" with no "config=" key uses the whole
		// query "gallery.cfg" as the name.
		if ((name=getInitParameter(CONFIG))==null)
        {
			if (queryStr.length()==0){
				response.setContentType("text/html");
				out = response.getWriter();
				out.println("<html>");
				out.println("Could not read a configuration file");
				out.println("<p><br>"+CPR+" "+VERSION+NEWLINE);
				out.println("</html>");
				out.flush();
				out.close();
				return;
			}
            name=getFromQuery(queryStr,CONFIG+"=");
            if (name.length()==0)
                name=queryStr;
        }
        Hashtable ht=null;
		// Names taken from the URL must resolve inside the server root; a null table means the
		// file or its "dir" entry could not be read.
		if ((getInitParameter(CONFIG)==null&&!insideRoot(name))||(ht=getConfig(name))==null){
			out=response.getWriter();
			response.setContentType("text/html");
			out.println("<html>");
			out.println("Could not read a source directory from your configuration file");
			out.println("<p><br>"+CPR+" "+VERSION+NEWLINE);
            out.println("</html>");
            out.flush();
            out.close();
			return;
        }

		String imageName=getFromQuery(queryStr,SHOW+"=");
		String viewImgs=(String)ht.get(VIEW);
		if (imageName.length()!=0){ //show image
			String expires=(String)ht.get(EXPIRES);
			// getQueryString returns the raw encoded text, so the name is decoded before it is
			// used as a file name.
			String imagePath=decode(imageName);
			// With no dot, lastIndexOf gives -1, so the whole name becomes the extension.
			String extension=imagePath.substring(imagePath.lastIndexOf(".")+1);
			if (expires!=null){
				// expires is in seconds: 3600 gives an Expires date 3,600,000 ms from now and
				// max-age=3600; unparseable values leave -1 and send no caching headers.
				long expLong=-1;
				try{expLong=Long.parseLong(expires);}
				catch(Exception ex){}
				if (expLong>0){
					response.setDateHeader("Expires",new Date().getTime()+(expLong*1000));
					response.setHeader("Cache-Control","max-age="+expLong);		
				}
			}
			response.setContentType("image/"+getTag(extension.toLowerCase()));
			OutputStream os=response.getOutputStream();
			// only plain file names inside the image directory are served
			if (imagePath.indexOf('/')<0&&imagePath.indexOf('\\')<0)
				dumpFile(ht.get(DIR)+imagePath,os);
			os.flush();
			os.close();
		} else if (viewImgs!=null){
			 // The target page reads the sorted FileBean list from the "imagefiles" request
			 // attribute; returning at once leaves the response to the forwarded page.
			 ArrayList alist=getFileList((String)ht.get(DIR),(String)ht.get(ORDER));
			  request.setAttribute(IMAGEFILES, alist);
			  this.getServletConfig().getServletContext().getRequestDispatcher(viewImgs).forward(request,response);
				return;
		} else {//show image directory
			response.setContentType("text/html");
			out = response.getWriter();
			out.println("<html>");
			out.println(showDirectory(ht,name,url));
			out.println("</html>");
		}
		// out is still null after the image branch, which wrote to the output stream instead.
		if (out!=null){
			out.flush();
			out.close();
		}
    }

	private String getTag(String tag){
		if (tag.equals("jpg"))
			return "jpeg";
		return tag;
	}
	private Hashtable getConfig(String config){
		// A cached table is reused only while its EDITED stamp matches the file's current
		// lastModified; a failed lookup falls through to a fresh read.
		synchronized(forLock){
			Hashtable ht=(Hashtable)configs.get(config);
			if (ht!=null){
				File f=null;
				try{
					f=lookupFile(config);
					if (ht.get(EDITED).equals(f.lastModified()+""))
						return ht;
					configs.remove(config);
				}catch(Exception ex){}
			}
			ht=new Hashtable();
			// A failed read caches nothing, so the next request tries the file again.
			if (!readConfig(config,ht))
				return null;
			configs.put(config,ht);
			return ht;
		}
	}
	private boolean readConfig(String config,Hashtable ht){
		try {
			BufferedReader in=new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(config))));
			String line;
			int index;
			while ( (line=in.readLine())!=null ) { 
				// A line counts only when it does not start with '#' and has '=' neither first nor
				// last; "col = 4" stores key "col" with value "4".
				if (((index=line.indexOf("="))>0)&&(index<line.length()-1)&&!line.startsWith("#"))
					ht.put(line.substring(0,index).trim(),line.substring(index+1).trim());
			}
			in.close();
			// The stamp is taken after reading, and getConfig compares it to decide whether the
			// cached copy is stale.
			ht.put(EDITED,""+lookupFile(config).lastModified());
		} catch(Exception ex){
			return false;
		}
		Object obj=null;
		String dstr;
		// "dir" is required and must name a readable directory, or the whole configuration is
		// rejected.
		dstr=(String)ht.get(DIR);
		if (dstr==null)
			return false;
		File dir=lookupFile(dstr);
		if (dir==null)
			return false;
		else if (!dir.canRead()||!dir.isDirectory())
			return false;
		// A trailing separator is added so later code can append file names directly, e.g.
		// "images" becomes "images/" on Unix.
		if (!dstr.endsWith(separator)&&!dstr.endsWith("/")){
			ht.remove(DIR);
			ht.put(DIR,dstr+separator);
		}
		obj=ht.get(BGCOLOR);
		if (obj==null)
			ht.put(BGCOLOR,DEFBGCOLOR);

		obj=ht.get(FGCOLOR);
		if (obj==null)
			ht.put(FGCOLOR,DEFFGCOLOR);

		// getInt returns -1 for unparseable text, so "col=abc" or "col=0" both fall back to "5".
		obj=ht.get(COL);
		if (obj==null)
			ht.put(COL,DEFCOL);
		else if (getInt((String)obj)<=0){
			ht.remove(COL);
			ht.put(COL,DEFCOL);
		}
		obj=ht.get(HEIGHT);
		if (obj==null)
			ht.put(HEIGHT,DEFHEIGHT);
		else if (getInt((String)obj)<=0){
			ht.remove(HEIGHT);
			ht.put(HEIGHT,DEFHEIGHT);
		}
		obj=ht.get(WIDTH);
		if (obj==null)
			ht.put(WIDTH,DEFWIDTH);
		else if (getInt((String)obj)<=0){
			ht.remove(WIDTH);
			ht.put(WIDTH,DEFWIDTH);
		}
		obj=ht.get(EXPIRES);
		if (obj!=null){
			// A non-positive or unparseable expiry is removed, so doPost sends no caching headers.
			if (getLong((String)obj)<=0){
				ht.remove(EXPIRES);
			} 
		}
		obj=ht.get(NAMES);
		if (obj==null)
			ht.put(NAMES,DEFNAMES);

		obj=ht.get(TITLE);
		if (obj==null)
			ht.put(TITLE,DEFTITLE);

		obj=ht.get(TARGET);
		if (obj==null)
			ht.put(TARGET,DEFTARGET);

		// The order value goes straight to FileComparator: "1" sorts by name, "2" newest first.
		obj=ht.get(ORDER);
		if (obj==null)
			ht.put(ORDER,DEFORDER);

		obj=ht.get(BORDER);
		if (obj==null)
			ht.put(BORDER,DEFBORDER);
		else if (getInt((String)obj)<=0){
			ht.remove(BORDER);
			ht.put(BORDER,DEFBORDER);
		}
		obj=ht.get(SPACE);
		if (obj==null)
			ht.put(SPACE,DEFSPACE);
		else if (getInt((String)obj)<=0){
			ht.remove(SPACE);
			ht.put(SPACE,DEFSPACE);
		}
		return true;
	}

    /**
     * Returns the text after the first occurrence of param up to the next '&':
     * "config=a.cfg&show=x.jpg" with "show=" gives "x.jpg"; a missing param gives "".
     */
    private String getFromQuery(String values,String param){
        String value="";
        if (values==null)
            return value;
        int index;
        if ((index=values.indexOf(param))<0)
            return value;
        value=values.substring(index+param.length());
        if ((index=value.indexOf("&"))<0) 
            return value;
        return value.substring(0,index);
    }
	/**
	 * -1 is the failure value, which readConfig's "<=0" checks treat as invalid.
	 */
	private int getInt(String str){
		try{return Integer.parseInt(str);}
		catch(Exception ex){return -1;}
	}
	private long getLong(String str){
		try{return Long.parseLong(str);}
		catch(Exception ex){return -1;}
	}
	private void dumpFile(String path,OutputStream os){
			 // Copies in 4096-byte chunks; any exception ends the copy silently, so the client may
			 // get a partial or empty image.
			 byte[] buf=new byte[4096];
			 int count=0;
			 BufferedInputStream reader=null;
			try{
				reader=new BufferedInputStream(new FileInputStream(lookupFile(path)));
				while ((count=reader.read(buf,0,buf.length))!=-1)
					os.write(buf,0,count);
			} catch(Exception ex){
			} finally{
				try{reader.close();}catch(Exception ex){}
			}
	}

    /**
     * Builds the page body as a table of col cells per row, each thumbnail being an img whose src
     * calls this servlet with "show=", wrapped in a link to the full image, with an optional
     * caption row under each image row.
     */
    private String showDirectory(Hashtable ht,String config,String servletUrl){
		int cnt=0; 
        int col=Integer.parseInt((String)ht.get(COL));
        StringBuffer sb=new StringBuffer("");
        // Captions appear only when "names" is exactly "1".
        boolean names=ht.get(NAMES).equals(DEFNAMES);
        //start output
        String dir=(String)ht.get(DIR);
        String border=(String)ht.get(BORDER);
        String width=(String)ht.get(WIDTH);
        String height=(String)ht.get(HEIGHT);
        String title=(String)ht.get(TITLE);
        String font=getFont(ht);
        String header=(String)ht.get(HEADER);
        String footer=(String)ht.get(FOOTER);
        String order=(String)ht.get(ORDER);
        String rel=(String)ht.get(REL);

        String p="";
        String cols="", cols1="";
        FileBean file;

        // Links repeat the config name only when it came from the URL, while img sources always
        // carry it.
        if (getInitParameter(CONFIG)==null)
            p=CONFIG+"="+config+"&";
		if (title.length()!=0){
            sb.append("<head>\n");
			sb.append("<title>");
			sb.append(title);
			sb.append("</title>\n");
			sb.append("</head>\n");
		}
        sb.append("<body bgcolor=\""+ht.get(BGCOLOR)+"\">\n");
        sb.append(font);
        sb.append(NEWLINE);
		if (header!=null)
			sb.append(readTextFile(header));
		if (title.length()!=0){
			sb.append("\n<br><center><h1>");
			sb.append(title);
			sb.append("</h1></center>");
		}
        sb.append("\n<br><table cellspacing=\"");
        sb.append(ht.get(SPACE));
        sb.append("\" width=\"100%\">\n");
        // The directory is scanned again on every page render; only the configuration is cached.
        Object array[] = getFileList(dir,order).toArray();
        for ( int i=0; i<array.length; ++i ) {
            file=(FileBean)array[i];
            
            // process name
            String alink = "<a href=\"" + servletUrl + "?"  + p + SHOW + "=" + URLEncoder.encode(file.getName()) + "\" target=\"" + ht.get(TARGET) + "\"";
            if (rel!=null)             	
            	alink += " rel=\"" + rel + "\"";
            alink += " title=\"Show image\">";           
            String imgTag = "<img src=\"" + servletUrl + "?" + CONFIG + "="+config+"&" + 
		           		  SHOW + "=" + URLEncoder.encode(file.getName()) + "\" width=\"" + width +
		           		   "\" height=\"" + height + "\" border=\"" + border + "\" alt=\"\">";
            cols +="<td nowrap align=\"center\">"+font+ alink + imgTag + "</a></font></td>";
			if (names) 
				cols1 +="<td nowrap align=\"center\">"+font+shortName(file.getName())+"</font></td>";
            // A row is emitted each time cnt reaches col: with 7 images and col 5, one full row is
            // written and cnt is left at 2.
            if (++cnt==col) {
                sb.append("<tr>");
                sb.append(cols);
                sb.append("</tr>\n");
                if (names){
                	sb.append("<tr>");
                	sb.append(cols1);
                	sb.append("</tr>\n");
                }
                cnt=0;
                cols="";
                cols1="";
            }
        }

		// fill empty columns in last row if required
        for (int i=cnt; i<col; i++){
            cols +="<td align=\"center\">" +font+"&nbsp;</font></td>";
            if (names)
                cols1 +="<td align=\"center\">"+font+"&nbsp;</font></td>";
        }
		// print last row
        sb.append("<tr>");
        sb.append(cols);
        sb.append("</tr>\n");
        if (names){
            sb.append("<tr>");
            sb.append(cols1);
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
        sb.append("<p><br>"+CPR+" "+VERSION+NEWLINE);
        if (footer!=null)
			sb.append(readTextFile(footer));
        // Closes the font tag opened right after the body tag.
        sb.append("\n</font></body>\n");
        return sb.toString();
    }
	private ArrayList getFileList(String dir,String order){
		File file;
        // File names are resolved as dir plus name, relying on the separator readConfig appended;
        // subdirectories, unreadable files and non-image extensions are skipped.
        String[] flst=lookupFile(dir).list();
        ArrayList alst=new ArrayList();
        for (int i=0; i<flst.length; i++) {
            try {
                file=lookupFile(dir+flst[i]);
                if (file.isDirectory())
                continue;
        		else if(!file.canRead())
                    continue;
                if (isImageFile(file.getName()))
                    alst.add(new FileBean(file));
            } catch (Exception ex) {
            }
        }
        // Sorting happens here, so both the HTML table and the forwarded view receive ordered
        // lists.
        Collections.sort(alst,new FileComparator(order));
		return alst;
	}
    private boolean isImageFile(String name){
    	// Names without a dot or ending in one are rejected; the extension check ignores case, so
    	// "PHOTO.JPG" passes.
    	int index=name.lastIndexOf(".");
    	if ((index<0)||(index==name.length()-1))
    		return false;
    	String suffix=name.substring(index+1);
    	if (suffix.equalsIgnoreCase("gif")||suffix.equalsIgnoreCase("jpg")||
            suffix.equalsIgnoreCase("bmp")||suffix.equalsIgnoreCase("tiff")||
            suffix.equalsIgnoreCase("jpeg")||suffix.equalsIgnoreCase("png"))
            return true;
    	return false;
    }

	/**
	 * Builds the opening font tag that every table cell repeats and closes.
	 */
	private String getFont(Hashtable ht){
		String size=(String)ht.get(SIZE);
		String face=(String)ht.get(FACE);
		String font="<font color=\""+ht.get(FGCOLOR)+"\"";
		if (size!=null)
			font+=" size=\""+size+"\"";
		if (face!=null)
			font+=" face=\""+face+"\"";
		font+=">";
		return font;
	}
    /**
     * Strips the extension for captions: "cat.jpg" becomes "cat", while ".hidden" (dot at index 0)
     * is kept whole.
     */
    private String shortName(String name){
    	int index=name.lastIndexOf(".");
    	if (index<=0)
    		return name;
    	return name.substring(0,index);
    }

    /**
     * Reverses form encoding: '+' becomes a space and %XX becomes the character with that hex
     * value, so "a%20b+c" decodes to "a b c".
     */
    private String decode(String in) {
		StringBuffer sb=new StringBuffer(0);
        int i = 0;
        char out;
		while (i<in.length()){
			out=in.charAt(i);
			if (out=='+'){
				sb.append(' ');
				i++;
				continue;
			}else if (out!='%'){
				sb.append(out);
				i++;
				continue;
			}
			out=0;
			// At most two hex digits are read, and reading stops at the end of the string.
			for (int k=0;k<2&&i+1<in.length();k++){
				out*=16;
				char c=in.charAt(++i);
				if ((c>='0')&&(c<='9')){
					out+=(c-'0');
				}else if (((c>='A')&&(c<='F'))||((c>='a')&&(c<='f'))){
					switch(c){
						case 'a': case 'A':out+=10;break;
						case 'b': case 'B':out+=11;break;
						case 'c': case 'C':out+=12;break;
						case 'd': case 'D':out+=13;break;
						case 'e': case 'E':out+=14;break;
						case 'f': case 'F':out+=15;break;
					}
				}else
					break;
			}
			sb.append(out);
			i++;
        }
		return sb.toString();
    }
	/**
	 * Returns the file's lines joined with NEWLINE; on any error it returns what was read so far,
	 * which is empty for a missing file.
	 */
	private String readTextFile(String in){
		BufferedReader reader=null;
		StringBuffer sb=new StringBuffer("");
		String line="";
		try{
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(in))));
			while ((line=reader.readLine())!=null){
				sb.append(line);
				sb.append(NEWLINE);
			}
			reader.close();
		}catch(Exception ex){}
		return sb.toString();
	}

    /**
     * Return a String that contains information about this Servlet.
     */
    public String getServletInfo(){
        return "A ImagesServlet servlet (c) Gallery Soft  mailto: info@gallery.example";
    }

    /**
     * Try both relative to server root and absolute.
     */
    private File lookupFile( String filePath ) {
        // Relative paths are resolved against the web application's real root directory.
        File f = new File( filePath );

        // Translate relative file paths to be relative
        // to the server root on which the servlet is running.
        if ( !f.isAbsolute() )
            f = new File( context.getRealPath( "/" ), filePath );
        return f;
    }

    /**
     * Whether a config file named in the URL stands inside the server root.
     */
    private boolean insideRoot( String filePath ) {
        try{
            // Canonical paths resolve ".." and links, so "../x.cfg" fails; the trailing separator
            // keeps a sibling such as "/webroot2" from matching "/webroot".
            String root=new File( context.getRealPath( "/" ) ).getCanonicalPath()+separator;
            return lookupFile( filePath ).getCanonicalPath().startsWith( root );
        }catch(Exception ex){return false;}
    }
}
