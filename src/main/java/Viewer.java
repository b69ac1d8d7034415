import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class Viewer extends Applet implements MouseListener,
    MouseMotionListener
{
  int gridWidth;
  int height;
  int anchorX;
  int anchorY;
  int pointCount2;
  int pointCount;
  int vertexCount;
  int vertexLimit;
  int polygonCount;
  int edgeCount;
  int maxFaceSize;
  int bandCount;
  int connectedComponents;
  int eulerCharacteristic;
  int nonPlanarFaceCount;
  int minorityCount;
  int interiorChamberCount;
  int faceCount;
  int currentIndex2;
  int indexOffset;
  int dragStartY;
  int lastX;
  int lastY;
  int midX;
  int panY;
  int maxScroll;
  int minScroll;
  int extraB;
  int offsetY;
  int textY;
  int pressX;
  int pressY;
  int baseFontSize;
  int lineSpacing;
  int quarterWidth;
  int columnCenter;
  int marginY;
  int sliderBottom;
  int halfWidthPx;
  int gridStep;
  int dragAnchor;
  int dragAnchorNext;
  int focusDepth;
  int buttonTop;
  int buttonBottom;
  int handleInset;
  int handleSize;
  int cornerRadius;
  int sliderMin;
  int sliderMax;
  int minLevel;
  int dragOffset;
  int borderOffset;
  int leftEdge;
  int modeButtonY;
  int contentTop;
  int buttonSize;
  int modeButtonX;
  int panelRight2;
  int faceButtonY;
  int bottomLine;
  int gridTop;
  int bottomEdge;
  int leftCellX;
  int panelRight;
  int panelWidth;
  int centerColumnX;
  int legendY;
  int tableCellHeight;
  int labelOffsetX;
  int labelOffsetY;
  int charSpacing;
  int textAscent;
  int drawCount;
  int backCount;
  int skipFaceIndex;
  int frameCounter;
  int edgeTotal;
  int dihedralTotal;
  int angleTotal;
  int faceTypeCount;
  int axisCount;
  int mirrorPlaneCount;
  int rotationOrder;
  int mirrorRotationCount;
  int operationCount;
  int currentIndex;
  int dragMode;
  boolean leftDown;
  boolean rightDown;
  boolean hasPath;
  boolean faceView;
  boolean panning;
  boolean layoutDone;
  boolean hasInversion;
  boolean sameShape;
  boolean boxConverged;
  boolean faceSphereValid;
  boolean edgeConverged;
  boolean canonical;
  boolean hasDuplicateEdges;
  boolean autoLayout;
  boolean needsRedraw;

  double maxRadius;
  double scale;
  double inverseRadius;
  double perspectiveFactor;
  double tolerance;
  double halfWidth;
  double halfHeight;
  double pixelToUnit;
  double totalArea;
  double boxRadius;
  double faceSphereRadius;
  double edgeRadius;

  double[][] inertiaMatrix;
  double[][] normals;
  double[] quaternion;
  double[] center;
  double[] boxCenter;
  double[] faceSphereFaces;
  double[] edgeCenter;
  double[] rotatedX;
  double[] rotatedY;
  double[] rotatedZ;

  double[] atomX;
  double[] atomY;
  double[] atomZ;
  double[] atomRadius;

  double[] faceData;
  double[] faceAux;
  double[] depths;

  double[] normalX;
  double[] normalY;

  double[] normalZ;
  double[] edgeLengths;
  double[] dihedralAngles;
  double[] faceAngles;

  int[][][] innerPolygons;
  int[][] faces;
  int[][] edgeLoops;
  int[][] facePolygons;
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
  int[][] bufferB;
  int[][] arrowPolygons;
  int[][] auxCoords;
  int[][] bonds;

  boolean[] culled;
  short[] faceIndex;
  byte[] hideFlags;
  byte[] faceFlags;
  byte[] colorIndices;
  byte[] controlMap;

  int[] foldHistogram;
  int[] stamps;
  int[] faceGroup;
  int[] groupLeader;
  int[] drawOrder;
  int[] backBuffer;
  int[] lookupTable;
  int[] pathIndex;
  int[] componentOf;
  int[] pathBits;
  int[] groupMembers;
  int[] groupTags;
  int[] jointIndices;
  int[] reflectionFlags;
  int[] angleIndices;
  int[] faceTypeIndices;
  int[] faceOccurrences;
  int[] uniqueBefore;
  int[] uniqueAfter;
  int[] groupWeights;
  int[] sortKeys;

  static final int[] recurringIndices;

  String pointGroupSymbol;
  String pointGroupName;

  String[] faceTypeNames;

  Color[][] faceColors2;
  Color[][] hiddenFaceColors;
  Color[][] edgeColors;

  static final Color[][] gridColors;
  static final Color[][] paletteB;

  Color backgroundColor;
  Color edgeColor;
  Color hiddenEdgeColor;
  Color firstArrowColor;
  Color nextButton;
  Color axisColor;
  Color fourthArrowColor;
  Color labelColor;
  Color textColor;
  Color highlightColor;

  Image offscreenImage;
  Graphics offscreenGraphics;
  Graphics2D graphics;

  static final Font[] fontSizes;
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
    paletteB = new Color[32][192];
    gridColors = new Color[32][192];
    for (int i = 192; --i >= 0;) {
      // Levels run from 64 to 255, so no shade is darker than 64.
      int k = i + 64;
      for (j = 24; --j >= 0;) {
        int l = channelSteps[j];
        // Channels whose step is 2 get the full level k, rounded up again by the odd bit, and
        // channels whose step is 1 get k>>1. With l=0x20100 and k=255, red is 2*127+1=255, green
        // 127 and blue 0. No byte passes 255, so nothing carries into the next channel.
        gridColors[j][i] = new Color(l * (k >> 1) + (l >> 1 & 0x10101) * (k & 1));
      }
      for (j = 9; --j > 0;) {
        // Grey rows 24–31 take j/8 of the level. With j=8, i1=k, and with j=1 and k=64, i1=8.
        int i1 = k * j >> 3;
        gridColors[j + 23][i] = new Color(i1, i1, i1);
      }
      for (j = 32; --j >= 0;) {
        // These are translucent copies of all 32 rows with alpha 0x20, keeping the RGB of the
        // opaque colour.
        paletteB[j][i] = new Color(0x20000000 | 0xffffff & gridColors[j][i].getRGB(), true);
      }
    }

    // numbers whose decimal expansion terminates or repeats with a period of at most six digits
    j = 1;
    int k = 0;
    // The length must be at least the number of qualifying values below 8192, or the store throws
    // ArrayIndexOutOfBoundsException.
    recurringIndices = new int[627];
    while (j < 8192) {
      int n;
      // Factors of 2 and 5 are stripped, which leaves n coprime to 10 and the modular test below
      // meaningful.
      for (n = j; (n & 1) == 0; n >>= 1)
        ;
      while (n % 5 == 0)
        n /= 5;
      int l = 1;
      // l runs through 10, 100, … 10^6. Stopping at l % n == 1 means 10^p ≡ 1 (mod n), so the
      // period divides p. For n=7, the first hit is 10^6. For n=1, l % 1 is never 1, so the loop
      // runs to 10^7, which still fits in an int.
      while ((l *= 10) <= 1000000 && l % n != 1)
        ;
      // n == 1 means only factors 2 and 5 were present, so the expansion terminates. Otherwise a
      // period of at most six digits was found.
      if (n == 1 || l <= 1000000) {
        recurringIndices[(k++)] = j;
      }
      j++;
    }

    int m = 20;
    fontSizes = new Font[20];
    // Plain style (0) at sizes 5 to 24, indexed by size minus 5.
    while (--m >= 0)
      fontSizes[m] = new Font("Courier New", 0, m + 5);
  }

  static final String[] polygonNames = {
    "penta", "hexa", "hepta", "octa", "ennea", "deca",
    "hendeca", "dodeca", "trideca", "tetradeca", "pentadeca",
    "hexadeca", "ditrigon", "triambus", "ditetragon",
    "tetrambus", "dipentagon", "pentambus", "dihexagon",
    "hexambus", "diheptagon", "heptambus", "dioctagon",
    "octambus"
  };
}
