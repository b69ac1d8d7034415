import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class MiniViewer extends Applet implements MouseListener, MouseMotionListener {
    int viewWidth;
    int height;
    int centerX;
    int centerY;
    int vertexCount;
    int pointCount;
    int baseVertexCount;
    int cellCount;
    int hitCount;
    int faceCount;
    int lastMouseY;
    int dragStartX;
    int dragStartY;
    int pivotX;
    int pivotY;
    int panelX;
    int panelRight;
    int margin;
    int headerBottom;
    int halfWidth;
    int cellSize;
    int leftDividerX;
    int midSplitNext;
    int count;
    int gridStartY;
    int gridEndY;
    int innerBand;
    int innerSpan;
    int cornerRadius;
    int leftBound;
    int rightBound;
    int sliderOrigin;
    int sliderGrabOffset;
    int buttonX;
    int buttonRight;
    int baseY;
    int buttonBottom;
    int buttonSize;
    int drawnFaceCount;
    int backFaceCount;
    int frameCounter;
    int dragMode;
    boolean leftButtonDown;
    boolean rightButtonDown;
    boolean showPoints;
    boolean hasMultiEdge;
    boolean broken;
    boolean nonManifold;
    double maxRadius;
    double scaleFactor;
    double invScale;
    double depthScale;
    double epsilon;
    double centerOffsetX;
    double centerOffsetY;
    double dragSpeedExponent;
    double[][] faceNormals;
    double[] quaternion;
    double[] projectedX;
    double[] projectedY;
    double[] pointX;
    double[] pointY;
    double[] pointZ;
    double[] faceScratchA;
    double[] faceScratchB;
    double[] faceScratchC;
    double[] modelX;
    double[] modelY;
    double[] modelZ;
    int[][][] extraEdges;
    int[][] faceVertexCopy;
    int[][] faceData;
    int[][] vertexFaceList;
    int[][] bspTree;
    int[][] planeVertices;
    int[][] faceIndices;
    int[][] scratchPairs;
    int[][] projectedCoords;
    boolean[] hiddenFlags;
    byte[] faceFlags;
    byte[] faceShade;
    byte[] byteScratch;
    int[] vertexRemap;
    int[] faceColourIndex;
    int[] representativeFaces;
    int[] drawOrder;
    int[] backOrder;
    int[] scratchOrder2;
    int[] vertexScratch;
    Color[][] faceColors;
    Color[][] edgeColours;
    static final Color[][] basePalette;
    static final Color[][] alphaPalette;

    // Builds 32 colour ramps of 192 shades each (24 hues, 8 greys) and translucent copies of them.
    static {
        int[] bitMasks = {
                131072, 512, 2, 131584,
                131330, 514, 131328, 65794,
                513, 66048, 256, 1,
                257, 258, 65536, 65537,
                65538, 65792, 131329, 66049,
                66050, 131073, 131074, 131585
        };
        alphaPalette = new Color[32][192];
        int index = 192;
        // The alias writes straight into basePalette, so both names share one array.
        Color[][] rowColors = basePalette = new Color[32][192];
        while (--index >= 0) {
            // Indexes 0..191 map to shades 64..255, so even the darkest entry is not black.
            int shade = index + 64;
            int row = 24;
            while (--row >= 0) {
                int rgb;
                // Each mask puts 0, 1 or 2 in a channel; doubling half the shade and adding the
                // odd bit where a channel holds 2 keeps it at or below 255 (shade 255: 2*127+1).
                rowColors[row][index] = new Color(
                        (rgb = bitMasks[row]) * (shade >> 1) + (rgb >> 1 & 0x10101) * (shade & 1)
                );
            }
            // Fills rows 31 down to 24 with greys at step/8 of the shade; at shade 255, step 8
            // gives 255 and step 1 gives 31.
            int step = 9;
            while (--step > 0) {
                int level;
                rowColors[step + 23][index] = new Color(
                        level = shade * step >> 3,
                        level,
                        level
                );
            }
            int level = 32;
            while (--level >= 0) {
                // Keeps the RGB of the matching opaque entry but sets alpha to 0x20, about one
                // eighth opaque.
                alphaPalette[level][index] = new Color(
                        0x20000000 | rowColors[level][index].getRGB() & 0xffffff,
                        true
                );
            }
        }
    }

    Color background;
    Color edgeColor;
    Color backPointColor;
    Color faceColor;
    Image offscreenImage;
    Graphics offscreenGraphics;
    Graphics2D graphics2D;

}
