import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class MiniConvexTest
   {
   static MiniConvex open(String page) throws Exception
      {
      return (MiniConvex)AppletHost.open("src/test/resources/" + page);
      }

   // Events and painting run on the event thread, as in the running applet.
   static void mouse(MiniConvex a, int id, int button, int x, int y) throws Exception
      {
      EventQueue.invokeAndWait(() -> dispatch(a, id, button, x, y));
      }

   static void dispatch(MiniConvex a, int id, int button, int x, int y)
      {
      MouseEvent e = new MouseEvent(a, id, 0, button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK,
                                    x, y, 1, false, button);
      if (id == MouseEvent.MOUSE_PRESSED)
         a.mousePressed(e);
      else if (id == MouseEvent.MOUSE_DRAGGED)
         a.mouseDragged(e);
      else
         a.mouseReleased(e);
      }

   static int pixel(MiniConvex a, int x, int y) throws Exception
      {
      EventQueue.invokeAndWait(() -> a.paint(a.getGraphics()));
      return ((BufferedImage)a.buffer).getRGB(x, y) & 0xFFFFFF;
      }

   @Test
   void parsesTheCubeAndPaintsItsPaletteFaceInFront() throws Exception
      {
      MiniConvex a = open("convex-cube.html");
      assertEquals(6, a.faceCount);
      assertEquals(8, a.vertexCount);
      assertEquals(-1.0, a.vertexX[0]); // "-C0" reads constant 0 negated
      assertEquals(1, a.frontFaceCount); // the side faces are edge-on and culled
      int rgb = pixel(a, 100, 100);
      // The +z face faces the viewer at the identity rotation, in a shade of its #FF0000.
      assertTrue(rgb >> 16 > 64 && (rgb & 0xFFFF) == 0, Integer.toHexString(rgb));
      }

   @Test
   void buttonTogglesWireframeWithBackFacesBehind() throws Exception
      {
      MiniConvex a = open("convex-cube.html");
      int solid = pixel(a, 100, 100);
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.buttonX + 1, a.buttonY + 1);
      mouse(a, MouseEvent.MOUSE_RELEASED, 1, a.buttonX + 1, a.buttonY + 1);
      assertTrue(a.wireframeMode);
      assertEquals(5, a.backFaceCount);
      assertNotEquals(solid, pixel(a, 100, 100)); // translucent over the background
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.buttonX + 1, a.buttonY + 1);
      assertFalse(a.wireframeMode);
      assertEquals(solid, pixel(a, 100, 100));
      }

   @Test
   void leftDragRotatesTheModel() throws Exception
      {
      MiniConvex a = open("convex-cube.html");
      assertEquals(1, a.frontFaceCount); // the side faces are edge-on
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, 100, 100);
      mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 140, 100);
      mouse(a, MouseEvent.MOUSE_RELEASED, 1, 140, 100);
      assertTrue(Math.abs(a.rotation[2]) > 0.1 && a.rotation[1] == 0.0 && a.rotation[3] == 0.0); // about the y axis
      assertEquals(2, a.frontFaceCount);
      }

   @Test
   void rightDragZoomsButNotBelowHalfAPixel() throws Exception
      {
      MiniConvex a = open("convex-cube.html");
      double zoom = a.zoom;
      mouse(a, MouseEvent.MOUSE_PRESSED, 3, 100, 100);
      mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, 150);
      assertEquals(zoom * Math.exp(0.25), a.zoom, 1e-9);
      zoom = a.zoom;
      mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, -100000);
      assertEquals(zoom, a.zoom); // refused: the model would shrink below half a pixel
      mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, -100100);
      assertTrue(a.zoom < zoom); // measured from the last position, not the refused one
      }

   @Test
   void knobMovesByTrackPressAndDragWithinItsStops() throws Exception
      {
      MiniConvex a = open("convex-cube.html");
      int knob = a.knobX;
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.sliderX + 1, a.knobTop + 1);
      assertEquals(knob - 1, a.knobX);
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.sliderEnd, a.knobTop + 1);
      assertEquals(knob, a.knobX);
      assertFalse(hasLabel(a));
      mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.knobX + 1, a.knobTop + 1);
      mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 0, a.knobTop + 1);
      assertEquals(a.knobMinX, a.knobX);
      assertTrue(hasLabel(a)); // "v3.0" at the left stop
      mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 1000, a.knobTop + 1);
      assertEquals(a.knobMaxX, a.knobX);
      assertEquals(1, a.frontFaceCount); // the knob never turns the model
      }

   static boolean hasLabel(MiniConvex a) throws Exception
      {
      for (int x = 0; x < 30; x++)
         for (int y = 185; y < 198; y++)
            if (pixel(a, x, y) == 0)
               return true;
      return false;
      }

   @Test
   void countsAWarpedFaceAsNonPlanar() throws Exception
      {
      assertEquals(0, open("convex-cube.html").nonPlanarCount);
      assertEquals(1, open("convex-warped.html").nonPlanarCount);
      }
   }
