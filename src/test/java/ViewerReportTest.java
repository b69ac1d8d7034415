/*
 * A paint helper reads the report by swapping the applet's offscreen Graphics for a DebugGraphics
 * subclass that records every drawString during one paint. The original Graphics is put back
 * inside the same event-thread task. The tests find values by their position after the
 * "Canonical:" label and match the printed strings exactly. Figures that print rounded are checked
 * against the applet's fields instead. Pages are named without their report- prefix and .html
 * suffix.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import org.junit.jupiter.api.Test;

// The M button's report: each test presses M on a page, paints the report and reads the printed
// lines (and a few fields where a printed figure is rounded).
class ViewerReportTest
   {
   static Viewer open(String page) throws Exception
      {
      return Drive.open("report-" + page + ".html");
      }

   static void pressM(Viewer a) throws Exception
      {
      // The M button is hit one pixel inside its corner at reportButtonX and buttonY.
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, a.reportButtonX + 1, a.buttonY + 1);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, a.reportButtonX + 1, a.buttonY + 1);
      }

   // Paints once and returns every string drawn, in order.
   static List<String> paint(Viewer a) throws Exception
      {
      List<String> lines = new ArrayList<String>();
      // The original Graphics is kept so it can be restored. The swap, the paint and the restore
      // all run in one event-thread task, so no other paint ever draws through the recorder.
      Graphics g = a.offscreenGraphics;
      Drive.onEdt(() ->
         {
         // The subclass wraps the real Graphics, so each string is recorded and still drawn into
         // the buffer.
         a.offscreenGraphics = new DebugGraphics(g)
            {
            @Override
            public void drawString(String s, int x, int y)
               {
               lines.add(s);
               super.drawString(s, x, y);
               }
            };
         a.paint(a.getGraphics());
         a.offscreenGraphics = g;
         });
      return lines;
      }

   // The report of a page; the eleven values printed beside the labels follow "Canonical:".
   static List<String> report(Viewer a) throws Exception
      {
      pressM(a);
      assertTrue(a.reportMode);
      return paint(a);
      }

   static List<String> values(List<String> lines)
      {
      int i = lines.indexOf("Canonical:");
      // The eleven entries after "Canonical:" hold the values in a fixed order: index 7
      // orientable, 8 components, 9 self-dual and 10 the edge sphere, with 1 to 6 the symmetry
      // figures.
      return lines.subList(i + 1, i + 12);
      }

   @Test
   void cubeCountsAndTopology() throws Exception
      {
      List<String> lines = report(open("cube"));
      assertTrue(lines.contains("Faces: 6  Edges: 12  Vertices: 8"));
      List<String> v = values(lines);
      assertEquals("2", v.get(0));
      assertEquals("yes", v.get(7)); // orientable
      assertEquals("1", v.get(8)); // components
      assertEquals("no", v.get(9)); // self-dual
      }

   @Test
   void cubeSymmetry() throws Exception
      {
      List<String> v = values(report(open("cube")));
      assertEquals(List.of("24", "24", "13 (3[4] + 4[3] + 6[2])", "9", "yes", "Full Octahedral (Oh)"), v.subList(1, 7));
      }

   @Test
   void cubeSpheresAndCanonical() throws Exception
      {
      Viewer a = open("cube");
      List<String> lines = report(a);
      assertEquals("yes (sphere radius " + a.edgeRadius + ")", values(lines).get(10));
      // A cube with edge 2 centred at the origin has its edge midpoints at distance √2, its
      // vertices at √3 and its face centres at 1.
      assertEquals(Math.sqrt(2), a.edgeRadius, 1e-12);
      assertEquals(Math.sqrt(3), a.vertexSphereRadius, 1e-12);
      assertEquals(1.0, a.faceSphereRadius, 1e-12);
      int i = lines.indexOf("Sphere Touching All Vertices:");
      assertEquals(List.of("Center: (0.0, 0.0, 0.0)", "Radius: " + a.vertexSphereRadius, "Sphere Tangent to (and below) All Face Planes:",
                           "Center: (0.0, 0.0, 0.0)", "Radius: 1.0", "Sphere Tangent to All Edges:", "Center: (0.0, 0.0, 0.0)",
                           "Radius: " + a.edgeRadius), lines.subList(i + 1, i + 9));
      }

   @Test
   void cubeVolumeCentreAndMoments() throws Exception
      {
      Viewer a = open("cube");
      List<String> lines = report(a);
      // An edge of 2 gives a volume of 2³ = 8.
      assertTrue(lines.contains("Volume = 8.0 (1 interior chamber)"));
      assertEquals("(0.0, 0.0, 0.0)", lines.get(lines.indexOf("Center of Mass:") + 1));
      for (double[] row : a.inertiaMatrix)
         assertEquals(16.0 / 3.0, row[3], 1e-12);
      // Exactly three printed principal moments start with 5.333333.
      assertEquals(3, lines.stream().filter(s -> s.startsWith("MOMENT: 5.333333")).count());
      }

   @Test
   void cubeClassesAndFaceTypes() throws Exception
      {
      List<String> lines = report(open("cube"));
      String text = String.join("\n", lines);
      // Each list holds one class: 12 dihedral angles of 90°, 12 edges of length 2, 24 face angles
      // of 90° and 6 squares. They appear in this order, directly before the centre of mass.
      assertTrue(text.contains("Edge Dihedral Angles:\n(12)\nD1 = 90.0 degrees\nEdge Lengths:\n(12)\nE1 = 2.0\n"
                               + "Face Vertex Angles:\n(24)\nA1 = 90.0 degrees\nFace Types:\n(6)\nF1 = square\n"
                               + "sides: { E1 E1 E1 E1 } angles: { A1 A1 A1 A1 }\nCenter of Mass:"), text);
      }

   @Test
   void tetrahedronIsTdAndSelfDual() throws Exception
      {
      Viewer a = open("tetra");
      List<String> lines = report(a);
      assertEquals(List.of("2", "12", "12", "7 (4[3] + 3[2])", "6", "no", "Full Tetrahedral (Td)", "yes", "1", "yes"),
                   values(lines).subList(0, 10));
      // Irrational figures are not snapped to a nearby fraction.
      assertEquals(1, a.dihedralTotal);
      // The dihedral is held as exactly acos(1/3), about 70.5288°, within 1e-12, and the edge as
      // exactly √8.
      assertEquals(Math.toDegrees(Math.acos(1.0 / 3.0)), a.dihedralAngles[0], 1e-12);
      assertEquals(Math.sqrt(8.0), a.edgeLengths[0], 1e-12);
      assertTrue(lines.contains("F1 = equilateral triangle"));
      }

   // Rules the report rests on: components and Euler characteristic of a compound, faces wound
   // against their neighbours, a one-sided surface, and a surface with a hole.
   @Test
   void topologyClassification() throws Exception
      {
      List<String> v = values(report(open("compound")));
      assertEquals("4", v.get(0));
      assertEquals("2", v.get(8));
      assertTrue(report(open("compound")).contains("Volume = 5.333333333333333 (2 interior chambers)"));
      v = values(report(open("reversed")));
      assertEquals("yes but 1 face is reversed", v.get(7));
      assertEquals("Full Octahedral (Oh)", v.get(6));
      v = values(report(open("thh")));
      assertEquals("1", v.get(0));
      assertEquals("no", v.get(7));
      assertEquals("Full Tetrahedral (Td)", v.get(6));
      Viewer open = open("open");
      v = values(report(open));
      assertEquals("(not a closed 2-manifold)", v.get(0));
      assertEquals("yes", v.get(7));
      assertEquals("4-fold Pyramidal (C4v)", v.get(6));
      // A surface that is not closed encloses no interior chamber.
      assertEquals(0, open.interiorChamberCount);
      }

   @Test
   void reportScrollsAndMReturnsToTheSolid() throws Exception
      {
      Viewer a = open("cube");
      report(a);
      assertTrue(a.measured);
      // A report taller than the window gives a scroll range with minScroll below maxScroll.
      assertTrue(a.minScroll < a.maxScroll, "the report is longer than the window");
      Drive.mouse(a, MouseEvent.MOUSE_PRESSED, 1, 200, 250);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 200, 200);
      // The report opens scrolled to maxScroll, and a 50 pixel upward drag lowers scrollY by
      // exactly 50.
      assertEquals(a.maxScroll - 50, a.scrollY);
      Drive.mouse(a, MouseEvent.MOUSE_DRAGGED, 1, 200, -5000);
      // A drag far past the end stops at minScroll.
      assertEquals(a.minScroll, a.scrollY);
      Drive.mouse(a, MouseEvent.MOUSE_RELEASED, 1, 200, -5000);
      List<String> lines = paint(a);
      assertTrue(lines.contains("Principal Moments and Axes of Inertia:"));
      pressM(a);
      assertFalse(a.reportMode);
      // A second press of M leaves report mode, and the cube's count line is no longer drawn.
      assertFalse(paint(a).contains("Faces: 6  Edges: 12  Vertices: 8"));
      }
   }
