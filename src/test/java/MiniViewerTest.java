/*
 * These tests check MiniViewer's painted pixels against an independent ray cast, its cut pieces
 * and stroked edges, its translucent mode, the structure of its BSP tree and its interval overlap
 * helper. The helpers rebuild the geometry themselves from the viewer's arrays: the rotation from
 * quaternion, the screen mapping from centerOffsetX, centerOffsetY and scaleFactor, and plane
 * distances from faceNormals. Each assertion therefore compares the viewer's output with geometry
 * worked out apart from its drawing code. Pages are named without their mini- prefix and .html
 * suffix.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MiniViewerTest {
   static MiniViewer open(String page) throws Exception {
      return Drive.open("mini-" + page + ".html");
   }

   /**
    * Paints into a fresh image of the applet's size on the event thread, so the picture holds only
    * this paint's output and no window repaint can touch it.
    */
   static BufferedImage paint(MiniViewer m) throws Exception {
      BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
      Drive.onEdt(() -> m.paint(img.getGraphics()));
      return img;
   }

   // The input face nearest the viewer at screen point (x, y), found by casting a ray through
   // the faces of the page (orthographic view, as the pages set Perspective 0).
   static int frontFace(MiniViewer m, double x, double y) {
      // Builds the rotation matrix of the unit quaternion (w, x, y, z) in its standard form. The
      // quaternion (1, 0, 0, 0) gives the identity matrix.
      double[] q = m.quaternion;
      double w = q[0], rx = q[1], ry = q[2], rz = q[3];
      double[][] r = {
            {1 - 2 * (ry * ry + rz * rz), 2 * (rx * ry - w * rz), 2 * (rx * rz + w * ry)},
            {2 * (rx * ry + w * rz), 1 - 2 * (rx * rx + rz * rz), 2 * (ry * rz - w * rx)},
            {2 * (rx * rz - w * ry), 2 * (ry * rz + w * rx), 1 - 2 * (rx * rx + ry * ry)}};
      // Inverts the screen mapping by removing the centre offset and dividing by the scale. It
      // flips y because screen y grows downward, which leaves sx and sy as rotated model
      // coordinates.
      double sx = (x - m.centerOffsetX) / m.scaleFactor, sy = (m.centerOffsetY - y) / m.scaleFactor;
      int best = -1;
      double bestZ = -Double.MAX_VALUE;
      for (int f = 0; f < m.faceVertexCopy.length; f++) {
         int[] vs = m.faceVertexCopy[f];
         int n = vs.length;
         double[][] p = new double[n][3];
         for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++)
               p[i][k] = r[k][0] * m.pointX[vs[i]] + r[k][1] * m.pointY[vs[i]] + r[k][2] * m.pointZ[vs[i]];
         boolean inside = false;
         // An even-odd crossing test: inside flips for each edge that crosses the line y = sy to
         // the right of the point. A point inside a convex face crosses exactly one edge and ends
         // up inside.
         for (int i = 0, j = n - 1; i < n; j = i++)
            if ((p[i][1] > sy) != (p[j][1] > sy)
                  && sx < p[j][0] + (sy - p[j][1]) * (p[i][0] - p[j][0]) / (p[i][1] - p[j][1]))
               inside = !inside;
         if (!inside)
            continue;
         // The cross product of the first two edges from vertex a gives the face normal, and
         // solving n·(P - a) = 0 at (sx, sy) gives the depth of the face there.
         double[] a = p[0], b = p[1], c = p[2];
         double nx = (b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]);
         double ny = (b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]);
         double nz = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
         double z = a[2] - (nx * (sx - a[0]) + ny * (sy - a[1])) / nz;
         // The largest rotated z counts as nearest the viewer. If no face contains the point, best
         // stays -1.
         if (z > bestZ) {
            bestZ = z;
            best = f;
         }
      }
      return best;
   }

   /**
    * Colour of the first piece of the face's plane that is not hidden, taking the palette entry
    * picked by the piece's shade masked to 0–255. Returns -1 when every piece of the plane is
    * hidden, and keeps 24 bits so the result compares with getRGB masked the same way.
    */
   static int planeColour(MiniViewer m, int face) {
      for (int p : m.planePieces[m.facePlane[face]])
         if (!m.hiddenFlags[p])
            return m.faceColors[p][m.faceShade[p] & 255].getRGB() & 0xffffff;
      return -1;
   }

   @Test
   void compoundShowsTheFrontFaceFromTwoRotations() throws Exception {
      MiniViewer m = open("compound");
      int[][] pixels = {{230, 150}, {185, 235}, {160, 175}};
      for (int turn = 0; turn < 2; turn++) {
         if (turn == 1) // a left drag turns the view
            Drive.onEdt(() -> {
               Drive.dispatch(m, MouseEvent.MOUSE_PRESSED, 1, 200, 200);
               Drive.dispatch(m, MouseEvent.MOUSE_DRAGGED, 1, 260, 230);
               Drive.dispatch(m, MouseEvent.MOUSE_RELEASED, 1, 260, 230);
            });
         BufferedImage img = paint(m);
         for (int[] px : pixels) {
            // Adding 0.5 casts the ray through the pixel's centre instead of its corner.
            int f = frontFace(m, px[0] + 0.5, px[1] + 0.5);
            assertTrue(f >= 0, "a face covers the pixel");
            assertEquals(Integer.toHexString(planeColour(m, f)),
                  Integer.toHexString(img.getRGB(px[0], px[1]) & 0xffffff), "turn " + turn + " at " + px[0] + "," + px[1]);
         }
      }
      assertNotEquals(0.88, m.quaternion[0], 1e-3, "the drag rotated the view");
   }

   static boolean onSegment(MiniViewer m, int p, int a, int b) {
      double ax = m.pointX[b] - m.pointX[a], ay = m.pointY[b] - m.pointY[a], az = m.pointZ[b] - m.pointZ[a];
      double px = m.pointX[p] - m.pointX[a], py = m.pointY[p] - m.pointY[a], pz = m.pointZ[p] - m.pointZ[a];
      // t is the position of p projected onto a→b, 0 at a and 1 at b; the midpoint of the segment
      // gives t = 0.5 with zero offset. If a and b coincide, t is NaN, every comparison fails and
      // the method returns false.
      double t = (px * ax + py * ay + pz * az) / (ax * ax + ay * ay + az * az);
      double dx = px - t * ax, dy = py - t * ay, dz = pz - t * az;
      return t > -1e-9 && t < 1 + 1e-9 && dx * dx + dy * dy + dz * dz < 1e-18;
   }

   // true if the segment a-b lies along an edge of an input face of the given plane
   static boolean onFaceOutline(MiniViewer m, int group, int a, int b) {
      for (int f : m.faceIndices[group]) {
         int[] vs = m.faceVertexCopy[f];
         for (int i = 0; i < vs.length; i++) {
            int u = vs[i], w = vs[(i + 1) % vs.length];
            // Both ends must lie on the same edge u→w of one input face, so a segment that runs
            // across a face between two different edges does not count.
            if (onSegment(m, a, u, w) && onSegment(m, b, u, w))
               return true;
         }
      }
      return false;
   }

   // The compound's cuts cross its faces; the star faces of the small stellated dodecahedron
   // are cut only along their own edges, which stay stroked.
   @Test
   void splitPiecesStrokeTheirFaceOutlineButNotTheCut() throws Exception {
      for (String page : new String[] {"compound", "ssd"}) {
         MiniViewer m = open(page);
         int cutPieces = 0;
         for (int g = 0; g < m.faceCount; g++)
            for (int f : m.planePieces[g]) {
               int[] poly = m.faceData[f];
               // outline gathers the piece's edges that lie on its face's outline. stroked gathers
               // what the viewer strokes: the whole polygon when extraEdges is null, otherwise
               // only the listed polylines. The keys keep the order of a and b, so the polylines
               // must follow the piece's own winding.
               Set<String> outline = new HashSet<>(), stroked = new HashSet<>();
               for (int i = 0; i < poly.length; i++) {
                  int a = poly[i], b = poly[(i + 1) % poly.length];
                  if (onFaceOutline(m, g, a, b))
                     outline.add(a + "-" + b);
                  if (m.extraEdges[f] == null)
                     stroked.add(a + "-" + b);
               }
               if (m.extraEdges[f] != null) {
                  cutPieces++;
                  for (int[] line : m.extraEdges[f])
                     for (int i = 0; i + 1 < line.length; i++)
                        stroked.add(line[i] + "-" + line[i + 1]);
               }
               assertEquals(outline, stroked, page + ": piece " + f);
            }
         // Cut pieces must exist on the compound and on no other page, here the ssd page.
         assertTrue(cutPieces > 0 == page.equals("compound"), page + ": cut pieces " + cutPieces);
         // Cutting adds points beyond the input vertices on both pages.
         assertTrue(m.vertexCount > m.baseVertexCount, "cut points were added");
      }
   }

   @Test
   void buttonTogglesTheTranslucentMode() throws Exception {
      MiniViewer m = open("compound");
      int bx = m.buttonX + 2, by = m.buttonY + 2;
      int filled = paint(m).getRGB(bx, by);
      Drive.mouse(m, MouseEvent.MOUSE_PRESSED, 1, bx, by);
      assertTrue(m.wireframeMode);
      BufferedImage img = paint(m);
      assertNotEquals(filled, img.getRGB(bx, by), "the button is hollow");
      // In translucent mode the drawn faces and the back faces together account for every input
      // face.
      assertEquals(m.faceVertexCopy.length, m.drawnFaceCount + m.backFaceCount, "every face is drawn");
      assertTrue(m.backFaceCount > 0 && m.drawnFaceCount > 0);
      // The front edges take WireColor (green on this page).
      boolean wire = false;
      // Scans from y 40 downward for any pure green pixel and stops at the first one found.
      for (int y = 40; y < 400 && !wire; y++)
         for (int x = 0; x < 400 && !wire; x++)
            wire = (img.getRGB(x, y) & 0xffffff) == 0x00ff00;
      assertTrue(wire);
      Drive.mouse(m, MouseEvent.MOUSE_PRESSED, 1, bx, by);
      assertFalse(m.wireframeMode);
      assertEquals(filled, paint(m).getRGB(bx, by));
   }

   @Test
   void warpedFaceIsCounted() throws Exception {
      assertEquals(1, open("warped").nonPlanarCount);
      assertEquals(0, open("gd").nonPlanarCount);
   }

   /**
    * Each node row holds a piece on the splitting plane at 0, the behind child at 1, the front
    * child at 2 and pieces from index 3 on. A negative child ends the walk, and the pieces are
    * collected in preorder.
    */
   static void subtree(MiniViewer m, int node, List<Integer> pieces) {
      if (node >= 0) {
         for (int k = 3; k < m.bspTree[node].length; k++)
            pieces.add(m.bspTree[node][k]);
         subtree(m, m.bspTree[node][1], pieces);
         subtree(m, m.bspTree[node][2], pieces);
      }
   }

   // The rules the back-to-front walk rests on, on every solid of the tests.
   @Test
   void bspTreeKeepsEveryPieceOnceAndChildrenOnTheirSide() throws Exception {
      for (String page : new String[] {"compound", "gd", "lprism", "cube"}) {
         MiniViewer m = open(page);
         List<Integer> all = new ArrayList<>(), listed = new ArrayList<>();
         // The walk starts from node 0, the root.
         subtree(m, 0, all);
         for (int[] plane : m.planePieces)
            for (int f : plane)
               listed.add(f);
         for (int f = 0; f < m.faceData.length; f++) {
            // Each piece must appear exactly once in the tree and exactly once in planePieces, so
            // no piece is lost or drawn twice.
            assertEquals(1, Collections.frequency(all, f), page + ": piece " + f + " in one node");
            assertEquals(1, Collections.frequency(listed, f), page + ": piece " + f + " in one plane");
         }
         // The tolerance scales with maxRadius, so it stays relative to the size of the model.
         double eps = m.maxRadius * 1e-9;
         for (int[] node : m.bspTree) {
            // every piece below child 1 lies behind the node's plane, every one below child 2 in front
            double[] pl = m.faceNormals[m.facePlane[node[0]]];
            for (int side = 1; side <= 2; side++) {
               List<Integer> below = new ArrayList<>();
               subtree(m, node[side], below);
               for (int f : below)
                  for (int v : m.faceData[f]) {
                     // Each row of faceNormals is a plane (a, b, c, d), and a·x + b·y + c·z + d is
                     // the signed distance to it.
                     double d = pl[0] * m.pointX[v] + pl[1] * m.pointY[v] + pl[2] * m.pointZ[v] + pl[3];
                     assertTrue(side == 1 ? d < eps : d > -eps, page + ": piece " + f + " on the wrong side");
                  }
            }
         }
         for (int g = 0; g < m.faceCount; g++)
            for (int f : m.planePieces[g]) {
               // each piece turns counterclockwise about its sign times its plane's normal
               int[] p = m.faceData[f];
               // Newell's method. Its sums give a normal whose length is twice the polygon's area
               // and about which the polygon turns counterclockwise. The square (0,0), (1,0),
               // (1,1), (0,1) gives edge terms 0, 0, 2 and 0, so nz = 2.
               double nx = 0, ny = 0, nz = 0;
               for (int i = 0; i < p.length; i++) {
                  int a = p[i], b = p[(i + 1) % p.length];
                  nx += (m.pointY[a] - m.pointY[b]) * (m.pointZ[a] + m.pointZ[b]);
                  ny += (m.pointZ[a] - m.pointZ[b]) * (m.pointX[a] + m.pointX[b]);
                  nz += (m.pointX[a] - m.pointX[b]) * (m.pointY[a] + m.pointY[b]);
               }
               double[] n = m.faceNormals[g];
               // faceSign of +1 or -1 says whether the piece winds with or against its plane's
               // normal.
               assertTrue((nx * n[0] + ny * n[1] + nz * n[2]) * m.faceSign[f] > 0, page + ": piece " + f + " winding");
            }
      }
   }

   // the overlap of two sets of intervals, where one interval lies inside another of either set
   @Test
   void intervalOverlapSumsTheSharedLength() {
      // The arrays hold start and end pairs, and the counts passed are their lengths. In the
      // second case [2,3] and [4,5] lie inside [0,6], and [7,9] lies inside [8,12] in part,
      // sharing [8,9]. That gives 1 + 1 + 1 = 3.
      assertEquals(1.0, MiniViewer.intervalOverlap(new double[] {0, 10}, new double[] {2, 3}, 2, 2));
      assertEquals(3.0, MiniViewer.intervalOverlap(new double[] {2, 3, 4, 5, 8, 12}, new double[] {0, 6, 7, 9}, 6, 4));
   }
}
