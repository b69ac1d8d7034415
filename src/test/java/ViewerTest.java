import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class ViewerTest
   {
   static void drag(Viewer a, int button, int x0, int y0, int x1, int y1) throws Exception
      {
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, button, x0, y0);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, button, x1, y1);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, button, x1, y1);
      }

   static void turnTo(Viewer a, double w, double x, double y, double z) throws Exception
      {
      Drive.onEdt(() ->
         {
         a.quaternion[0] = w;
         a.quaternion[1] = x;
         a.quaternion[2] = y;
         a.quaternion[3] = z;
         a.prevMouseX = a.mouseX;
         a.prevMouseY = a.mouseY;
         a.rotate();
         });
      }

   static boolean inRamp(Color[] ramp, int rgb)
      {
      for (Color c : ramp)
         if ((c.getRGB() & 0xFFFFFF) == (rgb & 0xFFFFFF))
            return true;
      return false;
      }

   // The screen point a fraction t of the way from point p to point q (or to the mean of q and r).
   static int[] between(Viewer a, int p, int q, int r, double t)
      {
      int[][] s = a.screenCoords;
      double x = (s[0][q] + s[0][r]) * 0.5, y = (s[1][q] + s[1][r]) * 0.5;
      return new int[] {(int)Math.round(s[0][p] + t * (x - s[0][p])), (int)Math.round(s[1][p] + t * (y - s[1][p]))};
      }

   // Compound of two tetrahedra, seen down (1,1,1) and down (-1,-1,-1): near the apex that points at the
   // viewer its own tetrahedron's faces are in front; near the tips of the star it is the other one's face
   // that faces the viewer, lying behind that apex.
   @Test
   void frontFaceWinsFromTwoRotations() throws Exception
      {
      Viewer a = Drive.open("viewer-compound.html");
      double h = Math.acos(1 / Math.sqrt(3)) / 2, r = Math.sqrt(0.5);
      int[][] cases = { // apex, two vertices of a face at the apex, that face, a tip, the face behind the apex
            {6, 3, 4, 1, 2, 4}, {0, 5, 7, 7, 1, 0}};
      for (int k = 0; k < 2; k++)
         {
         double angle = h + k * Math.PI / 2;
         turnTo(a, Math.cos(angle), Math.sin(angle) * r, -Math.sin(angle) * r, 0);
         int[] c = cases[k];
         int[] near = between(a, c[0], c[1], c[2], 0.3), tip = between(a, c[0], c[4], c[4], 0.85);
         BufferedImage image = Drive.painted(a);
         assertTrue(inRamp(a.faceColors[c[3]], image.getRGB(near[0], near[1])), "apex face, turn " + k);
         assertTrue(inRamp(a.faceColors[c[5]], image.getRGB(tip[0], tip[1])), "face behind, turn " + k);
         }
      }

   @Test
   void transparentButtonTogglesTranslucentFaces() throws Exception
      {
      Viewer a = Drive.open("viewer-cube.html");
      turnTo(a, 0.88, 0.28, 0.36, 0.1);
      int cx = a.width / 2, cy = a.height / 2;
      int opaque = Drive.painted(a).getRGB(cx, cy);
      drag(a, 1, a.borderOffset + 1, a.buttonY + 1, a.borderOffset + 1, a.buttonY + 1);
      assertTrue(a.transparentMode);
      // Three faces turn to the viewer and three away; all six are drawn, back ones first.
      assertEquals(3, a.drawCount);
      assertEquals(3, a.backCount);
      int clear = Drive.painted(a).getRGB(cx, cy);
      assertNotEquals(opaque, clear);
      assertNotEquals(a.backgroundColor.getRGB(), clear);
      drag(a, 1, a.borderOffset + 1, a.buttonY + 1, a.borderOffset + 1, a.buttonY + 1);
      assertFalse(a.transparentMode);
      assertEquals(opaque, Drive.painted(a).getRGB(cx, cy));
      }

   static boolean blackInWarningStrip(Viewer a) throws Exception
      {
      BufferedImage image = Drive.painted(a);
      for (int y = (a.height * 63 >> 6) - a.width / 40; y < a.height * 63 >> 6; y++)
         for (int x = 0; x < a.width / 2; x++)
            if ((image.getRGB(x, y) & 0xFFFFFF) == 0)
               return true;
      return false;
      }

   @Test
   void warpedFaceIsCountedAndWarned() throws Exception
      {
      Viewer warped = Drive.open("viewer-warped.html");
      assertEquals(1, warped.nonPlanarFaceCount);
      assertTrue(blackInWarningStrip(warped));
      Viewer cube = Drive.open("viewer-cube.html");
      assertEquals(0, cube.nonPlanarFaceCount);
      assertFalse(blackInWarningStrip(cube));
      }

   @Test
   void dragsTurnZoomAndSetPerspective() throws Exception
      {
      Viewer a = Drive.open("viewer-cube.html");
      double[] before = a.quaternion.clone();
      drag(a, 1, 200, 200, 240, 220);
      assertFalse(java.util.Arrays.equals(before, a.quaternion));
      double scale = a.scale;
      drag(a, 3, 200, 200, 200, 150);
      assertEquals(scale * Math.exp(-50 * a.zoomSensitivity), a.scale, 1e-9 * scale);
      // A press on the track left of the knob steps it one pixel; dragging the knob stops at the end.
      int knob = a.knobX;
      drag(a, 1, a.sliderX + 2, a.sliderTop + 2, a.sliderX + 2, a.sliderTop + 2);
      assertEquals(knob - 1, a.knobX);
      drag(a, 1, a.knobX + 2, a.knobTop + 2, a.width, a.knobTop + 2);
      assertEquals(a.knobMaxX, a.knobX);
      }

   static double plane(Viewer a, double[] n, int point)
      {
      return n[0] * a.pointX[point] + n[1] * a.pointY[point] + n[2] * a.pointZ[point] + n[3];
      }

   // Every cell sits in its node's plane, and every cell below a node lies behind (first child) or in front
   // (second child) of that node's plane, as oriented by its representative face. Each cell is in the tree once.
   static void checkSubtree(Viewer a, int node, double[][] bounds, int[] seen)
      {
      int[] entry = a.bspNodes[node];
      for (int k = 3; k < entry.length; k++)
         {
         int cell = entry[k];
         seen[cell]++;
         int face = -1;
         for (int f = 0; f < a.faceCount; f++)
            for (int c : a.faceCells[f])
               if (c == cell)
                  face = f;
         assertEquals(entry[0], a.facePlane[face]);
         for (int point : a.polygons[cell])
            for (double[] b : bounds)
               assertTrue(b[4] * plane(a, b, point) <= a.tolerance, "cell " + cell + " on the wrong side");
         }
      double[] n = a.normals[a.faceGroup[a.planeFace[entry[0]]]];
      for (int side = 1; side <= 2; side++)
         if (entry[side] >= 0)
            {
            double[][] deeper = java.util.Arrays.copyOf(bounds, bounds.length + 1);
            deeper[bounds.length] = new double[] {n[0], n[1], n[2], n[3], side == 1 ? 1 : -1};
            checkSubtree(a, entry[side], deeper, seen);
            }
      }

   @Test
   void bspTreeSeparatesCellsByPlane() throws Exception
      {
      for (String page : new String[] {"viewer-cube.html", "viewer-lprism.html", "viewer-compound.html",
                                       "viewer-greatdodeca.html"})
         {
         Viewer a = Drive.open(page);
         int[] seen = new int[a.firstFaceIndex];
         checkSubtree(a, 0, new double[0][], seen);
         for (int s : seen)
            assertEquals(1, s, page);
         // Face outlines follow the cells: rotate's id base and paint's first face index agree.
         assertEquals(a.firstFaceIndex, a.polygonCount - a.faceCount);
         for (int f = 0; f < a.faceCount; f++)
            assertArrayEquals(a.faces[f], a.polygons[a.firstFaceIndex + f]);
         }
      }

   static double area(Viewer a, int[] ring)
      {
      double x = 0, y = 0, z = 0;
      for (int i = 0; i < ring.length; i++)
         {
         int p = ring[i], q = ring[(i + 1) % ring.length];
         x += (a.pointY[p] - a.pointY[q]) * (a.pointZ[p] + a.pointZ[q]);
         y += (a.pointZ[p] - a.pointZ[q]) * (a.pointX[p] + a.pointX[q]);
         z += (a.pointX[p] - a.pointX[q]) * (a.pointY[p] + a.pointY[q]);
         }
      return Math.sqrt(x * x + y * y + z * z) / 2;
      }

   static double length(Viewer a, int[] line, boolean closed)
      {
      double sum = 0;
      for (int i = closed ? 0 : 1; i < line.length; i++)
         {
         int p = line[i], q = line[(i + line.length - 1) % line.length];
         sum += Math.sqrt(Math.pow(a.pointX[p] - a.pointX[q], 2) + Math.pow(a.pointY[p] - a.pointY[q], 2)
                          + Math.pow(a.pointZ[p] - a.pointZ[q], 2));
         }
      return sum;
      }

   // True when point m lies on the segment from p to q.
   static boolean along(Viewer a, int p, int m, int q)
      {
      return length(a, new int[] {p, m}, false) + length(a, new int[] {m, q}, false) - length(a, new int[] {p, q}, false) <= 1e-9;
      }

   // True when the segment from m to x overlaps the segment from p to q.
   static boolean runsAlong(Viewer a, int p, int q, int m, int x)
      {
      return along(a, p, x, q) || along(a, m, p, x) || along(a, m, q, x);
      }

   // The cells of a face tile it, their stroked sides add up to its perimeter (no cut is stroked), and no side
   // of a cell ends inside a side of another that it runs along (no T-junction to crack).
   @Test
   void cellsTileFacesStrokeOnlyEdgesAndShareCutPoints() throws Exception
      {
      for (String page : new String[] {"viewer-lprism.html", "viewer-compound.html", "viewer-greatdodeca.html"})
         {
         Viewer a = Drive.open(page);
         for (int f = 0; f < a.faceCount; f++)
            {
            double cellArea = 0, stroked = 0;
            for (int c : a.faceCells[f])
               {
               cellArea += area(a, a.polygons[c]);
               if (a.innerPolygons[c] == null)
                  stroked += length(a, a.polygons[c], true);
               else
                  for (int[] line : a.innerPolygons[c])
                     stroked += length(a, line, false);
               }
            double faceArea = area(a, a.faces[f]);
            assertEquals(faceArea, cellArea, 1e-9 * faceArea, page + " face " + f);
            assertEquals(length(a, a.faces[f], true), stroked, 1e-9 * faceArea, page + " face " + f);
            }
         for (int c = 0; c < a.firstFaceIndex; c++)
            for (int d = 0; d < a.firstFaceIndex; d++)
               {
               int[] ring = a.polygons[c], other = a.polygons[d];
               for (int i = 0; i < ring.length; i++)
                  for (int j = 0; j < other.length; j++)
                     {
                     int p = ring[i], q = ring[(i + 1) % ring.length], m = other[j];
                     assertFalse(m != p && m != q && along(a, p, m, q) && (runsAlong(a, p, q, m, other[(j + 1) % other.length])
                                 || runsAlong(a, p, q, m, other[(j + other.length - 1) % other.length])),
                                 page + ": cell " + d + " ends inside a side of cell " + c);
                     }
               }
         }
      }
   }
