// Stands in for the browser: loads the first <applet> of an HTML page with its <param>s,
// hands them to the applet through an AppletStub and shows it in a Frame.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppletHost implements AppletStub
   {
   final Map<String, String> parameters = new HashMap<String, String>();
   final URL page;

   AppletHost(URL page)
      {
      this.page = page;
      }

   public static void main(String[] args) throws Exception
      {
      open(args[0]);
      }

   // Reads the page, creates and starts its applet in a shown Frame, and returns the applet.
   public static Applet open(String path) throws Exception
      {
      File file = new File(path);
      String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
      if (!tag.find())
         throw new IllegalArgumentException("no <applet> in " + path);
      Map<String, String> attributes = attributes(tag.group(1));
      AppletHost host = new AppletHost(file.getAbsoluteFile().toURI().toURL());
      Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
      while (param.find())
         {
         Map<String, String> p = attributes(param.group(1));
         host.parameters.put(p.get("name").toLowerCase(), p.get("value"));
         }
      String code = attributes.get("code").replaceFirst("\\.class$", "");
      final Applet applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
      applet.setStub(host);
      final Frame frame = new Frame(code);
      frame.setLayout(null);
      applet.setVisible(false); // shown once init() has run, as a browser does
      frame.add(applet);
      frame.addNotify(); // The applets create images in init(), which needs a peer.
      frame.setSize(Integer.parseInt(attributes.get("width")) + frame.getInsets().left + frame.getInsets().right,
                    Integer.parseInt(attributes.get("height")) + frame.getInsets().top + frame.getInsets().bottom);
      applet.setBounds(frame.getInsets().left, frame.getInsets().top,
                       Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
      frame.addWindowListener(new WindowAdapter()
         {
         public void windowClosing(WindowEvent e)
            {
            applet.stop();
            applet.destroy();
            System.exit(0);
            }
         });
      // On the event thread, so that no paint event runs before init() has finished.
      java.awt.EventQueue.invokeAndWait(new Runnable()
         {
         public void run()
            {
            applet.init();
            applet.start();
            applet.setVisible(true);
            frame.setVisible(true);
            }
         });
      return applet;
      }

   static Map<String, String> attributes(String text)
      {
      Map<String, String> map = new HashMap<String, String>();
      Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
      while (m.find())
         map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
      return map;
      }

   public boolean isActive()
      {
      return true;
      }

   public URL getDocumentBase()
      {
      return page;
      }

   public URL getCodeBase()
      {
      try
         {
         return new URL(page, ".");
         }
      catch (java.net.MalformedURLException e)
         {
         throw new IllegalStateException(e);
         }
      }

   public String getParameter(String name)
      {
      return parameters.get(name.toLowerCase());
      }

   public AppletContext getAppletContext()
      {
      return null;
      }

   public void appletResize(int width, int height)
      {
      }
   }
