/*
 * Turns a polyhedron given in applet parameters into a rotatable model with a measurement report.
 * init parses colours, vertices and faces, finds each face's plane and shade points, and splits
 * the faces into cells along a BSP tree of the distinct face planes. rotate turns the stored
 * quaternion by the latest mouse motion, projects the shade points and the needed points, and
 * fills drawOrder, which paint walks to draw cells, translucent faces or face-view layers into an
 * off-screen image. The mouse handlers change the slider, buttons, zoom, scroll or selection, then
 * call rotate and repaint. buildMesh runs once, before the report or face view first needs it, and
 * swaps pointX, pointY, pointZ, normals and faces for centred, turned-back copies while
 * findSymmetryElements, optimizeBounds and the classifiers read them. needCull, called from rotate
 * in face view, relies on buildMesh's face types and grows the point and polygon tables.
 */
import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Applet that renders a rotatable 3D model and an info pane beside it.
 **/
@SuppressWarnings("serial")
public final class Viewer extends Applet implements MouseListener,
    MouseMotionListener
{
  /**
   * Size of the applet, read in init; the slider, buttons, fonts and face-view boxes are all laid
   * out from these two values there.
   */
  int width;
  int height;
  /**
   * Center of the rotation area, in screen pixels.
   **/
  int centerX;
  int centerY;
  /**
   * Number of points held in pointX, pointY and pointZ: the vertexCount input vertices first, then
   * the cut points findOrAddVertex adds while init builds the BSP, then the crossing points
   * needCull appends.
   */
  int pointCount;
  /**
   * Number of entries used in the shade-point arrays; init adds three per face, so face f owns
   * entries 3f, 3f + 1 and 3f + 2.
   */
  int shadePointCount;
  /**
   * Number of points projected in transparent mode.
   **/
  int vertexCount;
  int vertexLimit;
  /**
   * In init, first the number of BSP cells while the tree is built (splitPolygon appends pieces at
   * this index), then cells plus face outlines; needCull adds one id per side piece it makes.
   */
  int polygonCount;
  /**
   * Number of distinct edges found by buildMesh; the rows of edges are allocated with room for one
   * edge per corner.
   */
  int edgeCount;
  /**
   * Largest vertex count of any input face; it sizes per-face scratch arrays in the symmetry
   * search and in needCull.
   */
  int maxFaceSize;
  /**
   * Number of distinct planes the faces lie in; coplanar faces share one plane, led by the face
   * stored in planeFace.
   */
  int planeCount;
  int connectedComponents;
  /**
   * V - E + F as counted by buildMesh; the report shows it only when every edge lies on exactly
   * two faces.
   */
  int eulerCharacteristic;
  /**
   * Faces with a vertex farther than tolerance from the plane through their corner mean; a
   * positive count draws a warning in the model view.
   */
  int nonPlanarFaceCount;
  /**
   * Faces in the smaller orientation class of their component, as counted by buildMesh.
   */
  int reversedFaceCount;
  /**
   * Face count minus the rank of the face-edge boundary matrix, shown next to the volume in the
   * report.
   */
  int interiorChamberCount;
  int faceCount;
  /**
   * Index in polygons of the first face outline; cells come before it, and needCull moves it up
   * past the side pieces it inserts.
   */
  int firstFaceIndex;
  /**
   * First id of the side pieces that needCull inserts; idFace is indexed by a piece id minus this
   * value.
   */
  int idOffset;
  /**
   * Mouse y at the last press or drag, the reference point for the exponential zoom of a right
   * drag.
   */
  int lastMouseY;
  /**
   * Current mouse position while dragging.
   **/
  int mouseX;
  int mouseY;
  /**
   * Mouse position at the previous drag event.
   **/
  int prevMouseX;
  int prevMouseY;
  /**
   * Upper bound for scrollY while the report is dragged; paint caps minScroll at it when the whole
   * report fits.
   */
  int maxScroll;
  /**
   * Lower bound for scrollY, recomputed by each report paint from how far the text runs past the
   * bottom edge.
   */
  int minScroll;
  /**
   * Text insertion point and line spacing of the info pane.
   **/
  int textX;
  /**
   * Vertical offset of the report, added to the first baseline; dragging changes it within
   * minScroll..maxScroll.
   */
  int scrollY;
  /**
   * Baseline of the next report line; drawLine moves it down by lineSpacing.
   */
  int textY;
  int pressX;
  /**
   * Mouse y at the previous report scroll event, so each drag step scrolls by the motion since
   * then.
   */
  int lastScrollY;
  /**
   * Scales the report font: lineSpacing is this value shifted right by five.
   */
  int baseFontSize;
  int lineSpacing;
  /**
   * Slider track geometry in pixels: left edge, right edge, top, bottom, width and height.
   */
  int sliderX;
  int sliderEnd;
  int sliderTop;
  int sliderBottom;
  int sliderWidth;
  int sliderHeight;
  int markerLeftX;
  int markerRightX;
  /**
   * Knob's current left edge; the perspective depth factor grows with its distance from knobBaseX.
   */
  int knobX;
  int knobTop;
  int knobBottom;
  int knobWidth;
  int knobHeight;
  int cornerRadius;
  /**
   * Travel range of knobX, keeping the knob one pixel inside the track at either end.
   */
  int knobMinX;
  int knobMaxX;
  /**
   * Knob position of zero perspective, marked by two lines across the track; a knob to its left
   * gives a negative depth factor.
   */
  int knobBaseX;
  /**
   * Press position minus knobX when a knob drag starts, so the knob keeps its grip point under the
   * cursor.
   */
  int dragOffset;
  /**
   * Margin between the applet's edges and the left buttons or face-view boxes, a sixty-fourth of
   * the width.
   */
  int borderOffset;
  /**
   * Right edge, top and bottom of the transparent-mode button, and the side of every square
   * button.
   */
  int buttonRight;
  int buttonY;
  int buttonBottom;
  int buttonSize;
  /**
   * Left and right edges of the M button, which toggles the report.
   */
  int reportButtonX;
  int reportButtonRight;
  /**
   * Top and bottom of the F button, below the transparent-mode button, which toggles face view.
   */
  int faceButtonY;
  int faceButtonBottom;
  /**
   * Vertical extent of both face-view boxes, derived from the face font's ascent.
   */
  int boxTop;
  int boxBottom;
  int typeBoxX;
  int occurrenceBoxX;
  int boxWidth;
  int typeBoxCenterX;
  int occurrenceBoxCenterX;
  int boxHeight;
  int labelOffsetX;
  int labelOffsetY;
  int charSpacing;
  int textAscent;
  /**
   * Number of valid entries in drawOrder after the last rotate; paint draws exactly that many.
   */
  int drawCount;
  /**
   * Number of back-facing faces stored in backFaces during a transparent frame without face view.
   */
  int backCount;
  /**
   * Position in drawOrder where the layered face view fills the selected face; rotate sets it at
   * the start of each pass, so the last pass's start remains.
   */
  int selectedDrawIndex;
  /**
   * Counter increased once per rotate; points whose pointStamp equals it belong to a cell that
   * faces the viewer this frame.
   */
  int frameStamp;
  /**
   * Numbers of classes of edge lengths, dihedral angles and corner angles found by buildMesh.
   */
  int edgeTotal;
  int dihedralTotal;
  int angleTotal;
  /**
   * Number of face types; faceTypeMap, faceTypeNames, facesPerType and selectedOccurrence are used
   * below this index.
   */
  int faceTypeCount;
  /**
   * Rotation axes found by matchEdgeRotation; each axis row holds a unit direction and the
   * smallest angle found about it.
   */
  int axisCount;
  int mirrorPlaneCount;
  /**
   * Largest rotation fold found over all axes, or rotationCount itself when that is at most one.
   */
  int rotationOrder;
  /**
   * Improper symmetries found in the second, mirrored pass of findSymmetryElements.
   */
  int mirrorRotationCount;
  /**
   * Proper symmetries found in the first pass, the identity included.
   */
  int rotationCount;
  /**
   * Face type shown in face view; selectedOccurrence keeps the chosen face of each type
   * separately.
   */
  int selectedType;
  /**
   * Kind of the current press: -1 drags the knob, 1 was a button, track step or arrow and ignores
   * drags, 0 rotates, zooms or scrolls.
   */
  int dragMode;
  boolean leftDown;
  boolean rightDown;
  /**
   * Draws translucent faces over wireframes instead of opaque BSP cells; toggled by the top-left
   * button.
   */
  boolean transparentMode;
  /**
   * Shows one face type and occurrence with arrow boxes along the bottom; toggled by the F button.
   */
  boolean faceView;
  /**
   * Replaces the model with the text report; toggled by the M button.
   */
  boolean reportMode;
  /**
   * Set at the end of buildMesh; both callers check it, so the analysis runs once.
   */
  boolean measured;
  boolean hasInversion;
  boolean selfDual;
  boolean vertexSphereFound;
  boolean faceSphereValid;
  boolean edgeConverged;
  boolean canonical;
  boolean hasReversedFaces;
  boolean notManifold;
  /**
   * Set by needCull once the per-plane side bits and pieces exist; rotate calls needCull while it
   * is false and face view is on.
   */
  boolean culled;
  /**
   * True when face orientations cannot be made consistent across shared edges; buildMesh then
   * keeps every face as given.
   */
  boolean nonOrientable;

  /**
   * Largest distance of an input vertex from the origin, the size reference for scale, tolerance
   * and the point hash grid.
   */
  double maxRadius;
  /**
   * Pixels per model unit before perspective; a right drag multiplies it.
   */
  double scale;
  /**
   * Model-space units per mouse pixel for the arcball, derived so that the arcball's radius
   * follows the model's screen radius.
   */
  double unitsPerPixel;
  /**
   * Depth factor per knob pixel; times the knob's distance from knobBaseX it gives the perspective
   * strength that projectPoint divides by.
   */
  double depthScale;
  /**
   * Distance below which a point counts as lying on a plane or two points as equal; a fixed tiny
   * fraction of maxRadius.
   */
  double tolerance;
  /**
   * Screen x of the projection centre plus 0.5, so flooring a projected coordinate rounds it to
   * the nearest pixel.
   */
  double halfWidth;
  /**
   * Screen y of the projection centre plus 0.5, for the same rounding.
   */
  double screenCenterY;
  /**
   * Exponent per pixel of vertical right drag; init also derives depthScale from it.
   */
  double zoomSensitivity;
  /**
   * Signed volume from accumulateMoments; its sign follows the winding of the turned-back faces.
   */
  double volume;
  /**
   * Radii of the vertex, face-plane and edge spheres found by optimizeBounds, each snapped to a
   * short fraction.
   */
  double vertexSphereRadius;
  double faceSphereRadius;
  double edgeRadius;

  /**
   * Three rows of (axis x, y, z, moment) for the principal axes of inertia about the centre of
   * mass.
   */
  double[][] inertiaMatrix;
  /**
   * Per face group the plane (nx, ny, nz, d) with unit normal, so that n·p + d is the signed
   * distance of a point p.
   */
  double[][] normals;
  /**
   * Rotation kept between frames as a quaternion (w, x, y, z).
   **/
  double[] quaternion;
  /**
   * Centre of mass; buildMesh measures about it, and printCenter adds it back to reported centres.
   */
  double[] center;
  /**
   * Sphere centres found by optimizeBounds, relative to center.
   */
  double[] vertexSphereCenter;
  double[] faceSphereCenter;
  double[] edgeSphereCenter;
  /**
   * Scratch coordinates with two uses: in buildMesh every vertex turned into the reference edge's
   * frame, in rotate the projected coordinates of each point.
   */
  double[] rotatedX;
  double[] rotatedY;
  double[] rotatedZ;

  /**
   * All points: input vertices, then BSP cut points, then needCull crossing points; buildMesh
   * swaps in centred copies of the vertices while it measures.
   */
  double[] pointX;
  double[] pointY;
  double[] pointZ;
  /**
   * Each vertex's distance from the centre of mass, set by buildMesh; the symmetry search pairs
   * only vertices of equal radius.
   */
  double[] vertexRadius;

  /**
   * Shade points after rotation: x and y projected, z the rotated depth times scale; rotate
   * derives each face's facing and shade from its three entries.
   */
  double[] projCornerX;
  double[] projCornerY;
  double[] projCornerZ;

  /**
   * Three points per face: the corner mean and two points a tiny step along in-plane unit vectors,
   * spanning a triangle with the face's winding.
   */
  double[] shadePointX;
  double[] shadePointY;

  double[] shadePointZ;
  /**
   * One snapped value per class, in the classes' ascending order; dihedral and corner angles are
   * in degrees.
   */
  double[] edgeLengths;
  double[] dihedralAngles;
  double[] faceAngles;

  /**
   * For a cell with cut sides, the polylines along face edges that get stroked; for a needCull
   * side piece, its polylines; null where the whole outline is stroked.
   */
  int[][][] innerPolygons;
  /**
   * Vertex rings of the input faces; buildMesh points this at copies with reversed faces turned
   * back while it measures.
   */
  int[][] faces;
  /**
   * Rings drawn by paint, indexed by id: BSP cells first, face outlines from firstFaceIndex on.
   */
  int[][] polygons;
  /**
   * Copy of the face list made in init; transparent drawing reads face outlines from it by face
   * index.
   */
  int[][] originalFaces;
  /**
   * Per face type, the angle class of each corner and the length class of each side, in the order
   * of the type's key.
   */
  int[][] faceSideAngles;
  int[][] faceSideEdges;
  int[][] faceSideIndices;
  int[][] faceIndices;
  int[][] neighbors;
  int[][] cellFaces;
  int[][] loopTable;
  int[][] ringEdges;
  int[][] edgeRings;
  int[][] childLists;
  /**
   * Two scratch rows for the screen x and y of one polygon before drawing; sized to the longest
   * ring.
   */
  int[][] polygonBuffers;
  /**
   * Four triangles as eight rows: row 2k holds the x and row 2k + 1 the y of arrow k's tip and two
   * base corners.
   */
  int[][] arrowPolygons;
  /**
   * Rows 0 and 1 hold each point's rounded screen x and y from the last rotate.
   */
  int[][] screenCoords;
  /**
   * Four rows per edge: first vertex, second vertex, the first face using it, and the second face
   * or -1.
   */
  int[][] edges;
  /**
   * Per face type, the faces of that type in ascending index order.
   */
  int[][] faceTypeMap;
  /**
   * BSP nodes {plane, behind child, front child, cells in the plane...}; children are node indices
   * or -1, and node 0 is the root.
   */
  int[][] bspNodes;
  /**
   * Per face, the ids of the BSP cells cut from it.
   */
  int[][] faceCells;
  /**
   * Per face, the polygon ids shaded and drawn for it; init gives face f the single id f.
   */
  int[][] faceElements;
  /**
   * Rows 2p and 2p + 1 hold the side-1 and side-2 piece ids of plane p, made lazily by needCull.
   */
  int[][] planeElements;
  /**
   * Per vertex, the edges ending at it, built by buildMesh.
   */
  int[][] vertexEdges;

  /**
   * Per cell, whether it faced away in the last opaque frame; the BSP walk skips such cells.
   */
  boolean[] cellHidden;
  /**
   * Face of each needCull side piece, indexed by piece id minus idOffset.
   */
  short[] idFace;
  byte[] hideFlags;
  byte[] faceFlags;
  byte[] colorIndices;
  byte[] controlMap;
  /**
   * Per face in the last frame: 1 when its projected shade triangle has a positive cross product,
   * 2 otherwise.
   */
  byte[] faceSide;
  /**
   * Orientation factor of each cell, multiplied with its face's projected cross product to test
   * facing.
   */
  byte[] cellSign;
  /**
   * Per id, a shade level 0..191 into that id's palette, set by rotate; stored in a byte and read
   * back with & 0xff.
   */
  byte[] shadeIndices;

  /**
   * Up to three (fold, count) pairs of rotation axes, sorted after the search with the largest
   * fold in slot 0.
   */
  int[] foldHistogram;
  /**
   * Per point, the frameStamp of the last frame in which a visible cell used it.
   */
  int[] pointStamp;
  /**
   * Normals row of each face; init sets faceGroup[f] = f.
   */
  int[] faceGroup;
  /**
   * Per plane, the first face found lying in it; its normal is the plane's normal.
   */
  int[] planeFace;
  /**
   * Ids to draw in order, filled by rotate; in layered face view an id may carry the hidden flag
   * 0x40000000.
   */
  int[] drawOrder;
  /**
   * Back-facing faces of a transparent frame, drawn before drawOrder.
   */
  int[] backFaces;
  int[] lookupTable;
  int[] pathIndex;
  int[] componentOf;
  int[] pathBits;
  int[] groupMembers;
  int[] groupTags;
  int[] jointIndices;
  int[] reflectionFlags;
  /**
   * Per class, the number of members, counted by classify.
   */
  int[] edgesPerDihedral;
  int[] cornersPerAngle;
  int[] facesPerType;
  /**
   * Per face type, the index within faceTypeMap of the face shown.
   */
  int[] selectedOccurrence;
  int[] uniqueBefore;
  int[] uniqueAfter;
  int[] groupWeights;
  int[] sortKeys;
  /**
   * Linked lists: heads at 0..5, tails at 6..11, then [value, next] nodes.
   **/
  int[] buckets;
  /**
   * Explicit stack for the BSP walk, one slot per node; each entry packs the side already taken
   * above bit 24 and the node below it.
   */
  int[] nodeStack;
  /**
   * Plane index of each face.
   */
  int[] facePlane;
  /**
   * Two bits per entry, packed sixteen to an int.
   **/
  int[] sideBits;
  /**
   * All-zero array copied into pointStamp when frameStamp wraps.
   */
  int[] zeroStamps;
  int[] edgesPerLength;
  int[] indexList;

  /**
   * Denominators from 1 to 8191 in ascending order whose unit fractions terminate or repeat within
   * six digits; averageSnapped tries them from the smallest.
   */
  static final int[] shortDecimalDenominators;

  /**
   * Point group symbol and name set by updatePointGroup; they stay at the unknown values when no
   * rule matches.
   */
  String pointGroupSymbol;
  String pointGroupName;

  /**
   * Per face type, the name from describePolygon.
   */
  String[] faceTypeNames;

  /**
   * Per cell, the 192-level palette of its face.
   */
  Color[][] cellColors;
  /**
   * Per face, the solid and translucent 192-level palettes, chosen by vertex count or by a
   * '#RRGGBB' colour.
   */
  Color[][] faceColors;
  Color[][] translucentColors;
  Color[][] edgeColors;

  /**
   * Thirty-two palettes of 192 levels: 0 to 23 built from channel steps, 24 to 31 greys at one to
   * eight eighths of each level; transparentColors holds the same colours with low alpha.
   */
  static final Color[][] shadedColors;
  static final Color[][] transparentColors;

  /**
   * Background, face edge colour, and the wire colours for front and hidden lines.
   */
  Color backgroundColor;
  Color edgeColor;
  Color wireColor;
  Color wireBackColor;
  /**
   * Colours of the four face-view arrows and two boxes, black where a press would change
   * something, grey otherwise; set by setArrowColors.
   */
  Color prevTypeColor;
  Color nextTypeColor;
  Color prevOccurrenceColor;
  Color nextOccurrenceColor;
  Color typeBoxColor;
  Color occurrenceBoxColor;
  Color labelColor;
  Color textColor;
  Color highlightColor;

  /**
   * Off-screen buffer that paint draws into before copying it to the screen in one call.
   */
  Image offscreenImage;
  Graphics offscreenGraphics;
  /**
   * Same graphics object as offscreenGraphics, with antialiasing and a round stroke set.
   */
  Graphics2D graphics2D;

  /**
   * Courier New plain at sizes 5 to 24, indexed by size minus five.
   */
  static final Font[] fontSizes;
  /**
   * Bold button label font and the face-view font, both sized in init.
   */
  Font labelFont;
  Font faceFont;

  static {
    // per-channel increments for the 24 coloured palettes
    int[] channelSteps = {
      0x20000, 0x200, 0x2, 0x20200, 0x20102, 0x202, 0x20100, 0x10102, 0x201,
      0x10200, 0x100, 0x1, 0x101, 0x102, 0x10000, 0x10001, 0x10002, 0x10100,
      0x20101, 0x10201, 0x10202, 0x20001, 0x20002, 0x20201
    };
    int j;
    transparentColors = new Color[32][192];
    shadedColors = new Color[32][192];
    // Level i from 0 to 191 becomes brightness k = i + 64, from 64 to 255, so the darkest shade
    // keeps about a quarter of full brightness.
    for (int i = 192; --i >= 0;) {
      int k = i + 64;
      for (j = 24; --j >= 0;) {
        int l = channelSteps[j];
        // Each step is added k >> 1 times; for odd k the step's halved units add one more.
        // Example: step 0x2 and k = 255 give 2 * 127 + 1 = 255 in the low channel, step 0x1 gives
        // 127.
        shadedColors[j][i] = new Color(l * (k >> 1) + (l >> 1 & 0x10101) * (k & 1));
      }
      // Palettes 24 to 31 are greys k * j / 8 for j = 1..8; palette 23 keeps its coloured values.
      // Example: k = 255 and j = 4 give 127.
      for (j = 9; --j > 0;) {
        int i1 = k * j >> 3;
        shadedColors[j + 23][i] = new Color(i1, i1, i1);
      }
      for (j = 32; --j >= 0;) {
        // Same RGB as the solid palette with alpha 0x20 of 0xff.
        transparentColors[j][i] = new Color(0x20000000 | 0xffffff & shadedColors[j][i].getRGB(), true);
      }
    }

    // numbers whose decimal expansion terminates or repeats with a period of at most six digits
    j = 1;
    int k = 0;
    shortDecimalDenominators = new int[627];
    // Tests every candidate from 1 to 8191 in increasing order, so the table comes out sorted.
    while (j < 8192) {
      int n;
      // Factors of 2 and 5 only lengthen the terminating part of the expansion, so they are
      // stripped before the period is sought.
      for (n = j; (n & 1) == 0; n >>= 1)
        ;
      while (n % 5 == 0)
        n /= 5;
      int l = 1;
      // Finds the first power 10^p up to a million with 10^p mod n = 1, which bounds the repeating
      // period. Example: j = 7 reaches 10^6 mod 7 = 1 and is kept; j = 17 passes a million and is
      // dropped.
      while ((l *= 10) <= 1000000 && l % n != 1)
        ;
      // n == 1 means the expansion of 1/j terminates; for it the search above runs past a million
      // because any l mod 1 is 0.
      if (n == 1 || l <= 1000000) {
        shortDecimalDenominators[(k++)] = j;
      }
      j++;
    }

    int m = 20;
    fontSizes = new Font[20];
    // Size m + 5 for m = 0..19.
    while (--m >= 0)
      fontSizes[m] = new Font("Courier New", 0, m + 5);
  }

  /**
   * Indexed by side count minus five for 5 to 16 sides; from index 12 on, pairs serve even
   * alternating polygons, describePolygon adding six for alternating sides and seven for
   * alternating angles, so six sides give ditrigon or triambus.
   */
  static final String[] polygonNames = {
    "penta", "hexa", "hepta", "octa", "ennea", "deca",
    "hendeca", "dodeca", "trideca", "tetradeca", "pentadeca",
    "hexadeca", "ditrigon", "triambus", "ditetragon",
    "tetrambus", "dipentagon", "pentambus", "dihexagon",
    "hexambus", "diheptagon", "heptambus", "dioctagon",
    "octambus"
  };

  /**
   * Reads the applet parameters and builds what the first frame needs, in order: layout, colours,
   * rotation, vertices and faces, per-face planes and shade points, distinct planes, the BSP tree
   * of cells, cell outlines and per-frame buffers; it ends with rotate so drawOrder is filled
   * before the first paint.
   */
  public final void init() {
    int i, j, k, f, p, n;
    double d;
    String s;
    StringTokenizer st;
    width = getWidth();
    height = getHeight();
    // Previous and current mouse points start equal, so the first rotate turns nothing.
    prevMouseX = mouseX = centerX = getX() + (width >> 1);
    prevMouseY = mouseY = centerY = getY() + (height >> 1);
    s = getParameter("Background");
    // Missing colour parameters fall back to a grey background and black edges and wires.
    setBackground(backgroundColor = s != null ? Color.decode(s) : new Color(0x606060));
    s = getParameter("EdgeColor");
    edgeColor = s != null ? Color.decode(s) : Color.black;
    s = getParameter("WireColor");
    wireColor = s != null ? Color.decode(s) : Color.black;
    wireBackColor = new Color(0x888888);

    // The slider and the transparent button as in MiniConvex.
    sliderTop = height >> 6;
    // Example: height 600 gives sliderTop 9 and sliderHeight 18; below 256 pixels the slider is 8
    // pixels tall.
    sliderHeight = height < 256 ? 8 : height >> 5;
    sliderBottom = sliderTop + sliderHeight;
    knobTop = sliderTop + 1;
    knobBottom = sliderBottom - 1;
    cornerRadius = sliderHeight >> 1;
    sliderX = width >> 2;
    // The track covers the middle half of the width. Example: width and height 600 give sliderX
    // 150, sliderEnd 450, knobWidth 16, knobMinX 151 and knobMaxX 433.
    sliderEnd = sliderX + (sliderWidth = width >> 1);
    knobWidth = knobHeight = sliderHeight - 2;
    knobMaxX = sliderEnd - knobWidth - 1;
    knobMinX = sliderX + 1;
    // knobBaseX sits three quarters along the travel and the default knob a sixteenth of the
    // travel further right. Example above: knobBaseX 151 + 211 = 362, knobX 362 + 17 = 379.
    knobX = knobBaseX = knobMinX + (3 * (knobMaxX - knobMinX) >> 2);
    knobX += knobMaxX - knobMinX >> 4;
    // The two marker lines cross the track at the middle of a knob placed at knobBaseX, at 370 and
    // 371 in the example.
    markerRightX = (markerLeftX = knobBaseX + (knobWidth >> 1)) + 1;
    halfWidth = width >> 1;
    // Slider pixels per unit of the "Perspective" parameter.
    d = (knobMaxX - knobBaseX) * 3 >> 3;
    // One Perspective unit moves the knob d pixels and so adds d * depthScale = 0.5 / halfWidth to
    // the depth factor. Example: d = (433 - 362) * 3 >> 3 = 26, so Perspective 1 puts the knob at
    // 388.
    depthScale = (zoomSensitivity = 0.5 / halfWidth) / d;
    s = getParameter("Perspective");
    if (s != null) {
      // Out-of-range values are clamped to the ends of the travel.
      knobX = knobBaseX + (int) (Double.valueOf(s) * d);
      if (knobX > knobMaxX)
        knobX = knobMaxX;
      if (knobX < knobMinX)
        knobX = knobMinX;
    }
    borderOffset = width >> 6;
    // Buttons are squares twice the slider height, 36 pixels in the example, the transparent one 9
    // pixels from the left edge.
    buttonSize = sliderHeight << 1;
    buttonRight = borderOffset + buttonSize;
    buttonY = sliderTop;
    buttonBottom = buttonY + buttonSize;
    // The M button mirrors the transparent one at the right; the F button sits below the latter.
    reportButtonRight = (reportButtonX = width - buttonRight - 1) + buttonSize;
    // Example: buttonBottom 45 and sliderTop 9 give faceButtonY 54 and faceButtonBottom 90.
    faceButtonBottom = (faceButtonY = buttonBottom + sliderTop) + buttonSize;

    offscreenImage = createImage(width, height);
    // All drawing goes into this image; paint copies it to the screen at the end.
    graphics2D = (Graphics2D) (offscreenGraphics = offscreenImage.getGraphics());
    RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics2D.setRenderingHints(hints);
    // i is the smaller side; the stroke is one pixel wide up to 1000 pixels and grows with i
    // beyond that.
    i = width < height ? width : height;
    graphics2D.setStroke(new BasicStroke(i < 1000 ? 1f : i / 1000f, BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND));
    // The report's line spacing is baseFontSize / 32, from 5 to 24 pixels.
    baseFontSize = i * 5 / 6 < 160 ? 160 : i * 5 / 6 > 799 ? 799 : i * 5 / 6;
    textX = borderOffset;
    labelFont = new Font("Courier New", Font.BOLD, buttonSize * 3 >> 2);
    // Centres the 'M' horizontally in a button; labelOffsetY puts the baseline so that three
    // quarters of the ascent sits centred in the button.
    labelOffsetX = buttonSize - offscreenGraphics.getFontMetrics(labelFont).charWidth('M') + 1 >> 1;
    labelOffsetY = buttonSize - (offscreenGraphics.getFontMetrics(labelFont).getAscent() * 3 >> 2) >> 1;
    // The face-view panel: a "face type" box at the left, an "occurrence" box at the right, each
    // with a number between two arrows, and the type's name between them.
    faceFont = new Font("Courier New", 0, i < 360 ? 10 : i / 36);
    // The width of 'm' serves as the character pitch for centring; the ascent sets the box height
    // and the arrow size.
    charSpacing = offscreenGraphics.getFontMetrics(faceFont).charWidth('m');
    textAscent = offscreenGraphics.getFontMetrics(faceFont).getAscent();
    boxHeight = 3 * textAscent;
    boxTop = (boxBottom = height - sliderTop - 1) - boxHeight;
    // Boxes are ten characters wide, at the left and right margins, ending sliderTop above the
    // bottom edge.
    boxWidth = 10 * charSpacing;
    typeBoxX = borderOffset;
    occurrenceBoxX = width - borderOffset - boxWidth - 1;
    // X of a one-character string centred in each box; paint shifts it left for longer numbers.
    typeBoxCenterX = typeBoxX + (boxWidth - charSpacing >> 1);
    occurrenceBoxCenterX = occurrenceBoxX + (boxWidth - charSpacing >> 1);
    arrowPolygons = new int[8][];
    for (k = 4; --k >= 0;) {
      // Tip first: arrows 0 and 2 point left, 1 and 3 right.
      int tip = (k < 2 ? typeBoxX : occurrenceBoxX) + ((k & 1) == 0 ? charSpacing : boxWidth - charSpacing);
      // The base lies one ascent inward from the tip, and the base corners span one ascent
      // vertically, so each arrow is an ascent long and tall.
      int base = (k & 1) == 0 ? tip + textAscent : tip - textAscent;
      int middle = boxTop + (boxHeight >> 1);
      arrowPolygons[k << 1] = new int[] {tip, base, base};
      arrowPolygons[k << 1 | 1] = new int[] {middle, middle - (textAscent >> 1), middle + (textAscent >> 1)};
    }

    // Identity rotation unless a Quaternion parameter is given.
    quaternion = new double[] {1.0, 0.0, 0.0, 0.0};
    s = getParameter("Quaternion");
    if (s != null) {
      st = new StringTokenizer(s, " \t\n\r\f,;");
      // Reads w, x, y and z in that order and sums their squares.
      for (d = 0.0, i = 0; i < 4; i++)
        d += (quaternion[i] = Double.valueOf(st.nextToken())) * quaternion[i];
      // An all-zero quaternion falls back to the identity.
      if (d == 0.0)
        quaternion[0] = d = 1.0;
      // Scales to unit length so the matrix built in rotate is a pure rotation.
      for (d = Math.sqrt(d), i = 4; --i >= 0;)
        quaternion[i] /= d;
    }

    // "Counts" lists the constant, vertex and face counts.
    st = new StringTokenizer(getParameter("Counts"), " \t\n\r\f,;");
    // The first three Counts tokens are the numbers of constants, vertices and faces.
    double[] constants = new double[Integer.parseInt(st.nextToken())];
    vertexCount = Integer.parseInt(st.nextToken());
    faceCount = Integer.parseInt(st.nextToken());
    // The Constants parameter is read only when at least one constant is declared.
    if (constants.length > 0) {
      st = new StringTokenizer(getParameter("Constants"), " \t\n\r\f,;");
      for (i = 0; i < constants.length; i++)
        constants[i] = Double.valueOf(st.nextToken());
    }
    double[] vx = new double[vertexCount], vy = new double[vertexCount], vz = new double[vertexCount];
    st = new StringTokenizer(getParameter("Vertices"), " \t\n\r\f,;");
    maxRadius = 0.0;
    // maxRadius ends as the largest distance from the origin, not from the centroid.
    for (i = 0; i < vertexCount; i++) {
      if ((d = length(vx[i] = MiniViewer.parseValue(st.nextToken(), constants),
          vy[i] = MiniViewer.parseValue(st.nextToken(), constants),
          vz[i] = MiniViewer.parseValue(st.nextToken(), constants))) > maxRadius)
        maxRadius = d;
    }
    // A face lists vertex indices up to a '#' token: "#" colours it by its vertex count,
    // "#RRGGBB" by a palette colour.
    faces = new int[faceCount][];
    faceColors = new Color[faceCount][];
    translucentColors = new Color[faceCount][];
    // ring is a growable token buffer; palette collects distinct colours and faceColorIndex holds
    // each face's index into it.
    int[] ring = new int[16], palette = new int[faceCount], faceColorIndex = new int[faceCount];
    int paletteCount = 0;
    st = new StringTokenizer(getParameter("Faces"), " \t\n\r\f,;");
    maxFaceSize = 0;
    for (f = 0; f < faceCount; f++) {
      // Tokens up to the first one starting with '#' are the face's vertex indices.
      for (n = 0; !(s = st.nextToken()).startsWith("#");)
        ring = MiniViewer.appendGrow(ring, n++, Integer.parseInt(s), 16);
      faces[f] = Arrays.copyOf(ring, n);
      if (n > maxFaceSize)
        maxFaceSize = n;
      // Linear search of the colours seen so far; a new colour takes the next index. Example:
      // '#FF0000', '#00FF00', '#FF0000' give indices 0, 1, 0.
      if (s.length() > 1) {
        int c = Integer.parseInt(s.substring(1), 16) & 0xffffff;
        for (i = paletteCount; --i >= 0 && palette[i] != c;)
          ;
        if (i < 0)
          palette[i = paletteCount++] = c;
        faceColorIndex[f] = i;
      } else {
        // Vertex count selects the palette, wrapping after 31: a triangle uses palette 3, and so
        // does a 35-gon.
        faceColors[f] = shadedColors[n & 31];
        translucentColors[f] = transparentColors[n & 31];
      }
    }
    // Palette colours at 192 levels, solid and translucent, as in MiniConvex.
    Color[][] solid = new Color[paletteCount][192], clear = new Color[paletteCount][192];
    for (i = paletteCount; --i >= 0;) {
      int c = palette[i];
      for (j = 192; --j >= 0;)
        clear[i][j] = new Color(0x20000000 | (solid[i][j] = new Color(((c >> 16) * (j + 64) + 127) / 255,
            ((c >> 8 & 255) * (j + 64) + 127) / 255, ((c & 255) * (j + 64) + 127) / 255)).getRGB() & 0xffffff, true);
    }
    // Palette colours are assigned in a second pass because the palettes exist only after every
    // face is read.
    for (f = 0; f < faceCount; f++) {
      if (faceColors[f] == null) {
        faceColors[f] = solid[faceColorIndex[f]];
        translucentColors[f] = clear[faceColorIndex[f]];
      }
    }
    s = getParameter("Scale");
    // The default scale puts maxRadius at three quarters of halfWidth. Example: width 600,
    // maxRadius 2 and no Scale give 300 * 0.75 / 2 = 112.5 pixels per unit.
    scale = halfWidth * (s != null ? Double.valueOf(s) * 0.75 : 0.75) / maxRadius;
    // An arcball radius of halfWidth pixels, matching the default scale; zooming recomputes it.
    unitsPerPixel = 1.0 / halfWidth;
    // Added only after scale and unitsPerPixel have used the plain half width.
    halfWidth += 0.5;
    screenCenterY = (height >> 1) + 0.5;
    // Relative to the model size, so a model scaled up keeps the same relative precision.
    tolerance = maxRadius * 2.3283064365386963E-10;

    // Each face's plane, from Newell's sums over its winding and the mean of its corners, its
    // three shading corners, and the non-planar count.
    normals = new double[faceCount][4];
    faceGroup = new int[faceCount];
    shadePointX = new double[3 * faceCount];
    shadePointY = new double[shadePointX.length];
    shadePointZ = new double[shadePointX.length];
    projCornerX = new double[shadePointX.length];
    projCornerY = new double[shadePointX.length];
    projCornerZ = new double[shadePointX.length];
    shadePointCount = 0;
    // Shade points sit this tiny distance, relative to maxRadius, from the corner mean.
    double step = maxRadius * 5.960464477539063E-8;
    for (f = 0; f < faceCount; f++) {
      int[] face = faces[f];
      double nx = 0.0, ny = 0.0, nz = 0.0, cx = 0.0, cy = 0.0, cz = 0.0;
      for (i = face.length; --i >= 0;) {
        // Newell's sums over each side a to b; for a planar ring they give twice the area times
        // the normal, following the right-hand rule of the winding.
        int a = face[i], b = face[(i + 1) % face.length];
        nx += (vy[a] - vy[b]) * (vz[a] + vz[b]);
        ny += (vz[a] - vz[b]) * (vx[a] + vx[b]);
        nz += (vx[a] - vx[b]) * (vy[a] + vy[b]);
        cx += vx[a];
        cy += vy[a];
        cz += vz[a];
      }
      // Each face gets its own normals row here.
      double[] row = normals[faceGroup[f] = f];
      setNormalizedRow(row, nx, ny, nz, 0.0);
      // Plane constant through the corner mean, which is also the face's first shade point.
      row[3] = -(row[0] * (cx /= face.length) + row[1] * (cy /= face.length) + row[2] * (cz /= face.length));
      for (i = face.length; --i >= 0;) {
        // One vertex beyond tolerance marks the face non-planar; the break counts each face once.
        if (Math.abs(row[0] * vx[face[i]] + row[1] * vy[face[i]] + row[2] * vz[face[i]] + row[3]) > tolerance) {
          nonPlanarFaceCount++;
          break;
        }
      }
      // In-plane unit vectors u and w with u x w along the normal, as in MiniConvex.
      double sign = (nz = row[2]) < 0.0 ? -1.0 : 1.0;
      double denom = 1.0 + nz * sign;
      double uz = -(nx = row[0]);
      double ux = (1.0 - uz * uz / denom) * sign;
      double wz = -(ny = row[1]) * sign;
      double wy = 1.0 - wz * wz / denom;
      double uy = nx * wz / denom;
      double wx = uy * sign;
      // rotate projects these three points; the winding of their image gives facing and the
      // triangle's normal gives the shade.
      addShadePoint(cx, cy, cz);
      addShadePoint(cx + step * ux, cy + step * uy, cz + step * uz);
      addShadePoint(cx + step * wx, cy + step * wy, cz + step * wz);
    }
    // Planes: a face joins the first plane whose representative's plane holds all its vertices.
    facePlane = new int[faceCount];
    planeFace = new int[faceCount];
    planeCount = 0;
    for (f = 0; f < faceCount; f++) {
      int[] face = faces[f];
      // A face joins a plane only if every vertex lies within tolerance of it; the test ignores
      // the plane's orientation, so coplanar faces with opposite normals share a plane.
      for (p = 0; p < planeCount; p++) {
        double[] row = normals[faceGroup[planeFace[p]]];
        for (i = face.length; --i >= 0
            && Math.abs(row[0] * vx[face[i]] + row[1] * vy[face[i]] + row[2] * vz[face[i]] + row[3]) <= tolerance;)
          ;
        if (i < 0)
          break;
      }
      if (p == planeCount)
        planeFace[planeCount++] = f;
      facePlane[f] = p;
    }

    // The BSP tree is built on chunked tables: points in blocks of 128 (x, y, z at slot, +128,
    // +256), hashed on x for findOrAddVertex, and polygons in blocks of 512 with their sign and
    // face slot. The input vertices come first, unhashed, so cut points never merge into them.
    double[][] pointData = new double[4096][];
    int[][] bucketNext = new int[4096][];
    int[] bucketHeads = new int[4096];
    Arrays.fill(bucketHeads, -1);
    for (i = 0; i < vertexCount; i++) {
      double[] block = pointData[i >> 7];
      if (block == null) {
        block = pointData[i >> 7] = new double[640];
        bucketNext[i >> 7] = new int[128];
      }
      block[i & 127] = vx[i];
      block[(i & 127) + 128] = vy[i];
      block[(i & 127) + 256] = vz[i];
    }
    pointCount = vertexCount;
    double gridScale = 2047.99 / maxRadius;
    int[][][] cells = new int[4096][][];
    byte[][] signs = new byte[4096][];
    short[][][] groups = new short[3][4096][];
    int[] list = new int[faceCount];
    for (f = 0; f < faceCount; f++) {
      if (cells[f >> 9] == null) {
        cells[f >> 9] = new int[512][];
        signs[f >> 9] = new byte[512];
        for (k = 3; --k >= 0;)
          groups[k][f >> 9] = new short[512];
      }
      // A copy, since splitPolygon may write the first piece into the polygon's own array.
      cells[f >> 9][f & 511] = faces[f].clone();
      signs[f >> 9][f & 511] = 1;
      groups[0][f >> 9][f & 511] = (short) f;
      list[f] = f;
    }
    polygonCount = faceCount;
    int[][] chainBuffers = new int[0][], chainInfo = new int[3][0];
    // Lists of cells wait in a queue with the node entry that will point at their subtree.
    int[][] queue = {list};
    int[] queueSlot = {-1};
    bspNodes = new int[0][];
    for (int q = 0; q < queue.length; q++) {
      list = queue[q];
      int node = bspNodes.length;
      if (queueSlot[q] >= 0)
        bspNodes[queueSlot[q] >> 2][queueSlot[q] & 3] = node;
      // A node is {plane, subtree behind the plane's representative, subtree in front, cells in the plane}.
      double[] plane = normals[faceGroup[planeFace[p = facePlane[groups[0][list[0] >> 9][list[0] & 511]]]]];
      int[] on = {p, -1, -1, 0, 0, 0, 0, 0}, behind = new int[8], front = new int[8];
      int onCount = 3, behindCount = 0, frontCount = 0;
      for (i = 0; i < list.length; i++) {
        int cell = list[i];
        short slot = groups[0][cell >> 9][cell & 511];
        if (facePlane[slot] == p || planeSide(cells[cell >> 9][cell & 511], plane, pointData) == 0) {
          on = MiniViewer.appendGrow(on, onCount++, cell, 8);
          continue;
        }
        int before = polygonCount;
        if (countCrossings(signs[cell >> 9][cell & 511], cells[cell >> 9][cell & 511], plane, slot, pointData) > 0) {
          if (chainInfo[0].length < (n = cells[cell >> 9][cell & 511].length) + 2) {
            chainBuffers = new int[n + 2][4 * n + 8];
            chainInfo = new int[3][n + 2];
          }
          splitPolygon(cell, plane, cells, signs, groups, chainBuffers, chainInfo, tolerance * tolerance,
              -maxRadius, gridScale, bucketHeads, bucketNext, pointData);
        }
        // The cell, and any pieces split from it, go behind or in front.
        for (int piece = cell, next = before; piece >= 0; piece = next < polygonCount ? next++ : -1) {
          if (planeSide(cells[piece >> 9][piece & 511], plane, pointData) < 0)
            behind = MiniViewer.appendGrow(behind, behindCount++, piece, 8);
          else
            front = MiniViewer.appendGrow(front, frontCount++, piece, 8);
        }
      }
      bspNodes = MiniViewer.appendRow(bspNodes, Arrays.copyOf(on, onCount));
      if (behindCount > 0) {
        queue = MiniViewer.appendRow(queue, Arrays.copyOf(behind, behindCount));
        queueSlot = MiniViewer.appendGrow(queueSlot, queue.length - 1, node << 2 | 1, 8);
      }
      if (frontCount > 0) {
        queue = MiniViewer.appendRow(queue, Arrays.copyOf(front, frontCount));
        queueSlot = MiniViewer.appendGrow(queueSlot, queue.length - 1, node << 2 | 2, 8);
      }
    }
    nodeStack = new int[bspNodes.length];

    // Flat points: the input vertices, then the cut points.
    pointX = new double[pointCount];
    pointY = new double[pointCount];
    pointZ = new double[pointCount];
    for (i = pointCount; --i >= 0;) {
      double[] block = pointData[i >> 7];
      pointX[i] = block[i & 127];
      pointY[i] = block[(i & 127) + 128];
      pointZ[i] = block[(i & 127) + 256];
    }
    // Cells are ids 0..cellCount-1, face outlines follow them.
    int cellCount = polygonCount;
    idOffset = firstFaceIndex = cellCount;
    polygonCount = cellCount + faceCount;
    polygons = new int[polygonCount][];
    innerPolygons = new int[polygonCount][][];
    cellColors = new Color[cellCount][];
    cellSign = new byte[cellCount];
    cellHidden = new boolean[cellCount];
    faceCells = new int[faceCount][0];
    int longest = maxFaceSize;
    // Cut points lying on a side of a cell join its ring in order, so cells that meet there share
    // the point and show no crack.
    for (n = 0, i = 0; i < cellCount; i++)
      n += cells[i >> 9][i & 511].length;
    int[] lineHeads = new int[4096];
    Arrays.fill(lineHeads, -1);
    int[][] adjacency = new int[n][];
    Arrays.fill(adjacency, new int[0]);
    MiniViewer.buildAdjacencyLists(cellCount, 0, cells, pointData, tolerance, new double[5][n], lineHeads, new int[n],
        adjacency, new int[n], null, null);
    for (int c = 0; c < cellCount; c++) {
      f = groups[0][c >> 9][c & 511];
      faceCells[f] = MiniViewer.appendGrow(faceCells[f], faceCells[f].length, c, 1);
      cellColors[c] = faceColors[f];
      cellSign[c] = signs[c >> 9][c & 511];
      polygons[c] = ring = cells[c >> 9][c & 511];
      n = ring.length;
      if (n > longest)
        longest = n;
      // Sides along an edge of the face are stroked; the others are cuts of the BSP.
      int[] face = faces[f];
      boolean[] original = new boolean[n];
      int start = -1;
      for (i = n; --i >= 0;) {
        for (j = face.length; --j >= 0 && !(onSegment(ring[i], face[j], face[(j + 1) % face.length])
            && onSegment(ring[(i + 1) % n], face[j], face[(j + 1) % face.length]));)
          ;
        if (!(original[i] = j >= 0))
          start = i;
      }
      if (start >= 0) {
        int[][] lines = new int[0][];
        int[] line = null;
        for (k = 0, i = 1; i <= n; i++) {
          j = (start + i) % n;
          if (original[j]) {
            if (k == 0)
              line = MiniViewer.appendGrow(new int[8], k++, ring[j], 8);
            line = MiniViewer.appendGrow(line, k++, ring[(j + 1) % n], 8);
          } else if (k > 0) {
            lines = MiniViewer.appendRow(lines, Arrays.copyOf(line, k));
            k = 0;
          }
        }
        innerPolygons[c] = lines;
      }
    }
    originalFaces = faces.clone();
    faceElements = new int[faceCount][];
    for (f = 0; f < faceCount; f++) {
      polygons[cellCount + f] = faces[f];
      faceElements[f] = new int[] {f};
    }
    shadeIndices = new byte[polygonCount];
    drawOrder = new int[polygonCount];
    backFaces = new int[faceCount];
    faceSide = new byte[faceCount];
    buckets = new int[12 + 2 * faceCount];
    sideBits = new int[planeCount * faceCount + 15 >> 4];
    planeElements = new int[2 * planeCount][];
    polygonBuffers = new int[2][longest];
    screenCoords = new int[2][pointCount];
    rotatedX = new double[pointCount];
    rotatedY = new double[pointCount];
    rotatedZ = new double[pointCount];
    pointStamp = new int[pointCount];
    zeroStamps = new int[pointCount];

    addMouseListener(this);
    addMouseMotionListener(this);
    rotate();
  }

  // Sign of the first point of the ring farther than tolerance from the plane, or 0 if none is.
  public final int planeSide(int[] ring, double[] plane, double[][] pointData) {
    for (int i = 0; i < ring.length; i++) {
      double[] block = pointData[ring[i] >> 7];
      int slot = ring[i] & 127;
      double d = block[slot] * plane[0] + block[slot + 128] * plane[1] + block[slot + 256] * plane[2] + plane[3];
      if (Math.abs(d) > tolerance)
        return d > 0.0 ? 1 : -1;
    }
    return 0;
  }

  // True when point m lies within tolerance of the segment from point a to point b.
  public final boolean onSegment(int m, int a, int b) {
    double ex = pointX[b] - pointX[a], ey = pointY[b] - pointY[a], ez = pointZ[b] - pointZ[a];
    double t = ((pointX[m] - pointX[a]) * ex + (pointY[m] - pointY[a]) * ey + (pointZ[m] - pointZ[a]) * ez)
        / squaredLength(ex, ey, ez);
    t = t < 0.0 ? 0.0 : t > 1.0 ? 1.0 : t;
    return withinRadius(pointX[a] + t * ex, pointY[a] + t * ey, pointZ[a] + t * ez, pointX[m], pointY[m], pointZ[m],
        tolerance * tolerance);
  }

  public final void destroy() {
    removeMouseListener(this);
    removeMouseMotionListener(this);
  }

  public final void mouseClicked(MouseEvent e) {
  }

  public final void mouseEntered(MouseEvent e) {
  }

  public final void mouseExited(MouseEvent e) {
  }

  public final void mousePressed(MouseEvent e) {
    int button;
    if ((button = e.getButton()) != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3)
      return;
    if (button == MouseEvent.BUTTON1)
      leftDown = true;
    else
      rightDown = true;
    int x = e.getX();
    int y = e.getY();
    // dragMode is -1 for a knob drag, 1 for a press on a control (no turn), 0 for rotating,
    // zooming or, in the report, scrolling.
    dragMode = 0;
    boolean onM = x > reportButtonX && x <= reportButtonRight && y > buttonY && y <= buttonBottom;
    if (reportMode) {
      // The report shows only the M button; any other press starts a scroll.
      if (onM) {
        reportMode = false;
        dragMode = 1;
      } else
        lastScrollY = y;
    } else if (x > sliderX && x <= sliderEnd && y > sliderTop && y <= sliderBottom) {
      int knob = knobX;
      if ((dragMode = (dragOffset = x - knob) > 0 && dragOffset <= knobWidth && y > knobTop
          && y <= knobBottom ? -1 : 1) > 0) {
        // A press on the track beside the knob steps it one pixel toward the press.
        if (x <= knob) {
          if (knob > knobMinX)
            knobX--;
        } else if (x > knob + knobWidth && knob < knobMaxX)
          knobX++;
      }
    } else if (x > borderOffset && x <= buttonRight && y > buttonY && y <= buttonBottom) {
      dragMode = 1;
      transparentMode = !transparentMode;
    } else if (onM) {
      dragMode = 1;
      reportMode = true;
    } else if (x > borderOffset && x <= buttonRight && y > faceButtonY && y <= faceButtonBottom) {
      dragMode = 1;
      // Face view browses the face types the report computes.
      if (!measured)
        buildMesh();
      faceView = !faceView;
    } else if (faceView && y > boxTop && y <= boxTop + boxHeight) {
      for (int k = 4; --k >= 0;) {
        int[] xs = arrowPolygons[k << 1];
        if (x > Math.min(xs[0], xs[1]) && x <= Math.max(xs[0], xs[1])) {
          dragMode = 1;
          // Arrows 0 and 1 step the face type, 2 and 3 the occurrence, within their ranges.
          int last = k < 2 ? faceTypeCount - 1 : faceTypeMap[selectedType].length - 1;
          int value = k < 2 ? selectedType : selectedOccurrence[selectedType];
          value += (k & 1) == 0 ? (value > 0 ? -1 : 0) : (value < last ? 1 : 0);
          if (k < 2)
            selectedType = value;
          else
            selectedOccurrence[selectedType] = value;
        }
      }
    }
    if (dragMode == 0 && !reportMode) {
      mouseX = x;
      lastMouseY = y;
      mouseY = y;
    }
    if (dragMode > 0) {
      // Equal previous and current points make rotate turn nothing; it only reprojects.
      prevMouseX = mouseX;
      prevMouseY = mouseY;
      setArrowColors();
      rotate();
      repaint();
    }
    e.consume();
  }

  // Arrows and boxes are black when a press on them steps, grey at the ends of their ranges.
  public final void setArrowColors() {
    if (!faceView)
      return;
    int occurrence = selectedOccurrence[selectedType];
    int lastOccurrence = faceTypeMap[selectedType].length - 1;
    prevTypeColor = selectedType > 0 ? Color.black : Color.gray;
    nextTypeColor = selectedType < faceTypeCount - 1 ? Color.black : Color.gray;
    typeBoxColor = faceTypeCount > 1 ? Color.black : Color.gray;
    prevOccurrenceColor = occurrence > 0 ? Color.black : Color.gray;
    nextOccurrenceColor = occurrence < lastOccurrence ? Color.black : Color.gray;
    occurrenceBoxColor = lastOccurrence > 0 ? Color.black : Color.gray;
  }

  public final void mouseReleased(MouseEvent e) {
    int button;
    if ((button = e.getButton()) != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3)
      return;
    if (button == MouseEvent.BUTTON1)
      leftDown = false;
    else
      rightDown = false;
    e.consume();
  }

  public final void mouseDragged(MouseEvent e) {
    if (leftDown | rightDown) {
      if (dragMode <= 0) {
        int x = e.getX();
        int y = e.getY();
        if (reportMode) {
          // Dragging scrolls the report within minScroll..maxScroll.
          scrollY += y - lastScrollY;
          if (scrollY < minScroll)
            scrollY = minScroll;
          if (scrollY > maxScroll)
            scrollY = maxScroll;
          lastScrollY = y;
          repaint();
          e.consume();
          return;
        }
        prevMouseX = mouseX;
        prevMouseY = mouseY;
        if (dragMode < 0) {
          if ((x -= dragOffset) < knobMinX)
            x = knobMinX;
          else if (x > knobMaxX)
            x = knobMaxX;
          knobX = x;
        } else {
          if (leftDown) {
            mouseX = x;
            mouseY = y;
          }
          if (rightDown) {
            // Each pixel of vertical motion scales the zoom exponentially.
            double s = scale * Math.exp((y - lastMouseY) * zoomSensitivity);
            if (s * maxRadius >= 0.5)
              unitsPerPixel = 0.75 / ((scale = s) * maxRadius > halfWidth
                  ? 0.5 * (scale * maxRadius + halfWidth) : scale * maxRadius);
          }
          lastMouseY = y;
        }
        rotate();
        repaint();
      }
      e.consume();
    }
  }

  public final void mouseMoved(MouseEvent e) {
  }

	// Half the number of sign changes of the polygon's outline against the plane;
	// runs of vertices on the plane count by the turn of the outline.
	public final int countCrossings(int sign, int indices[], double point[], short faceSlot, double pointData[][])
	{
		double normal[] = normals[faceGroup[faceSlot]];
		double nx = (double)sign * normal[0];
		double ny = (double)sign * normal[1];
		double nz = (double)sign * normal[2];
		double gx = point[0];
		double gy = point[1];
		double gz = point[2];
		double gd = point[3];
		int prevSign = 0;
		int savedSign = 0;
		int vertIdx = 0;
		double prevZ = 0.0D;
		double prevY = 0.0D;
		double prevX = 0.0D;
		while(true)
		{
			int idx = indices[vertIdx];
			double coords[] = pointData[idx >> 7];
			int slot = idx & 0x7f;
			double x1 = coords[slot];
			double y1 = coords[slot + 128];
			double z1 = coords[slot + 256];
			double dist1 = x1 * gx + y1 * gy + z1 * gz + gd;
			// start at the first vertex off the plane
			if(Math.abs(dist1) > tolerance)
			{
				int curSign = (int)(dist1 / Math.abs(dist1));
				int endLimit = vertIdx++ + indices.length;
				int crossCount = 0;
				int state = 0;
				while(true)
				{
					int idx2 = indices[vertIdx % indices.length];
					double coords2[] = pointData[idx2 >> 7];
					int slot2 = idx2 & 0x7f;
					double px = coords2[slot2];
					double py = coords2[slot2 + 128];
					double pz = coords2[slot2 + 256];
					double dist2 = px * gx + py * gy + pz * gz + gd;
					int endSign = Math.abs(dist2) > tolerance ? (int)(dist2 / Math.abs(dist2)) : 0;
					step:
					{
						if(state == 0)
						{
							if(endSign == 0)
								state = 1;
							else
							if(endSign != curSign)
								crossCount++;
						} else
						if(state == 1)
						{
							if(endSign != 0 && endSign != prevSign)
							{
								crossCount++;
								state = 0;
							} else
							{
								double dx1 = x1 - prevX;
								double dy1 = y1 - prevY;
								double dz1 = z1 - prevZ;
								double dx2 = px - x1;
								double dy2 = py - y1;
								double dz2 = pz - z1;
								state = ((dy1 * dz2 - dy2 * dz1) * nx + (dz1 * dx2 - dz2 * dx1) * ny + (dx1 * dy2 - dx2 * dy1) * nz < 0.0D) ? 8 : 2;
								if(endSign == 0)
									savedSign = prevSign;
								else
								{
									crossCount += state >> 2;
									state = 0;
								}
							}
						} else
						{
							if(endSign == 0)
							{
								x1 = px;
								y1 = py;
								z1 = pz;
								break step;
							}
							crossCount += (endSign != savedSign) ? 1 : (state >> 2);
							state = 0;
						}
						if(vertIdx >= endLimit)
							return crossCount >> 1;
						prevX = x1;
						prevY = y1;
						prevZ = z1;
						prevSign = curSign;
						x1 = px;
						y1 = py;
						z1 = pz;
						curSign = endSign;
					}
					vertIdx++;
				}
			}
			vertIdx++;
		}
	}

	// Cuts the polygon by the plane into chains, joins the chains of each side and stores
	// the resulting pieces; returns the last vertex found on the plane.
	public final int splitPolygon(int polygonIndex, double plane[], int polygons[][][], byte signs[][], short groups[][][], int chainBuffers[][], int chainInfo[][], double epsilonSq, 
			double gridOffset, double gridScale, int bucketHeads[], int bucketNext[][], double pointData[][])
	{
		int block = polygonIndex >> 9;
		int slot = polygonIndex & 0x1ff;
		int polygon[] = polygons[block][slot];
		short faceSlots[][] = groups[0];
		short faceSlot = faceSlots[block][slot];
		double normal[] = normals[faceGroup[faceSlot]];
		byte side = signs[block][slot];
		double nx = normal[0] * (double)side;
		double ny = normal[1] * (double)side;
		double nz = normal[2] * (double)side;
		double gx = plane[0];
		double gy = plane[1];
		double gz = plane[2];
		double gd = plane[3];
		int chainLengths[] = chainInfo[0];
		int chainSides[] = chainInfo[1];
		int chainFlags[] = chainInfo[2];
		int lastOnPlane = 0;
		int chainStart = 0;
		int prevSign = 0;
		int cutSide = 0;
		int vertIdx = 0;
		double dirZ = 0.0D;
		double dirY = 0.0D;
		double dirX = 0.0D;
		double refZ = 0.0D;
		double refY = 0.0D;
		double refX = 0.0D;
		double chainZ = 0.0D;
		double chainY = 0.0D;
		double chainX = 0.0D;
		double cutZ = 0.0D;
		double cutY = 0.0D;
		double cutX = 0.0D;
		double endZ = 0.0D;
		double endY = 0.0D;
		double endX = 0.0D;
		double prevZ = 0.0D;
		double prevY = 0.0D;
		double prevX = 0.0D;
		while(true)
		{
			int idx = polygon[vertIdx];
			double coords[] = pointData[idx >> 7];
			int idxSlot = idx & 0x7f;
			double x1 = coords[idxSlot];
			double y1 = coords[idxSlot + 128];
			double z1 = coords[idxSlot + 256];
			double dist1 = x1 * gx + y1 * gy + z1 * gz + gd;
			// start at the first vertex off the plane
			if(Math.abs(dist1) > tolerance)
			{
				int curSign = (int)(dist1 / Math.abs(dist1));
				int endLimit = vertIdx++ + polygon.length;
				boolean cut = false;
				int chainLen = 0;
				int state = 0;
				int chainCount = 0;
				int firstChain[];
				int chainBuffer[] = firstChain = chainBuffers[0];
				while(true)
				{
					int idx2 = polygon[vertIdx % polygon.length];
					double coords2[] = pointData[idx2 >> 7];
					int idxSlot2 = idx2 & 0x7f;
					double px = coords2[idxSlot2];
					double py = coords2[idxSlot2 + 128];
					double pz = coords2[idxSlot2 + 256];
					double dist2 = px * gx + py * gy + pz * gz + gd;
					int endSign = Math.abs(dist2) > tolerance ? (int)(dist2 / Math.abs(dist2)) : 0;
					if(endSign == 0)
						lastOnPlane = idx2;
					step:
					{
						if(state == 0)
						{
							if(endSign != 0 && endSign != curSign)
							{
								// the edge passes through the plane: cut it there
								int pos = chainLen++;
								double t = dist1 / (dist1 - dist2);
								double x2 = x1 + t * (px - x1);
								cutX = x2;
								endX = x2;
								double y2 = y1 + t * (py - y1);
								cutY = y2;
								endY = y2;
								double z2 = z1 + t * (pz - z1);
								cutZ = z2;
								endZ = z2;
								int addedIdx = findOrAddVertex(pointData, x2, y2, z2, epsilonSq, gridOffset, gridScale, bucketHeads, bucketNext);
								chainStart = addedIdx;
								lastOnPlane = addedIdx;
								chainBuffer[pos] = addedIdx;
								cutSide = curSign;
								cut = true;
							} else
							{
								chainBuffer[chainLen++] = idx2;
								state = 1 - endSign * endSign;
							}
						} else
						if(state == 1)
						{
							if(endSign != 0 && endSign != prevSign)
							{
								chainStart = idx;
								cutX = x1;
								endX = x1;
								cutY = y1;
								endY = y1;
								cutZ = z1;
								endZ = z1;
								cutSide = prevSign;
								cut = true;
								state = 0;
							} else
							{
								double dx1 = x1 - prevX;
								double dy1 = y1 - prevY;
								double dz1 = z1 - prevZ;
								double dx2 = px - x1;
								double dy2 = py - y1;
								double dz2 = pz - z1;
								boolean reflex = (dy1 * dz2 - dy2 * dz1) * nx + (dz1 * dx2 - dz2 * dx1) * ny + (dx1 * dy2 - dx2 * dy1) * nz < 0.0D;
								if(endSign == 0)
								{
									state = reflex ? 3 : 2;
									cutSide = prevSign;
								} else
								{
									if(reflex)
									{
										chainStart = idx;
										cutX = x1;
										endX = x1;
										cutY = y1;
										endY = y1;
										cutZ = z1;
										endZ = z1;
										cutSide = prevSign;
										cut = true;
									} else
									{
										chainBuffer[chainLen++] = idx2;
									}
									state = 0;
								}
							}
						} else
						{
							if(endSign == 0)
							{
								idx = idx2;
								x1 = px;
								y1 = py;
								z1 = pz;
								break step;
							}
							if(state != 3 && endSign == cutSide)
							{
								chainBuffer[chainLen++] = idx;
								chainBuffer[chainLen++] = idx2;
							} else
							{
								chainStart = idx;
								endX = prevX;
								endY = prevY;
								endZ = prevZ;
								cutX = x1;
								cutY = y1;
								cutZ = z1;
								cut = true;
							}
							state = 0;
						}
						if(cut)
						{
							if(chainCount == 0)
							{
								refX = endX;
								refY = endY;
								refZ = endZ;
							} else
							{
								double dx = endX - chainX;
								double dy = endY - chainY;
								double dz = endZ - chainZ;
								chainFlags[chainCount] = ((dirY * dz - dy * dirZ) * nx + (dirZ * dx - dz * dirX) * ny + (dirX * dy - dx * dirY) * nz > 0.0D) ? 1 : 0;
								chainSides[chainCount] = cutSide;
							}
							chainLengths[chainCount] = chainLen;
							chainCount++;
							chainBuffer = chainBuffers[chainCount];
							chainBuffer[0] = chainStart;
							chainBuffer[1] = idx2;
							chainLen = 2;
							chainX = cutX;
							dirX = px - cutX;
							chainY = cutY;
							dirY = py - cutY;
							chainZ = cutZ;
							dirZ = pz - cutZ;
							cut = false;
						}
						if(vertIdx >= endLimit)
						{
							double dx = refX - chainX;
							double dy = refY - chainY;
							double dz = refZ - chainZ;
							chainFlags[chainCount] = ((dirY * dz - dy * dirZ) * nx + (dirZ * dx - dz * dirX) * ny + (dirX * dy - dx * dirY) * nz > 0.0D) ? 1 : 0;
							chainSides[chainCount] = endSign;
							int firstLen = chainLengths[0];
							chainLengths[chainCount] = chainLen + firstLen;
							// the last chain continues into the first one
							System.arraycopy(firstChain, 0, chainBuffer, chainLen, firstLen);
							if(chainCount >= 4)
							{
								// append chains of the same side to each open chain
								int outer = 0;
								while(++outer <= chainCount)
								{
									if(chainFlags[outer] == 1)
									{
										int chain[] = chainBuffers[outer];
										int startVert = chain[0];
										double startCoords[] = pointData[startVert >> 7];
										int startSlot = startVert & 0x7f;
										double sx = startCoords[startSlot];
										double sy = startCoords[startSlot + 128];
										double sz = startCoords[startSlot + 256];
										int len = chainLengths[outer];
										int endVert = chain[len - 1];
										double endCoords[] = pointData[endVert >> 7];
										int endSlot = endVert & 0x7f;
										double ex = endCoords[endSlot];
										double ey = endCoords[endSlot + 128];
										double ez = endCoords[endSlot + 256];
										while(true)
										{
											int other = 0;
											double ddx = ex - sx;
											double ddy = ey - sy;
											double ddz = ez - sz;
											double best = -Double.MAX_VALUE;
											int bestChain = -1;
											while(++other <= chainCount)
											{
												if(other != outer && chainFlags[other] == 0 && chainSides[other] == chainSides[outer])
												{
													int otherChain[] = chainBuffers[other];
													int otherStart = otherChain[0];
													double otherCoords[] = pointData[otherStart >> 7];
													int otherSlot = otherStart & 0x7f;
													double dot = ddx * (otherCoords[otherSlot] - ex) + ddy * (otherCoords[otherSlot + 128] - ey) + ddz * (otherCoords[otherSlot + 256] - ez);
													if(dot <= 0.0D && dot >= best)
													{
														best = dot;
														int otherEnd = otherChain[chainLengths[other] - 1];
														double otherEndCoords[] = pointData[otherEnd >> 7];
														int otherEndSlot = otherEnd & 0x7f;
														double otherEndX = otherEndCoords[otherEndSlot];
														double otherEndY = otherEndCoords[otherEndSlot + 128];
														double otherEndZ = otherEndCoords[otherEndSlot + 256];
														if(ddx * (otherEndX - sx) + ddy * (otherEndY - sy) + ddz * (otherEndZ - sz) >= 0.0D)
														{
															bestChain = other;
															refX = otherEndX;
															refY = otherEndY;
															refZ = otherEndZ;
														}
													}
												}
											}
											if(bestChain < 0)
												break;
											int otherLen = chainLengths[bestChain];
											System.arraycopy(chainBuffers[bestChain], 0, chain, len, otherLen);
											chainFlags[bestChain] = 2;
											len += otherLen;
											chainLengths[outer] = len;
											ex = refX;
											ey = refY;
											ez = refZ;
										}
									}
								}
							}
							short groupLayer1[][] = groups[1];
							short groupLayer2[][] = groups[2];
							int written = 0;
							int piece = 0;
							while(++piece <= chainCount)
							{
								if(chainFlags[piece] == 1)
								{
									int pieceLen = chainLengths[piece];
									int target;
									// the first piece replaces the original polygon, the others are appended
									if(written++ == 0)
									{
										target = polygonIndex;
									} else
									{
										target = polygonCount++;
									}
									int targetBlock = target >> 9;
									if(polygons[targetBlock] == null)
									{
										polygons[targetBlock] = new int[512][];
										signs[targetBlock] = new byte[polygons[targetBlock].length];
										faceSlots[targetBlock] = new short[signs[targetBlock].length];
										groupLayer1[targetBlock] = new short[faceSlots[targetBlock].length];
										groupLayer2[targetBlock] = new short[groupLayer1[targetBlock].length];
									}
									int targetSlot = target & 0x1ff;
									if(target != polygonIndex || pieceLen != polygon.length)
										polygons[targetBlock][targetSlot] = polygon = new int[pieceLen];
									System.arraycopy(chainBuffers[piece], 0, polygon, 0, pieceLen);
									signs[targetBlock][targetSlot] = signs[block][slot];
									faceSlots[targetBlock][targetSlot] = faceSlot;
									groupLayer1[targetBlock][targetSlot] = groupLayer1[block][slot];
									groupLayer2[targetBlock][targetSlot] = groupLayer2[block][slot];
								}
							}
							return lastOnPlane;
						}
						prevX = x1;
						prevY = y1;
						prevZ = z1;
						prevSign = curSign;
						idx = idx2;
						x1 = px;
						y1 = py;
						z1 = pz;
						dist1 = dist2;
						curSign = endSign;
					}
					vertIdx++;
				}
			}
			vertIdx++;
		}
	}

	// Looks for a stored vertex closer than epsilonSq in the x buckets around x,
	// and stores a new one if none is found.
	public final int findOrAddVertex(double pointData[][], double x, double y, double z, double epsilonSq, double gridOffset, double gridScale, int bucketHeads[], int bucketNext[][])
	{
		double xMinus = x - gridOffset;
		int left = (int)((xMinus - tolerance) * gridScale) & 0xfff;
		int right = (int)((xMinus + tolerance) * gridScale) & 0xfff;
		while(true)
		{
			int block;
			int slot;
			for(int vertIdx = bucketHeads[left]; vertIdx >= 0; vertIdx = bucketNext[block][slot])
			{
				double coords[] = pointData[block = vertIdx >> 7];
				slot = vertIdx & 0x7f;
				if(squaredLength(coords[slot] - x, coords[slot + 128] - y, coords[slot + 256] - z) < epsilonSq)
					return vertIdx;
			}
			if(left == right)
			{
				int vertIdx = pointCount++;
				int newBlock = vertIdx >> 7;
				double coords[] = pointData[newBlock];
				if(coords == null)
				{
					coords = pointData[newBlock] = new double[640];
					bucketNext[newBlock] = new int[128];
				}
				int newSlot = vertIdx & 0x7f;
				coords[newSlot] = x;
				coords[newSlot + 128] = y;
				coords[newSlot + 256] = z;
				int bucket = (int)(xMinus * gridScale) & 0xfff;
				bucketNext[newBlock][newSlot] = bucketHeads[bucket];
				bucketHeads[bucket] = vertIdx;
				return vertIdx;
			}
			left = left + 1 & 0xfff;
		}
	}

	// Looks for a stored entry with a parallel direction and a close offset point,
	// and stores the given one at index if none matches.
	public static final int findOrAddPoint(double nx, double ny, double nz, double u, double v, double offset, double epsilon, double pointData[][], int bucketHeads[], int bucketNext[], int index)
	{
		double pLen = java.lang.Math.abs(3.0D * (nz - 0.5D * ny) - nx) * 0.2857142857142857D;
		int left = ((int)((pLen - 5.960464477539063e-08D) * 4095.99D) & 0xfff) - 1;
		int right = (int)((pLen + 5.960464477539063e-08D) * 4095.99D) & 0xfff;
		double pnx[] = pointData[0];
		double pny[] = pointData[1];
		double pnz[] = pointData[2];
		double pu[] = pointData[3];
		double pv[] = pointData[4];
		while(++left <= right)
		{
			for(int idx = bucketHeads[left]; idx >= 0; idx = bucketNext[idx])
			{
				double py = pny[idx];
				double pz = pnz[idx];
				double px = pnx[idx];
				if(squaredLength(py * nz - pz * ny, pz * nx - px * nz, px * ny - py * nx) <= 5.421010862427522e-20D)
				{
					double scale = offset + (u * px + v * py) / (pz + 1.0D);
					if(Math.hypot(pu[idx] - (u - scale * px), pv[idx] - (v - scale * py)) <= epsilon)
						return idx;
				}
			}
		}
		pnx[index] = nx;
		pny[index] = ny;
		pnz[index] = nz;
		double scale = offset + (u * nx + v * ny) / (nz + 1.0D);
		pu[index] = u - scale * nx;
		pv[index] = v - scale * ny;
		int idx = (int)(pLen * 4095.99D) & 0xfff;
		bucketNext[index] = bucketHeads[idx];
		bucketHeads[idx] = index;
		return index;
	}

	public final int addShadePoint(double x, double y, double z)
	{
		int idx = shadePointCount++;
		shadePointX[idx] = x;
		shadePointY[idx] = y;
		shadePointZ[idx] = z;
		return idx;
	}

	// Binary search over the sorted value pairs; with merge the matching pair is widened
	// and counted, or a new pair is inserted.
	public static final int insertInterval(double pairs[], int counts[], int count, double value, double epsilon, boolean merge)
	{
		int low = 0;
		int high = count - 1;
		if(high >= 0)
		{
			do
			{
				if(low > high)
					break;
				int mid = (low + high) / 2;
				double diff;
				if((diff = value - pairs[mid << 1]) >= 0.0D)
				{
					if(diff <= epsilon)
					{
						if(merge)
						{
							if(diff < 0.0D)
								pairs[mid << 1] = value;
							else
							if(value > pairs[(mid << 1) + 1])
								pairs[(mid << 1) + 1] = value;
							counts[mid]++;
							return count;
						}
						return mid;
					}
				} else
				if((diff = value - pairs[(mid << 1) + 1]) >= -epsilon)
				{
					if(merge)
					{
						if(diff < 0.0D)
							pairs[mid << 1] = value;
						else
						if(value > pairs[(mid << 1) + 1])
							pairs[(mid << 1) + 1] = value;
						counts[mid]++;
						return count;
					}
					return mid;
				}
				if(diff > 0.0D)
					low = mid + 1;
				else
					high = mid - 1;
			} while(true);
		}
		if(!merge)
			return 0;
		int src = low << 1;
		int count2 = count - low;
		if(count2 != 0)
		{
			System.arraycopy(pairs, src, pairs, src + 2, count2 << 1);
			System.arraycopy(counts, low, counts, low + 1, count2);
		}
		counts[low] = 1;
		pairs[(low << 1) + 1] = value;
		pairs[low << 1] = value;
		return count + 1;
	}

	// Returns a fraction k / divisor lying between b and a, else their mean.
	public static final double averageSnapped(double a, double b, boolean toDegrees)
	{
		if(b * a <= 0.0D)
			return 0.0D;
		double fa;
		double fb = toDegrees ? b * 57.29577951308232D : b;
		fa = toDegrees ? a * 57.29577951308232D : a;
		if(java.lang.Math.abs(fb) <= 10000D)
		{
			int index = -1;
			while(++index < shortDecimalDenominators.length) 
			{
				double divisor = shortDecimalDenominators[index];
				double ia = java.lang.Math.floor(fa * divisor);
				// Holds only when exactly one multiple of 1/divisor lies in (fb, fa], which needs
				// fa > fb. For example fa = 0.26, fb = 0.24 and divisor 4 give floors 1 and 0,
				// returning 0.25. The first divisor in shortDecimalDenominators that fits wins.
				if(ia == java.lang.Math.floor(fb * divisor) + 1.0D)
					return ia / divisor;
			}
		}
		return (fb + fa) * 0.5D;
	}

	// Replaces each pair, narrowed by epsilon, with one value inside it.
	public static final double[] mergePairs(double pairs[], int count, double epsilon, boolean toDegrees)
	{
		int i = -1;
		while(++i < count) 
		{
			pairs[i] = averageSnapped(pairs[i << 1] + epsilon, pairs[(i << 1) + 1] - epsilon, toDegrees);
		}
		double out[] = new double[count];
		System.arraycopy(pairs, 0, out, 0, count);
		return out;
	}

  /**
   * Builds a rotation matrix that turns the direction of vertex0 onto the z-axis
   * and brings vertex1 into the x/z half-plane with positive x.
   */
  public final void buildEdgeFrame(int vertex0, int vertex1, double[] rotation) {
    rotation[8] = 1.0;
    double m11 = 1.0;
    double m00 = 1.0;
    rotation[7] = 0.0;
    rotation[6] = 0.0;
    double m12 = 0.0;
    double m10 = 0.0;
    double m02 = 0.0;
    double m01 = 0.0;

    double radius;
    if ((radius = vertexRadius[vertex0]) != 0.0) {
      double sign;
      double d = 1.0 + (rotation[8] = pointZ[vertex0] / radius) * (sign = rotation[8] < 0.0 ? -1.0 : 1.0);
      m00 = (1.0 - (m02 = -(rotation[6] = pointX[vertex0] / radius)) * m02 / d) * sign;
      m11 = 1.0 - (m12 = -(rotation[7] = pointY[vertex0] / radius) * sign) * m12 / d;
      m10 = (m01 = -m02 * m12 / d) * sign;
    }

    double xPos = m00 * pointX[vertex1] + m01 * pointY[vertex1] + m02 * pointZ[vertex1];
    double yPos = m10 * pointX[vertex1] + m11 * pointY[vertex1] + m12 * pointZ[vertex1];

    double xVal = 1.0, yVal = 0.0, distance;
    if ((distance = Math.hypot(xPos, yPos)) != 0.0) {
      xVal = xPos / distance;
      yVal = yPos / distance;
    }

    // Rows 0 and 1 are turned in their plane so that vertex1 lands at y = 0, x >= 0. When vertex1 lies
    // on vertex0's line, xVal = 1 and yVal = 0 leave the rows unchanged.
    rotation[0] = xVal * m00 + yVal * m10;
    rotation[1] = xVal * m01 + yVal * m11;
    rotation[2] = xVal * m02 + yVal * m12;
    rotation[3] = xVal * m10 - yVal * m00;
    rotation[4] = xVal * m11 - yVal * m01;
    rotation[5] = xVal * m12 - yVal * m02;
  }

  public final void rotateVertex(int vertex, int outIndex, double[] rotation, double[] outX, double[] outY, double[] outZ) {
    double oldx = pointX[vertex];
    double oldy = pointY[vertex];
    double oldz = pointZ[vertex];
    outX[outIndex] = rotation[0] * oldx + rotation[1] * oldy + rotation[2] * oldz;
    outY[outIndex] = rotation[3] * oldx + rotation[4] * oldy + rotation[5] * oldz;
    outZ[outIndex] = rotation[6] * oldx + rotation[7] * oldy + rotation[8] * oldz;
  }

  public static final boolean withinRadius(double x0, double y0, double z0, double x1, double y1, double z1, double squaredRadius) {
    return squaredLength(x0 - x1, y0 - y1, z0 - z1) < squaredRadius;
  }

  /**
   * Searches the faces from faceLimit down to 0 for one not yet excluded that has the
   * size and plane distance of faceStart and whose vertices match the given points,
   * in either winding order. Returns its index, or -1.
   */
  public final int findClosingRing(int faceStart, int faceLimit, double[] facesX, double[] facesY, double[] facesZ, double[] prunedX, double[] prunedY, double[] prunedZ, boolean[] excludedFaces, double radius) {
    double radiusRef = Math.abs(normals[faceGroup[faceStart]][3]);
    double squaredRadius = radius * radius;
    int[] referenceFace = faces[faceStart];

    for (int i = faceLimit; i >= 0; --i) {
      int[] testFace;
      int position;
      if (!excludedFaces[i] && (position = (testFace = faces[i]).length) == referenceFace.length) {
        if (Math.abs(Math.abs(normals[faceGroup[i]][3]) - radiusRef) <= radius) {
          while (--position >= 0) {
            if (withinRadius(facesX[testFace[position]], facesY[testFace[position]], facesZ[testFace[position]],
                              prunedX[0], prunedY[0], prunedZ[0], squaredRadius)) {
              int vertex;
              int j = testFace.length;
              while (--j > 0 && withinRadius(facesX[vertex = testFace[(position + j) % testFace.length]], facesY[vertex],
                                              facesZ[vertex], prunedX[j], prunedY[j], prunedZ[j], squaredRadius)) {}
              if (j == 0) {
                return i;
              }

              j = testFace.length;
              int end = position + testFace.length;
              while (--j > 0 && withinRadius(facesX[vertex = testFace[(end - j) % testFace.length]],
                                              facesY[vertex],
                                              facesZ[vertex],
                                              prunedX[j], prunedY[j], prunedZ[j], squaredRadius)) {}
              if (j == 0) {
                return i;
              }
            }
          }
        }
      }
    }

    return -1;
  }

  /**
   * Tests whether the rotation that takes the reference edge onto the edge
   * (vertex1, vertex2) maps every face onto a face. When check is false,
   * the rotation's axis and smallest angle are recorded in axes.
   * Returns 1 on a match, else 0.
   */
  public final int matchEdgeRotation(int vertex1, int vertex2, boolean check, double[] cornerX, double[] cornerY, double[] cornerZ, boolean[] excluded, double radiusEps, double[] rotation, double[] inverseRotation, double radius1, double radius2, double[][] axes) {
    if (Math.abs(vertexRadius[vertex1] - radius1) > radiusEps || Math.abs(vertexRadius[vertex2] - radius2) > radiusEps) {
      return 0;
    }

    buildEdgeFrame(vertex1, vertex2, rotation);

    int lastFace;
    for (int index = lastFace = faceCount - 1; index >= 0; --index) {
      int[] face = faces[index];
      int i = face.length;
      while (--i >= 0) {
        rotateVertex(face[i], i, rotation, cornerX, cornerY, cornerZ);
      }

      if (findClosingRing(index, lastFace, rotatedX, rotatedY, rotatedZ, cornerX, cornerY, cornerZ, excluded, radiusEps) < 0) {
        return 0;
      }
    }

    if (!check) {
      int largestRow = -1;
      double[] dotProducts = new double[9];
      while (++largestRow < 3) {
        int j = 3;
        while (--j >= 0) {
          int k = 9;
          while ((k -= 3) >= 0) {
            dotProducts[3 * j + largestRow] += inverseRotation[k + j] * rotation[k + largestRow];
          }
        }
      }

      // rotation matrix to quaternion
      double xx;
      double yy;
      double zz;
      double xxPlusYy;
      double trace;
      if ((trace = (xxPlusYy = (xx = dotProducts[0]) + (yy = dotProducts[4])) + (zz = dotProducts[8])) < 0.0) {
        largestRow = yy > xx ? (zz > yy ? 2 : 1) : (zz > xx ? 2 : 0);
        if (largestRow == 0) {
          trace = xx - (yy + zz);
        } else if (largestRow == 1) {
          trace = yy - (zz + xx);
        } else {
          trace = zz - xxPlusYy;
        }
      }

      double half;
      double scale = 0.25 / (half = Math.sqrt(trace + 1.0) * 0.5);
      double first = (dotProducts[3] + (1 - (largestRow & 2)) * dotProducts[1]) * scale;
      double second = (dotProducts[2] + (1 - ((largestRow << 1) & 2)) * dotProducts[6]) * scale;
      double third = (dotProducts[7] + (((largestRow ^ largestRow << 1) & 2) - 1) * dotProducts[5]) * scale;
      double cosHalfAngle = largestRow < 2 ? (largestRow == 0 ? third : second) : (largestRow == 2 ? first : half);
      double axisX = largestRow < 2 ? (largestRow == 0 ? half : first) : (largestRow == 2 ? second : third);
      double axisY = largestRow < 2 ? (largestRow == 0 ? first : half) : (largestRow == 2 ? third : second);
      double axisZ = largestRow < 2 ? (largestRow == 0 ? second : third) : (largestRow == 2 ? half : first);

      double square;
      if ((square = 1.0 - cosHalfAngle * cosHalfAngle) == 0.0) {
        return 0;
      }

      int index = 0;
      double sineAngle;
      double unitX = axisX / (sineAngle = Math.sqrt(square));
      double unitY = axisY / sineAngle;
      double unitZ = axisZ / sineAngle;
      double[] axis = null;

      // An axis and its negation count as the same axis. axes has two rows for each edge: each
      // rotation taking the reference edge onto an edge, either way round, adds at most one axis.
      for (; index < axisCount && !withinRadius(unitX, unitY, unitZ, (axis = axes[index])[0], axis[1], axis[2], 5.421010862427522e-20) && !withinRadius(unitX, unitY, unitZ, -axis[0], -axis[1], -axis[2], 5.421010862427522e-20); ++index) {}

      if (index >= axisCount) {
        axis = axes[index];
        axis[0] = unitX;
        axis[1] = unitY;
        axis[2] = unitZ;
        axis[3] = 2.0 * Math.PI;
        ++axisCount;
      }

      // axis[3] keeps the smallest rotation angle found about this axis
      double axisAngle;
      if ((axisAngle = 2.0 * Math.acos(cosHalfAngle)) > Math.PI) {
        axisAngle = 2.0 * Math.PI - axisAngle;
      }

      if (axisAngle < axis[3]) {
        axis[3] = axisAngle;
      }
    }

    return 1;
  }

  /**
   * Adds the plane through the origin with normal (nx, ny, nz) to mirrorPlanes if it is
   * not listed yet and reflecting through it maps every face onto a face.
   */
  public final double[][] addMirrorPlane(double nx, double ny, double nz, double[] cornerX, double[] cornerY, double[] cornerZ, boolean[] excluded, boolean[] initialExcluded, double radiusEps, double[][] mirrorPlanes) {
    double l;
    if ((l = length(nx, ny, nz)) == 0.0 && (l = length(nx *= 3.019169939857233E169, ny *= 3.019169939857233E169, nz *= 3.019169939857233E169)) == 0.0) {
      return mirrorPlanes;
    }

    int index;
    int j = index = mirrorPlaneCount;
    double unitX = nx / l;
    double unitY = ny / l;
    double unitZ = nz / l;
    while (--j >= 0) {
      double[] mirrorPlane = mirrorPlanes[j];
      if (withinRadius(unitX, unitY, unitZ, mirrorPlane[0], mirrorPlane[1], mirrorPlane[2], 5.421010862427522e-20) || withinRadius(unitX, unitY, unitZ, -mirrorPlane[0], -mirrorPlane[1], -mirrorPlane[2], 5.421010862427522e-20)) {
        return mirrorPlanes;
      }
    }

    j = faceCount;
    System.arraycopy(initialExcluded, 0, excluded, 0, j);

    double[] pointX = this.pointX;
    double[] pointY = this.pointY;
    double[] pointZ = this.pointZ;
    while (--j >= 0) {
      if (!excluded[j]) {
        int[] testFace;
        int k = (testFace = faces[j]).length;
        while (--k >= 0) {
          double dx = pointX[testFace[k]];
          double dy = pointY[testFace[k]];
          double dz = pointZ[testFace[k]];
          double delta = (dx * unitX + dy * unitY + dz * unitZ) * 2.0;
          cornerX[k] = dx - unitX * delta;
          cornerY[k] = dy - unitY * delta;
          cornerZ[k] = dz - unitZ * delta;
        }

        int closeFaceIndex;
        if ((closeFaceIndex = findClosingRing(j, j, pointX, pointY, pointZ, cornerX, cornerY, cornerZ, excluded, radiusEps)) < 0) {
          return mirrorPlanes;
        }

        excluded[closeFaceIndex] = true;
      }
    }

    int capacity = mirrorPlanes.length;
    if (index >= capacity) {
      System.arraycopy(mirrorPlanes, 0, mirrorPlanes = new double[index + 1][], 0, capacity);
      mirrorPlanes[index] = new double[3];
    }

    double[] mirrorPlane = mirrorPlanes[index];
    mirrorPlane[0] = unitX;
    mirrorPlane[1] = unitY;
    mirrorPlane[2] = unitZ;

    ++mirrorPlaneCount;
    return mirrorPlanes;
  }

  /**
   * Names the point group from the counts of symmetry elements found.
   */
  public final void updatePointGroup() {
    String point = "U";
    String description = "Unknown";

    int k = mirrorPlaneCount;
    int j = rotationOrder;
    int p = mirrorRotationCount;
    int q = rotationCount;
    boolean ih = hasInversion;

    if (axisCount == 0) {
      if (j != 1 || q != 1) {
      } else if (k != 1) {
        if (k == 0) {
          if (p == 1) {
            if (ih) {
              point = "Ci = S2";
              description = "Inversion";
            }
          } else if (p == 0) {
            if (!ih) {
              point = "C1";
              description = "No Symmetry";
            }
          }
        }
      } else if (p == 1 && !ih) {
        point = "Cs = C1h = C1v";
        description = "Reflection";
      }
    } else if (axisCount == 1) {
      if (j < 2 || j != q) {
      } else if (p != j) {
        if (p == 0 && k == 0 && !ih) {
          point = "C" + j;
          description = j + "-fold Cyclic";
        }
      } else if (k == 0) {
        if (((j & 1) == 1) == ih) {
          point = "S" + (j << 1);
          description = j + "-fold Rotoreflection";
        }
      } else if (k == 1) {
        if (((j & 1) == 1) != ih) {
          point = "C" + j + "h";
          description = j + "-fold Cyclic + Perpendicular Reflection";
        }
      } else if (k == j && !ih) {
        point = "C" + j + "v";
        description = j + "-fold Pyramidal";
      }
    } else if (axisCount == j + 1) {
      if (j < 2 || (j << 1) != q) {
      } else if (p != q) {
        if (p == 0 && k == 0 && !ih) {
          point = "D" + j;
          description = j + "-fold Dihedral";
        }
      } else if (k == axisCount) {
        if (((j & 1) == 1) != ih) {
          point = "D" + j + "h";
          description = j + "-fold Prismatic";
        }
      } else if (k == j && ((j & 1) == 1) == ih) {
        point = "D" + j + "v";
        description = j + "-fold Antiprismatic";
      }
    } else if (axisCount == 7) {
      if (j != 3 || q != 12) {
      } else if (p != 12) {
        if (p == 0 && k == 0 && !ih)  {
          point = "T";
          description = "Chiral Tetrahedral";
        }
      } else if (k == 6) {
        if (!ih) {
          point = "Td";
          description = "Full Tetrahedral";
        }
      } else if (k == 3 && ih) {
        point = "Th";
        description = "Pyritohedral";
      }
    } else if (axisCount == 13) {
      if (j != 4 || q != 24) {
      } else if (p != 24) {
        if (p == 0 && k == 0 && !ih) {
          point = "O";
          description = "Chiral Octahedral";
        }
      } else if (k == 9 && ih) {
        point = "Oh";
        description = "Full Octahedral";
      }
    } else if (axisCount == 31 && j == 5 && q == 60) {
      if (p != 60) {
        if (p == 0 && k == 0 && !ih)  {
          point = "I";
          description = "Chiral Icosahedral";
        }
      } else if (k == 15 && ih) {
        point = "Ih";
        description = "Full Icosahedral";
      }
    }

    pointGroupSymbol  = point;
    pointGroupName = description;
  }


  /**
   * Swaps the (fold, count) pairs starting at the two indices when the left fold is larger.
   */
  public final void swapHistogramPairs(int leftIndex, int rightIndex) {
    int temp;
    if ((temp = foldHistogram[leftIndex]) > foldHistogram[rightIndex]) {
      foldHistogram[leftIndex++] = foldHistogram[rightIndex];
      foldHistogram[rightIndex++] = temp;

      temp = foldHistogram[leftIndex];
      foldHistogram[leftIndex] = foldHistogram[rightIndex];
      foldHistogram[rightIndex] = temp;
    }
  }

  /**
   * True if both ends of the edge lie on one line through the origin.
   */
  public final boolean isDegenerateEdge(int edge) {
    int vertex0;
    double x0 = pointX[vertex0 = edges[0][edge]];
    int vertex1;
    double y1 = pointY[vertex1 = edges[1][edge]];
    double y0 = pointY[vertex0];
    double x1 = pointX[vertex1];
    double z1 = pointZ[vertex1];
    double z0 = pointZ[vertex0];
    // This is an exact test with no tolerance. Such an edge gives buildEdgeFrame no direction for
    // its x-axis.
    return x0 * y1 == y0 * x1 && y0 * z1 == z0 * y1 && z0 * x1 == x0 * z1;
  }

  /**
   * Finds the rotation axes, mirror planes and inversion symmetry of the shape within
   * the tolerance radiusEps. edgeRank gives each edge's class; an edge of the rarest
   * class serves as the reference for the rotations.
   */
  public final void findSymmetryElements(double radiusEps, int[] edgeRank) {
    int sortedEdge = edgeCount;

    int minimumRank = Integer.MAX_VALUE;
    int bestIndex = 0;
    double[][] axes = new double[edgeCount << 1][4];
    while (--sortedEdge >= 0) {
      int rank;
      if ((rank = edgesPerLength[edgeRank[sortedEdge]]) < minimumRank && !isDegenerateEdge(sortedEdge)) {
        bestIndex = sortedEdge;
        minimumRank = rank;
      }
    }

    double[] rotation = new double[9];
    int[] edgeStarts = edges[0];
    int[] edgeEnds = edges[1];
    int vertex0 = edgeStarts[bestIndex];
    int vertex1 = edgeEnds[bestIndex];
    buildEdgeFrame(vertex0, vertex1, rotation);

    int i = vertexCount;
    double s0 = vertexRadius[vertex0];
    double s1 = vertexRadius[vertex1];
    while (--i >= 0) {
      // rotatedX/Y/Z hold every vertex in the reference edge's frame, and matchEdgeRotation
      // searches them for matches. A symmetry takes the reference edge onto an edge of the same
      // class, so trying each such edge in both directions covers every symmetry.
      rotateVertex(i, i, rotation, rotatedX, rotatedY, rotatedZ);
    }

    double[] inverseRotation = new double[9];
    System.arraycopy(rotation, 0, inverseRotation, 0, 9);

    boolean[] mirrorExcluded = new boolean[faceCount];
    boolean[] excluded = new boolean[mirrorExcluded.length];

    double[] tempX = new double[maxFaceSize];
    double[] tempY = new double[tempX.length];
    double[] tempZ = new double[tempX.length];

    boolean flippedExamined = false;
    int minimumEdgeRank = edgeRank[bestIndex];
    while (true) {
      int row = bestIndex + 1;
      int col = 0;
      while (--row >= 0) {
        if (edgeRank[row] == minimumEdgeRank && !isDegenerateEdge(row)) {
          // the first match is the reference edge itself, counted as the identity
          col += (!flippedExamined && col == 0 ? 1
              : matchEdgeRotation(vertex0 = edgeStarts[row], vertex1 = edgeEnds[row], flippedExamined, tempX, tempY, tempZ, excluded, radiusEps, rotation, inverseRotation, s0, s1, axes))
              + matchEdgeRotation(vertex1, vertex0, flippedExamined, tempX, tempY, tempZ, excluded, radiusEps, rotation, inverseRotation, s0, s1, axes);
        }
      }

      if (flippedExamined) {
        // The second pass counts improper operations. rotationCount, set after the first pass,
        // holds the proper ones, including the identity.
        mirrorRotationCount = col;
        foldHistogram = new int[6];

        if ((rotationOrder = rotationCount) > 1) {
          row = axisCount;
          rotationOrder = 0;
          while (--row >= 0) {
            int a;
            if ((a = (int) (2.0 * Math.PI / axes[row][3] + 0.5)) > rotationOrder) {
              rotationOrder = a;
            }

            for (col = 0; col < 6; col += 2) {
              if (foldHistogram[col] == 0 || foldHistogram[col] == a) {
                foldHistogram[col] = a;
                ++foldHistogram[col + 1];
                break;
              }
            }
          }

          swapHistogramPairs(4, 2);
          swapHistogramPairs(2, 0);
          swapHistogramPairs(4, 2);
        }

        row = vertexCount;
        double[] pointX = this.pointX;
        double[] pointY = this.pointY;
        double[] pointZ = this.pointZ;
        double[][] mirrorPlanes = new double[15][3];
        while (--row >= 0) {
          col = row;
          double xA = pointX[row];
          double yA = pointY[row];
          double zA = pointZ[row];
          double dR = vertexRadius[row];
          while (--col >= 0) {
            if (Math.abs(vertexRadius[col] - dR) <= radiusEps) {
              // The plane bisecting two vertices with equal vertexRadius runs through the origin, so
              // their difference is a candidate normal. mirrorPlanes is reassigned because the
              // call may return a larger array.
              mirrorPlanes = addMirrorPlane(pointX[col] - xA, pointY[col] - yA, pointZ[col] - zA, tempX, tempY, tempZ, mirrorExcluded, excluded, radiusEps, mirrorPlanes);
            }
          }
        }

        double[] normal = normals[faceGroup[0]];
        addMirrorPlane(normal[0], normal[1], normal[2], tempX, tempY, tempZ, mirrorExcluded, excluded, radiusEps, mirrorPlanes);
        row = excluded.length;
        hasInversion = true;
        while (--row >= 0) {
          if (!excluded[row]) {
            int[] testFace;
            col = (testFace = faces[row]).length;
            while (--col >= 0) {
              int vertex;
              tempX[col] = -pointX[vertex = testFace[col]];
              tempY[col] = -pointY[vertex];
              tempZ[col] = -pointZ[vertex];
            }

            int closeFaceIndex;
            if ((closeFaceIndex = findClosingRing(row, row, pointX, pointY, pointZ, tempX, tempY, tempZ, excluded, radiusEps)) < 0) {
              hasInversion = false;
              return;
            }

            excluded[closeFaceIndex] = true;
          }
        }
        return;
      }

      flippedExamined = true;
      rotationCount = col;

      // mirror the rotated copy so that the next pass finds improper rotations
      row = vertexCount;
      while (--row >= 0) {
        rotatedY[row] = -rotatedY[row];
      }
    }
  }

  /**
   * Computes the dihedral angle at an edge between the planes of its two faces.
   */
  public final double computeDihedralAngle(int edge) {
    int face0 = edges[2][edge];
    int[] ring0 = faces[face0];
    int position = ring0.length;
    int vertex0 = edges[0][edge];
    while (--position >= 0 && ring0[position] != vertex0) {}

    int face1 = edges[3][edge];
    int vertex1 = edges[1][edge];
    int face = ring0[(position + 1) % ring0.length] == vertex1 ? face0 : face1;
    int otherFace = face0 + (face1 - face);

    double[] normal0 = normals[faceGroup[otherFace]];
    double surface0X = normal0[0];
    double surface0Y = normal0[1];
    double surface0Z = normal0[2];
    double[] normal1 = normals[faceGroup[face]];
    double surface1X = normal1[0];
    double surface1Y = normal1[1];
    double surface1Z = normal1[2];

    double crossX;
    double crossY;
    double crossZ;
    double angle = Math.atan2(length(crossX = surface0Y * surface1Z - surface0Z * surface1Y, crossY = surface0Z * surface1X - surface0X * surface1Z, crossZ = surface0X * surface1Y - surface0Y * surface1X),
                              surface0X * surface1X + surface0Y * surface1Y + surface0Z * surface1Z);

    int[] ring1 = faces[face1];
    position = ring1.length;
    while (--position >= 0 && ring1[position] != vertex0) {}
    if ((ring1[(position + 1) % ring1.length] == vertex1 ? otherFace : face) == face1) {
      return angle;
    }
    return Math.PI + angle * (crossX * (pointX[vertex1] - pointX[vertex0]) + crossY * (pointY[vertex1] - pointY[vertex0]) + crossZ * (pointZ[vertex1] - pointZ[vertex0]) >= 0.0 ? 1 : -1);
  }

    // Angle at vertexB between the edges (vertexA, vertexB) and (vertexB, vertexC), signed by the normal of the face's group.
    public final double cornerAngle(int faceIndex, int vertexA, int vertexB, int vertexC) {
        double[] xs = pointX, ys = pointY, zs = pointZ;
        double bx = xs[vertexB], by = ys[vertexB], bz = zs[vertexB];
        double ux = bx - xs[vertexA], uy = by - ys[vertexA], uz = bz - zs[vertexA];
        double vx = xs[vertexC] - bx, vy = ys[vertexC] - by, vz = zs[vertexC] - bz;

        double nx, ny, nz;
        double[] normal;

        return Math.PI + Math.atan2(length(nx = uy * vz - uz * vy,
                        ny = uz * vx - ux * vz, nz = ux * vy - uy * vx),
                ux * vx + uy * vy + uz * vz) *

                (nx * (normal = normals[faceGroup[faceIndex]])[0] +
                        ny * normal[1] +
                        nz * normal[2] >= 0.0d ?

                        -1 :

                        1);
    }

    // Stores (x, y, z) scaled to unit length and the value e; components that rounding pushes to 1 zero the others.
    public static final void setNormalizedRow(double[] row, double x, double y, double z, double e) {
        double l = 0.0d;

        row[3] = e;
        row[0] = x /= (l = length(x, y, z));
        if (Math.abs(x) >= 1.0d) {
            row[2] = (row[1] = 0.0d);
        } else {
            row[1] = y /= l;
            if (Math.abs(y) >= 1.0d) {
                row[2] = (row[0] = 0.0d);
            } else {
                row[2] = z /= l;
                if (Math.abs(z) >= 1.0d) {
                    row[1] = (row[0] = 0.0d);
                } else if (x * x + y * y >= 1.0d) {
                    row[2] = 0.0d;
                } else if (x * x + z * z >= 1.0d) {

                    row[1] = 0.0d;
                } else if (y * y + z * z >= 1.0d) {

                    row[0] = 0.0d;
                }
            }
        }
    }

    // Eigenvectors and eigenvalues of the symmetric matrix [[aa, ba, ca], [ba, bb, cb], [ca, cb, cc]],
    // using closed forms for sparse matrices and Jacobi rotations otherwise.
    public static final void eigenDecompose3(double aa, double ba, double ca, double bb, double cb, double cc,
            double[] r0, double[] r1, double[] r2) {
        boolean zeroDiagonal = (aa == 0.0d && bb == 0.0d && cc == 0.0d);

        double e0 = 0.0d, e1 = 0.0d, e2 = 0.0d;
        double a0x = 0.0d, a0y = 0.0d, a0z = 0.0d;
        double a1x = 0.0d, a1y = 0.0d, a1z = 0.0d;
        double a2x = 0.0d, a2y = 0.0d, a2z = 0.0d;

        solve: {
            if (ba == 0.0d) {
                if (ca == 0.0d) {
                    e0 = aa;
                    a0x = 1.0d;
                    if (cb == 0.0d) {
                        e1 = bb;
                        e2 = cc;
                        a2z = 1.0d;
                        a1y = 1.0d;
                        break solve;
                    }
                    if (zeroDiagonal) {
                        e1 = cb;
                        e2 = -cb;
                        a2z = 0.7071067811865476d;
                        a1z = 0.7071067811865476d;
                        a1y = 0.7071067811865476d;
                        a2y = -0.7071067811865476d;
                        break solve;
                    }
                    double root = Math.hypot(bb - cc, 2.0d * cb);
                    double sum = bb + cc;
                    e2 = (bb * cc - cb * cb) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - bb;
                    double u2 = e2 - bb;
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lyz = Math.hypot(cb, u1);
                        a1y = a2z = cb / lyz;
                        a2y = -(a1z = u1 / lyz);
                        break solve;
                    }
                    double lyz = Math.hypot(cb, u2);
                    a1z = -(a2y = cb / lyz);
                    a1y = a2z = u2 / lyz;
                    break solve;
                }
                if (cb == 0.0d) {
                    e0 = bb;
                    a0y = 1.0d;
                    if (zeroDiagonal) {
                        e1 = ca;
                        e2 = -ca;
                        a1z = 0.7071067811865476d;
                        a2x = 0.7071067811865476d;
                        a1x = 0.7071067811865476d;
                        a2z = -0.7071067811865476d;
                        break solve;
                    }
                    double root = Math.hypot(aa - cc, 2.0d * ca);
                    double sum = aa + cc;
                    e2 = (aa * cc - ca * ca) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - cc;
                    double u2 = e2 - cc;
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lxz = Math.hypot(ca, u1);
                        a2z = -(a1x = u1 / lxz);
                        a2x = a1z = ca / lxz;
                        break solve;
                    }
                    double lxz = Math.hypot(ca, u2);
                    a2x = a1z = u2 / lxz;
                    a1x = -(a2z = ca / lxz);
                    break solve;
                }
                if (aa == 0.0d && bb == 0.0d) {
                    double q = ca * ca + cb * cb;
                    double sqrt = Math.sqrt(cc * cc + 4.0d * q);
                    e2 = -q / (e1 = 0.5d * ((cc < 0.0d) ? (cc - sqrt) : (cc + sqrt)));
                    double l1 = Math.sqrt(e1 * e1 + q);
                    a1x = ca / l1;
                    a1y = cb / l1;
                    a1z = e1 / l1;
                    double l2 = Math.sqrt(e2 * e2 + q);
                    a2x = ca / l2;
                    a2y = cb / l2;
                    a2z = e2 / l2;
                    e0 = 0.0d;
                    double l0 = Math.hypot(ca, cb);
                    a0x = cb / l0;
                    a0y = -ca / l0;
                    if (e1 > e2) {
                        a0x = -a0x;
                        a0y = -a0y;
                    }
                    break solve;
                }
            }
            if (ca != 0.0d || cb != 0.0d) {
                if (cc == 0.0d) {
                    if (aa == 0.0d && ca == 0.0d) {
                        double q = ba * ba + cb * cb;
                        double sqrt = Math.sqrt(bb * bb + 4.0d * q);
                        e2 = -q / (e1 = 0.5d * ((bb < 0.0d) ? (bb - sqrt) : (bb + sqrt)));
                        double l1 = Math.sqrt(e1 * e1 + q);
                        a1x = ba / l1;
                        a1y = e1 / l1;
                        a1z = cb / l1;
                        double l2 = Math.sqrt(e2 * e2 + q);
                        a2x = ba / l2;
                        a2y = e2 / l2;
                        a2z = cb / l2;
                        e0 = 0.0d;
                        double l0 = Math.hypot(ba, cb);
                        a0x = -cb / l0;
                        a0z = ba / l0;
                        if (e1 > e2) {
                            a0x = -a0x;
                            a0z = -a0z;
                        }
                        break solve;
                    }
                    if (bb == 0.0d && cb == 0.0d) {
                        double q = ba * ba + ca * ca;
                        double sqrt = Math.sqrt(aa * aa + 4.0d * q);
                        e2 = -q / (e1 = 0.5d * ((aa < 0.0d) ? (aa - sqrt) : (aa + sqrt)));
                        double l1 = Math.sqrt(e1 * e1 + q);
                        a1x = e1 / l1;
                        a1y = ba / l1;
                        a1z = ca / l1;
                        double l2 = Math.sqrt(e2 * e2 + q);
                        a2x = e2 / l2;
                        a2y = ba / l2;
                        a2z = ca / l2;
                        e0 = 0.0d;
                        double l0 = Math.hypot(ba, ca);
                        a0y = ca / l0;
                        a0z = -ba / l0;
                        if (e1 > e2) {
                            a0y = -a0y;
                            a0z = -a0z;
                        }
                        break solve;
                    }
                }
                e0 = aa;
                boolean rotated;
                double offDiag;
                double yz;
                // a first rotation in the (y, z) plane folds ca into ba
                if (rotated = ca != 0.0d) {
                    a2z = -(a1y = ba / (offDiag = Math.hypot(ba, ca)));
                    a2y = a1z = ca / offDiag;
                    double t = 2.0d * a1y * cb + a2y * (cc - bb);
                    double shift = a2y * t;
                    e1 = bb + shift;
                    e2 = cc - shift;
                    yz = cb - a1y * t;
                } else {
                    e1 = bb;
                    e2 = cc;
                    offDiag = ba;
                    yz = cb;
                    a2z = 1.0d;
                    a1y = 1.0d;
                }
                a0x = 1.0d;
                int sweeps = 8;
                while (--sweeps >= 0) {
                    double scale = Math.abs(e0) + Math.abs(e1);
                    if (Math.abs(offDiag) + scale == scale) {
                        break;
                    }
                    double scaleYZ = Math.abs(e1) + Math.abs(e2);
                    double theta = (e1 - e0) / (2.0d * offDiag);
                    double root = Math.hypot(theta, 1.0d);
                    double shift = offDiag / (theta < 0.0d ? theta - root : theta + root);
                    double delta;
                    double kept;
                    double sin;
                    double cos;
                    if (Math.abs(yz) + scaleYZ != scaleYZ) {
                        double p = e2 - e0 + shift;
                        double s;
                        double c;
                        if (Math.abs(yz) >= Math.abs(p)) {
                            double ratio = p / yz;
                            c = ratio * (s = 1.0d / Math.hypot(ratio, 1.0d));
                        } else {
                            double ratio = yz / p;
                            s = ratio * (c = 1.0d / Math.hypot(ratio, 1.0d));
                        }
                        double t = (e1 - e2) * s + 2.0d * c * yz;
                        e2 += delta = s * t;
                        double tx = a2x;
                        a2x = s * a1x + c * a2x;
                        a1x = c * a1x - s * tx;
                        double ty = a2y;
                        a2y = s * a1y + c * a2y;
                        a1y = c * a1y - s * ty;
                        double tz = a2z;
                        a2z = s * a1z + c * a2z;
                        a1z = c * a1z - s * tz;
                        kept = c * offDiag;
                        double f = s * offDiag;
                        double g = c * t - yz;
                        if (Math.abs(f) >= Math.abs(g)) {
                            if (f == 0.0d) {
                                yz = 0.0d;
                                e1 -= delta;
                                continue;
                            }
                            double ratio = g / f;
                            double r = Math.hypot(ratio, 1.0d);
                            yz = f * r;
                            cos = ratio * (sin = 1.0d / r);
                        } else {
                            double ratio = f / g;
                            double r = Math.hypot(ratio, 1.0d);
                            yz = g * r;
                            sin = ratio * (cos = 1.0d / r);
                        }
                    } else {
                        double p = e1 - e0 + shift;
                        yz = 0.0d;
                        delta = 0.0d;
                        kept = offDiag;
                        if (Math.abs(offDiag) >= Math.abs(p)) {
                            double ratio = p / offDiag;
                            cos = ratio * (sin = 1.0d / Math.hypot(ratio, 1.0d));
                        } else {
                            double ratio = offDiag / p;
                            sin = ratio * (cos = 1.0d / Math.hypot(ratio, 1.0d));
                        }
                    }
                    double base = e1 - delta;
                    double t = (e0 - base) * sin + 2.0d * cos * kept;
                    double step = sin * t;
                    e1 = base + step;
                    double tx = a1x;
                    a1x = sin * a0x + cos * a1x;
                    a0x = cos * a0x - sin * tx;
                    double ty = a1y;
                    a1y = sin * a0y + cos * a1y;
                    a0y = cos * a0y - sin * ty;
                    double tz = a1z;
                    a1z = sin * a0z + cos * a1z;
                    a0z = cos * a0z - sin * tz;
                    e0 -= step;
                    offDiag = cos * t - kept;
                }
                int sweepsYZ = 8;
                while (--sweepsYZ >= 0) {
                    double scale = Math.abs(e1) + Math.abs(e2);
                    if (Math.abs(yz) + scale == scale) {
                        break;
                    }
                    double diff = e2 - e1;
                    double theta = diff / (2.0d * yz);
                    double root = Math.hypot(theta, 1.0d);
                    double p = diff + yz / (theta < 0.0d ? theta - root : theta + root);
                    double s;
                    double c;
                    if (Math.abs(yz) >= Math.abs(p)) {
                        double ratio = p / yz;
                        c = ratio * (s = 1.0d / Math.hypot(ratio, 1.0d));
                    } else {
                        double ratio = yz / p;
                        s = ratio * (c = 1.0d / Math.hypot(ratio, 1.0d));
                    }
                    double t = (e1 - e2) * s + 2.0d * c * yz;
                    double delta = s * t;
                    e2 += delta;
                    double tx = a2x;
                    a2x = s * a1x + c * a2x;
                    a1x = c * a1x - s * tx;
                    double ty = a2y;
                    a2y = s * a1y + c * a2y;
                    a1y = c * a1y - s * ty;
                    double tz = a2z;
                    a2z = s * a1z + c * a2z;
                    a1z = c * a1z - s * tz;
                    e1 -= delta;
                    yz = c * t - yz;
                }
                if (rotated) {
                    a2x = -a2x;
                    a2y = -a2y;
                    a2z = -a2z;
                }
            } else {
                e0 = cc;
                a0z = 1.0d;
                if (zeroDiagonal) {
                    e1 = ba;
                    e2 = -ba;
                    a2y = 0.7071067811865476d;
                    a1y = 0.7071067811865476d;
                    a1x = 0.7071067811865476d;
                    a2x = -0.7071067811865476d;
                } else {
                    double root = Math.hypot(aa - bb, 2.0d * ba);
                    double sum = aa + bb;
                    e2 = (aa * bb - ba * ba) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - aa;
                    double u2 = e2 - aa;
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lxy = Math.hypot(ba, u1);
                        a1x = a2y = ba / lxy;
                        a2x = -(a1y = u1 / lxy);
                    } else {
                        double lxy = Math.hypot(ba, u2);
                        a1y = -(a2x = ba / lxy);
                        a1x = a2y = u2 / lxy;
                    }
                }
            }
        }
        setNormalizedRow(r0, a0x, a0y, a0z, e0);
        setNormalizedRow(r1, a1x, a1y, a1z, e1);
        setNormalizedRow(r2, a2x, a2y, a2z, e2);
    }

    // Sums volume moments over the triangle fans of all faces; writes the volume, the centroid
    // and, when eigenBasis is given, the principal axes of the resulting inertia matrix.
    public final void accumulateMoments(double[] px, double[] py, double[] pz, double[] centroid,
            double[][] eigenBasis) {
        double mxz = 0.0d;
        double myz = 0.0d;
        double mxy = 0.0d;
        double mzz = 0.0d;
        double myy = 0.0d;
        double mxx = 0.0d;
        double mz = 0.0d;
        double my = 0.0d;
        double mx = 0.0d;
        double abs_vol = 0.0d;
        double vol = 0.0d;

        int faceIndex = faceCount;
        while (--faceIndex >= 0) {
            int[] face = faces[faceIndex];
            int first = face[0];
            double x0 = px[first], y0 = py[first], z0 = pz[first];
            int second = face[1];
            double x1 = px[second], y1 = py[second], z1 = pz[second];
            for (int corner = 2; corner < face.length; corner++) {
                int c = face[corner];
                double z2 = pz[c], y2 = py[c], x2 = px[c];

                double dy1 = y1 - y0, dz2 = z2 - z0, dz1 = z1 - z0, dy2 = y2 - y0;
                double nx = dy1 * dz2 - dz1 * dy2;
                double dx2 = x2 - x0, dx1 = x1 - x0;
                double ny = dz1 * dx2 - dx1 * dz2;
                double nz = dx1 * dy2 - dy1 * dx2;

                double x01 = x0 + x1;
                double sx1 = x01 + x2;
                double xx0 = x0 * x0;
                double xx01 = xx0 + x1 * x01;
                double sx2 = xx01 + x2 * sx1;
                double sx3 = x0 * xx0 + x1 * xx01 + x2 * sx2;
                double qx0 = sx2 + x0 * (sx1 + x0);
                double qx1 = sx2 + x1 * (sx1 + x1);
                double qx2 = sx2 + x2 * (sx1 + x2);

                double y01 = y0 + y1;
                double sy1 = y01 + y2;
                double yy0 = y0 * y0;
                double yy01 = yy0 + y1 * y01;
                double sy2 = yy01 + y2 * sy1;
                double sy3 = y0 * yy0 + y1 * yy01 + y2 * sy2;
                double qy0 = sy2 + y0 * (sy1 + y0);
                double qy1 = sy2 + y1 * (sy1 + y1);
                double qy2 = sy2 + y2 * (sy1 + y2);

                double z01 = z0 + z1;
                double sz1 = z01 + z2;
                double zz0 = z0 * z0;
                double zz01 = zz0 + z1 * z01;
                double sz2 = zz01 + z2 * sz1;
                double sz3 = z0 * zz0 + z1 * zz01 + z2 * sz2;
                double qz0 = sz2 + z0 * (sz1 + z0);
                double qz1 = sz2 + z1 * (sz1 + z1);
                double qz2 = sz2 + z2 * (sz1 + z2);

                double flux = nx * sx1;
                vol += flux;
                abs_vol += Math.abs(flux);
                mx += nx * sx2;
                my += ny * sy2;
                mz += nz * sz2;
                mxx += nx * sx3;
                myy += ny * sy3;
                mzz += nz * sz3;
                mxy += nx * (y0 * qx0 + y1 * qx1 + y2 * qx2);
                myz += ny * (z0 * qy0 + z1 * qy1 + z2 * qy2);
                mxz += nz * (x0 * qz0 + x1 * qz1 + x2 * qz2);
                x1 = x2;
                y1 = y2;
                z1 = z2;
            }
        }
        volume = vol / 6.0d;
        double s = 4.0d * (Math.abs(vol) >= tolerance * 16.0d ? vol : (abs_vol != 0.0d ? abs_vol : 0.25d));

        centroid[0] = mx / s;
        centroid[1] = my / s;
        centroid[2] = mz / s;
        if (eigenBasis != null) {
            double cx = centroid[0] / 24.0d;
            double cxx = cx * mx;
            double cy = centroid[1] / 24.0d;
            double cyy = cy * my;
            double cz = centroid[2] / 24.0d;
            double czz = cz * mz;
            eigenDecompose3((myy + mzz) / 60.0d - (cyy + czz), cx * my - mxy / 120.0d, cz * mx - mxz / 120.0d,
                    (mxx + mzz) / 60.0d - (cxx + czz), cy * mz - myz / 120.0d, (mxx + myy) / 60.0d - (cxx + cyy),
                    eigenBasis[0], eigenBasis[1], eigenBasis[2]);
        }
    }

    /**
     * True if x - y is computed without rounding.
     */
    public static final boolean isExactSum(final double x, final double y) {
        final double z = x - y;
        return x - z == y && z + y == x;
    }

    public static final double bisectSpread(final double array[],
                                            final int count)
    {
// Get initial min/max as bisection bounds
        int i = count;
        double min, max;
        min = max = array[0];
        while (--i > 0) {
            double x;
            if ((x = array[i]) < min)
                min = x;
            if (x > max)
                max = x;
        }
        final double origMin = min;
        final double origMax = max;
        if (min * max <= 0.0)
            return 0.0;
        final double initialMid = (min + max) * 0.5;
        double result = 0.0;
        double mid;
bisect:
        while ((mid = (min + max) * 0.5) != min && mid != max) {
            double candidate = mid;
search:
            while (true) {
                int j = count;
                do {
                    if (--j < 0) {
                        result = candidate;
                        if (candidate == initialMid)
                            break search;
                        if (result < initialMid) {
                            min = mid;
                            continue bisect;
                        }
                        max = mid;
                        continue bisect;
                    }
                } while (isExactSum(array[j], candidate));
                final long bits = Double.doubleToLongBits(candidate);
                long shifted = bits;
// Normalize subnormals before testing the mantissa
                if ((bits & 0x7ff0000000000000L) == 0L) {
                    while (((shifted <<= 1) & 0x7ff0000000000000L) == 0L) {}
                }
                if ((shifted & 0xfffffffffffffL) == 0L) {
                    int k = j + 1;
                    int sides = 0;
                    double x;
                    do {
                        if (--k < 0) {
                            if (sides == 0x1) {
                                max = mid;
                                continue bisect;
                            }
                            min = mid;
                            continue bisect;
                        }
                    } while (isExactSum(x = array[k], candidate)
                             || (sides |= x < candidate ? 1 : 2) != 0x3);
                    break;
                }
// Drop the lowest set bit and try again
                long lowBit;
                for (lowBit = 1L; (bits & lowBit) == 0L; lowBit <<= 1) {}
                candidate = Double.longBitsToDouble(bits & ~lowBit);
            }
            break;
        }
        double dx, dx1, dx2, dx3;
        return result != 0.0
                && ((dx = Math.ulp(origMin)) > (dx1 = Math.ulp(origMax)) ? dx : dx1)
                    > ((dx2 = Math.ulp(origMin - result)) > (dx3 = Math.ulp(origMax - result))
                        ? dx2 : dx3) ? result : 0.0;
    }

    public static final double range(final double array[], final int len) {
        int  i = len;
        double min, max, x;
        min = max = array[0];
        while(--i > 0)
            if ((x = array[i]) < min)
                min = x;
            else if (x > max)
                max = x;
        return max - min;
    }

    public static final boolean isMirrorSymmetric(final int lhs[],
                                                  final int rhs[])
    {
// Mirror axes through an element of rhs
        int r = rhs.length, m = r>>1, mm = (rhs.length + 1)>>1;
        for (; --r >= 0; ) {
            int z = 1, e = r + rhs.length;
            for (; z < mm && rhs[(e-z) % rhs.length] == rhs[(r+z) % rhs.length];
                 ++z)
                continue;
            if (z >= mm) {
// rhs is symmetric around this axis; check lhs against it
                z = 0;
                for (; z < m && lhs[(e-z) % rhs.length] == lhs[(r+z+1) % rhs.length];
                     ++z)
                    continue;
                if (z >= m)
                    return true;
            }
        }
        if (mm != m)
            return false;
// Mirror axes through an element of lhs
        for (r = rhs.length; --r >= 0; ) {
            int z = 1, e = r + rhs.length;
            for (; z < mm && lhs[(e-z) % rhs.length] == lhs[(r+z) % rhs.length];
                 ++z)
                continue;
            if (z >= mm) {
// lhs is symmetric around this axis; check rhs against it
                z = 0;
                for (; z < m && rhs[(e-z-1) % rhs.length] == rhs[(r+z) % rhs.length];
                     ++z)
                    continue;
                if (z >= m)
                    return true;
            }
        }
        return false;
    }

    public static final String describePolygon(final int r0, final int max,
                                               final int oangi[],
                                               final int olengthi[],
                                               final int turns,
                                               final int minSharpAngleI)
    {
        if (olengthi.length <= 0x3)
        // it's a triangle
            return (max == 0x1 ? "equilateral"
                    : max == 0x2 ? "isosceles" : "scalene") + " triangle";
        // it's a tetragon (quadrilateral)
        else if (olengthi.length == 0x4) {
            if (max == 0x1)
                return (r0 == 0x1 ? "square" : "rhombus");
            else if (turns == 0x1)
                return "bowtie";
            else if (max == 0x2) {
                if (olengthi[0] == olengthi[2] && olengthi[1] == olengthi[3])
                        return (r0 == 0x1 ? "rectangle" : "parallelogram");
                else if (olengthi[0] == olengthi[1]
                           && olengthi[2] == olengthi[3]
                         || olengthi[0] == olengthi[3]
                             && olengthi[1] == olengthi[2])
                    return (r0 == 0x2
                            ? (minSharpAngleI == 0x0
                                ? "tri-equiangular kite" : "tri-equiangular dart")
                            : (minSharpAngleI == 0x0 ? "kite" : "dart"));
                else
                    return (r0 == 0x2
                            ? "tri-equilateral trapezoid"
                            : "tri-equilateral tetragon");
            }
            else if (r0 == 0x2)
                return (oangi[0] == oangi[1] && oangi[2] == oangi[3]
                        || oangi[0] == oangi[3] && oangi[1] == oangi[2]
                    ? "isosceles trapezoid" : "irregular tetragon");
            else
                return "irregular tetragon";
        }
// General polygon
        boolean alternatingAngles = false, alternatingLengths = false;
        if ((olengthi.length & 0x1) == 0x0) {
            if (max == 0x1 && r0 == 0x2) {
                int j = 2;
                for (int k = 0; j < olengthi.length && oangi[k] == oangi[j]; k++, j++) {}
                alternatingAngles = j >= olengthi.length;
            } else if (r0 == 0x1 && max == 0x2) {
                int j = 2;
                for (int k = 0; j < olengthi.length && olengthi[k] == olengthi[j]; k++, j++) {}
                alternatingLengths = j >= olengthi.length;
            }
        }
        if ((alternatingAngles || alternatingLengths) && olengthi.length <= 16)
            return polygonNames[olengthi.length
                                + (alternatingAngles ? 0x7 : 0x6)];
// Density of a star polygon, 0 for a simple one
        int i;
        if ((i = turns / olengthi.length) != 0) {
            if (i * olengthi.length == turns) {
                i++;
                if (i % olengthi.length == 0)
                    i = 0;
            } else
                i = 0;
        }
        return (max == 0x1 && r0 == 0x1 ? "regular "
                : (isMirrorSymmetric(oangi, olengthi)
                   ? "mirror-symmetric " : "irregular "))
               + (i == 0 ? ""
                          : olengthi.length + "/" + i + " ")
               + (olengthi.length <= 16
                  ? polygonNames[olengthi.length - 0x5]
                  : olengthi.length + "-")
                + (i == 0 ? "gon" : "gram");
    }

    public static final double squaredLength(final double x, final double y,
                                             final double z) {
      final double axx, ayy = y*y, azz;
      return (axx = x*x) < (azz = z*z) && ayy < azz ? axx + ayy + azz
              : axx < ayy ? axx + azz + ayy : ayy + azz + axx;
    }

    public static final double length(final double x, final double y,
                                      final double z)
    {
        return Math.sqrt(squaredLength(x, y, z));
    }

    /// Searches centers that minimize the spread of vertex distances, of
    /// face-plane distances and of edge distances, in that order. Each search
    /// sets its convergence flag and, when converged, the snapped radius.
    public final void optimizeBounds(final double maxEpsilon) {
        double hiW = 0.0;
        double loW = 0.0;
        double hiZ = 0.0;
        double hiY = 0.0;
        double hiX = 0.0;
        double loZ = 0.0;
        double loY = 0.0;
        double loX = 0.0;
        vertexSphereCenter = new double[3];
        int stall = 0;
        double cz = 0.0;
        double cy = 0.0;
        double cx = 0.0;
        double bestSpread = Double.MAX_VALUE;
        double bestNearest = 0.0;
        double bestFarthest = 0.0;
        final double[] pointX = this.pointX;
        final double[] pointY = this.pointY;
        final double[] pointZ = this.pointZ;
        final double snapEpsilon = this.tolerance;
        while (true) {
            int v = this.vertexCount;
            double nearest = Double.MAX_VALUE;
            double farthest = 0.0;
            while (--v >= 0) {
                double x, y, z, dist;
                if ((dist = squaredLength((x = pointX[v]) - cx, (y = pointY[v]) - cy,
                                          (z = pointZ[v]) - cz)) < nearest) {
                    nearest = dist;
                    loX = x;
                    loY = y;
                    loZ = z;
                }
                if (dist > farthest) {
                    farthest = dist;
                    hiX = x;
                    hiY = y;
                    hiZ = z;
                }
            }
vertexPhase:
            {
                double vertexSpread;
                if ((vertexSpread = farthest - nearest) < bestSpread) {
                    vertexSphereCenter[0] = cx;
                    vertexSphereCenter[1] = cy;
                    vertexSphereCenter[2] = cz;
                    bestSpread = vertexSpread;
                    bestNearest = nearest;
                    bestFarthest = farthest;
                    if (vertexSpread != 0.0) {
                        stall = 0;
                        break vertexPhase;
                    }
                } else if (++stall <= 5) {
                    break vertexPhase;
                }
                // The radii are those of the best center, not of the last one tried.
                nearest = bestNearest;
                farthest = bestFarthest;
                if (vertexSphereFound = bestSpread < maxEpsilon) {
                    final double sx = Math.abs(vertexSphereCenter[0]) < snapEpsilon ? 0.0 : vertexSphereCenter[0];
                    final double sy = Math.abs(vertexSphereCenter[1]) < snapEpsilon ? 0.0 : vertexSphereCenter[1];
                    final double sz = Math.abs(vertexSphereCenter[2]) < snapEpsilon ? 0.0 : vertexSphereCenter[2];
// now find the radii around the snapped center
                    int v2 = this.vertexCount;
                    double snappedNearest = Double.MAX_VALUE;
                    double snappedFarthest = 0.0;
                    while (--v2 >= 0) {
                        double dist;
                        if ((dist = squaredLength(pointX[v2] - sx, pointY[v2] - sy,
                                                  pointZ[v2] - sz)) < snappedNearest)
                            snappedNearest = dist;
                        if (dist > snappedFarthest)
                            snappedFarthest = dist;
                    }
                    if (snappedFarthest - snappedNearest <= bestSpread) {
                        vertexSphereCenter[0] = sx;
                        vertexSphereCenter[1] = sy;
                        vertexSphereCenter[2] = sz;
                        nearest = snappedNearest;
                        farthest = snappedFarthest;
                    }
                    vertexSphereRadius = averageSnapped(Math.sqrt(farthest) + snapEpsilon,
                                                       Math.sqrt(nearest) - snapEpsilon, false);
                }

/// Face-plane sphere

                faceSphereCenter = new double[3];
                int faceStall = 0;
                double fz = 0.0;
                double fy = 0.0;
                double fx = 0.0;
                double bestFaceSpread = Double.MAX_VALUE;
                double bestMinDist = 0.0;
                double bestMaxDist = 0.0;
                double minDist;
                double maxDist;
                while (true) {
                    int f = this.faceCount;
                    minDist = Double.MAX_VALUE;
                    maxDist = 0.0;
                    while (--f >= 0) {
                        double[] plane;
                        double nx, ny, nz, nw, dist;
                        // With nonOrientable set, a plane that lies at a negative distance is negated,
                        // so every face distance is counted as non-negative.
                        final int sign = (dist = -(fx * (nx = (plane = normals[faceGroup[f]])[0])
                                                   + fy * (ny = plane[1]) + fz * (nz = plane[2])
                                                   + (nw = plane[3]))) < 0.0 && nonOrientable ? -1 : 1;
                        final double sx = nx * sign;
                        final double sy = ny * sign;
                        final double sz = nz * sign;
                        final double sw = nw * sign;
                        double signedDist;
                        if ((signedDist = dist * sign) < minDist) {
                            minDist = signedDist;
                            loX = sx;
                            loY = sy;
                            loZ = sz;
                            loW = sw;
                        }
                        if (signedDist > maxDist) {
                            maxDist = signedDist;
                            hiX = sx;
                            hiY = sy;
                            hiZ = sz;
                            hiW = sw;
                        }
                    }
                    double faceSpread;
                    if ((faceSpread = maxDist - minDist) < bestFaceSpread) {
                        faceSphereCenter[0] = fx;
                        faceSphereCenter[1] = fy;
                        faceSphereCenter[2] = fz;
                        bestFaceSpread = faceSpread;
                        bestMinDist = minDist;
                        bestMaxDist = maxDist;
                        if (faceSpread == 0.0)
                            break;
                        faceStall = 0;
                    } else if (++faceStall > 5) {
                        break;
                    }
                    double dx, dy, dz, len;
                    if ((len = length(dx = hiX - loX, dy = hiY - loY, dz = hiZ - loZ)) == 0.0)
                        break;
                    double ux, uy, uz;
                    final double offset = fx * (ux = dx / len) + fy * (uy = dy / len)
                            + fz * (uz = dz / len) + (hiW - loW) / len;
                    fx -= offset * ux;
                    fy -= offset * uy;
                    fz -= offset * uz;
                }
                // the plane distances of the best center, not of the last one tried
                minDist = bestMinDist;
                maxDist = bestMaxDist;
                if (faceSphereValid = bestFaceSpread < maxEpsilon) {
                    final double sx = Math.abs(faceSphereCenter[0]) < snapEpsilon ? 0.0 : faceSphereCenter[0];
                    final double sy = Math.abs(faceSphereCenter[1]) < snapEpsilon ? 0.0 : faceSphereCenter[1];
                    final double sz = Math.abs(faceSphereCenter[2]) < snapEpsilon ? 0.0 : faceSphereCenter[2];
// now find the plane distances around the snapped center
                    int f = this.faceCount;
                    double snappedMin = Double.MAX_VALUE;
                    double snappedMax = 0.0;
                    while (--f >= 0) {
                        double[] plane;
                        double dist;
                        // the same sign rule as the search's
                        if ((dist = (dist = -(sx * (plane = normals[faceGroup[f]])[0] + sy * plane[1]
                                      + sz * plane[2] + plane[3])) < 0.0 && nonOrientable ? -dist : dist) < snappedMin)
                            snappedMin = dist;
                        if (dist > snappedMax)
                            snappedMax = dist;
                    }
                    if (snappedMax - snappedMin <= bestFaceSpread) {
                        faceSphereCenter[0] = sx;
                        faceSphereCenter[1] = sy;
                        faceSphereCenter[2] = sz;
                        minDist = snappedMin;
                        maxDist = snappedMax;
                    }
                    faceSphereRadius = averageSnapped(maxDist + snapEpsilon, minDist - snapEpsilon, false);
                }

/// Edge sphere

                edgeSphereCenter = new double[3];
                int edgeStall = 0;
                double ez = 0.0;
                double ey = 0.0;
                double ex = 0.0;
                double bestEdgeSpread = Double.MAX_VALUE;
                final int[] edgeStart = edges[0];
                final int[] edgeEnd = edges[1];
                final int edgeCount = this.edgeCount;
                while (true) {
                    int e = edgeCount;
                    double nearestEdge = Double.MAX_VALUE;
                    double farthestEdge = 0.0;
                    while (--e >= 0) {
                        int from, to;
                        double bx0;
                        final double ddx = pointX[from = edgeStart[e]] - (bx0 = pointX[to = edgeEnd[e]]);
                        double by0;
                        final double ddy = pointY[from] - (by0 = pointY[to]);
                        double bz0;
                        final double ddz = pointZ[from] - (bz0 = pointZ[to]);
                        double t;
                        double dist;
// squared distance from the center to the line through the edge
                        if ((dist = squaredLength(bx0 + ((t = ((ex - bx0) * ddx + (ey - by0) * ddy
                                                               + (ez - bz0) * ddz)
                                                              / squaredLength(ddx, ddy, ddz)) * ddx - ex),
                                                  by0 + (t * ddy - ey), bz0 + (t * ddz - ez)))
                                < nearestEdge)
                            nearestEdge = dist;
                        if (dist > farthestEdge)
                            farthestEdge = dist;
                    }
edgePhase:
                    {
                        double edgeSpread;
                        if ((edgeSpread = Math.sqrt(farthestEdge) - Math.sqrt(nearestEdge)) < bestEdgeSpread) {
                            edgeSphereCenter[0] = ex;
                            edgeSphereCenter[1] = ey;
                            edgeSphereCenter[2] = ez;
                            minDist = nearestEdge;
                            maxDist = farthestEdge;
                            bestEdgeSpread = edgeSpread;
                            if (edgeSpread != 0.0) {
                                edgeStall = 0;
                                break edgePhase;
                            }
                        } else if (++edgeStall <= 5) {
                            break edgePhase;
                        }
                        if (edgeConverged = bestEdgeSpread < maxEpsilon) {
                            final double sx = Math.abs(edgeSphereCenter[0]) < snapEpsilon ? 0.0 : edgeSphereCenter[0];
                            final double sy = Math.abs(edgeSphereCenter[1]) < snapEpsilon ? 0.0 : edgeSphereCenter[1];
                            final double sz = Math.abs(edgeSphereCenter[2]) < snapEpsilon ? 0.0 : edgeSphereCenter[2];
                            int e2 = edgeCount;
                            double sumZ = 0.0;
                            double sumY = 0.0;
                            double sumX = 0.0;
                            double snappedNearest = Double.MAX_VALUE;
                            double snappedFarthest = 0.0;
                            while (--e2 >= 0) {
                                int from, to;
                                double bx0;
                                final double ddx = pointX[from = edgeStart[e2]] - (bx0 = pointX[to = edgeEnd[e2]]);
                                double by0;
                                final double ddy = pointY[from] - (by0 = pointY[to]);
                                double bz0;
                                final double ddz = pointZ[from] - (bz0 = pointZ[to]);
                                double t, px, py, pz, dist;
// foot of the perpendicular from the snapped center onto the edge line
                                if ((dist = squaredLength((px = bx0 + (t = ((sx - bx0) * ddx + (sy - by0) * ddy
                                                                            + (sz - bz0) * ddz)
                                                                           / squaredLength(ddx, ddy, ddz)) * ddx) - sx,
                                                          (py = by0 + t * ddy) - sy,
                                                          (pz = bz0 + t * ddz) - sz)) < snappedNearest)
                                    snappedNearest = dist;
                                if (dist > snappedFarthest)
                                    snappedFarthest = dist;
                                sumX += px;
                                sumY += py;
                                sumZ += pz;
                            }
                            if (Math.sqrt(snappedFarthest) - Math.sqrt(snappedNearest) <= bestEdgeSpread) {
                                edgeSphereCenter[0] = sx;
                                edgeSphereCenter[1] = sy;
                                edgeSphereCenter[2] = sz;
                                minDist = snappedNearest;
                                maxDist = snappedFarthest;
                            }
                            edgeRadius = averageSnapped(Math.sqrt(maxDist) + snapEpsilon,
                                                        Math.sqrt(minDist) - snapEpsilon, false);
                            canonical = withinRadius(sumX / edgeCount, sumY / edgeCount, sumZ / edgeCount,
                                                                edgeSphereCenter[0], edgeSphereCenter[1],
                                                                edgeSphereCenter[2], maxEpsilon * maxEpsilon);
                        }
                        return;
                    }
// Step along the direction between two edges at a vertex that moves the
// center most; lo* holds that direction here
                    int vertex = this.vertexCount;
                    double step = 0.0;
                    while (--vertex >= 0) {
                        int[] incident;
                        int n = (incident = vertexEdges[vertex]).length;
                        double vx;
                        final double ox = ex - (vx = pointX[vertex]);
                        double vy;
                        final double oy = ey - (vy = pointY[vertex]);
                        double vz;
                        final double oz = ez - (vz = pointZ[vertex]);
                        while (--n >= 0) {
                            int edge;
                            final int other = edgeStart[edge = incident[n]] + edgeEnd[edge] - vertex;
                            double ax, ay, az;
                            final double len = length(ax = pointX[other] - vx, ay = pointY[other] - vy,
                                                      az = pointZ[other] - vz);
                            if (ax * ox + ay * oy + az * oz < 0.0) {
                                ax = -ax;
                                ay = -ay;
                                az = -az;
                            }
                            int m = n;
                            final double ux = ax / len;
                            final double uy = ay / len;
                            final double uz = az / len;
                            while (--m >= 0) {
                                int edge2;
                                final int other2 = edgeStart[edge2 = incident[m]] + edgeEnd[edge2] - vertex;
                                double bx, by, bz;
                                final double len2 = length(bx = pointX[other2] - vx, by = pointY[other2] - vy,
                                                           bz = pointZ[other2] - vz);
                                if (bx * ox + by * oy + bz * oz < 0.0) {
                                    bx = -bx;
                                    by = -by;
                                    bz = -bz;
                                }
                                double wx, wy, wz;
                                final double len3 = length(wx = bx / len2 - ux, wy = by / len2 - uy,
                                                           wz = bz / len2 - uz);
                                double dirX, dirY, dirZ, proj;
                                if (Math.abs(proj = ox * (dirX = wx / len3) + oy * (dirY = wy / len3)
                                             + oz * (dirZ = wz / len3)) > Math.abs(step)) {
                                    step = proj;
                                    loX = dirX;
                                    loY = dirY;
                                    loZ = dirZ;
                                }
                            }
                        }
                    }
                    ex -= step * loX;
                    ey -= step * loY;
                    ez -= step * loZ;
                }
            }
// Move the center onto the bisecting plane of the nearest and farthest vertex
            double dx, dy, dz, len;
            if ((len = length(dx = hiX - loX, dy = hiY - loY, dz = hiZ - loZ)) == 0.0) {
// scale up differences too small to measure
                len = length(dx *= 3.019169939857233E169, dy *= 3.019169939857233E169,
                             dz *= 3.019169939857233E169);
            }
            double ux, uy, uz, offset;
            cx -= (offset = cx * (ux = dx / len) + cy * (uy = dy / len) + cz * (uz = dz / len)
                    - ((loX + hiX) * ux + (loY + hiY) * uy + (loZ + hiZ) * uz) * 0.5) * ux;
            cy -= offset * uy;
            cz -= offset * uz;
        }
    }

	/**
	 * Main render function, called once per frame.
	 **/
	public final void rotate()
	{
		final double unitsPerPixel = this.unitsPerPixel;
		double startX = (prevMouseX - centerX) * unitsPerPixel;
		double startY = (centerY - prevMouseY) * unitsPerPixel;
		double endX = (mouseX - centerX) * unitsPerPixel;
		double endY = (centerY - mouseY) * unitsPerPixel;
		double startLength;
		double startZ;
		// map the drag start onto the arcball sphere
		if ((startLength = Math.hypot(startX, startY)) >= 1.0) {
			double endLength;
			if ((endLength = Math.hypot(endX, endY)) != 0.0) {
				double scalar;
				endX *= scalar = 1.0 - (startLength - 1.0) / endLength;
				endY *= scalar;
			}
			startZ = 0.0;
		} else {
			double cos;
			startLength = length(startX, startY, cos = Math.cos(startLength * (Math.PI / 2)));
			startZ = cos / startLength;
		}
		double startUnitX = startX / startLength;
		double startUnitY = startY / startLength;
		double endLength;
		// wrap the drag end around the sphere
		if ((endLength = Math.hypot(endX, endY)) > 1.0) {
			double wrapped;
			double scalar;
			endX *= scalar = (wrapped = endLength % 4.0) / endLength;
			endY *= scalar;
			if (wrapped > 1.0) {
				double fold;
				endX *= fold = (wrapped <= 3.0 ? 2.0 - wrapped : wrapped - 4.0) / wrapped;
				endY *= fold;
			}
		}
		double cos;
		double norm;
		double endUnitX = endX / (norm = length(endX, endY, cos = Math.cos(endLength * (Math.PI / 2))));
		double endUnitY = endY / norm;
		double endUnitZ = cos / norm;
		double axisX = startUnitY * endUnitZ - endUnitY * startZ;
		double axisY = startZ * endUnitX - endUnitZ * startUnitX;
		double axisZ = startUnitX * endUnitY - endUnitX * startUnitY;
		double halfCos;
		double axisScale;
		double rotX = axisX * (axisScale = 0.5 / (halfCos = Math.sqrt(0.5 * (1.0 + startUnitX * endUnitX
				+ startUnitY * endUnitY + startZ * endUnitZ))));
		double rotY = axisY * axisScale;
		double rotZ = axisZ * axisScale;

		// multiply the stored rotation by the drag rotation
		final double[] quaternion = this.quaternion;
		double oldW;
		double oldX;
		double oldY;
		double oldZ;
		double w;
		quaternion[0] = w = halfCos * (oldW = quaternion[0]) - rotX * (oldX = quaternion[1])
				- rotY * (oldY = quaternion[2]) - rotZ * (oldZ = quaternion[3]);
		double x;
		quaternion[1] = x = halfCos * oldX + rotX * oldW + rotY * oldZ - rotZ * oldY;
		double y;
		quaternion[2] = y = halfCos * oldY - rotX * oldZ + rotY * oldW + rotZ * oldX;
		double z;
		quaternion[3] = z = halfCos * oldZ + rotX * oldY - rotY * oldX + rotZ * oldW;

		// rotation matrix of the quaternion
		double x2 = 2.0 * x;
		double wx = w * x2;
		double xx = x2 * x;
		double xy = x2 * y;
		double xz = x2 * z;
		double y2 = 2.0 * y;
		double wy = w * y2;
		double yy = y2 * y;
		double yz = y2 * z;
		double z2 = 2.0 * z;
		double wz = w * z2;
		double zz = z2 * z;
		double m00 = 1.0 - (yy + zz);
		double m01 = xy - wz;
		double m02 = xz + wy;
		double m10 = xy + wz;
		double m11 = 1.0 - (xx + zz);
		double m12 = yz - wx;
		double m20 = xz - wy;
		double m21 = yz + wx;
		double m22 = 1.0 - (xx + yy);

		double depthFactor = (knobX - knobBaseX) * depthScale;
		int corner = shadePointCount;
		int plane = 0;
		int sideIndex = 0;
		int selectedFace = 0;
		backCount = 0;
		int drawn = 0;
		double[] projX = projCornerX;
		double[] projY = projCornerY;
		double[] projZ = projCornerZ;
		double scale = this.scale;
		while (--corner >= 0) {
			double vx;
			double vy;
			double vz;
			projectPoint(corner, m00 * (vx = shadePointX[corner]) + m01 * (vy = shadePointY[corner]) + m02 * (vz = shadePointZ[corner]),
					m10 * vx + m11 * vy + m12 * vz,
					depthFactor * (projZ[corner] = (m20 * vx + m21 * vy + m22 * vz) * scale), scale,
					projX, projY);
		}
		// Before the counter overflows, every point's stamp is reset so no stale stamp can equal a
		// new one.
		if (frameStamp == Integer.MAX_VALUE) {
			frameStamp = 0;
			System.arraycopy(zeroStamps, 0, pointStamp, 0, pointCount);
		}
		int currentStamp = ++frameStamp;
		if (faceView) {
			if (!culled) {
				needCull();
			}
			selectedFace = faceTypeMap[selectedType][selectedOccurrence[selectedType]];
		}
		boolean layered;
		if (layered = transparentMode & faceView) {
			sideIndex = ((plane = facePlane[selectedFace]) + 1) * faceCount;
		}
		boolean simple = transparentMode | faceView;
		int[] buckets = this.buckets;
		int bucketEnd = 12;
		Arrays.fill(buckets, 0, 12, -1);
		int face = !transparentMode && faceView ? selectedFace + 1 : faceCount;
		int[] drawOrder = this.drawOrder;
		boolean[] cellHidden = this.cellHidden;
		int faceIdBase = polygonCount - faceCount;
		byte[] faceSide = this.faceSide;
		while (--face >= 0) {
			int v0;
			int v1;
			int v2 = (v1 = (v0 = face * 3) + 1) + 1;
			double x0;
			double dx1;
			double y0;
			double dy2;
			double dx2;
			double dy1;
			double cross;
			// 2 when the projected triangle is clockwise, else 1
			faceSide[face] = (byte) ((cross = (dx1 = projX[v1] - (x0 = projX[v0])) * (dy2 = projY[v2] - (y0 = projY[v0]))
					- (dx2 = projX[v2] - x0) * (dy1 = projY[v1] - y0)) <= 0.0 ? 2 : 1);
			if (!simple) {
				int[] cells;
				int k = (cells = faceCells[face]).length;
				int shade = -1;
				while (--k >= 0) {
					int cell;
					double facing;
					if (!(cellHidden[cell = cells[k]] = (facing = cross * cellSign[cell]) <= 0.0)) {
						if (shade < 0) {
							double z0;
							double dz2;
							double dz1;
							shade = (int) (facing * 191.99 / length(dy1 * (dz2 = projZ[v2] - (z0 = projZ[v0]))
									- dy2 * (dz1 = projZ[v1] - z0), dz1 * dx2 - dz2 * dx1, cross));
						}
						shadeIndices[cell] = (byte) shade;
						int[] ring;
						int n = (ring = polygons[cell]).length;
						while (--n >= 0) {
							// Only the points of visible cells get the current stamp, so only they are
							// projected below.
							pointStamp[ring[n]] = currentStamp;
						}
					}
				}
				continue;
			}
			if (layered) {
				int[] sideBits = this.sideBits;
				sideIndex--;
				int side;
				if ((side = sideBits[sideIndex >> 4] >> ((sideIndex & 0xf) << 1) & 3) != 3) {
					// append the face id to the bucket's list
					int bucket;
					int tail;
					buckets[(tail = buckets[(bucket = side + 3 * (faceSide[face] - 1)) + 6]) < 0 ? bucket : tail + 1] = bucketEnd;
					int node = bucketEnd;
					bucketEnd++;
					buckets[bucket + 6] = node;
					buckets[node] = face + faceIdBase;
					buckets[bucketEnd++] = -1;
				}
			}
			if (faceView && face != selectedFace) {
				continue;
			}
			int[] elements;
			int k = (elements = faceElements[face]).length;
			double z0;
			double dz2;
			double dz1;
			int shade = (int) (Math.abs(cross) * 191.99
					/ length(dy1 * (dz2 = projZ[v2] - (z0 = projZ[v0])) - dy2 * (dz1 = projZ[v1] - z0), dz1 * dx2 - dz2 * dx1, cross));
			while (--k >= 0) {
				int element;
				shadeIndices[element = elements[k]] = (byte) shade;
				if (!faceView) {
					if (cross > 0.0) {
						drawOrder[drawn++] = element;
						continue;
					}
					backFaces[backCount++] = element;
				}
			}
			if (!transparentMode) {
				drawn = 1;
				break;
			}
		}
		if (layered) {
			int pass = 2;
			int bucket = 6 - faceSide[planeFace[plane]];
			int sideBase = plane << 1;
			while (--pass >= 0) {
				selectedDrawIndex = drawn;
				int end = appendIndices(bucket, 1073741824, drawn);
				if (pass == 0) {
					end = appendIndices(3, 1073741824, end);
				}
				int[] sideIds = planeElements[sideBase + (bucket & 1)];
				int front = end;
				System.arraycopy(sideIds, 0, drawOrder, end, sideIds.length);
				int next;
				int back = (next = end + sideIds.length) - 1;
				// move ids of front-side faces to the end, flag the rest
				while (front <= back) {
					if (faceSide[idFace[(drawOrder[front] & 0xfffffff) - idOffset]] == 1) {
						int temp = drawOrder[front];
						drawOrder[front] = drawOrder[back];
						drawOrder[back--] = temp;
						continue;
					}
					drawOrder[front++] |= 0x40000000;
				}
				drawn = appendIndices(bucket - 3, 0, next);
				if (pass == 0) {
					drawn = appendIndices(0, 0, drawn);
				}
				bucket = 9 - bucket;
			}
		}
		// Transparent mode without focus projects only the first vertexCount points.
		int point = transparentMode && !faceView ? vertexCount : pointCount;
		double[] projPointX = this.rotatedX;
		double[] projPointY = this.rotatedY;
		double pointDepth = depthFactor * scale;
		while (--point >= 0) {
			if (!simple && pointStamp[point] != currentStamp) {
				continue;
			}
			double ax;
			double ay;
			double az;
			projectPoint(point, m00 * (ax = pointX[point]) + m01 * (ay = pointY[point]) + m02 * (az = pointZ[point]),
					m10 * ax + m11 * ay + m12 * az, pointDepth * (m20 * ax + m21 * ay + m22 * az), scale,
					projPointX, projPointY);
			screenCoords[0][point] = (int) Math.floor(halfWidth + projPointX[point]);
			screenCoords[1][point] = (int) Math.floor(screenCenterY - projPointY[point]);
		}
		if (simple) {
			drawCount = drawn;
			return;
		}
		// walk the BSP tree back to front, collecting visible cells
		int stackSize = 0;
		int side = 0;
		int node = 0;
		int[][] bspNodes = this.bspNodes;
		int[] nodeStack = this.nodeStack;
		while (true) {
			int[] entry = bspNodes[node];
			if (side == 0 && entry[side = faceSide[planeFace[entry[0]]]] >= 0) {
				nodeStack[stackSize++] = side << 24 | node;
				node = entry[side];
				side = 0;
				continue;
			}
			for (int k = 3; k < entry.length; k++) {
				int cell;
				if (!cellHidden[cell = entry[k]]) {
					drawOrder[drawn++] = cell;
				}
			}
			if (entry[3 - side] >= 0) {
				node = entry[3 - side];
				side = 0;
			} else {
				if (stackSize == 0) {
					drawCount = drawn;
					return;
				}
				stackSize--;
				int top;
				side = (top = nodeStack[stackSize]) >> 24;
				node = top & 0xffffff;
			}
		}
	}

	/**
	 * Sorts every face against each plane that a face type can select, for the layered face
	 * view. sideBits gets two bits per plane and face: 1 where the face reaches the side the
	 * plane's leading face points to, 2 where it reaches the other side, so 0 is in the plane and
	 * 3 is both. A face with 3 is cut into the parts of its outline on each side, sets of open
	 * polylines in innerPolygons under new ids between the cells and the faces, listed in
	 * planeElements.
	 **/
	public final void needCull()
	{
		int faceCount = this.faceCount;
		int size = maxFaceSize;
		int[][] planeElements = this.planeElements;
		int[][][] pieces = new int[faceCount][][];
		short[] pieceFace = new short[faceCount];
		int pieceCount = 0;
		int pointTotal = pointCount;
		int most = 0;
		double[] distances = new double[size];
		int[] cuts = new int[size];
		int[] line = new int[size + 1];
		int[][] lines = new int[size][];
		int[] sideIds = new int[faceCount << 1];
		for (int type = faceTypeCount; --type >= 0;) {
			for (int k = faceTypeMap[type].length; --k >= 0;) {
				int plane;
				// A plane that several faces share is sorted once.
				if (planeElements[(plane = facePlane[faceTypeMap[type][k]]) << 1] != null) {
					continue;
				}
				int leader = planeFace[plane];
				double[] normal = normals[faceGroup[leader]];
				int origin = polygons[firstFaceIndex + leader][0];
				double offset = normal[0] * pointX[origin] + normal[1] * pointY[origin] + normal[2] * pointZ[origin];
				int count1 = 0;
				int count2 = 0;
				for (int face = faceCount; --face >= 0;) {
					int[] ring = polygons[firstFaceIndex + face];
					int n = ring.length;
					int code = 0;
					// The faces of the plane itself keep 0, so the selected face is always drawn.
					if (facePlane[face] != plane) {
						for (int i = n; --i >= 0;) {
							double d;
							distances[i] = d = normal[0] * pointX[ring[i]] + normal[1] * pointY[ring[i]] + normal[2] * pointZ[ring[i]] - offset;
							code |= d > tolerance ? 1 : d < -tolerance ? 2 : 0;
						}
					}
					int entry = plane * faceCount + face;
					sideBits[entry >> 4] |= code << ((entry & 0xf) << 1);
					if (code != 3) {
						continue;
					}
					// a new point where an edge passes from one side to the other
					for (int i = n; --i >= 0;) {
						int j = (i + 1) % n;
						double di = distances[i];
						double dj = distances[j];
						if (di > tolerance && dj < -tolerance || di < -tolerance && dj > tolerance) {
							if (pointTotal == pointX.length) {
								pointX = Arrays.copyOf(pointX, pointTotal << 1);
								pointY = Arrays.copyOf(pointY, pointTotal << 1);
								pointZ = Arrays.copyOf(pointZ, pointTotal << 1);
							}
							double t = di / (di - dj);
							pointX[pointTotal] = pointX[ring[i]] + t * (pointX[ring[j]] - pointX[ring[i]]);
							pointY[pointTotal] = pointY[ring[i]] + t * (pointY[ring[j]] - pointY[ring[i]]);
							pointZ[pointTotal] = pointZ[ring[i]] + t * (pointZ[ring[j]] - pointZ[ring[i]]);
							cuts[i] = pointTotal++;
						}
					}
					for (int side = 1; side <= 2; side++) {
						double sign = side == 1 ? 1.0 : -1.0;
						// The walk starts on the other side, so it ends after the last polyline.
						int start = 0;
						while (distances[start] * sign >= -tolerance) {
							start++;
						}
						int lineCount = 0;
						int length = -1;
						for (int i = start; i < start + n; i++) {
							int a = i % n;
							int b = (i + 1) % n;
							if (distances[b] * sign >= -tolerance) {
								if (length < 0) {
									length = 0;
									if (distances[b] * sign > tolerance) {
										line[length++] = cuts[a];
									}
								}
								line[length++] = ring[b];
							} else if (length >= 0) {
								if (distances[a] * sign > tolerance) {
									line[length++] = cuts[a];
								}
								// A lone vertex touching the plane is no polyline.
								if (length > 1) {
									lines[lineCount++] = Arrays.copyOf(line, length);
								}
								length = -1;
							}
						}
						if (pieceCount == pieces.length) {
							pieces = Arrays.copyOf(pieces, pieceCount << 1);
							pieceFace = Arrays.copyOf(pieceFace, pieceCount << 1);
						}
						pieces[pieceCount] = Arrays.copyOf(lines, lineCount);
						pieceFace[pieceCount] = (short) face;
						// Side 1 ids fill the buffer from its start, side 2 ids from its end.
						sideIds[side == 1 ? count1++ : (faceCount << 1) - ++count2] = firstFaceIndex + pieceCount++;
					}
				}
				planeElements[plane << 1] = Arrays.copyOf(sideIds, count1);
				planeElements[(plane << 1) + 1] = Arrays.copyOfRange(sideIds, (faceCount << 1) - count2, faceCount << 1);
				if (count1 + count2 > most) {
					most = count1 + count2;
				}
			}
		}
		// The pieces take the ids from the first face's on, and the face outlines move up past them.
		idFace = Arrays.copyOf(pieceFace, pieceCount);
		polygons = Arrays.copyOf(polygons, polygonCount += pieceCount);
		System.arraycopy(polygons, idOffset = firstFaceIndex, polygons, firstFaceIndex += pieceCount, faceCount);
		innerPolygons = Arrays.copyOf(innerPolygons, firstFaceIndex);
		System.arraycopy(pieces, 0, innerPolygons, idOffset, pieceCount);
		// The arrays of every point grow to the new count.
		pointStamp = Arrays.copyOf(pointStamp, pointTotal);
		zeroStamps = new int[pointTotal];
		rotatedX = Arrays.copyOf(rotatedX, pointTotal);
		rotatedY = Arrays.copyOf(rotatedY, pointTotal);
		screenCoords = new int[][] {Arrays.copyOf(screenCoords[0], pointTotal), Arrays.copyOf(screenCoords[1], pointTotal)};
		pointCount = pointTotal;
		if (drawOrder.length < faceCount + most) {
			drawOrder = new int[faceCount + most];
		}
		if (polygonBuffers[0].length <= size) {
			polygonBuffers = new int[2][size + 1];
		}
		culled = true;
	}

	/**
	 * Projects a rotated 3D point onto the screen plane.
	 * @param index the index into outX and outY
	 * @param outX the array which will hold the new value for x
	 * @param outY the array which will hold the new value for y
	 **/
	public static final void projectPoint(int index, final double x, final double y, final double z, final double scale, final double[] outX, final double[] outY)
	{
		final double factor = z < 1.0 ? scale / (1.0 - z) : Double.POSITIVE_INFINITY;
		outY[index] = y != 0.0 ? y * factor : 0.0;
		if (Double.isInfinite(outX[index] = x != 0.0 ? x * factor : 0.0) || Double.isInfinite(outY[index])) {
			// clamp to a large finite value, keeping the direction
			if (Math.abs(x) >= Math.abs(y)) {
				outY[index] = (outX[index] = x > 0.0 ? 4.2535295865117303E37 : -4.2535295865117303E37) * (y / x);
			} else {
				outX[index] = (outY[index] = y > 0.0 ? 4.2535295865117303E37 : -4.2535295865117303E37) * (x / y);
			}
		}
	}

	/**
	 * Appends the values of one bucket list to the draw order.
	 * @param bucket the list whose values are appended
	 * @param flags the bits combined into every appended value
	 * @param position the draw order index to start at
	 * @return the new position
	 **/
	public final int appendIndices(int bucket, int flags, int position)
	{
		for (int node = buckets[bucket]; node >= 0; node = buckets[node + 1]) {
			drawOrder[position++] = buckets[node] | flags;
		}
		return position;
	}

	/**
	 * Draws a string of text at the current insertion point.
	 * @param text the text string to render at the current insertion point
	 **/
	public final void drawText(final String text)
	{
		offscreenGraphics.drawString(text, textX, textY);
	}

	public final void drawLine(final String line)
	{
		drawText(line);
		textY += lineSpacing;
	}

	/**
	 * @param values the array of values to be scanned
	 * @return the width for the digits of the largest value, plus room for three more
	 **/
	public static final int maxDigitWidth(final int[] values, int index, final int pitchWidth)
	{
		int maximumValue = 1;
		while (--index >= 0) {
			if (values[index] > maximumValue) {
				maximumValue = values[index];
			}
		}
		return ((int) Math.log10(maximumValue) + 4) * pitchWidth;
	}

	/**
	 * Draws this model's center coordinate at the current insertion point.
	 **/
	public final void printCenter(final double[] minMax, final double[] position)
	{
		drawLine("Center: (" + (minMax[0] + position[0]) + ", " +
				(position[1] + minMax[1]) + ", " + (position[2] + minMax[2]) + ')');
	}

	/**
	 * Looks up each index in two source arrays and stores the results.
	 **/
	public static final void gatherPairs(final int[] indices, final int[] outA, final int[] outB, final int[] sourceA, final int[] sourceB)
	{
		int k = indices.length;
		while (--k >= 0) {
			outA[k] = sourceA[indices[k]];
			outB[k] = sourceB[indices[k]];
		}
	}


  /**
   * Measures the solid for the report: edges, topology, symmetry, the three spheres, volume,
   * the classes of edge lengths, dihedral and corner angles, and the face types. The analysis
   * runs on copies of the vertices centred on the centre of mass, with reversed faces turned
   * back, so the displayed model does not move.
   */
  public final void buildMesh() {
    int f, i, j, k, n, e, c, d;
    int[] ring;
    // Corner c of face f is faces[f][c - cornerStart[f]] and starts the side to the next corner.
    int[] cornerStart = new int[faceCount + 1];
    for (f = 0; f < faceCount; f++)
      cornerStart[f + 1] = cornerStart[f] + faces[f].length;
    int corners = cornerStart[faceCount];
    int[] cornerFace = new int[corners], cornerEdge = new int[corners], edgeUses = new int[corners];
    // cornerSign is 1 where the corner's side runs its edge from edges[0] to edges[1], else -1.
    int[] cornerSign = new int[corners];
    int[][] edgeCorners = new int[2][corners];
    // Edges are found through a list per lower end vertex.
    int[] firstEdge = new int[vertexCount], nextEdge = new int[corners];
    Arrays.fill(firstEdge, -1);
    edges = new int[4][corners];
    edgeCount = 0;
    for (f = 0; f < faceCount; f++) {
      ring = faces[f];
      for (i = 0, c = cornerStart[f]; i < ring.length; i++, c++) {
        int a = ring[i], b = ring[(i + 1) % ring.length], low = a < b ? a : b;
        for (e = firstEdge[low]; e >= 0 && edges[0][e] + edges[1][e] != a + b; e = nextEdge[e])
          ;
        if (e < 0) {
          edges[0][e = edgeCount++] = a;
          edges[1][e] = b;
          edges[2][e] = f;
          edges[3][e] = -1;
          nextEdge[e] = firstEdge[low];
          firstEdge[low] = e;
        } else if (edgeUses[e] == 1)
          edges[3][e] = f;
        if (edgeUses[e] < 2)
          edgeCorners[edgeUses[e]][e] = c;
        edgeUses[e]++;
        cornerEdge[c] = e;
        cornerFace[c] = f;
        cornerSign[c] = edges[0][e] == a ? 1 : -1;
      }
    }
    // A closed 2-manifold has every edge on exactly two faces.
    notManifold = false;
    int[] degree = new int[vertexCount];
    for (e = edgeCount; --e >= 0;) {
      notManifold |= edgeUses[e] != 2;
      degree[edges[0][e]]++;
      degree[edges[1][e]]++;
    }
    vertexEdges = new int[vertexCount][];
    for (i = vertexCount; --i >= 0;)
      vertexEdges[i] = new int[degree[i]];
    for (e = edgeCount; --e >= 0;)
      for (k = 2; --k >= 0;)
        vertexEdges[j = edges[k][e]][--degree[j]] = e;
    eulerCharacteristic = vertexCount - edgeCount + faceCount;

    // Orientation: neighbours across an edge must run it in opposite directions. side[f] is 1 or
    // -1 per face; in each component the smaller class counts as reversed and is turned back.
    int[] side = new int[faceCount], order = new int[faceCount];
    nonOrientable = false;
    reversedFaceCount = 0;
    for (int head = 0, tail = 0, start = 0; start < faceCount; start++) {
      if (side[start] != 0)
        continue;
      side[order[tail++] = start] = 1;
      int first = head, reversed = 0;
      for (; head < tail; head++) {
        if (side[f = order[head]] < 0)
          reversed++;
        for (c = cornerStart[f]; c < cornerStart[f + 1]; c++) {
          if (edgeUses[e = cornerEdge[c]] != 2)
            continue;
          d = edgeCorners[0][e] + edgeCorners[1][e] - c;
          // Equal directions of the edge in both faces ask for opposite sides.
          int s = cornerSign[c] == cornerSign[d] ? -side[f] : side[f];
          if (side[j = cornerFace[d]] == 0)
            side[order[tail++] = j] = s;
          else
            nonOrientable |= side[j] != s;
        }
      }
      if (reversed > tail - first - reversed) {
        reversed = tail - first - reversed;
        for (i = first; i < tail; i++)
          side[order[i]] = -side[order[i]];
      }
      reversedFaceCount += reversed;
    }
    hasReversedFaces = reversedFaceCount > 0;
    // A one-sided surface keeps its faces as they are.
    if (nonOrientable)
      Arrays.fill(side, 1);

    // Components: vertices joined by edges (union-find with path halving).
    int[] root = new int[vertexCount];
    for (i = vertexCount; --i >= 0;)
      root[i] = i;
    for (e = edgeCount; --e >= 0;) {
      for (i = edges[0][e]; root[i] != i; i = root[i] = root[root[i]])
        ;
      for (j = edges[1][e]; root[j] != j; j = root[j] = root[root[j]])
        ;
      root[i] = j;
    }
    connectedComponents = 0;
    for (i = vertexCount; --i >= 0;)
      if (root[i] == i && vertexEdges[i].length > 0)
        connectedComponents++;

    // Interior chambers: the closed 2-cycles of the faces, F minus the rank of the face-edge
    // boundary matrix (entries +1 or -1 by the direction each face runs an edge).
    double[][] boundary = new double[faceCount][edgeCount];
    for (c = corners; --c >= 0;)
      boundary[cornerFace[c]][cornerEdge[c]] += cornerSign[c];
    int rank = 0;
    for (e = 0; e < edgeCount && rank < faceCount; e++) {
      for (f = rank; f < faceCount && Math.abs(boundary[f][e]) < 1e-9; f++)
        ;
      if (f == faceCount)
        continue;
      double[] pivot = boundary[f];
      boundary[f] = boundary[rank];
      boundary[rank++] = pivot;
      for (f = rank; f < faceCount; f++) {
        double q = boundary[f][e] / pivot[e];
        if (q != 0.0)
          for (k = e; k < edgeCount; k++)
            boundary[f][k] -= q * pivot[k];
      }
    }
    interiorChamberCount = faceCount - rank;

    // The analysis works on copies with the reversed faces turned back (faceGroup[f] is f).
    double[] pointX0 = pointX, pointY0 = pointY, pointZ0 = pointZ;
    double[][] normals0 = normals;
    int[][] faces0 = faces;
    faces = new int[faceCount][];
    normals = new double[faceCount][4];
    for (f = faceCount; --f >= 0;) {
      faces[f] = (ring = faces0[f]).clone();
      if (side[f] < 0)
        for (i = ring.length; --i >= 0;)
          faces[f][ring.length - 1 - i] = ring[i];
      for (k = 4; --k >= 0;)
        normals[f][k] = side[f] * normals0[faceGroup[f]][k];
    }
    center = new double[3];
    inertiaMatrix = new double[3][4];
    accumulateMoments(pointX0, pointY0, pointZ0, center, inertiaMatrix);
    // Centred copies of the vertices: the symmetry planes and axes and the sphere searches pass
    // through the origin. Each plane constant moves by n . center.
    pointX = new double[vertexCount];
    pointY = new double[vertexCount];
    pointZ = new double[vertexCount];
    vertexRadius = new double[vertexCount];
    for (i = vertexCount; --i >= 0;)
      vertexRadius[i] = length(pointX[i] = pointX0[i] - center[0], pointY[i] = pointY0[i] - center[1],
          pointZ[i] = pointZ0[i] - center[2]);
    for (f = faceCount; --f >= 0;)
      normals[f][3] += normals[f][0] * center[0] + normals[f][1] * center[1] + normals[f][2] * center[2];

    // Edge lengths, dihedral angles and corner angles, grouped into classes.
    double eps = tolerance;
    double[] values = new double[corners], pairs = new double[2 * corners + 2];
    int[] edgeClass = new int[corners], cornerClass = new int[corners];
    double shortest = Double.MAX_VALUE;
    for (e = edgeCount; --e >= 0;) {
      values[e] = length(pointX[i = edges[0][e]] - pointX[j = edges[1][e]], pointY[i] - pointY[j],
          pointZ[i] - pointZ[j]);
      if (values[e] < shortest)
        shortest = values[e];
    }
    edgeTotal = classify(values, edgeCount, eps, pairs, edgesPerLength = new int[edgeCount + 1],
        edgeClass);
    edgeLengths = mergePairs(pairs, edgeTotal, eps, false);
    // Angles get the length tolerance over the shortest edge.
    double angleEps = eps / shortest;
    for (e = n = 0; e < edgeCount; e++)
      if (edgeUses[e] == 2)
        values[n++] = computeDihedralAngle(e);
    dihedralTotal = classify(values, n, angleEps, pairs, edgesPerDihedral = new int[n + 1],
        cornerClass);
    dihedralAngles = mergePairs(pairs, dihedralTotal, angleEps, true);
    for (f = faceCount; --f >= 0;) {
      n = (ring = faces[f]).length;
      for (i = 0; i < n; i++)
        values[cornerStart[f] + i] = cornerAngle(f, ring[(i + n - 1) % n], ring[i],
            ring[(i + 1) % n]);
    }
    angleTotal = classify(values, corners, angleEps, pairs, cornersPerAngle = new int[corners + 1],
        cornerClass);
    faceAngles = mergePairs(pairs, angleTotal, angleEps, true);

    // Symmetry elements about the centre of mass, then the point group.
    axisCount = mirrorPlaneCount = 0;
    findSymmetryElements(eps, edgeClass);
    updatePointGroup();
    optimizeBounds(eps);

    // Face types: each face's cycle of (corner angle class, side length class) taken up to
    // rotation and reflection.
    int[][] typeKeys = new int[faceCount][];
    int[] faceType = new int[faceCount];
    faceTypeCount = 0;
    faceTypeNames = new String[faceCount];
    faceSideEdges = new int[faceCount][];
    faceSideAngles = new int[faceCount][];
    facesPerType = new int[faceCount];
    for (f = 0; f < faceCount; f++) {
      n = (ring = faces[f]).length;
      // In the turned-back face, corner i is ring[i] and side i runs to ring[i + 1].
      int[] cycle = new int[2 * n], key = null;
      for (i = 0; i < n; i++) {
        cycle[2 * i] = cornerClass[cornerStart[f] + i];
        // A turned-back face runs its original sides backwards.
        cycle[2 * i + 1] = edgeClass[cornerEdge[cornerStart[f] + (side[f] < 0 ? (2 * n - 2 - i) % n
            : i)]];
      }
      for (int turn = 0; turn < 4 * n; turn += 2) {
        int[] candidate = new int[2 * n];
        for (i = 0; i < 2 * n; i++)
          candidate[i] = cycle[(turn < 2 * n ? turn + i : turn - i) % (2 * n)];
        for (i = 0; key != null && i < 2 * n && candidate[i] == key[i]; i++)
          ;
        if (key == null || i < 2 * n && candidate[i] < key[i])
          key = candidate;
      }
      for (j = 0; j < faceTypeCount && !Arrays.equals(key, typeKeys[j]); j++)
        ;
      faceType[f] = j;
      facesPerType[j]++;
      if (j < faceTypeCount)
        continue;
      typeKeys[faceTypeCount++] = key;
      int[] angles = faceSideAngles[j] = new int[n], sides = faceSideEdges[j] = new int[n];
      int reflex = 0, turns = 0;
      for (i = 0; i < n; i++) {
        angles[i] = key[2 * i];
        sides[i] = key[2 * i + 1];
        if (values[cornerStart[f] + i] > Math.PI + angleEps)
          reflex++;
      }
      // turns counts the crossings of non-adjacent sides, in the plane with the largest normal
      // component dropped.
      double[] normal = normals[f];
      int drop = Math.abs(normal[0]) >= Math.abs(normal[1]) && Math.abs(normal[0]) >= Math.abs(normal[2])
          ? 0 : Math.abs(normal[1]) >= Math.abs(normal[2]) ? 1 : 2, u = drop == 0 ? 1 : 0,
          w = drop == 2 ? 1 : 2;
      double[][] coords = { pointX, pointY, pointZ };
      for (i = 0; i < n; i++)
        for (k = i + 2; k < n && (i > 0 || k < n - 1); k++)
          if (MiniViewer.crossProduct2D(coords[u], coords[w], ring[i], ring[(i + 1) % n], ring[k])
              * MiniViewer.crossProduct2D(coords[u], coords[w], ring[i], ring[(i + 1) % n], ring[(k + 1) % n]) < 0.0
              && MiniViewer.crossProduct2D(coords[u], coords[w], ring[k], ring[(k + 1) % n], ring[i])
              * MiniViewer.crossProduct2D(coords[u], coords[w], ring[k], ring[(k + 1) % n], ring[(i + 1) % n]) < 0.0)
            turns++;
      faceTypeNames[j] = describePolygon(distinct(angles), distinct(sides), angles, sides, turns,
          reflex);
    }
    faceTypeMap = new int[faceTypeCount][];
    for (j = faceTypeCount; --j >= 0;)
      faceTypeMap[j] = new int[facesPerType[j]];
    int[] filled = new int[faceTypeCount];
    for (f = 0; f < faceCount; f++)
      faceTypeMap[j = faceType[f]][filled[j]++] = f;
    selectedOccurrence = new int[faceTypeCount];
    selectedType = 0;

    // Self-duality: the faces' map (darts = corners, next corner in the face, twin across the
    // edge) against its dual, where a vertex's turn of darts plays the face.
    selfDual = false;
    if (!notManifold && !nonOrientable && vertexCount == faceCount) {
      int[] next = new int[corners], prev = new int[corners], twin = new int[corners];
      for (c = corners; --c >= 0;) {
        f = cornerFace[c];
        n = cornerStart[f + 1] - cornerStart[f];
        next[c] = cornerStart[f] + (c - cornerStart[f] + (side[f] < 0 ? n - 1 : 1)) % n;
        prev[next[c]] = c;
        twin[c] = edgeCorners[0][e = cornerEdge[c]] + edgeCorners[1][e] - c;
      }
      int[] image = new int[corners], queue = new int[corners];
      boolean[] taken = new boolean[corners];
      for (int mode = 0; mode < 2 && !selfDual; mode++) {
        Arrays.fill(image, -1);
        Arrays.fill(taken, false);
        selfDual = true;
        for (int dart = 0; dart < corners && selfDual; dart++) {
          if (image[dart] >= 0)
            continue;
          // Tries every free dart as the image of this component's first dart.
          selfDual = false;
          for (int target = 0; target < corners && !selfDual; target++) {
            if (taken[target])
              continue;
            image[queue[0] = dart] = target;
            taken[target] = selfDual = true;
            int tail = 1;
            for (int head = 0; head < tail && selfDual; head++)
              for (k = 2; --k >= 0 && selfDual;) {
                c = queue[head];
                int from = k > 0 ? next[c] : twin[c], to = k == 0 ? twin[image[c]]
                    : mode == 0 ? next[twin[image[c]]] : twin[prev[image[c]]];
                if (image[from] < 0 && !taken[to]) {
                  image[queue[tail++] = from] = to;
                  taken[to] = true;
                } else
                  selfDual = image[from] == to;
              }
            // A failed try frees the darts it took.
            if (!selfDual)
              while (--tail >= 0) {
                taken[image[queue[tail]]] = false;
                image[queue[tail]] = -1;
              }
          }
        }
      }
    }

    pointX = pointX0;
    pointY = pointY0;
    pointZ = pointZ0;
    normals = normals0;
    faces = faces0;
    measured = true;
  }

  /**
   * Groups values[0..count) into classes of values within epsilon, counted in counts, and stores
   * each value's class in classOf. Returns the number of classes, whose ranges pairs holds for
   * mergePairs.
   */
  public static final int classify(double[] values, int count, double epsilon, double[] pairs,
      int[] counts, int[] classOf) {
    int total = 0, i;
    for (i = 0; i < count; i++)
      total = insertInterval(pairs, counts, total, values[i], epsilon, true);
    for (i = count; --i >= 0;)
      classOf[i] = insertInterval(pairs, counts, total, values[i], epsilon, false);
    return total;
  }

  /**
   * Number of different values in the array.
   */
  public static final int distinct(int[] values) {
    int count = 0;
    for (int i = values.length; --i >= 0;) {
      int j = i;
      while (--j >= 0 && values[j] != values[i])
        ;
      if (j < 0)
        count++;
    }
    return count;
  }

  @Override
  public final void paint(Graphics graphics) {
    int j, k;
    Graphics offscreenGraphics1 = offscreenGraphics;
    offscreenGraphics1.setColor(backgroundColor);
    offscreenGraphics1.fillRect(0, 0, width, height);
    Font font;
    if (reportMode) {
      if (!measured)
        buildMesh();
      textY = scrollY + (lineSpacing = baseFontSize >> 5);
      offscreenGraphics1.setColor(Color.black);
      offscreenGraphics1.setFont(font = fontSizes[lineSpacing - 5]);
      int charWidth = offscreenGraphics1.getFontMetrics(font).charWidth('m');
      drawLine("----- EMPIRICALLY GENERATED DATA -----");
      textY += lineSpacing;
      drawLine("Faces: " + faceCount + "  Edges: " + edgeCount + "  Vertices: " + vertexCount);
      textY += lineSpacing;
      drawLine("Euler Characteristic:");
      drawLine("Rotation Symmetries:");
      drawLine("Mirror Rotation Symmetries:");
      drawLine("Rotation Axes:");
      drawLine("Mirror Planes:");
      drawLine("Invertible:");
      drawLine("Symmetry Classification:");
      drawLine("Orientable Surface:");
      drawLine("Connected Components:");
      drawLine("Topologically Self-Dual:");
      drawLine("Canonical:");
      textY -= 11 * lineSpacing;
      textX += 28 * charWidth;
      drawLine(notManifold ? "(not a closed 2-manifold)" : String.valueOf(eulerCharacteristic));
      drawLine(String.valueOf(rotationCount));
      drawLine(String.valueOf(mirrorRotationCount));
      String str = String.valueOf(axisCount);
      if (axisCount > 0) {
        str += " (";
        for (j = -2; (j += 2) < 6 && (k = foldHistogram[j]) > 0;)
          str += (j > 0 ? " + " : "") + foldHistogram[j + 1] + "[" + k + "]";
        str += ")";
      }
      drawLine(str);
      drawLine(String.valueOf(mirrorPlaneCount));
      drawLine(hasInversion ? "yes" : "no");
      drawLine(pointGroupName + " (" + pointGroupSymbol + ")");
      // nonOrientable alone gives "no". Otherwise the answer is "yes", and with hasReversedFaces
      // it adds the reversedFaceCount reversed faces.
      drawLine(!nonOrientable ? (hasReversedFaces ? "yes but " + (reversedFaceCount + (reversedFaceCount == 1 ? " face is reversed" : " faces are reversed")) : "yes") : "no");
      drawLine(String.valueOf(connectedComponents));
      drawLine(selfDual ? "yes" : "no");
      drawLine(canonical ? "yes (sphere radius " + edgeRadius + ")" : "no");
      textX -= 28 * charWidth;
      textY += lineSpacing;
      drawLine("Sphere Touching All Vertices:");
      textX += charWidth << 2;
      if (vertexSphereFound) {
        printCenter(vertexSphereCenter, center);
        drawLine("Radius: " + vertexSphereRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      drawLine("Sphere Tangent to (and below) All Face Planes:");
      textX += charWidth << 2;
      if (faceSphereValid) {
        printCenter(faceSphereCenter, center);
        drawLine("Radius: " + faceSphereRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      drawLine("Sphere Tangent to All Edges:");
      textX += charWidth << 2;
      if (edgeConverged) {
        printCenter(edgeSphereCenter, center);
        drawLine("Radius: " + edgeRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      textY += lineSpacing;
      drawLine("Volume = " + volume
          + (interiorChamberCount != 1 ? " (" + interiorChamberCount + " interior chambers)"
              : " (" + interiorChamberCount + " interior chamber)"));
      textY += lineSpacing;
      drawLine("Edge Dihedral Angles:");
      j = maxDigitWidth(edgesPerDihedral, dihedralTotal, charWidth);
      for (int i = -1; ++i < dihedralTotal;) {
        drawText("(" + edgesPerDihedral[i] + ")");
        textX += j;
        drawLine("D" + (i + 1) + " = " + dihedralAngles[i] + " degrees");
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Edge Lengths:");
      j = maxDigitWidth(edgesPerLength, edgeTotal, charWidth);
      for (int i = -1; ++i < edgeTotal;) {
        drawText("(" + edgesPerLength[i] + ")");
        textX += j;
        drawLine("E" + (i + 1) + " = " + edgeLengths[i]);
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Face Vertex Angles:");
      j = maxDigitWidth(cornersPerAngle, angleTotal, charWidth);
      for (int i = -1; ++i < angleTotal;) {
        drawText("(" + cornersPerAngle[i] + ")");
        textX += j;
        drawLine("A" + (i + 1) + " = " + faceAngles[i] + " degrees");
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Face Types:");
      int typeWidth = maxDigitWidth(facesPerType, faceTypeCount, charWidth);
      for (int i = 0; i < faceTypeCount; i++) {
         int[] sides = faceSideEdges[i], angles = faceSideAngles[i];
         drawText("(" + facesPerType[i] + ")");
         textX += typeWidth;
         drawLine("F" + (i + 1) + " = " + faceTypeNames[i]);
         for (str = "sides: {", j = -1; ++j < sides.length;)
           str += " E" + (sides[j] + 1);
         for (str += " } angles: {", j = -1; ++j < sides.length;)
           str += " A" + (angles[j] + 1);
         drawLine(str + " }");
         textX -= typeWidth;
      }
      textY += lineSpacing;
      drawLine("Center of Mass:");
      drawLine("(" + center[0] + ", " + center[1] + ", " + center[2] + ")");
      textY += lineSpacing;
      drawLine("Principal Moments and Axes of Inertia:");
      for (int i = -1; ++i < 3;) {
        double[] ia = inertiaMatrix[i];
        drawLine("MOMENT: " + ia[3]);
        drawLine("AXIS: (" + ia[0] + ", " + ia[1] + ", " + ia[2] + ")");
      }
      // Minus the amount the report overflows the view. Example: height 600, scrollY 0 and final
      // textY 900 give -300. This is capped at maxScroll when the text fits.
      if ((minScroll = height + scrollY - textY) > maxScroll)
        minScroll = maxScroll;
      offscreenGraphics1.fillRect(reportButtonX, buttonY, buttonSize, buttonSize);
      offscreenGraphics1.setFont(labelFont);
    } else {
      int xCoords[] = polygonBuffers[0], yCoords[] = polygonBuffers[1];
      int xCoord2[] = screenCoords[0], yCoord2[] = screenCoords[1];
      if (faceView) {
        for (int i = 0; i < drawCount; i++) {
          if (!transparentMode || i == selectedDrawIndex) {
            int[] group = faceElements[faceTypeMap[selectedType][selectedOccurrence[selectedType]]];
            for (k = group.length; --k >= 0;) {
              int face = group[k];
              int[] polygon = polygons[firstFaceIndex + face];
              gatherPairs(polygon, xCoords, yCoords, xCoord2, yCoord2);
              offscreenGraphics1.setColor(faceColors[face][shadeIndices[face] & 0xff]);
              offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
              if (!transparentMode) {
                offscreenGraphics1.setColor(edgeColor);
                offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
              }
            }
          }
          if (transparentMode) {
            // the low 28 bits hold the polygon index, the high bits flag hidden entries
            int entry = drawOrder[i];
            int index = entry & 0xfffffff;
            offscreenGraphics1.setColor(entry >= 1073741824 ? wireBackColor : wireColor);
            if (index >= firstFaceIndex) {
              int[] polygon = polygons[index];
              gatherPairs(polygon, xCoords, yCoords, xCoord2, yCoord2);
              offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
            } else {
              int[][] lines = innerPolygons[index];
              for (k = lines.length; --k >= 0;) {
                int[] line = lines[k];
                gatherPairs(line, xCoords, yCoords, xCoord2, yCoord2);
                offscreenGraphics1.drawPolyline(xCoords, yCoords, line.length);
              }
            }
          }
        }
      } else if (transparentMode) {
        // back faces first, then front faces
        for (int pass = 2; --pass >= 0;) {
          // Pass 1 uses backFaces with the hidden-edge color. Pass 0 uses drawOrder and paints
          // over it.
          int count = pass != 0 ? backCount : drawCount;
          int[] order = pass != 0 ? backFaces : drawOrder;
          Color color = pass != 0 ? wireBackColor : wireColor;
          for (int i = 0; i < count; i++) {
            int face = order[i];
            int[] polygon = originalFaces[face];
            gatherPairs(polygon, xCoords, yCoords, xCoord2, yCoord2);
            offscreenGraphics1.setColor(translucentColors[face][shadeIndices[face] & 0xff]);
            offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
            offscreenGraphics1.setColor(color);
            offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          }
        }
      } else {
        for (int i = 0; i < drawCount; i++) {
          int face = drawOrder[i];
          int[] polygon = polygons[face];
          gatherPairs(polygon, xCoords, yCoords, xCoord2, yCoord2);
          offscreenGraphics1.setColor(cellColors[face][shadeIndices[face] & 0xff]);
          offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
          offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          offscreenGraphics1.setColor(edgeColor);
          if (innerPolygons[face] == null) {
            offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          } else {
            int[][] lines = innerPolygons[face];
            for (k = lines.length; --k >= 0;) {
              int[] line = lines[k];
              gatherPairs(line, xCoords, yCoords, xCoord2, yCoord2);
              offscreenGraphics1.drawPolyline(xCoords, yCoords, line.length);
            }
          }
        }
      }
      offscreenGraphics1.setColor(Color.lightGray);
      offscreenGraphics1.fillRoundRect(sliderX, sliderTop, sliderWidth, sliderHeight, cornerRadius,
          cornerRadius);
      offscreenGraphics1.setColor(backgroundColor);
      offscreenGraphics1.drawLine(markerLeftX, sliderTop, markerLeftX, sliderBottom);
      offscreenGraphics1.drawLine(markerRightX, sliderTop, markerRightX, sliderBottom);
      offscreenGraphics1.setColor(Color.darkGray);
      offscreenGraphics1.fillRoundRect(knobX, knobTop, knobWidth, knobHeight, cornerRadius,
          cornerRadius);
      if (!transparentMode) {
        offscreenGraphics1.setColor(shadedColors[4][64]);
        offscreenGraphics1.fillRect(borderOffset, buttonY, buttonSize, buttonSize);
      }
      offscreenGraphics1.setColor(Color.black);
      offscreenGraphics1.drawRect(borderOffset, buttonY, buttonSize, buttonSize);
      int total;
      if ((total = nonPlanarFaceCount) > 0) {
        // Warning font scales with the width: width 800 gives size 40.
        offscreenGraphics1.setFont(new Font("Courier New", 0, width / 20));
        offscreenGraphics1.drawString(
            "WARNING: " + total
                + (total == 1 ? " face is non-planar"
                    : " faces are non-planar"),
            0, height * 63 >> 6);
      }
      offscreenGraphics1.drawRect(reportButtonX, buttonY, buttonSize, buttonSize);
      if (faceView) {
        offscreenGraphics1.fillRect(borderOffset, faceButtonY, buttonSize, buttonSize);
        offscreenGraphics1.setFont(faceFont);
        offscreenGraphics1.drawString(faceTypeNames[selectedType],
            width - charSpacing * faceTypeNames[selectedType].length() >> 1,
            boxBottom - textAscent);
        offscreenGraphics1.drawString(String.valueOf(selectedType + 1),
            typeBoxCenterX - (charSpacing * (int) Math.log10(selectedType + 1) >> 1),
            boxBottom - textAscent);
        offscreenGraphics1.drawString(String.valueOf(selectedOccurrence[selectedType] + 1),
            occurrenceBoxCenterX - (charSpacing * (int) Math
                .log10(selectedOccurrence[selectedType] + 1) >> 1),
            boxBottom - textAscent);
        offscreenGraphics1.drawString("face type", typeBoxCenterX - (charSpacing * 9 >> 1),
            boxTop - textAscent);
        offscreenGraphics1.drawString("occurrence", occurrenceBoxCenterX - (charSpacing * 9 >> 1),
            boxTop - textAscent);
        offscreenGraphics1.setColor(typeBoxColor);
        offscreenGraphics1.drawRect(typeBoxX, boxTop, boxWidth, boxHeight);
        offscreenGraphics1.setColor(prevTypeColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[0], arrowPolygons[1], 3);
        offscreenGraphics1.setColor(nextTypeColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[2], arrowPolygons[3], 3);
        offscreenGraphics1.setColor(occurrenceBoxColor);
        offscreenGraphics1.drawRect(occurrenceBoxX, boxTop, boxWidth, boxHeight);
        offscreenGraphics1.setColor(prevOccurrenceColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[4], arrowPolygons[5], 3);
        offscreenGraphics1.setColor(nextOccurrenceColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[6], arrowPolygons[7], 3);
        offscreenGraphics1.setColor(Color.lightGray);
      } else {
        offscreenGraphics1.drawRect(borderOffset, faceButtonY, buttonSize, buttonSize);
      }
      offscreenGraphics1.setFont(labelFont);
      offscreenGraphics1.drawString("F", borderOffset + labelOffsetX,
          faceButtonBottom - labelOffsetY);
    }

    offscreenGraphics1.setColor(reportMode ? Color.lightGray : Color.black);
    offscreenGraphics1.drawString("M", reportButtonX + labelOffsetX, buttonBottom - labelOffsetY);
    graphics.drawImage(offscreenImage, 0, 0, this);
  }
}
