/*
 * Each test opens a page through Drive, which builds the applet and runs init() on the event
 * thread, then checks parsed counts, painted pixels and the state that presses and drags leave
 * behind. The pixel helper repaints on the event thread before it samples the applet's buffer, so
 * each reading reflects the state the test has just changed. Every test opens its own applet, so
 * no mode, rotation, zoom or knob position carries over from one test to the next.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class MiniConvexTest
   {
   /**
    * Repaints through the applet's own Graphics on the event thread, then reads the buffer the
    * paint draws into, keeping only the low 24 bits so alpha never spoils an RGB comparison.
    */
   static int pixel(MiniConvex a, int x, int y) throws Exception
      {
      Drive.onEdt(() -> a.paint(a.getGraphics()));
      return ((BufferedImage)a.buffer).getRGB(x, y) & 0xFFFFFF;
      }

   @Test
   void parsesTheCubeAndPaintsItsPaletteFaceInFront() throws Exception
      {
      MiniConvex a = Drive.open("convex-cube.html");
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
      MiniConvex a = Drive.open("convex-cube.html");
      int solid = pixel(a, 100, 100);
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.buttonX + 1, a.buttonY + 1);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, a.buttonX + 1, a.buttonY + 1);
      assertTrue(a.wireframeMode);
      assertEquals(5, a.backFaceCount);
      assertNotEquals(solid, pixel(a, 100, 100)); // translucent over the background
      // The press and release at the start of the test left the mode on, and this single press
      // turns it off, so the toggle fires on the press and the release changes nothing.
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.buttonX + 1, a.buttonY + 1);
      assertFalse(a.wireframeMode);
      assertEquals(solid, pixel(a, 100, 100));
      }

   @Test
   void leftDragRotatesTheModel() throws Exception
      {
      MiniConvex a = Drive.open("convex-cube.html");
      assertEquals(1, a.frontFaceCount); // the side faces are edge-on
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, 100, 100);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 140, 100);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, 140, 100);
      // A purely horizontal drag of 40 pixels changes only element 2, while elements 1 and 3 stay
      // exactly 0.0.
      assertTrue(Math.abs(a.rotation[2]) > 0.1 && a.rotation[1] == 0.0 && a.rotation[3] == 0.0); // about the y axis
      // After the turn, one side face leaves its edge-on position and joins the front face, so two
      // faces face the viewer.
      assertEquals(2, a.frontFaceCount);
      }

   @Test
   void rightDragZoomsButNotBelowHalfAPixel() throws Exception
      {
      MiniConvex a = Drive.open("convex-cube.html");
      double zoom = a.zoom;
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 3, 100, 100);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, 150);
      // Dragging from y 100 to 150 multiplies the zoom by exactly exp(0.25), about 1.284.
      assertEquals(zoom * Math.exp(0.25), a.zoom, 1e-9);
      zoom = a.zoom;
      // An upward drag of about 100,000 pixels would shrink the model far below half a pixel, so
      // the zoom keeps its old value.
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, -100000);
      assertEquals(zoom, a.zoom); // refused: the model would shrink below half a pixel
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 3, 100, -100100);
      assertTrue(a.zoom < zoom); // measured from the last position, not the refused one
      }

   @Test
   void knobMovesByTrackPressAndDragWithinItsStops() throws Exception
      {
      MiniConvex a = Drive.open("convex-cube.html");
      int knob = a.knobX;
      // A press on the track one pixel inside its left end moves the knob one pixel left, and a
      // press at the track's right end moves it one pixel back, so a track press steps by one
      // pixel toward the pressed side.
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.sliderX + 1, a.knobTop + 1);
      assertEquals(knob - 1, a.knobX);
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.sliderEnd, a.knobTop + 1);
      assertEquals(knob, a.knobX);
      assertFalse(hasLabel(a));
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.knobX + 1, a.knobTop + 1);
      // Dragging far past either end pins the knob at knobMinX or knobMaxX, so a drag never
      // carries it beyond its stops.
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 0, a.knobTop + 1);
      assertEquals(a.knobMinX, a.knobX);
      assertTrue(hasLabel(a)); // "v3.0" at the left stop
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 1000, a.knobTop + 1);
      assertEquals(a.knobMaxX, a.knobX);
      assertEquals(1, a.frontFaceCount); // the knob never turns the model
      }

   static boolean hasLabel(MiniConvex a) throws Exception
      {
      // Scans the 30 by 13 pixel box at x 0 to 29 and y 185 to 197 for any pure black pixel, which
      // here marks the label. Each sample repaints first, so a full miss costs 390 paints.
      for (int x = 0; x < 30; x++)
         for (int y = 185; y < 198; y++)
            if (pixel(a, x, y) == 0)
               return true;
      return false;
      }

   @Test
   void countsAWarpedFaceAsNonPlanar() throws Exception
      {
      // The cube's faces are all planar, while the warped page has exactly one face whose vertices
      // leave its plane.
      assertEquals(0, Drive.<MiniConvex>open("convex-cube.html").nonPlanarCount);
      assertEquals(1, Drive.<MiniConvex>open("convex-warped.html").nonPlanarCount);
      }
   }
