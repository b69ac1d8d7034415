// Drives an applet as its user does: its events and painting run on the event thread, as in the running applet.
import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

final class Drive
   {
   @SuppressWarnings("unchecked")
   static <T extends Applet> T open(String page) throws Exception
      {
      return (T)AppletHost.open("src/test/resources/" + page);
      }

   static void onEdt(Runnable r) throws Exception
      {
      EventQueue.invokeAndWait(r);
      }

   // A press, drag or release of mouse button 1 or 3 at (x, y), dispatched on the event thread.
   static void mouse(Applet a, int id, int button, int x, int y) throws Exception
      {
      onEdt(() -> dispatch(a, id, button, x, y));
      }

   // The same on the calling thread, for several events in one turn of the event thread.
   static void dispatch(Applet a, int id, int button, int x, int y)
      {
      MouseEvent e = new MouseEvent(a, id, 0, button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK,
                                    x, y, 1, false, button);
      if (id == MouseEvent.MOUSE_PRESSED)
         ((MouseListener)a).mousePressed(e);
      else if (id == MouseEvent.MOUSE_DRAGGED)
         ((MouseMotionListener)a).mouseDragged(e);
      else
         ((MouseListener)a).mouseReleased(e);
      }

   // A copy taken on the event thread, so no repaint of an exposed window can overwrite it while it is read.
   static BufferedImage painted(Viewer a) throws Exception
      {
      BufferedImage copy = new BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_RGB);
      onEdt(() ->
         {
         a.paint(a.getGraphics());
         copy.getGraphics().drawImage(a.offscreenImage, 0, 0, null);
         });
      return copy;
      }
   }
