/*
 * These tests drive the face view, which the F button turns on and off. The view groups the faces
 * into named types, and its four arrow triangles step through types and occurrences. In opaque
 * mode it draws only the selected face; in transparent mode it orders every outline around that
 * face. The helpers rebuild face planes with Newell's method and unpack the side codes themselves,
 * so the draw order and the cut pieces are checked against geometry rather than the viewer's own
 * routines. Every click is a press and a release, each dispatched on the event thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ViewerFaceViewTest
   {
   static void click(Viewer a, int x, int y) throws Exception
      {
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, x, y);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, x, y);
      }

   static void pressF(Viewer a) throws Exception
      {
      // The F button is hit one pixel inside the left border at faceButtonY.
      click(a, a.borderOffset + 1, a.faceButtonY + 1);
      }

   // Arrows 0/1 step the face type down/up, 2/3 the occurrence; pressed at the triangle's centre.
   static void arrow(Viewer a, int k) throws Exception
      {
      // arrowPolygons stores an x array and then a y array for each arrow, so arrow k uses entries
      // 2k and 2k+1. The mean of the three vertices is the centroid, which always lies inside the
      // triangle.
      int[] xs = a.arrowPolygons[2 * k], ys = a.arrowPolygons[2 * k + 1];
      click(a, (xs[0] + xs[1] + xs[2]) / 3, (ys[0] + ys[1] + ys[2]) / 3);
      }

   static int selected(Viewer a)
      {
      // Each type remembers its own occurrence, so the selected face depends on both selectedType
      // and that type's entry in selectedOccurrence.
      return a.faceTypeMap[a.selectedType][a.selectedOccurrence[a.selectedType]];
      }

   static Polygon onScreen(Viewer a, int face)
      {
      Polygon p = new Polygon();
      for (int point : a.faces[face])
         p.addPoint(a.screenCoords[0][point], a.screenCoords[1][point]);
      return p;
      }

   static int code(Viewer a, int plane, int face)
      {
      // Two-bit codes are packed sixteen to an int at index plane * faceCount + face. Entry 37
      // sits in int 37 >> 4 = 2 at bit shift (37 & 15) * 2 = 10.
      int entry = plane * a.faceCount + face;
      return a.sideBits[entry >> 4] >> ((entry & 15) << 1) & 3;
      }

   // Signed distances from the plane of face f (its winding's normal, not normalised) to the points.
   static double[] plane(Viewer a, int f)
      {
      int[] r = a.faces[f];
      double[] n = new double[4];
      for (int i = 0; i < r.length; i++)
         {
         int p = r[i], q = r[(i + 1) % r.length];
         n[0] += (a.pointY[p] - a.pointY[q]) * (a.pointZ[p] + a.pointZ[q]);
         n[1] += (a.pointZ[p] - a.pointZ[q]) * (a.pointX[p] + a.pointX[q]);
         n[2] += (a.pointX[p] - a.pointX[q]) * (a.pointY[p] + a.pointY[q]);
         }
      // Choosing d so that the first vertex gives zero puts the plane through the face.
      n[3] = -(n[0] * a.pointX[r[0]] + n[1] * a.pointY[r[0]] + n[2] * a.pointZ[r[0]]);
      return n;
      }

   static double distance(Viewer a, double[] n, int point)
      {
      return n[0] * a.pointX[point] + n[1] * a.pointY[point] + n[2] * a.pointZ[point] + n[3];
      }

   // The points a draw order entry strokes: a face outline, or the polylines of a piece.
   static Set<Integer> points(Viewer a, int entry)
      {
      // The low 28 bits of a draw entry give the id. Ids at or above firstFaceIndex name whole
      // faces in polygons, and lower ids name pieces in innerPolygons.
      int id = entry & 0xfffffff;
      Set<Integer> s = new HashSet<>();
      if (id >= a.firstFaceIndex)
         for (int point : a.polygons[id])
            s.add(point);
      else
         for (int[] line : a.innerPolygons[id])
            for (int point : line)
               s.add(point);
      return s;
      }

   @Test
   void fShowsTheCubesSquaresOneAtATimeAndFAgainLeaves() throws Exception
      {
      Viewer a = Drive.open("face-cube.html");
      pressF(a);
      assertTrue(a.faceView);
      assertEquals(1, a.faceTypeCount);
      assertEquals("square", a.faceTypeNames[0]);
      assertEquals(6, a.faceTypeMap[0].length);
      // Opaque face view draws a single entry, the selected face.
      assertEquals(1, a.drawCount);
      BufferedImage img = Drive.painted(a);
      int s = selected(a), background = a.backgroundColor.getRGB();
      Polygon shown = onScreen(a, s);
      for (int f = 0; f < 6; f++)
         {
         Polygon p = onScreen(a, f);
         // Samples the centre of each face's screen bounding box. Faces other than the selected
         // one must show background unless the selected face covers that point.
         int x = (int)p.getBounds2D().getCenterX(), y = (int)p.getBounds2D().getCenterY();
         if (f == s)
            assertNotEquals(background, img.getRGB(x, y));
         else if (!shown.contains(x, y))
            assertEquals(background, img.getRGB(x, y), "face " + f + " is not drawn");
         }
      pressF(a);
      assertFalse(a.faceView);
      }

   @Test
   void occurrenceArrowsStepThroughAllSixFacesAndStopAtTheEnds() throws Exception
      {
      Viewer a = Drive.open("face-cube.html");
      pressF(a);
      Set<Integer> seen = new HashSet<>();
      seen.add(selected(a));
      assertEquals(Color.gray, a.prevOccurrenceColor);
      for (int i = 1; i <= 6; i++)
         {
         arrow(a, 3);
         // Six steps up from occurrence 0 give 1, 2, 3, 4, 5 and then 5 again, so stepping stops
         // at the last square, and the next arrow turns gray there.
         assertEquals(Math.min(i, 5), a.selectedOccurrence[0]);
         seen.add(selected(a));
         }
      assertEquals(6, seen.size());
      assertEquals(Color.gray, a.nextOccurrenceColor);
      arrow(a, 1); // one type: the type arrows stay on it
      arrow(a, 0);
      assertEquals(0, a.selectedType);
      // Six steps down from 5 give 4, 3, 2, 1, 0 and then 0 again, so stepping stops at the first
      // square.
      for (int i = 4; i >= -1; i--)
         {
         arrow(a, 2);
         assertEquals(Math.max(i, 0), a.selectedOccurrence[0]);
         }
      }

   @Test
   void typeArrowsSwitchThePrismsTrianglesAndSquares() throws Exception
      {
      Viewer a = Drive.open("face-prism.html");
      pressF(a);
      assertEquals(2, a.faceTypeCount);
      Set<String> names = new HashSet<>();
      for (int i = 0; i < 3; i++)
         {
         // Three steps up on a page with two types all leave type 1 selected, so the type arrow
         // stops at the last type.
         arrow(a, 1);
         assertEquals(1, a.selectedType);
         }
      names.add(a.faceTypeNames[1]);
      int last = a.faceTypeMap[1].length - 1;
      // The two types split the prism's five faces, so neither has more than four and four steps
      // always reach its last occurrence.
      for (int i = 0; i < 4; i++)
         arrow(a, 3);
      assertEquals(last, a.selectedOccurrence[1]);
      arrow(a, 0);
      arrow(a, 0);
      assertEquals(0, a.selectedType);
      names.add(a.faceTypeNames[0]);
      assertEquals(Set.of("equilateral triangle", "square"), names);
      // The two types together hold all five faces with no overlap.
      assertEquals(5 - a.faceTypeMap[1].length, a.faceTypeMap[0].length);
      }

   // In transparent face view, every outline drawn before the selected face lies behind its
   // plane as seen from the eye, and every one drawn after it in front or in the plane.
   void assertLayered(String page) throws Exception
      {
      Viewer a = Drive.open(page);
      // The button one pixel inside the left border at buttonY switches transparent mode on before
      // the face view opens.
      click(a, a.borderOffset + 1, a.buttonY + 1);
      assertTrue(a.transparentMode);
      pressF(a);
      // a turn, so the check also holds away from the start view
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, 200, 220);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 230, 190);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, 230, 190);
      double[] q = a.quaternion;
      // The eye sits where the perspective divisor vanishes, on the rotated z axis.
      double e = 1.0 / ((a.knobX - a.knobBaseX) * a.depthScale * a.scale);
      double ex = 2 * (q[1] * q[3] - q[0] * q[2]) * e, ey = 2 * (q[2] * q[3] + q[0] * q[1]) * e,
         ez = (1 - 2 * (q[1] * q[1] + q[2] * q[2])) * e;
      int pieces = 0;
      // Every type and every occurrence is visited in turn, with the arrows stepped after each
      // pass, so each face is checked once as the selected one.
      for (int t = 0; t < a.faceTypeCount; t++, arrow(a, 1))
         for (int o = 0; o < a.faceTypeMap[t].length; o++, arrow(a, 3))
            {
            double[] n = plane(a, selected(a));
            double eye = n[0] * ex + n[1] * ey + n[2] * ez + n[3];
            assertTrue(a.selectedDrawIndex < a.drawCount);
            Set<Integer> drawn = new HashSet<>(); // every face is drawn whole or in pieces
            for (int i = 0; i < a.drawCount; i++)
               {
               int id = a.drawOrder[i] & 0xfffffff;
               // A piece maps back to its face through idFace, indexed from idOffset. A whole face
               // maps back by subtracting firstFaceIndex.
               drawn.add(id >= a.firstFaceIndex ? id - a.firstFaceIndex : a.idFace[id - a.idOffset]);
               if (id < a.firstFaceIndex)
                  pieces++;
               for (int point : points(a, a.drawOrder[i]))
                  {
                  // Multiplying by the sign of the eye's distance makes positive mean the eye's
                  // side. Entries drawn before the selected face must therefore sit behind its
                  // plane, and those drawn after it on the eye's side or in the plane.
                  double d = distance(a, n, point) * Math.signum(eye);
                  assertTrue(i < a.selectedDrawIndex ? d < 1e-9 : d > -1e-9, page + " entry " + i);
                  }
               }
            assertEquals(a.faceCount, drawn.size());
            }
      // At least one piece must appear, so the cutting path is exercised and not only whole faces.
      assertTrue(pieces > 0);
      }

   @Test
   void layeredOrderPutsTheSelectedFaceBetweenBackAndFrontOutlines() throws Exception
      {
      assertLayered("face-compound.html");
      assertLayered("face-gd.html");
      }

   @Test
   void sideCodesSortFacesAndCutTheStraddlingOnesIntoTwoSides() throws Exception
      {
      Viewer a = Drive.open("face-compound.html");
      pressF(a);
      for (int p = 0; p < a.planeCount; p++)
         {
         // Each plane is rebuilt from its representative face planeFace[p], with the same
         // orientation the side codes use.
         double[] n = plane(a, a.planeFace[p]);
         for (int f = 0; f < a.faceCount; f++)
            {
            // the plane's own faces are 0; the others by their vertices' sides
            int expected = 0;
            if (a.facePlane[f] != p)
               for (int point : a.faces[f])
                  expected |= distance(a, n, point) > 1e-9 ? 1 : distance(a, n, point) < -1e-9 ? 2 : 0;
            assertEquals(expected, code(a, p, f));
            }
         // Each straddling face has one piece on each side, whose polylines together have its
         // perimeter and end on the plane where they are cut.
         double[] perimeter = new double[a.faceCount];
         // planeElements[2p] holds the pieces on the positive side of plane p, and
         // planeElements[2p + 1] those on the negative side.
         for (int side = 0; side < 2; side++)
            for (int id : a.planeElements[2 * p + side])
               {
               int f = a.idFace[id - a.idOffset];
               assertEquals(3, code(a, p, f));
               assertTrue(id >= a.idOffset && id < a.firstFaceIndex);
               for (int[] line : a.innerPolygons[id])
                  for (int i = 0; i < line.length; i++)
                     {
                     double d = distance(a, n, line[i]);
                     assertTrue(side == 0 ? d > -1e-9 : d < 1e-9);
                     if (i > 0)
                        perimeter[f] += Math.hypot(Math.hypot(a.pointX[line[i]] - a.pointX[line[i - 1]],
                           a.pointY[line[i]] - a.pointY[line[i - 1]]), a.pointZ[line[i]] - a.pointZ[line[i - 1]]);
                     }
               }
         for (int f = 0; f < a.faceCount; f++)
            if (code(a, p, f) == 3)
               assertEquals(3 * Math.sqrt(8), perimeter[f], 1e-9);
         }
      for (int f = 0; f < a.faceCount; f++)
         assertSame(a.faces[f], a.polygons[a.firstFaceIndex + f]);
      }
   }
