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
 * Points are addressed by index: block idx >> 7, slot idx & 0x7f. Within a block x, y and z sit at
 * slot, slot + 128 and slot + 256, and the projected pair at slot + 384 and slot + 512, so a block
 * holds 128 points in 640 entries. Index 300, for example, is slot 44 of block 2.
 */
public final class MiniViewer extends Applet implements MouseListener, MouseMotionListener {
    int viewWidth;
    int height;
    int centerX;
    int centerY;
    /* Number of points stored in the chunked point table */
    int vertexCount;
    /* Number of points stored in modelX, modelY, modelZ */
    int pointCount;
    int baseVertexCount;
    /* Next free cell index for pieces created by clipping */
    int cellCount;
    int nonPlanarCount;
    int faceCount;
    int lastMouseY;
    int mouseX;
    int mouseY;
    int prevMouseX;
    int prevMouseY;
    int sliderX;
    int sliderEnd;
    int sliderTop;
    int sliderBottom;
    int sliderWidth;
    int sliderHeight;
    int markerLeftX;
    int markerRightX;
    int knobX;
    int knobTop;
    int knobBottom;
    int knobWidth;
    int knobHeight;
    int cornerRadius;
    int knobMinX;
    int knobMaxX;
    int knobBaseX;
    int dragOffsetX;
    int buttonX;
    int buttonRight;
    int buttonY;
    int buttonBottom;
    int buttonSize;
    int drawnFaceCount;
    int backFaceCount;
    int frameCounter;
    int dragMode;
    boolean leftButtonDown;
    boolean rightButtonDown;
    boolean wireframeMode;
    boolean hasMultiEdge;
    boolean broken;
    boolean nonManifold;
    double maxRadius;
    double scaleFactor;
    double invScale;
    double depthScale;
    /* Distance below which a point counts as lying on a plane */
    double epsilon;
    double centerOffsetX;
    double centerOffsetY;
    double dragSpeedExponent;
    /**
     * Normals are picked by the plane of a face, and the cell sign flips them.
     */
    double[][] faceNormals;
    double[] quaternion;
    double[] projectedX;
    double[] projectedY;
    double[] pointX;
    double[] pointY;
    double[] pointZ;
    double[] projX;
    double[] projY;
    double[] projZ;
    double[] modelX;
    double[] modelY;
    double[] modelZ;
    int[][][] extraEdges;
    int[][] faceVertexCopy;
    int[][] faceData;
    int[][] bspTree;
    int[][] planePieces;
    int[][] faceIndices;
    int[][] scratchPairs;
    int[][] projectedCoords;
    boolean[] hiddenFlags;
    byte[] faceFlags;
    byte[] faceSign;
    byte[] faceShade;
    int[] vertexStamp;
    int[] facePlane;
    int[] drawOrder;
    int[] backOrder;
    int[] nodeStack;
    int[] zeroStamps;
    Color[][] faceColors;
    Color[][] translucentColors;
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
    Color wireColor;
    Color wireBackColor;
    Image offscreenImage;
    Graphics offscreenGraphics;
    Graphics2D graphics2D;

    public final void init() {
        int v;
        int c;
        int f;
        int i;
        int k;
        int x, y;
        int len, verticesRead;
        int vertexLimit, faceLimit;
        int maxFaceSize;
        int[] paletteIndex;
        int[] palette;
        int constantCount;
        int paletteCount;
        double maxLength;
        double perspectiveRange;
        double[] constants;
        double[] px, py;
        double[] vertexLengths;
        String s;
        StringTokenizer st;
        Color[][] augmentedBackColors;
        Color[][] augmentedFrontColors;
        Color[][] frontColors;
        int faceBrightness;
        int faceGreen;
        int faceBlue;
        int faceRed;
        Color[] frontFaceColors;
        Color[] backFaceColors;
        x = getX();
        viewWidth = getWidth();
        centerX = x + (viewWidth >> 1);
        prevMouseX = centerX;
        mouseX = centerX;
        y = getY();
        height = getHeight();
        centerY = y + (height >> 1);
        prevMouseY = centerY;
        mouseY = centerY;
        s = getParameter("Background");
        background = (s != null) ? Color.decode(s) : new Color(0x606060);
        setBackground(background);
        s = getParameter("EdgeColor");
        edgeColor = (s != null) ? Color.decode(s) : Color.black;
        // paint outlines front faces in wireColor and back faces in wireBackColor.
        s = getParameter("WireColor");
        wireColor = (s != null) ? Color.decode(s) : Color.black;
        wireBackColor = new Color(0x888888);
        sliderTop = height >> 6;
        sliderHeight = height < 256 ? 8 : height >> 5;
        sliderBottom = sliderTop + sliderHeight;
        knobTop = sliderTop + 1;
        knobBottom = sliderBottom - 1;
        cornerRadius = sliderHeight >> 1;
        sliderX = viewWidth >> 2;
        sliderEnd = sliderX + (sliderWidth = viewWidth >> 1);
        knobWidth = knobHeight = sliderHeight - 2;
        knobMaxX = sliderEnd - knobWidth - 1;
        knobMinX = sliderX + 1;
        // The knob's rest (zero-perspective) position is 3/4 of the travel, and the default sits
        // 1/16 further right.
        knobX = knobBaseX = knobMinX + ((3 * (knobMaxX - knobMinX)) >> 2);
        knobX += (knobMaxX - knobMinX) >> 4;
        markerLeftX = knobBaseX + (knobWidth >> 1);
        markerRightX = markerLeftX + 1;
        centerOffsetX = viewWidth >> 1;

        // Slider pixels per unit of the "Perspective" parameter.
        perspectiveRange = ((knobMaxX - knobBaseX) * 3) >> 3;
        depthScale = (dragSpeedExponent = 0.5 / centerOffsetX) / perspectiveRange;
        s = getParameter("Perspective");
        if (s != null) {
            // Values that would put the knob past either stop are clamped.
            knobX = knobBaseX + (int) (Double.valueOf(s) * perspectiveRange);
            if (knobX > knobMaxX)
                knobX = knobMaxX;
            if (knobX < knobMinX)
                knobX = knobMinX;
        }

        buttonX = viewWidth >> 6;
        buttonSize = sliderHeight << 1;
        buttonRight = buttonX + buttonSize;
        buttonY = sliderTop;
        buttonBottom = buttonY + buttonSize;

        offscreenImage = this.createImage(viewWidth, height);
        offscreenGraphics = offscreenImage.getGraphics();
        graphics2D = (Graphics2D) offscreenGraphics;
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHints(hints);
        int dimension = (viewWidth < height) ? viewWidth : height;
        graphics2D.setStroke(new BasicStroke((dimension < 1000) ? 1 : (float) dimension / 1000,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        quaternion = new double[4];
        quaternion[0] = 1.0;
        s = getParameter("Quaternion");
        if (s != null) {
            StringTokenizer st2;
            i = -1;
            double d = 0.0;
            st2 = new StringTokenizer(s, " \t\n\r\f,;");
            // Exactly four numbers are read. An all-zero quaternion falls back to the identity,
            // and the result is normalized to unit length.
            for (; ++i < 4; )
                d += (quaternion[i] = Double.valueOf(st2.nextToken())) * quaternion[i];
            if (d == 0.0) {
                quaternion[i = 0] = 1.0;
                d = 1.0;
                while (++i < 4)
                    quaternion[i] = 0.0;
            }
            for (i = 4, d = Math.sqrt(d); --i >= 0; )
                quaternion[i] /= d;
        }
        // "Counts" lists the constant, vertex and face counts, in that order.
        st = new StringTokenizer(getParameter("Counts"), " \t\n\r\f,;");
        constantCount = Integer.parseInt(st.nextToken());
        baseVertexCount = vertexLimit = Integer.parseInt(st.nextToken());
        pointX = new double[vertexLimit];
        pointY = new double[vertexLimit];
        pointZ = new double[vertexLimit];
        vertexStamp = new int[vertexLimit];
        faceLimit = Integer.parseInt(st.nextToken());
        faceVertexCopy = new int[faceLimit][];
        frontColors = new Color[faceLimit][];
        translucentColors = new Color[faceLimit][];
        projX = new double[faceLimit * 3];
        projY = new double[projX.length];
        projZ = new double[projX.length];
        modelX = new double[projX.length];
        modelY = new double[projX.length];
        modelZ = new double[projX.length];
        faceNormals = new double[faceLimit][];
        facePlane = new int[faceLimit];
        byte[] faceSigns = new byte[faceLimit];
        constants = new double[constantCount];
        if (constantCount > 0) {
            i = -1;
            st = new StringTokenizer(getParameter("Constants"), " \t\n\r\f,;");
            for (; ++i < constantCount; )
                constants[i] = Double.valueOf(st.nextToken());
        }
        vertexLengths = new double[vertexLimit];
        st = new StringTokenizer(getParameter("Vertices"), " \t\n\r\f,;");
        v = -1;
        maxLength = 0.0;
        for (; ++v < vertexLimit; ) {
            vertexLengths[v] = length(pointX[v] = parseValue(st.nextToken(), constants),
                    pointY[v] = parseValue(st.nextToken(), constants),
                    pointZ[v] = parseValue(st.nextToken(), constants));
            if (vertexLengths[v] > maxLength)
                maxLength = vertexLengths[v];
        }
        // The input vertices take point ids 0..vertexLimit-1 of the chunked point table (a
        // squared distance below 0 never matches, so none is merged). Cut points are merged
        // with any point within epsilon, on a grid bucketed by x over the model's extent.
        epsilon = maxLength * 5.960464477539063E-8;
        double gridOrigin = -maxLength;
        double gridScale = 2047.99 / maxLength;
        double[][] pointChunks = new double[1 << 12][];
        int[][] gridNext = new int[pointChunks.length][];
        int[] gridHeads = new int[VERTEX_GRID_SIZE];
        Arrays.fill(gridHeads, -1);
        for (v = 0; v < vertexLimit; v++)
            findOrAddPoint(pointChunks, pointX[v], pointY[v], pointZ[v], 0.0, gridOrigin, gridScale, gridHeads, gridNext);

        paletteIndex = new int[faceLimit];
        st = new StringTokenizer(getParameter("Faces"), " \t\n\r\f,;");
        palette = new int[0];
        paletteCount = 0;
        maxFaceSize = 0;
        f = -1;
        for (; ++f < faceLimit; ) {
            verticesRead = 0;
            s = st.nextToken();
            // A face lists vertex indices up to a token starting with '#'. A bare "#" colors the
            // face by its vertex count, and "#RRGGBB" picks a palette color. vertexStamp is
            // borrowed as scratch here and allocated anew once all points are known.
            while (!s.startsWith("#")) {
                vertexStamp[verticesRead++] = Integer.parseInt(s);
                s = st.nextToken();
            }
            System.arraycopy(vertexStamp, 0, faceVertexCopy[f] = new int[verticesRead], 0, verticesRead);

            if (verticesRead > maxFaceSize)
                maxFaceSize = verticesRead;
            if (s.length() > 1) {
                c = Integer.parseInt(s.substring(1), 16) & 0xFFFFFF;
                i = paletteCount;
                for (; --i >= 0; )
                    if (palette[i] == c)
                        break;
                if (i < 0) {
                    int[] grown;
                    System.arraycopy(palette, 0, grown = new int[palette.length + 32], 0, palette.length);
                    palette = grown;
                    i = paletteCount++;
                    palette[i] = c;
                }
                paletteIndex[f] = i;
                continue;
            }
            translucentColors[f] = alphaPalette[verticesRead & 31];
            frontColors[f] = basePalette[verticesRead & 31];
        }

        s = getParameter("Scale");
        maxRadius = maxLength;
        scaleFactor = centerOffsetX * ((s != null) ? Double.valueOf(s).doubleValue() * 0.75 : 0.75) / maxLength;
        invScale = 1.0 / centerOffsetX;
        // The 0.5 serves only the pixel rounding in rotate.
        centerOffsetX += 0.5;
        centerOffsetY = (height >> 1) + 0.5;

        // Palette colors at 192 brightness levels, solid and translucent.
        augmentedBackColors = augmentedFrontColors = null;
        if (paletteCount != 0) {
            augmentedBackColors = new Color[(augmentedFrontColors = new Color[i = paletteCount][192]).length][192];
            do {
                faceBrightness = 192;
                frontFaceColors = augmentedFrontColors[--i];
                backFaceColors = augmentedBackColors[i];
                c = palette[i];
                faceRed = c >> 16;
                faceGreen = (c >> 8) & 255;
                faceBlue = c & 255;
                do
                    backFaceColors[--faceBrightness] = new Color(0x20000000
                            | ((frontFaceColors[faceBrightness] = new Color((faceRed * (faceBrightness + 64) + 127) / 255,
                            (faceGreen * (faceBrightness + 64) + 127) / 255,
                            (faceBlue * (faceBrightness + 64) + 127) / 255))
                            .getRGB() & 0xFFFFFF), true);
                while (faceBrightness > 0);
            }
            while (i > 0);
        }

        // Each face's plane; faces whose vertices all lie on an earlier group's plane join that
        // group, with faceSigns telling whether the face turns the same way as the group.
        faceCount = 0;
        for (f = 0; f < faceLimit; f++) {
            if (frontColors[f] == null) {
                frontColors[f] = augmentedFrontColors[paletteIndex[f]];
                translucentColors[f] = augmentedBackColors[paletteIndex[f]];
            }
            int[] verts = faceVertexCopy[f];
            len = verts.length;
            double normalX = 0.0;
            double normalY = 0.0;
            double normalZ = 0.0;

            // Newell's sum, walked backward: the normal of the counterclockwise side.
            double prevX = pointX[verts[1]];
            double prevY = pointY[verts[1]];
            double prevZ = pointZ[verts[1]];

            double v0x = pointX[verts[0]];
            double v0y = pointY[verts[0]];
            double v0z = pointZ[verts[0]];
            for (; ; ) {
                --len;
                double v1x = pointX[verts[len]];
                double v1y = pointY[verts[len]];
                double v1z = pointZ[verts[len]];

                normalX += v0y * (prevZ - v1z);
                normalY += v0z * (prevX - v1x);
                normalZ += v0x * (prevY - v1y);

                if (len <= 0)
                    break;

                prevX = v0x;
                prevY = v0y;
                prevZ = v0z;
                v0x = v1x;
                v0y = v1y;
                v0z = v1z;
            }

            double length = length(normalX, normalY, normalZ);

            if (length == 0.0
                    && (length = length(normalX *= 3.019169939857233E169,
                    normalY *= 3.019169939857233E169,
                    normalZ *= 3.019169939857233E169)) == 0.0)
                length = normalZ = 1.0;

            double[] plane = new double[4];
            double nx = plane[0] = normalX / length;
            double ny = plane[1] = normalY / length;
            double nz = plane[2] = normalZ / length;
            plane[3] = -(prevX * nx + prevY * ny + prevZ * nz);

            for (i = 0; i < faceCount && sidesOfPlane(verts, faceNormals[i], pointChunks) != 0; i++)
                ;
            if (i == faceCount)
                faceNormals[faceCount++] = plane;
            facePlane[f] = i;
            faceSigns[f] = (byte) (faceNormals[i][0] * nx + faceNormals[i][1] * ny + faceNormals[i][2] * nz < 0.0 ? -1 : 1);

            // A face is non-planar if some vertex lies off the plane through another.
            if (verts.length - 1 > 2) {
                scan:
                for (int first = verts.length; --first >= 0; ) {
                    double fx = pointX[verts[first]];
                    double fy = pointY[verts[first]];
                    double fz = pointZ[verts[first]];
                    for (int other = first; --other >= 0; )
                        if (Math.abs((nx * (pointX[verts[other]] - fx)
                                + ny * (pointY[verts[other]] - fy)
                                + nz * (pointZ[verts[other]] - fz))
                                / vertexLengths[verts[other]]) > 2.3283064365386963E-10) {
                            ++nonPlanarCount;
                            break scan;
                        }
                }
            }
        }
        faceIndices = new int[faceCount][0];
        for (f = 0; f < faceLimit; f++)
            faceIndices[i = facePlane[f]] = appendGrow(faceIndices[i], faceIndices[i].length, f, 1);

        // Three shading points per plane: the centre of the circle around its faces' vertices
        // and two nearby points along the in-plane basis (u, w), where u x w is the plane normal.
        len = 0;
        for (f = 0; f < faceLimit; f++)
            len += faceVertexCopy[f].length;
        px = new double[len];
        py = new double[len];
        for (i = 0; i < faceCount; i++) {
            double[] plane = faceNormals[i];
            double nx = plane[0];
            double ny = plane[1];
            double nz = plane[2];
            double sign = (nz < 0.0) ? -1.0 : 1.0;
            double denom = 1.0 + nz * sign;
            double uz = -nx;
            double ux = (1.0 - uz * uz / denom) * sign;
            double wz = -ny * sign;
            double wy = 1.0 - wz * wz / denom;
            double uy = nx * wz / denom;
            double wx = uy * sign;

            int[] members = faceIndices[i];
            double ox = pointX[faceVertexCopy[members[0]][0]];
            double oy = pointY[faceVertexCopy[members[0]][0]];
            double oz = pointZ[faceVertexCopy[members[0]][0]];
            len = 0;
            for (k = members.length; --k >= 0; ) {
                int[] verts = faceVertexCopy[members[k]];
                transformVertices(verts, pointChunks, ox, oy, oz, ux, uy, uz, wx, wy, wz);
                for (v = verts.length; --v >= 0; ) {
                    px[len] = pointChunks[verts[v] >> POINT_CHUNK_BITS][(verts[v] & POINT_CHUNK_MASK) + 384];
                    py[len++] = pointChunks[verts[v] >> POINT_CHUNK_BITS][(verts[v] & POINT_CHUNK_MASK) + 512];
                }
            }
            double centerU = smallestEnclosingCircle(px, py, len, 0, 1, 2);
            double centerW = py[0];
            double cx = ox + ux * centerU + wx * centerW;
            double cy = oy + uy * centerU + wy * centerW;
            double cz = oz + uz * centerU + wz * centerW;
            addPoint(cx, cy, cz);
            double step = maxLength * 5.960464477539063E-8;
            addPoint(cx + step * ux, cy + step * uy, cz + step * uz);
            addPoint(cx + step * wx, cy + step * wy, cz + step * wz);
        }

        // Every face starts as one cell, counterclockwise about its sign times its plane normal.
        int[][][] cellPoints = new int[1 << 12][][];
        byte[][] cellSigns = new byte[cellPoints.length][];
        short[][][] cellAttributes = new short[3][cellPoints.length][];
        for (c = (faceLimit + CELL_CHUNK_MASK) >> CELL_CHUNK_BITS; --c >= 0; ) {
            cellPoints[c] = new int[CELL_CHUNK_SIZE][];
            cellSigns[c] = new byte[CELL_CHUNK_SIZE];
            for (k = 3; --k >= 0; )
                cellAttributes[k][c] = new short[CELL_CHUNK_SIZE];
        }
        for (f = 0; f < faceLimit; f++) {
            cellPoints[f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK] = faceVertexCopy[f].clone();
            cellSigns[f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK] = faceSigns[f];
            cellAttributes[0][f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK] = (short) f;
        }
        cellCount = faceLimit;

        // The BSP tree, filled node by node: each node takes the plane that cuts the fewest
        // cells of its list, keeps the cells in that plane, and hands the others to child 1
        // (the side the normal points away from) or child 2, after splitting those on both.
        int[][] work = {new int[faceLimit]};
        for (f = faceLimit; --f >= 0; )
            work[0][f] = f;
        bspTree = new int[1][];
        for (int node = 0; node < bspTree.length; node++) {
            int[] cells = work[node];
            int best = -1;
            int bestCost = Integer.MAX_VALUE;
            for (i = 0; i < cells.length; i++) {
                int group = facePlane[cellAttributes[0][cells[i] >> CELL_CHUNK_BITS][cells[i] & CELL_CHUNK_MASK]];
                int cost = 0;
                for (k = 0; k < cells.length && cost < bestCost; k++) {
                    int chunk = cells[k] >> CELL_CHUNK_BITS;
                    int slot = cells[k] & CELL_CHUNK_MASK;
                    if (facePlane[cellAttributes[0][chunk][slot]] != group
                            && sidesOfPlane(cellPoints[chunk][slot], faceNormals[group], pointChunks) == 3)
                        cost += countCrossings(cellSigns[chunk][slot], cellPoints[chunk][slot], faceNormals[group],
                                cellAttributes[0][chunk][slot], pointChunks);
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best = group;
                }
            }
            double[] plane = faceNormals[best];
            int[][] lists = new int[3][0];
            for (k = 0; k < cells.length; k++) {
                int cell = cells[k];
                int chunk = cell >> CELL_CHUNK_BITS;
                int slot = cell & CELL_CHUNK_MASK;
                int side = facePlane[cellAttributes[0][chunk][slot]] == best ? 0
                        : sidesOfPlane(cellPoints[chunk][slot], plane, pointChunks);
                if (side == 3) {
                    int n = cellPoints[chunk][slot].length;
                    i = cellCount;
                    clipCell(cell, plane, cellPoints, cellSigns, cellAttributes, new int[n + 1][3 * n + 2], new int[3][n + 1],
                            epsilon * epsilon, gridOrigin, gridScale, gridHeads, gridNext, pointChunks);
                    // The new pieces join the end of this list, and the cut cell is sorted anew.
                    while (i < cellCount)
                        cells = appendGrow(cells, cells.length, i++, 1);
                    side = sidesOfPlane(cellPoints[chunk][slot], plane, pointChunks);
                }
                // 0 (in the plane) stays in the node; 1 (positive) goes to child 2, 2 to child 1.
                lists[side = (3 - side) % 3] = appendGrow(lists[side], lists[side].length, cell, 1);
            }
            int[] entry = new int[3 + lists[0].length];
            // Any face of the plane: facePlane maps it back to the plane.
            entry[0] = faceIndices[best][0];
            System.arraycopy(lists[0], 0, entry, 3, lists[0].length);
            for (k = 1; k <= 2; k++) {
                entry[k] = -1;
                if (lists[k].length > 0) {
                    entry[k] = bspTree.length;
                    bspTree = appendRow(bspTree, null);
                    work = appendRow(work, lists[k]);
                }
            }
            bspTree[node] = entry;
            work[node] = null;
        }

        // Seams: points that lie on a cell's edge (cut points of its neighbours) are inserted into
        // it, so that no crack opens along a T-junction.
        len = 0;
        for (f = 0; f < cellCount; f++)
            len += cellPoints[f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK].length;
        int[] lineHeads = new int[VERTEX_GRID_SIZE];
        Arrays.fill(lineHeads, -1);
        int[][] adjacency = new int[len][];
        // Rows start empty, so the first point always allocates a row of their own.
        Arrays.fill(adjacency, new int[0]);
        buildAdjacencyLists(cellCount, 0, cellPoints, pointChunks, epsilon, new double[5][len], lineHeads, new int[len],
                adjacency, new int[len], null, null);

        // The chunked point table flattened; the arrays rotate and paint index by point id.
        pointX = new double[vertexCount];
        pointY = new double[vertexCount];
        pointZ = new double[vertexCount];
        for (v = vertexCount; --v >= 0; ) {
            double[] chunk = pointChunks[v >> POINT_CHUNK_BITS];
            pointX[v] = chunk[v & POINT_CHUNK_MASK];
            pointY[v] = chunk[(v & POINT_CHUNK_MASK) + POINT_CHUNK_SIZE];
            pointZ[v] = chunk[(v & POINT_CHUNK_MASK) + 2 * POINT_CHUNK_SIZE];
        }

        // The pieces. An edge that another piece of the same face runs backward is a cut, unless
        // it lies along an edge of the face (a star face reaches both sides of its edges), so
        // such a piece strokes only its other edges, as open polylines.
        faceData = new int[cellCount][];
        faceSign = new byte[cellCount];
        faceColors = new Color[cellCount][];
        planePieces = new int[faceCount][0];
        short[] pieceFaces = new short[cellCount];
        for (f = 0; f < cellCount; f++) {
            faceData[f] = cellPoints[f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK];
            faceSign[f] = cellSigns[f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK];
            faceColors[f] = frontColors[pieceFaces[f] = cellAttributes[0][f >> CELL_CHUNK_BITS][f & CELL_CHUNK_MASK]];
            planePieces[i = facePlane[pieceFaces[f]]] = appendGrow(planePieces[i], planePieces[i].length, f, 1);
            if (faceData[f].length > maxFaceSize)
                maxFaceSize = faceData[f].length;
        }
        extraEdges = new int[cellCount][][];
        for (f = 0; f < cellCount; f++) {
            int[] poly = faceData[f];
            int n = poly.length;
            boolean[] cut = new boolean[n];
            boolean anyCut = false;
            for (int g = 0; g < cellCount; g++) {
                if (g == f || pieceFaces[g] != pieceFaces[f])
                    continue;
                int[] other = faceData[g];
                for (k = n; --k >= 0; )
                    for (i = other.length; --i >= 0; )
                        if (other[i] == poly[(k + 1) % n] && other[(i + 1) % other.length] == poly[k]
                                && !alongFaceEdge(poly[k], poly[(k + 1) % n], pieceFaces[f]))
                            anyCut = cut[k] = true;
            }
            if (anyCut) {
                extraEdges[f] = new int[0][];
                // Each run of uncut edges starts after a cut one.
                for (k = 0; k < n; k++) {
                    if (cut[k] || !cut[(k + n - 1) % n])
                        continue;
                    int[] run = new int[0];
                    for (i = k; !cut[i % n]; i++)
                        run = appendGrow(run, run.length, poly[i % n], 1);
                    extraEdges[f] = appendRow(extraEdges[f], appendGrow(run, run.length, poly[i % n], 1));
                }
            }
        }

        projectedX = new double[vertexCount];
        projectedY = new double[vertexCount];
        projectedCoords = new int[2][vertexCount];
        vertexStamp = new int[vertexCount];
        zeroStamps = new int[vertexCount];
        faceShade = new byte[cellCount];
        drawOrder = new int[cellCount];
        backOrder = new int[faceLimit];
        hiddenFlags = new boolean[cellCount];
        faceFlags = new byte[faceCount];
        nodeStack = new int[bspTree.length];
        scratchPairs = new int[2][maxFaceSize];

        addMouseListener(this);
        addMouseMotionListener(this);

        rotate();
    }

    @Override
    public final void destroy() {
        removeMouseListener(this);
        removeMouseMotionListener(this);
    }

    public final void mouseClicked(MouseEvent event) {
    }

    public final void mouseEntered(MouseEvent event) {
    }

    public final void mouseExited(MouseEvent event) {
    }

    public final void mousePressed(MouseEvent event) {
        int button;
        if ((button = event.getButton()) != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3) return;
        if (button == MouseEvent.BUTTON1) leftButtonDown = true;
        else rightButtonDown = true;

        int x = event.getX(), y = event.getY();
        dragMode = 0;
        int d;
        if (x > sliderX && x <= sliderEnd && y > sliderTop && y <= sliderBottom) {
            d = knobX;
            dragOffsetX = x - d;
            // A press on the thumb (-1) starts a slider drag that keeps dragOffsetX. A press
            // elsewhere on the track (1) steps knobX one pixel toward the press, within
            // knobMinX..knobMaxX.
            dragMode = dragOffsetX > 0 && dragOffsetX <= knobWidth && y > knobTop && y <= knobBottom ? -1 : 1;
            if (dragMode >= 0) {
                if (x <= d ? d > knobMinX : (x > d + knobWidth && d < knobMaxX)) knobX += x <= d ? -1 : 1;
            }
        }
        else if (x > buttonX && x <= buttonRight && y > buttonY && y <= buttonBottom) {
            dragMode = 1;
            wireframeMode = !wireframeMode;
        }
        else {
            // This sets the baseline for zoom and the start of a rotation drag.
            lastMouseY = y;
            mouseX = x;
            mouseY = y;
        }
        // This runs only for track and button presses. The previous position equals the current
        // one, so rotate() just reprojects with the new knobX or wireframeMode.
        if (dragMode > 0) {
            prevMouseX = mouseX;
            prevMouseY = mouseY;
            rotate();
            repaint();
        }
        event.consume();
    }

    public final void mouseReleased(MouseEvent event) {
        int button;
        if ((button = event.getButton()) != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3) return;
        if (button == MouseEvent.BUTTON1) leftButtonDown = false;
        else rightButtonDown = false;
        event.consume();
    }

    public final void mouseDragged(MouseEvent event) {
        if (!(leftButtonDown | rightButtonDown)) return;
        int x, y;
        if (dragMode <= 0) {
            x = event.getX();
            // The current pointer position becomes the previous one before it is
            // overwritten.
            prevMouseX = mouseX;
            prevMouseY = mouseY;
            if (dragMode < 0) {
                x -= dragOffsetX;
                knobX = x < knobMinX ? knobMinX : (x > knobMaxX ? knobMaxX : x);
            }
            else {
                y = event.getY();
                if (leftButtonDown) {
                    mouseX = x;
                    mouseY = y;
                }
                if (rightButtonDown) {
                    // Zoom is exponential in vertical drag: each pixel multiplies scaleFactor by
                    // exp(dragSpeedExponent). A step is refused when scaleFactor · maxRadius would
                    // fall below 0.5.
                    final double s = scaleFactor * Math.exp(dragSpeedExponent * (y - lastMouseY));
                    double sMaxR = s * maxRadius;
                    if (sMaxR >= .5) {
                        scaleFactor = s;
                        // A pointer at 1/invScale pixels from the centre maps to the rim. For
                        // example, sMaxR 100 with centerOffsetX 200 puts the rim at 133 pixels,
                        // while sMaxR 300 uses the average 250 and puts it at 333.
                        invScale = 0.75 / (sMaxR > centerOffsetX ? 0.5 * (sMaxR + centerOffsetX) : sMaxR);
                    }
                }
                lastMouseY = y;
            }
            // With the previous position equal to the current one (right drag only, or a slider
            // drag), the added rotation is the identity. rotate() is still needed to reproject
            // after a zoom or depth change.
            rotate();
            repaint();
        }
        event.consume();
    }

    public final void mouseMoved(MouseEvent event) {
    }

    public final void rotate() {
        double x = (prevMouseX - centerX) * invScale;
        double y = (centerY - prevMouseY) * invScale;
        double x1 = (mouseX - centerX) * invScale;
        double y1 = (centerY - mouseY) * invScale;
        double prevR;
        double prevZ;
        // map the previous pointer position onto the unit sphere
        if ((prevR = Math.hypot(x, y)) >= 1.0) {
            double curLength;
            if ((curLength = Math.hypot(x1, y1)) != 0.0) {
                double s;
                // When the previous point lies outside the rim, it is put on the rim with z 0, and
                // the current point is pulled in by the same excess prevR - 1. For example,
                // prevR 1.5 and curLength 2 give s = 0.75, a new length of 1.5.
                x1 *= s = 1.0 - (prevR - 1.0) / curLength;
                y1 *= s;
            }
            prevZ = 0.0;
        }
        else {
            double cos;
            // Inside the rim, normalised radius r gets height cos(r·π/2): 1 at the centre and 0 at
            // the rim. The three components are then divided by length(x, y, cos).
            prevR = length(x, y, cos = Math.cos(prevR * (Math.PI / 2)));
            prevZ = cos / prevR;
        }
        x /= prevR;
        y /= prevR;

        // map the current pointer position onto the unit sphere, wrapping beyond its rim
        double curR;
        if ((curR = Math.hypot(x1, y1)) > 1.0) {
            double r;
            double s;
            // Beyond the rim the radius wraps with period 4. From 1 to 3 it folds back through the
            // centre as 2 - r, and from 3 to 4 it returns as r - 4. The z below still comes from
            // the unwrapped radius and goes negative, so dragging past the rim keeps turning onto
            // the back hemisphere. For curR = 2.5 the point lands at signed radius -0.5, with
            // cos(1.25·π/2) < 0.
            x1 *= s = (r = curR % 4.0) / curR;
            y1 *= s;
            if (r > 1.0) {
                x1 *= s = (r <= 3.0 ? 2.0 - r : r - 4.0) / r;
                y1 *= s;
            }
        }
        double cos;
        double curLength = length(x1, y1, cos = Math.cos(curR * (Math.PI / 2)));
        x1 /= curLength;
        y1 /= curLength;
        double curZ = cos / curLength;

        // half-angle rotation between the two sphere points
        double axisX = y * curZ - y1 * prevZ;
        double axisY = prevZ * x1 - curZ * x;
        double axisZ = x * y1 - x1 * y;
        // qw is cos(θ/2), taken from the dot product of the two sphere points. The cross product
        // has length sin θ = 2·sin(θ/2)·cos(θ/2), so scaling it by 0.5/qw leaves sin(θ/2) times
        // the unit axis.
        double qw = Math.sqrt(0.5 * (1.0 + x * x1 + y * y1 + prevZ * curZ));
        double half = 0.5 / qw;
        double qx = axisX * half;
        double qy = axisY * half;
        double qz = axisZ * half;

        // accumulate into the view quaternion
        double[] quaternion = this.quaternion;
        double w0 = quaternion[0], x0 = quaternion[1], y0 = quaternion[2], z0 = quaternion[3];
        double w, rx, ry, rz;
        // Hamilton product drag ⊗ current, so the new drag is applied on top of the accumulated
        // orientation. The result is not renormalised.
        quaternion[0] = w = qw * w0 - qx * x0 - qy * y0 - qz * z0;
        quaternion[1] = rx = qw * x0 + qx * w0 + qy * z0 - qz * y0;
        quaternion[2] = ry = qw * y0 - qx * z0 + qy * w0 + qz * x0;
        quaternion[3] = rz = qw * z0 + qx * y0 - qy * x0 + qz * w0;

        // rotation matrix of the quaternion
        double x2 = 2.0 * rx;
        double wx = w * x2, xx = x2 * rx, xy = x2 * ry, xz = x2 * rz;
        double y2 = 2.0 * ry;
        double wy = w * y2, yy = y2 * ry, yz = y2 * rz;
        double z2 = 2.0 * rz;
        double wz = w * z2, zz = z2 * rz;
        double m00 = 1.0 - (yy + zz), m01 = xy - wz, m02 = xz + wy;
        double m10 = xy + wz, m11 = 1.0 - (xx + zz), m12 = yz - wx;
        double m20 = xz - wy, m21 = yz + wx, m22 = 1.0 - (xx + yy);

        // Perspective strength follows the slider thumb's pixel offset from knobBaseX. At the
        // origin depth is 0, so projectPoint sees z = 0 and projection is a plain scale by s.
        double depth = (knobX - knobBaseX) * depthScale;
        int point = pointCount;
        backFaceCount = 0;
        int frontCount = 0;
        double[] projX = this.projX;
        double[] projY = this.projY;
        double[] projZ = this.projZ;
        double scale = scaleFactor;
        while (--point >= 0) {
            double px, py, pz;
            // projZ keeps the rotated, scaled z before the depth factor, so the shading
            // below does not change with the slider.
            projectPoint(point, m00 * (px = modelX[point]) + m01 * (py = modelY[point]) + m02 * (pz = modelZ[point]),
                    m10 * px + m11 * py + m12 * pz, depth * (projZ[point] = (m20 * px + m21 * py + m22 * pz) * scale),
                    scale, projX, projY);
        }
        // The mark restarts before ++ would overflow. vertexStamp is refilled from zeroStamps
        // at the same time, so marks left from earlier frames cannot equal the restarted count.
        if (frameCounter == Integer.MAX_VALUE) {
            frameCounter = 0;
            System.arraycopy(zeroStamps, 0, vertexStamp, 0, vertexCount);
        }
        int mark = ++frameCounter;

        // orientation and shading of every face plane
        int face = faceCount;
        int[] drawOrder = this.drawOrder;
        boolean[] hiddenFlags = this.hiddenFlags;
        byte[] faceFlags = this.faceFlags;
        while (--face >= 0) {
            int i0 = face * 3;
            int i1 = i0 + 1;
            int i2 = i1 + 1;
            double x0p = projX[i0];
            double y0p = projY[i0];
            double dx1 = projX[i1] - x0p;
            double dy2 = projY[i2] - y0p;
            double dx2 = projX[i2] - x0p;
            double dy1 = projY[i1] - y0p;
            double normalZ = dx1 * dy2 - dx2 * dy1;
            if (wireframeMode) {
                int[] faces = faceIndices[face];
                int n = faces.length;
                double z0p = projZ[i0];
                double dz2 = projZ[i2] - z0p;
                double dz1 = projZ[i1] - z0p;
                // Shade is |cos| of the angle between the plane normal and the view axis, times
                // 191.99, so it stays in 0..191 even when the ratio is exactly 1. Values above 127
                // wrap negative in the byte, and paint reads them back with & 255.
                int shade = (int) (Math.abs(normalZ) * 191.99
                        / length(dy1 * dz2 - dy2 * dz1, dz1 * dx2 - dz2 * dx1, normalZ));
                while (--n >= 0) {
                    int f;
                    faceShade[f = faces[n]] = (byte) shade;
                    if (normalZ > 0.0) {
                        drawOrder[frontCount++] = f;
                        continue;
                    }
                    backOrder[backFaceCount++] = f;
                }
                continue;
            }
            int[] faces = planePieces[face];
            int n = faces.length;
            int shade = -1;
            while (--n >= 0) {
                int f;
                double facing;
                // A face shows only when its sign in faceSign agrees with the plane's screen
                // orientation. The shade is computed once per plane, on the first visible face
                // (shade < 0 means not yet done). The face's vertices are then marked for
                // projection in this frame.
                if (!(hiddenFlags[f = faces[n]] = (facing = normalZ * faceSign[f]) <= 0.0)) {
                    if (shade < 0) {
                        double z0p = projZ[i0];
                        double dz2 = projZ[i2] - z0p;
                        double dz1 = projZ[i1] - z0p;
                        shade = (int) (facing * 191.99
                                / length(dy1 * dz2 - dy2 * dz1, dz1 * dx2 - dz2 * dx1, normalZ));
                    }
                    faceShade[f] = (byte) shade;
                    int[] vertices = faceData[f];
                    int k = vertices.length;
                    while (--k >= 0) {
                        vertexStamp[vertices[k]] = mark;
                    }
                }
            }
            // The flag is 1 for front-facing planes and 2 otherwise. The BSP walk uses it as the
            // index of the child it visits first.
            faceFlags[face] = (byte) (normalZ <= 0.0 ? 2 : 1);
        }

        // project the vertices of visible faces (all input vertices in wireframe mode)
        int vertex = wireframeMode ? baseVertexCount : vertexCount;
        double[] projectedX = this.projectedX;
        double[] projectedY = this.projectedY;
        double vertexDepth = depth * scale;
        while (--vertex >= 0) {
            if (!wireframeMode && vertexStamp[vertex] != mark) {
                continue;
            }
            double px, py, pz;
            projectPoint(vertex, m00 * (px = pointX[vertex]) + m01 * (py = pointY[vertex]) + m02 * (pz = pointZ[vertex]),
                    m10 * px + m11 * py + m12 * pz, vertexDepth * (m20 * px + m21 * py + m22 * pz), scale,
                    projectedX, projectedY);
            projectedCoords[0][vertex] = (int) Math.floor(centerOffsetX + projectedX[vertex]);
            projectedCoords[1][vertex] = (int) Math.floor(centerOffsetY - projectedY[vertex]);
        }
        if (wireframeMode) {
            drawnFaceCount = frontCount;
            return;
        }

        // walk the BSP tree back to front, collecting visible faces
        int stackSize = 0;
        int side = 0;
        int node = 0;
        int[][] bspTree = this.bspTree;
        int[] stack = nodeStack;
        while (true) {
            int[] entry = bspTree[node];
            // The first child visited is entry[flag] of the node's plane, and side << 24 | node is
            // pushed for it, so node indices must fit in 24 bits. A negative child means none.
            // After a pop, side is non-zero, so the node's own faces are emitted and then child 3
            // - side is visited.
            if (side == 0 && entry[side = faceFlags[facePlane[entry[0]]]] >= 0) {
                stack[stackSize++] = side << 24 | node;
                node = entry[side];
                side = 0;
                continue;
            }
            for (int k = 3; k < entry.length; k++) {
                int f;
                if (!hiddenFlags[f = entry[k]]) {
                    drawOrder[frontCount++] = f;
                }
            }
            if (entry[3 - side] >= 0) {
                node = entry[3 - side];
                side = 0;
            }
            else {
                if (stackSize == 0) {
                    drawnFaceCount = frontCount;
                    return;
                }
                int top = stack[--stackSize];
                side = top >> 24;
                node = top & 0xffffff;
            }
        }
    }

    public static final void projectPoint(int i, double x, double y, double z, double s, double[] coordinatesA, double[] coordinatesB) {
        // This is the perspective divide, and z at or past 1 gives an infinite factor. A zero
        // coordinate stays 0 rather than becoming 0 × ∞ = NaN.
        double c = (z < 1 ? s / (1 - z) : Double.POSITIVE_INFINITY);
        coordinatesB[i] = y != 0 ? y * c : 0;
        if (Double.isInfinite(coordinatesA[i] = x != 0 ? x * c : 0) || Double.isInfinite(coordinatesB[i])) {
            // clamp to a large finite value, keeping the direction
            if (Math.abs(x) >= Math.abs(y)) {
                coordinatesB[i] = (coordinatesA[i] = x > 0 ? 4.2535295865117303E37 : -4.2535295865117303E37) * (y / x);
            }
            else {
                coordinatesA[i] = (coordinatesB[i] = y > 0 ? 4.2535295865117303E37 : -4.2535295865117303E37) * (x / y);
            }
        }
    }

    public static final void gatherVertices(int[] vL, int[] xC, int[] yC, int[] xFP, int[] yFP) {
        int l = vL.length;
        while (--l >= 0) {
            xC[l] = xFP[vL[l]];
            yC[l] = yFP[vL[l]];
        }
    }

    @Override
    public final void paint(Graphics gIn) {
        Graphics g = offscreenGraphics;
        g.setColor(background);
        g.fillRect(0, 0, viewWidth, height);

        // The scratchPairs rows must hold at least as many entries as the longest vertex list
        // passed to gatherVertices.
        int[] xC = scratchPairs[0], yC = scratchPairs[1];
        final int[] xFP = projectedCoords[0];
        final int[] yFP = projectedCoords[1];
        int face1, l, face2;

        if (wireframeMode) {
            // The loop runs l = 1 first, so back faces are painted before front faces and the
            // front ones cover them.
            for (l = 2; --l >= 0; ) {
                int numFaces = l != 0 ? backFaceCount : drawnFaceCount;
                final int[] fL = l != 0 ? backOrder : drawOrder;
                final Color c = l != 0 ? wireBackColor : wireColor;
                for (face1 = 0; face1 < numFaces; face1++) {
                    int[] vL = faceVertexCopy[face2 = fL[face1]];
                    gatherVertices(vL, xC, yC, xFP, yFP);
                    g.setColor(translucentColors[face2][faceShade[face2] & 255]);
                    g.fillPolygon(xC, yC, vL.length);
                    g.setColor(c);
                    g.drawPolygon(xC, yC, vL.length);
                }
            }
        }
        else
            for (face1 = 0; face1 < drawnFaceCount; face1++) {
                int[] vL = faceData[face2 = drawOrder[face1]];
                gatherVertices(vL, xC, yC, xFP, yFP);
                g.setColor(faceColors[face2][faceShade[face2] & 255]);
                g.fillPolygon(xC, yC, vL.length);
                // Outlining in the fill colour closes the seams between adjacent filled polygons.
                g.drawPolygon(xC, yC, vL.length);
                g.setColor(edgeColor);
                // Faces with an extraEdges entry draw only those polylines instead of the full
                // outline.
                if (extraEdges[face2] == null)
                    g.drawPolygon(xC, yC, vL.length);
                else {
                    final int[][] edge = extraEdges[face2];
                    for (l = edge.length; --l >= 0; ) {
                        vL = edge[l];
                        gatherVertices(vL, xC, yC, xFP, yFP);
                        g.drawPolyline(xC, yC, vL.length);
                    }
                }
            }

        g.setColor(Color.lightGray);
        g.fillRoundRect(sliderX, sliderTop, sliderWidth, sliderHeight, cornerRadius, cornerRadius);
        g.setColor(background);
        g.drawLine(markerLeftX, sliderTop, markerLeftX, sliderBottom);
        g.drawLine(markerRightX, sliderTop, markerRightX, sliderBottom);
        g.setColor(Color.darkGray);
        g.fillRoundRect(knobX, knobTop, knobWidth, knobHeight, cornerRadius, cornerRadius);
        if (!wireframeMode) {
            g.setColor(basePalette[4][64]);
            g.fillRect(buttonX, buttonY, buttonSize, buttonSize);
        }
        g.setColor(Color.black);
        g.drawRect(buttonX, buttonY, buttonSize, buttonSize);

        int n;
        if ((n = nonPlanarCount) > 0) {
            g.setFont(new Font("Courier New", Font.PLAIN, viewWidth / 20));
            g.drawString("WARNING: " + n + (n == 1 ? " face is non-planar" : " faces are non-planar"),
                    0, 63 * height >> 6);
        }
        if (knobX == knobMinX) {
            g.setFont(new Font("Courier New", Font.PLAIN, 10));
            g.drawString("v3.0", viewWidth >> 6, 63 * height >> 6);
        }

        // All drawing goes to the offscreen image first, and a single copy to the screen avoids
        // flicker.
        gIn.drawImage(offscreenImage, 0, 0, this);
    }

	// writes two projected coordinates of each vertex to offsets 384 and 512 of its block
	public static final void transformVertices(int[] inds, double[][] coords, final double a, final double b, final double c, final double d2, final double e, final double f, final double g, final double h, final double i) {
		for (int l2 = inds.length; --l2 >= 0;) {
			int idx = inds[l2];
			double[] coordsI = coords[idx >> 7];
			int coordsIdx = idx & 0x7f;
			double x = coordsI[coordsIdx] - a;
			double y = coordsI[coordsIdx + 128] - b;
			double z = coordsI[coordsIdx + 256] - c;
			coordsI[coordsIdx + 256 + 128] = d2 * x + e * y + f * z;
			coordsI[coordsIdx + 256 + 256] = g * x + h * y + i * z;
		}
	}

	/**
	 * bounds[k] is the minimum and bounds[k + 1] the maximum, each kept an epsilon margin outside
	 * the value.
	 */
	public final void extendBounds(final double v, final double[] bounds, final int k) {
		if (v - epsilon < bounds[k]) {
			bounds[k] = v - epsilon;
		}
		if (v + epsilon > bounds[k + 1]) {
			bounds[k + 1] = v + epsilon;
		}
	}

	/**
	 * bounds holds the min/max pairs of x, y and z at 0 to 5. With empty inds the minima stay
	 * above the maxima.
	 */
	public final void computeBounds(final int[] inds, final double[][] coords, final double[] bounds) {
		int l2 = inds.length;
		bounds[4] = bounds[2] = bounds[0] = Double.MAX_VALUE;
		bounds[5] = bounds[3] = bounds[1] = -Double.MAX_VALUE;
		while (--l2 >= 0) {
			int idx = inds[l2];
			double[] coordsI = coords[idx >> 7];
			int coordsIdx = idx & 0x7f;
			extendBounds(coordsI[coordsIdx], bounds, 0);
			extendBounds(coordsI[coordsIdx + 128], bounds, 2);
			extendBounds(coordsI[coordsIdx + 256], bounds, 4);
		}
	}

	// both arrays hold interval bounds; sums the length where the intervals overlap
	public static final double intervalOverlap(final double[] a, final double[] b, final int is, final int js) {
		// Sorts the first is and js entries in place, reordering the callers' arrays. Even
		// positions then open an interval and odd ones close it, which holds only if the intervals
		// within one array do not overlap.
		Arrays.sort(a, 0, is);
		Arrays.sort(b, 0, js);
		int ia = 0;
		int ib = 0;
		double sum = 0;
		for (;;) {
			// a[0] and b[0] are read before any count is checked, so both counts must be at least
			// 1.
			double a2 = b[ia];
			double d;
			while ((d = a[ib] - a2) <= 0) {
				if (++ib >= is) {
					return sum;
				}
			}
			if ((ib & 1) != 0) {
				// b's interval ends inside a's: its overlap ends there, and b's next interval follows
				if (b[ia + 1] < a[ib]) {
					sum += b[ia + 1] - a2;
					if ((ia += 2) >= js) {
						return sum;
					}
					continue;
				}
				sum += d;
				if (++ib >= is) {
					return sum;
				}
			}
			a2 = a[ib];
			while ((d = b[ia] - a2) <= 0) {
				if (++ia >= js) {
					return sum;
				}
			}
			if ((ia & 1) != 0) {
				// a's interval ends inside b's: its overlap ends there, and a's next interval is
				// sought from the start of b's
				if (a[ib + 1] < b[ia]) {
					sum += a[ib + 1] - a2;
					if ((ib += 2) >= is) {
						return sum;
					}
					ia--;
					continue;
				}
				sum += d;
				if (++ia >= js) {
					return sum;
				}
			}
		}
	}

	/**
	 * triIndsByP holds 512 polygons per block. The returned count grows by one for each result of
	 * findOrAddLine equal to the current count.
	 */
	public static final int buildAdjacencyLists(final int p1, int count, final int[][][] triIndsByP, final double[][] coords,
			final double epsilon, final double[][] xyzSorted, final int[] tempL, final int[] tempR, final int[][] adjacency, final int[] nAdjacency,
			final int[][] edgeIndsByP, final int[] adjacencyExtra) {
		Arrays.fill(nAdjacency, 0);
		int ip;
		int[][] edgeIndsByIp = new int[p1][];
		double[] xyzSortedX = xyzSorted[0];
		double[] xyzSortedY = xyzSorted[1];
		double[] xyzSortedZ = xyzSorted[2];
		for (ip = p1; --ip >= 0;) {
			int[] triInds = triIndsByP[ip >> 9][ip & 0x1ff];
			int p = triInds.length;
			int[] edgeInds = edgeIndsByIp[ip] = new int[p];

			// ti0 and z10/z20/z30 hold the previously visited point of the polygon
			int ti0 = triInds[0];
			double[] coordsZ = coords[ti0 >> 7];
			int coordsZIdx = ti0 & 0x7f;
			double z10 = coordsZ[coordsZIdx];
			double z20 = coordsZ[coordsZIdx + 128];
			double z30 = coordsZ[coordsZIdx + 256];
			while (--p >= 0) {
				int ti1 = triInds[p];
				coordsZ = coords[ti1 >> 7];
				coordsZIdx = ti1 & 0x7f;
				double x1 = coordsZ[coordsZIdx];
				double y1 = coordsZ[coordsZIdx + 128];
				double z1 = coordsZ[coordsZIdx + 256];
				double x = z10 - x1;
				double y = z20 - y1;
				double z = z30 - z1;
				double dev = length(x, y, z);
				// scale up differences too small to give a length, then normalize with z >= 0
				if (dev != 0 || (dev = length(x *= 3.019169939857233E169, y *= 3.019169939857233E169, z *= 3.019169939857233E169)) != 0) {
					if (z < 0) {
						dev = -dev;
					}
					x /= dev;
					y /= dev;
					z /= dev;
				}
				// note - this can increase the total point count
				int ti = findOrAddLine(x, y, z, x1, y1, z1, epsilon, xyzSorted, tempL, tempR, count);
				edgeInds[p] = ti;
				if (ti == count) {
					count++;
				}
				double zMid = xyzSortedZ[ti];
				double absX = Math.abs(xyzSortedX[ti]);
				double absY = Math.abs(xyzSortedY[ti]);
				int axType;
				// axType picks the offset of the coordinate with the largest direction component,
				// so points along the line get distinct sort keys.
				if (absX > absY) {
					axType = absX > zMid ? 0 : 256;
				} else {
					axType = absY > zMid ? 128 : 256;
				}
				double dij = axType == 0 ? x1 : axType == 128 ? y1 : z1;
				double ez = axType == 0 ? z10 : axType == 128 ? z20 : z30;
				int ti1e = ti1;
				int ti0e = ti0;
				// A ti2e of -1 ends the loop after two passes: first ti1 keyed by dij, then ti0
				// keyed by ez.
				int ti2e = -1;
				int[] adjs = adjacency[ti];

				// each list is kept sorted by the coordinate on axis axType; both end points are inserted
				while (ti1e >= 0) {
					int i = 0;
					int nT = nAdjacency[ti];
					int d = nT;
					int ii;
					while ((ii = (d + i) >> 1) < d) {
						int xyIdx = adjs[ii];
						if (xyIdx == ti1e) {
							d = -1;
							break;
						}
						if (dij < coords[xyIdx >> 7][(xyIdx & 0x7f) + axType]) {
							d = ii;
						} else {
							i = ii + 1;
						}
					}
					if (d >= 0) {
						int[] a = adjs;
						// Lists grow by 4 entries, and the tail after ii is shifted one place in
						// both cases.
						if (nAdjacency[ti]++ == adjs.length) {
							adjs = adjacency[ti] = new int[adjs.length + 4];
							System.arraycopy(a, 0, adjs, 0, ii);
						}
						System.arraycopy(a, ii, adjs, ii + 1, nT - ii);
						adjs[ii] = ti1e;
					}
					ti1e = ti0e;
					ti0e = ti2e;
					ti2e = -1;
					dij = ez;
				}
				ti0 = ti1;
				z10 = x1;
				z20 = y1;
				z30 = z1;
			}
		}

		int[] t2 = new int[11];
		for (ip = p1; --ip >= 0;) {
			int np = 0;
			int p = 0;
			int[][] tia = triIndsByP[ip >> 9];
			int slot = ip & 0x1ff;
			int[] triInds = tia[slot];
			int[] edgeIndsI = edgeIndsByIp[ip];
			while (p < triInds.length) {
				int ti = edgeIndsI[p];
				int i = nAdjacency[ti];
				int[] adjs = adjacency[ti];
				int ti0 = triInds[p++];
				int ti1 = triInds[p % triInds.length];
				// edgeInds[p] is the line through triInds[p] and the next point, so both are in
				// adjs. Scanning down from the end finds ti0, and if ti1 is met first it lies
				// higher, so the walk goes up.
				int step = -1;
				while (ti0 != adjs[--i])
					if (ti1 == adjs[i])
						step = 1;
				// collect every point lying on the edge from ti0 up to ti1
				while (ti1 != adjs[i]) {
					// ti1 itself is not appended, since it opens the next edge.
					t2 = appendGrow(t2, np++, adjs[i], 8);
					if (adjacencyExtra != null)
						adjacencyExtra[adjs[i]]++;
					i += step;
				}
			}
			int[] a;
			// Without edgeIndsByP the polygon is replaced only when points were added. With it,
			// the result has 3 * np entries: the points, np entries of -1, then np zeros.
			if (edgeIndsByP == null) {
				if (np == triInds.length) {
					a = null;
				} else {
					a = tia[slot] = new int[np];
				}
			} else {
				a = edgeIndsByP[ip] = new int[np * 3];
			}
			if (a != null)
				System.arraycopy(t2, 0, a, 0, np);
			if (edgeIndsByP != null)
				Arrays.fill(a, np, np << 1, -1);
		}
		return count;
	}

	/**
	 * Returns 0 if the points are more than epsilon apart. Otherwise it returns 2 if their
	 * midpoint lies on the projected line from the point before iT in pis to ti2s[p + 2], else 1.
	 */
	public final int classifyEdgeSide(final double cx, final double cy, final double cx1, final double cy1, final int iT, final int p,
			final int[] pis, final int[] ti2s, final double[][] coords) {
		if (Math.hypot(cx - cx1, cy - cy1) <= epsilon) {
			int t1 = ti2s[(p + 2) % ti2s.length];
			double[] coords1 = coords[t1 >> 7];
			int coords1Idx = (t1 & 0x7f) + 384;
			int t0 = pis[(iT + pis.length - 1) % pis.length];
			double[] coords0 = coords[t0 >> 7];
			int coords0Idx = (t0 & 0x7f) + 384;
			double x0 = coords0[coords0Idx];
			double y0 = coords0[coords0Idx + 128];
			double cos = coords1[coords1Idx] - x0;
			double sin = coords1[coords1Idx + 128] - y0;
			// The cross product is length times distance, so scaling the tolerance by the squared
			// length bounds the distance relative to the length.
			if (Math.abs(cos * (y0 - (cy + cy1) * 0.5) - sin * (x0 - (cx + cx1) * 0.5)) < (cos * cos + sin * sin) * 5.820766091346741E-11)
				return 2;
			return 1;
		}
		return 0;
	}

	// whether points p and q both lie on one edge of the face, seen along its plane's normal
	final boolean alongFaceEdge(final int p, final int q, final int face) {
		final double[] n = faceNormals[facePlane[face]];
		final double[] xs = Math.abs(n[0]) >= Math.max(Math.abs(n[1]), Math.abs(n[2])) ? pointY : pointX;
		final double[] ys = Math.abs(n[2]) > Math.max(Math.abs(n[0]), Math.abs(n[1])) ? pointY : pointZ;
		final int[] verts = faceVertexCopy[face];
		for (int e = verts.length, a = verts[0], b; --e >= 0; a = b)
			if (segmentIntersectionParam(xs[p], ys[p], xs[a], ys[a], xs[b = verts[e]], ys[b]) >= 0.0
					&& segmentIntersectionParam(xs[q], ys[q], xs[a], ys[a], xs[b], ys[b]) >= 0.0)
				return true;
		return false;
	}

	// position of point 0 on the segment from point 1 to point 2, or -1 if it is not on it
	public final double segmentIntersectionParam(final double x0, final double y0, final double x1, final double y1, final double x2, final double y2) {
		double x10 = x0 - x1;
		double y10 = y0 - y1;
		double len = Math.hypot(x10, y10);
		if (len <= epsilon)
			return 0; // point 0 coincides with point 1
		double x20 = x2 - x0;
		double y20 = y2 - y0;
		if (Math.hypot(x20, y20) <= epsilon)
			return 1; // point 0 coincides with point 2
		double x21 = x2 - x1;
		double y21 = y2 - y1;
		// Requiring both dot products to be positive also places point 0 between the ends. With
		// ends (0, 0) and (4, 0), the point (1, 0) gives 0.25.
		if (Math.abs(x10 * y21 - y10 * x21) < (x10 * x21 + y10 * y21) * 5.820766091346741E-11
				&& Math.abs(x20 * y21 - y20 * x21) < (x20 * x21 + y20 * y21) * 5.820766091346741E-11)
			return len / Math.hypot(x21, y21);
		return -1;
	}

	/**
	 * Positive when p2 lies counterclockwise from p1 as seen from ip, with y pointing up.
	 */
	public static final double crossProduct2D(final double[] xs, final double[] ys, final int ip, final int p1, final int p2) {
		return (xs[p1] - xs[ip]) * (ys[p2] - ys[ip]) - (xs[p2] - xs[ip]) * (ys[p1] - ys[ip]);
	}

	/**
	 * Points i0 to nContour - 1 form a closed contour walked from the highest index down, so a
	 * contour counterclockwise in index order yields -1. Zero means outside.
	 */
	public static final int windingNumber(final double[] xsmx, final double[] ysmy, final int i0, int nContour, final double x, final double y) {
		int wn = 0; // the winding number counter

		double x1 = xsmx[i0];
		double y1 = ysmy[i0];
		while (--nContour >= i0) {
			double x2 = xsmx[nContour];
			double y2 = ysmy[nContour];
			if (y1 <= y) {
				// an upward crossing with the point left of the edge
				if (y2 > y && (x2 - x1) * (y - y1) > (x - x1) * (y2 - y1))
					++wn;
			} else if (y2 <= y && (x2 - x1) * (y - y1) < (x - x1) * (y2 - y1)) {
				// a downward crossing with the point right of the edge
				--wn;
			}
			x1 = x2;
			y1 = y2;
		}
		return wn;
	}

	// returns the x of the circle's center and stores its y in y[0]
	public static final double smallestEnclosingCircle(final double[] x, final double[] y, int n, int p1, int p2, int level) {
		int n0 = n;
		for (;;) {
			double x1 = x[p1];
			double cx = (x1 + x[p2]) * 0.5;
			double y1 = y[p1];
			double cy = (y1 + y[p2]) * 0.5;
			int k = level;
			double dx = x1 - cx;
			double dy = y1 - cy;
			double r2 = dx * dx + dy * dy;
			for (;;) {
				if (k < n) {
					double ex = x[k] - cx;
					double ey = y[k] - cy;
					if (ex * ex + ey * ey > r2) {
						if (level != 0) {
							p2 = p1;
							p1 = k;
							n = k;
							level--;
							break;
						}
						// circle through p1, p2 and k
						double ax = x[p1];
						double ay = y[p1];
						double vy = y[k] - ay;
						double ux = x[p2] - ax;
						double uy = y[p2] - ay;
						double u2 = ux * ux + uy * uy;
						double vx = x[k] - ax;
						double v2 = vx * vx + vy * vy;
						double det = 0.5 / (ux * vy - uy * vx);
						double ox = (vy * u2 - uy * v2) * det;
						cx = ax + ox;
						double oy = (ux * v2 - vx * u2) * det;
						cy = ay + oy;
						r2 = ox * ox + oy * oy;
					}
					k++;
					continue;
				}
				if (level == 2) {
					y[0] = cy;
					return cx;
				}
				k = n + 1;
				n = level == 0 ? p2 : n0;
				p1 = p2;
				p2 = level++;
			}
		}
	}

	// inserts p0 into the distance-sorted list of pt0 unless it is already next to its place
	public static final void insertSorted(final int[] cnt, final int[] a, final double[] b, final int pt0, final int ptm1, final int p0, final double d2p0) {
		if (p0 == pt0 || p0 == ptm1)
			return;
		int i0 = cnt[pt0] - 1;
		int i = i0;
		while (i >= 0 && b[i] > d2p0) {
			i--;
		}
		if (i >= 0 && a[i] == p0)
			return;
		if (i != i0 && a[i + 1] == p0)
			return;
		i++;
		int k = cnt[pt0]++;
		while (k > i) {
			a[k] = a[k - 1];
			b[k] = b[k - 1];
			k--;
		}
		a[i] = p0;
		b[i] = d2p0;
	}

	/**
	 * The list grows only once, by n0, so n must stay below list.length + n0. Callers must keep
	 * the returned array.
	 */
	static public final int[] appendGrow(final int[] list, final int n, final int value, final int n0) {
		int[] listn = list;
		if (n >= listn.length) {
			listn = new int[listn.length + n0];
			System.arraycopy(list, 0, listn, 0, list.length);
		}
		listn[n] = value;
		return listn;
	}

	static public final int[][] appendRow(final int[][] list, final int[] value) {
		int[][] listn = new int[list.length + 1][];
		System.arraycopy(list, 0, listn, 0, list.length);
		listn[list.length] = value;
		return listn;
	}

	// 1 or 2 if all points off the plane lie on its positive or negative side, 3 if on both, 0 if none is off it
	public final int sidesOfPlane(final int[] pis, final double[] cPlane, final double[][] coords) {
		int p = pis.length;
		double a = cPlane[0];
		double b = cPlane[1];
		double c = cPlane[2];
		double d = cPlane[3];
		int t = 0;
		while (--p >= 0) {
			int ip = pis[p];
			double[] coordsI = coords[ip >> 7];
			int iip = ip & 0x7f;
			double dot = coordsI[iip] * a + coordsI[iip + 128] * b + coordsI[iip + 256] * c + d;
			double abs = Math.abs(dot);
			if (abs > epsilon) {
				// (3 + s) >> 1 gives 2 for a positive dot and 1 for a negative one. t stores the
				// complement, so t == t2 means this point lies opposite the last off-plane point.
				int t2 = 3 + (int) (abs / dot) >> 1;
				if (t == t2)
					return 3;
				t = 3 - t2;
			}
		}
		return t;
	}

	// -1 if p is a neighbour of pLast in pis, else -2
	public static final int findAdjacentEdge(final int[] pis, final int pLast, final int p) {
		// Only the last occurrence of pLast is checked, and (i + i0) % length is its cyclic
		// predecessor.
		for (int i0 = pis.length - 1, i = i0; i >= 0; i--) {
			if (pis[i] == pLast) {
				if ((pis[(i + 1) % pis.length] == p || pis[(i + i0) % pis.length] == p))
					return -1;
				return -2;
			}
		}
		return -2;
	}

	// stores one coordinate (x, y or z by the sign of i0) of each point where the polygon
	// crosses the plane; returns their count, with the sign bit set in some cases
	public final int clipPolygonByPlane(final double[] newPoints, final int i0, final int[] pis, final int[] xyind, final double[] p1, final double[] plane, final double[][] coords) {
		double c00 = p1[0];
		double c10 = p1[1];
		double c20 = p1[2];
		double c01 = plane[0];
		double c11 = plane[1];
		double c21 = plane[2];
		double c31 = plane[3];

		int top = -1;
		int ap = 0;
		int sign0 = 0;
		int sign1 = 0;
		int signIn = 0;
		double dist0 = 0;
		double x0 = 0;
		double y0 = 0;
		double z0 = 0;
		double xlast = 0;
		double ylast = 0;
		double zlast = 0;

		// find first point not on plane
		while (++top < pis.length) {
			ap = pis[top];
			double[] coordsi = coords[ap >> 7];
			int iip = ap & 0x7f;
			if (Math.abs(dist0 = (x0 = coordsi[iip]) * c01 + (y0 = coordsi[iip + 128]) * c11 + (z0 = coordsi[iip + 256]) * c21
					+ c31) > epsilon) {
				sign0 = (int) (dist0 / Math.abs(dist0));
				break;
			}
		}
		if (sign0 == 0) // all points on plane -- not clipped
			return 0;
		// Starting at an off-plane point and running one full turn past it means a run of on-plane
		// points is never split by the wrap.
		int top1 = top++ + pis.length; // the end of the search
		int edgeType = 0;
		int flags = 0;
		int newPt = 0;
		int ati = 0; // 0: off the plane, 1: one point on it, 2 or 3: an edge in it

		for (;; top++) {
			int ip = pis[top % pis.length];
			double[] coordsa = coords[ip >> 7];
			int ia = ip & 0x7f;
			double x = coordsa[ia];
			double y = coordsa[ia + 128];
			double z = coordsa[ia + 256];
			double dist = x * c01 + y * c11 + z * c21 + c31;
			int sign = Math.abs(dist) > epsilon ? (int) (dist / Math.abs(dist)) : 0;
			if (ati == 0) {
				if (sign == 0) {
					ati = 1;
				} else if (sign != sign0) {
					// the edge crosses the plane
					double f = dist0 / (dist0 - dist);
					newPoints[newPt++] = i0 < 0 ? x0 + f * (x - x0)
							: i0 == 0 ? y0 + f * (y - y0) : z0 + f * (z - z0);
					flags = Integer.MIN_VALUE;
				}
			} else if (ati == 1) {
				if (sign == 0) {
					// the edge lies in the plane; orient it against the normal
					double uy = y0 - ylast;
					double vz = z - z0;
					double vy = y - y0;
					double uz = z0 - zlast;
					double vx = x - x0;
					double ux = x0 - xlast;
					edgeType = findAdjacentEdge(xyind, ap, ip);
					// p1 is dotted with the cross product of the edges into and out of ap to tell
					// which way the run turns.
					ati = (uy * vz - vy * uz) * c00 + (uz * vx - vz * ux) * c10 + (ux * vy - vx * uy) * c20 < 0 ? 3 : 2;
					if (edgeType == (ati == 2 ? -2 : -1)) {
						newPoints[newPt++] = i0 < 0 ? x0 : i0 == 0 ? y0 : z0;
					}
					signIn = sign1;
				} else {
					if (sign != sign1) {
						newPoints[newPt++] = i0 < 0 ? x0 : i0 == 0 ? y0 : z0;
						flags = Integer.MIN_VALUE;
					}
					ati = 0;
				}
			} else {
				if (sign == 0) {
					edgeType = ap;
					ap = ip;
					x0 = x;
					y0 = y;
					z0 = z;
					continue;
				}
				if (edgeType >= 0) {
					edgeType = findAdjacentEdge(xyind, edgeType, ap);
				}
				int turn = sign == signIn ? 0 : 1;
				// The sign bit is set when the polygon leaves the plane on the side opposite the
				// one it arrived from.
				flags |= turn << 31;
				if ((edgeType + ati + turn & 1) == 0) {
					newPoints[newPt++] = i0 < 0 ? x0 : i0 == 0 ? y0 : z0;
				}
				ati = 0;
			}
			if (top >= top1) {
				return flags | newPt;
			}
			xlast = x0;
			ylast = y0;
			zlast = z0;
			sign1 = sign0;
			ap = ip;
			x0 = x;
			y0 = y;
			z0 = z;
			dist0 = dist;
			sign0 = sign;
		}
	}

	/**
	 * Cell index 1000 is chunk 1, slot 488.
	 */
	private static final int CELL_CHUNK_BITS = 9;
	private static final int CELL_CHUNK_SIZE = 1 << CELL_CHUNK_BITS;
	private static final int CELL_CHUNK_MASK = CELL_CHUNK_SIZE - 1;
	private static final int VERTEX_GRID_BITS = 12;
	private static final int VERTEX_GRID_SIZE = 1 << VERTEX_GRID_BITS;
	private static final int VERTEX_GRID_MASK = VERTEX_GRID_SIZE - 1;
	/**
	 * Point index 300 is chunk 2, offset 44. y and z sit 128 and 256 places after x.
	 */
	private static final int POINT_CHUNK_BITS = 7;
	private static final int POINT_CHUNK_SIZE = 1 << POINT_CHUNK_BITS;
	private static final int POINT_CHUNK_MASK = POINT_CHUNK_SIZE - 1;

	/*
	 Counts how often the polygon crosses the plane. Runs of points on the plane
	 are counted by the turn they make against the face normal.
	 */
	public final int countCrossings(int sgn, final int[] idx, final double[] pl, short fn,
			final double[][] pointChunks) {
		
		double[] nn = faceNormals[facePlane[fn]];
		final double axx = sgn * nn[0];
		final double ayy = sgn * nn[1];
		final double azz = sgn * nn[2];
		
		final double xx0 = pl[0];
		final double yy0 = pl[1];
		final double zz0 = pl[2];
		final double ll0 = pl[3];
		
		int prevSide = 0;
		int enterSide = 0;
		int q = 0;
		double prevZ = 0.0;
		double prevY = 0.0;
		double prevX = 0.0;
		
		// At least one point must lie off the plane, since this loop has no other exit.
		while (true) {
			final int index = idx[q];
			final double[] pp = pointChunks[index >> POINT_CHUNK_BITS];
			final int pointOfs = index & POINT_CHUNK_MASK;
			double x = pp[pointOfs];
			double y = pp[pointOfs + POINT_CHUNK_SIZE];
			double z = pp[pointOfs + 2 * POINT_CHUNK_SIZE];
			final double dist0 = x * xx0 + y * yy0 + z * zz0 + ll0;
			
			// start from the first point that lies off the plane
			if (Math.abs(dist0) > epsilon) {
				int side0 = (int) (dist0 / Math.abs(dist0));
				final int qe = q++ + idx.length;
				int sumb = 0;
				int state = 0;
				
				while (true) {
					final int a = idx[q % idx.length];
					final double[] pa = pointChunks[a >> POINT_CHUNK_BITS];
					final int pOfs = a & POINT_CHUNK_MASK;
					final double x1 = pa[pOfs];
					final double y1 = pa[pOfs + POINT_CHUNK_SIZE];
					final double z1 = pa[pOfs + 2 * POINT_CHUNK_SIZE];
					final double dist = x1 * xx0 + y1 * yy0 + z1 * zz0 + ll0;
					final int side = Math.abs(dist) > epsilon ? (int) (dist / Math.abs(dist)) : 0;
					
					advance: {
						if (state == 0) {
							if (side == 0) {
								state = 1;
							} else if (side != side0) {
								++sumb;
							}
						} else if (state == 1) {
							if (side != 0 && side != prevSide) {
								++sumb;
								state = 0;
							} else {
								final double ex = x - prevX;
								final double ey = y - prevY;
								final double ez = z - prevZ;
								final double fx = x1 - x;
								final double fy = y1 - y;
								final double fz = z1 - z;
								// The turn at a vertex on the plane is the sign of (edge in × edge
								// out) · signed face normal. 8 >> 2 adds two crossings, 2 >> 2
								// adds none.
								state = (ey * fz - fy * ez) * axx + (ez * fx - fz * ex) * ayy
										+ (ex * fy - fx * ey) * azz < 0.0 ? 8 : 2;
								if (side == 0) {
									enterSide = prevSide;
								} else {
									sumb += state >> 2;
									state = 0;
								}
							}
						} else {
							if (side == 0) {
								x = x1;
								y = y1;
								z = z1;
								// Skipping the end test lets a run on the plane pass qe. The walk
								// still stops at the first point, which lies off the plane.
								break advance;
							}
							// Leaving a run on the plane on the other side from where it began is
							// one crossing. Returning to the same side adds 2 or 0, as set by the
							// turn at entry.
							sumb += side != enterSide ? 1 : state >> 2;
							state = 0;
						}
						
						if (q >= qe) {
							// Each crossing adds 1 and the sum is halved, so a polygon cut once
							// straight through gives 1.
							return sumb >> 1;
						}
						
						prevX = x;
						prevY = y;
						prevZ = z;
						prevSide = side0;
						x = x1;
						y = y1;
						z = z1;
						side0 = side;
					}
					++q;
				}
			}
			++q;
		}
	}
	
	/*
	 Splits the polygon of a cell along the plane, writes the resulting pieces back
	 as cells (the first one in place of the original) and returns the last vertex
	 found on the plane.
	 */
	public final int clipCell(int cell, final double[] pl, final int[][][] cellPoints,
			final byte[][] cellSigns, final short[][][] cellAttributes, final int[][] pieces,
			final int[][] pieceInfo, double maxDistSq, double gridOrigin, double gridScale,
			final int[] gridHeads, final int[][] gridNext, final double[][] pointChunks) {
		
		final int chunk = cell >> CELL_CHUNK_BITS;
		final int slot = cell & CELL_CHUNK_MASK;
		int[] poly = cellPoints[chunk][slot];
		// The face ids from cellAttributes[0] select the normal, and the face id is copied into
		// every piece.
		final short[][] faceIds = cellAttributes[0];
		final short face = faceIds[chunk][slot];
		final byte sgn = cellSigns[chunk][slot];
		final double[] nn = faceNormals[facePlane[face]];
		final double axx = sgn * nn[0];
		final double ayy = sgn * nn[1];
		final double azz = sgn * nn[2];
		final double xx0 = pl[0];
		final double yy0 = pl[1];
		final double zz0 = pl[2];
		final double ll0 = pl[3];
		
		final int[] pieceLength = pieceInfo[0];
		final int[] pieceSide = pieceInfo[1];
		final int[] pieceState = pieceInfo[2];
		
		int onPlane = 0;
		int cutIndex = 0;
		int prevSide = 0;
		int cutSide = 0;
		int q = 0;
		double edgeZ = 0.0, edgeY = 0.0, edgeX = 0.0;
		double firstZ = 0.0, firstY = 0.0, firstX = 0.0;
		double startZ = 0.0, startY = 0.0, startX = 0.0;
		double cutZ = 0.0, cutY = 0.0, cutX = 0.0;
		double closeZ = 0.0, closeY = 0.0, closeX = 0.0;
		double prevZ = 0.0, prevY = 0.0, prevX = 0.0;
		
		while (true) {
			int cur = poly[q];
			final double[] pp = pointChunks[cur >> POINT_CHUNK_BITS];
			final int ofs = cur & POINT_CHUNK_MASK;
			double x = pp[ofs];
			double y = pp[ofs + POINT_CHUNK_SIZE];
			double z = pp[ofs + 2 * POINT_CHUNK_SIZE];
			double dist0 = x * xx0 + y * yy0 + z * zz0 + ll0;
			
			// start from the first point that lies off the plane
			if (Math.abs(dist0) > epsilon) {
				int side0 = (int) (dist0 / Math.abs(dist0));
				final int qe = q++ + poly.length;
				boolean cut = false;
				int len = 0;
				int state = 0;
				int pieceCount = 0;
				final int[] firstPiece;
				// Points before the first cut collect in pieces[0].
				int[] piece = firstPiece = pieces[0];
				
				while (true) {
					final int next = poly[q % poly.length];
					final double[] pn = pointChunks[next >> POINT_CHUNK_BITS];
					final int nofs = next & POINT_CHUNK_MASK;
					final double x1 = pn[nofs];
					final double y1 = pn[nofs + POINT_CHUNK_SIZE];
					final double z1 = pn[nofs + 2 * POINT_CHUNK_SIZE];
					final double dist = x1 * xx0 + y1 * yy0 + z1 * zz0 + ll0;
					final int side = Math.abs(dist) > epsilon ? (int) (dist / Math.abs(dist)) : 0;
					if (side == 0) {
						onPlane = next;
					}
					
					advance: {
						if (state == 0) {
							if (side != 0 && side != side0) {
								// the edge crosses the plane: cut it at the intersection point
								final int at = len++;
								// Both distances are off the plane with opposite signs, so f lies
								// in (0, 1). With dist0 = 2 and dist = -1, f = 2/3.
								final double f = dist0 / (dist0 - dist);
								final double cx = x + f * (x1 - x);
								cutX = cx;
								closeX = cx;
								final double cy = y + f * (y1 - y);
								cutY = cy;
								closeY = cy;
								final double cz = z + f * (z1 - z);
								cutZ = cz;
								closeZ = cz;
								// Cut points are merged within maxDistSq, so the same cut found
								// again reuses one index.
								final int added = findOrAddPoint(pointChunks, cx, cy, cz, maxDistSq, gridOrigin,
										gridScale, gridHeads, gridNext);
								cutIndex = added;
								onPlane = added;
								piece[at] = added;
								cutSide = side0;
								cut = true;
							} else {
								piece[len++] = next;
								// A point off the plane keeps state 0, and a point on it gives
								// state 1.
								state = 1 - side * side;
							}
						} else if (state == 1) {
							if (side != 0 && side != prevSide) {
								cutIndex = cur;
								cutX = x;
								closeX = x;
								cutY = y;
								closeY = y;
								cutZ = z;
								closeZ = z;
								cutSide = prevSide;
								cut = true;
								state = 0;
							} else {
								final double ex = x - prevX;
								final double ey = y - prevY;
								final double ez = z - prevZ;
								final double fx = x1 - x;
								final double fy = y1 - y;
								final double fz = z1 - z;
								final boolean turn = (ey * fz - fy * ez) * axx + (ez * fx - fz * ex) * ayy
										+ (ex * fy - fx * ey) * azz < 0.0;
								if (side == 0) {
									state = turn ? 3 : 2;
									cutSide = prevSide;
								} else {
									if (turn) {
										cutIndex = cur;
										cutX = x;
										closeX = x;
										cutY = y;
										closeY = y;
										cutZ = z;
										closeZ = z;
										cutSide = prevSide;
										cut = true;
									} else {
										piece[len++] = next;
									}
									state = 0;
								}
							}
						} else {
							if (side == 0) {
								cur = next;
								x = x1;
								y = y1;
								z = z1;
								break advance;
							}
							// The run along the plane is kept inside this piece when it leaves on
							// the side it entered and the turn was not negative.
							if (state != 3 && side == cutSide) {
								piece[len++] = cur;
								piece[len++] = next;
							} else {
								cutIndex = cur;
								closeX = prevX;
								closeY = prevY;
								closeZ = prevZ;
								cutX = x;
								cutY = y;
								cutZ = z;
								cut = true;
							}
							state = 0;
						}
						
						if (cut) {
							// close the current piece and start a new one at the cut point
							if (pieceCount == 0) {
								firstX = closeX;
								firstY = closeY;
								firstZ = closeZ;
							} else {
								final double dx = closeX - startX;
								final double dy = closeY - startY;
								final double dz = closeZ - startZ;
								// A piece is kept (state 1) when its closing turn is positive
								// against the signed normal. Other pieces are only candidates for
								// joining.
								pieceState[pieceCount] = (edgeY * dz - dy * edgeZ) * axx + (edgeZ * dx - dz * edgeX) * ayy
										+ (edgeX * dy - dx * edgeY) * azz > 0.0 ? 1 : 0;
								pieceSide[pieceCount] = cutSide;
							}
							pieceLength[pieceCount] = len;
							pieceCount++;
							(piece = pieces[pieceCount])[0] = cutIndex;
							piece[1] = next;
							len = 2;
							startX = cutX;
							edgeX = x1 - cutX;
							startY = cutY;
							edgeY = y1 - cutY;
							startZ = cutZ;
							edgeZ = z1 - cutZ;
							cut = false;
						}
						
						if (q >= qe) {
							final double dx = firstX - startX;
							final double dy = firstY - startY;
							final double dz = firstZ - startZ;
							pieceState[pieceCount] = (edgeY * dz - dy * edgeZ) * axx + (edgeZ * dx - dz * edgeX) * ayy
									+ (edgeX * dy - dx * edgeY) * azz > 0.0 ? 1 : 0;
							pieceSide[pieceCount] = side;
							// the last piece continues with the points collected before the first cut
							final int firstLen;
							// The last piece wraps around and ends with the points gathered before
							// the first cut, so every pieces[] array must hold its own length plus
							// pieceLength[0].
							pieceLength[pieceCount] = len + (firstLen = pieceLength[0]);
							System.arraycopy(firstPiece, 0, piece, len, firstLen);
							
							// With up to three pieces, no joining is done.
							if (pieceCount >= 4) {
								// join each kept piece with the closest matching pieces on the same side
								int p = 0;
								while (++p <= pieceCount) {
									if (pieceState[p] == 1) {
										final int[] outer = pieces[p];
										final int headIndex = outer[0];
										final double[] ph = pointChunks[headIndex >> POINT_CHUNK_BITS];
										final int hofs = headIndex & POINT_CHUNK_MASK;
										final double hx = ph[hofs];
										final double hy = ph[hofs + POINT_CHUNK_SIZE];
										final double hz = ph[hofs + 2 * POINT_CHUNK_SIZE];
										int outerLen = pieceLength[p];
										final int tailIndex = outer[outerLen - 1];
										final double[] pt = pointChunks[tailIndex >> POINT_CHUNK_BITS];
										final int tofs = tailIndex & POINT_CHUNK_MASK;
										double tx = pt[tofs];
										double ty = pt[tofs + POINT_CHUNK_SIZE];
										double tz = pt[tofs + 2 * POINT_CHUNK_SIZE];
										
										while (true) {
											int o = 0;
											final double gx = tx - hx;
											final double gy = ty - hy;
											final double gz = tz - hz;
											double best = -Double.MAX_VALUE;
											int bestPiece = -1;
											double bestX = 0.0, bestY = 0.0, bestZ = 0.0;
											while (++o <= pieceCount) {
												if (o != p && pieceState[o] == 0 && pieceSide[o] == pieceSide[p]) {
													final int[] other = pieces[o];
													final int otherHead = other[0];
													final double[] po = pointChunks[otherHead >> POINT_CHUNK_BITS];
													final int oofs = otherHead & POINT_CHUNK_MASK;
													final double lead = gx * (po[oofs] - tx)
															+ gy * (po[oofs + POINT_CHUNK_SIZE] - ty)
															+ gz * (po[oofs + 2 * POINT_CHUNK_SIZE] - tz);
													// The nearest head not past the tail along the
													// head-to-tail direction wins. best moves even when
													// the tail test below fails, so a nearer rejected
													// piece hides farther ones.
													if (lead <= 0.0 && lead >= best) {
														best = lead;
														final int otherTail = other[pieceLength[o] - 1];
														final double[] pe = pointChunks[otherTail >> POINT_CHUNK_BITS];
														final int eofs = otherTail & POINT_CHUNK_MASK;
														final double ox = pe[eofs];
														final double oy = pe[eofs + POINT_CHUNK_SIZE];
														final double oz = pe[eofs + 2 * POINT_CHUNK_SIZE];
														if (gx * (ox - hx) + gy * (oy - hy) + gz * (oz - hz) >= 0.0) {
															bestPiece = o;
															bestX = ox;
															bestY = oy;
															bestZ = oz;
														}
													}
												}
											}
											if (bestPiece < 0) {
												break;
											}
											final int addLen;
											System.arraycopy(pieces[bestPiece], 0, outer, outerLen, addLen = pieceLength[bestPiece]);
											// State 2 marks a piece already joined, so it is
											// neither joined again nor written as a cell.
											pieceState[bestPiece] = 2;
											pieceLength[p] = outerLen += addLen;
											tx = bestX;
											ty = bestY;
											tz = bestZ;
										}
									}
								}
							}
							
							final short[][] attributesB = cellAttributes[1];
							final short[][] attributesC = cellAttributes[2];
							int written = 0;
							int p = 0;
							while (++p <= pieceCount) {
								if (pieceState[p] == 1) {
									final int outLen = pieceLength[p];
									final int target;
									// The first kept piece overwrites the cell and later ones take
									// fresh indices. If no piece is kept, the cell stays
									// unchanged.
									if (written++ == 0) {
										target = cell;
									} else {
										target = cellCount++;
									}
									final int targetChunk = target >> CELL_CHUNK_BITS;
									// A new cell chunk needs all five parallel arrays, which are
									// allocated together here.
									if (cellPoints[targetChunk] == null) {
										cellPoints[targetChunk] = new int[CELL_CHUNK_SIZE][];
										cellSigns[targetChunk] = new byte[CELL_CHUNK_SIZE];
										faceIds[targetChunk] = new short[CELL_CHUNK_SIZE];
										attributesB[targetChunk] = new short[CELL_CHUNK_SIZE];
										attributesC[targetChunk] = new short[CELL_CHUNK_SIZE];
									}
									final int targetSlot = target & CELL_CHUNK_MASK;
									// The existing array is reused only for the same cell with the
									// same length.
									if (target != cell || outLen != poly.length) {
										cellPoints[targetChunk][targetSlot] = poly = new int[outLen];
									}
									System.arraycopy(pieces[p], 0, poly, 0, outLen);
									cellSigns[targetChunk][targetSlot] = cellSigns[chunk][slot];
									faceIds[targetChunk][targetSlot] = face;
									attributesB[targetChunk][targetSlot] = attributesB[chunk][slot];
									attributesC[targetChunk][targetSlot] = attributesC[chunk][slot];
								}
							}
							// This is 0 when no point was on the plane and nothing was cut, which
							// is the same as index 0.
							return onPlane;
						}
						
						prevX = x;
						prevY = y;
						prevZ = z;
						prevSide = side0;
						cur = next;
						x = x1;
						y = y1;
						z = z1;
						// The next interpolation needs this point's distance.
						dist0 = dist;
						side0 = side;
					}
					++q;
				}
			}
			++q;
		}
	}

	/*
	 Returns the index of a stored point closer than maxDistSq (squared) to x, y, z,
	 or stores the point and returns its new index. Points are bucketed by x.
	 */
	public final int findOrAddPoint(final double[][] pointChunks,
			final double x, final double y, final double z,
			double maxDistSq, double gridOrigin, double gridScale, final int[] gridHeads, final int[][] gridNext) {
		
		final double rel = x - gridOrigin;
		// Buckets from x - epsilon to x + epsilon are scanned, wrapping at 4096. A match is found only
		// if it lies within epsilon in x.
		int cellX = (int) ((rel - epsilon) * gridScale) & VERTEX_GRID_MASK;
		final int lastX = (int) ((rel + epsilon) * gridScale) & VERTEX_GRID_MASK;
		
		while (true) {
			// An empty bucket or the end of a chain is any negative index.
			for (int i = gridHeads[cellX]; i >= 0; i = gridNext[i >> POINT_CHUNK_BITS][i & POINT_CHUNK_MASK]) {
				final double[] pp = pointChunks[i >> POINT_CHUNK_BITS];
				final int lc = i & POINT_CHUNK_MASK;
				if (squaredLength(pp[lc] - x, pp[lc + POINT_CHUNK_SIZE] - y, pp[lc + POINT_CHUNK_SIZE * 2] - z) < maxDistSq) {
					return i;
				}
			}
			
			if (cellX == lastX) {
				final int ni = this.vertexCount++;
				final int chunk = ni >> POINT_CHUNK_BITS;
				double[] nu;
				if ((nu = pointChunks[chunk]) == null) {
					// A chunk has room for five planes of 128 values. Here x, y and z go at
					// offsets 0, 128 and 256.
					nu = pointChunks[chunk] = new double[POINT_CHUNK_SIZE * 5];
					gridNext[chunk] = new int[POINT_CHUNK_SIZE];
				}
				
				final int ofs = ni & POINT_CHUNK_MASK;
				nu[ofs] = x;
				nu[ofs + POINT_CHUNK_SIZE] = y;
				nu[ofs + POINT_CHUNK_SIZE * 2] = z;
				
				// A new point is filed under its own x, which falls inside the range scanned
				// above.
				final int home = (int) (rel * gridScale) & VERTEX_GRID_MASK;
				gridNext[chunk][ofs] = gridHeads[home];
				gridHeads[home] = ni;
				
				return ni;
			}
			cellX = cellX + 1 & VERTEX_GRID_MASK;
		}
	}

	/*
	 Returns the index of a stored vertex with the same direction and a projected
	 position within maxDist, or stores the vertex at index and returns index.
	 */
	public static final int findOrAddLine(double nx, double ny, double nz, double u, double v,
			double offset, double maxDist, final double[][] table, final int[] heads, final int[] next, int index) {
		
		final double key = Math.abs(3.0 * (nz - 0.5 * ny) - nx) * 0.2857142857142857;
		// The scan does not wrap. When the upper bucket masks below the lower one, nothing is
		// searched.
		int bucket = ((int) ((key - 5.960464477539063e-08) * 4095.99) & VERTEX_GRID_MASK) - 1;
		final int lastBucket = (int) ((key + 5.960464477539063e-08) * 4095.99) & VERTEX_GRID_MASK;

		final double[] tx = table[0];
		final double[] ty = table[1];
		final double[] tz = table[2];
		final double[] tu = table[3];
		final double[] tv = table[4];

		while (++bucket <= lastBucket) {
			for (int i = heads[bucket]; i >= 0; i = next[i]) {
				final double sx = tx[i];
				final double sy = ty[i];
				final double sz = tz[i];
				// same direction: the cross product is (almost) zero
				if (squaredLength(sy * nz - sz * ny, sz * nx - sx * nz, sx * ny - sy * nx) <= 5.421010862427522e-20) {
					// A direction with sz = -1 divides by zero here.
					final double s = offset + (u * sx + v * sy) / (sz + 1.0);
					if (Math.hypot(tu[i] - (u - s * sx), tv[i] - (v - s * sy)) <= maxDist) {
						return i;
					}
				}
			}
		}

		// The caller picks index, and it must not already be in a chain.
		tx[index] = nx;
		ty[index] = ny;
		tz[index] = nz;
		final double s = offset + (u * nx + v * ny) / (nz + 1.0);
		tu[index] = u - s * nx;
		tv[index] = v - s * ny;

		// For a unit direction, key is at most 1, which lands in bucket 4095 or below.
		final int home = (int) (key * 4095.99) & VERTEX_GRID_MASK;
		next[index] = heads[home];
		heads[home] = index;

		return index;
	}

	/* Appends a point to modelX, modelY, modelZ and returns its index */
	public final int addPoint(double x, double y, double z) {
		final int i = this.pointCount++;
		this.modelX[i] = x;
		this.modelY[i] = y;
		this.modelZ[i] = z;
		return i;
	}
	public static final double squaredLength(final double x, final double y, final double z) {

		final double x2 = x * x;
		final double y2 = y * y;
		final double z2 = z * z;

		// The largest square is added last.
		return z2 > x2 && z2 > y2 ?
				x2 + y2 + z2 :
				(x2 < y2 ? x2 + z2 + y2 : y2 + z2 + x2);
	}
	public static final double length(final double x, final double y, final double z) {
		return Math.sqrt(squaredLength(x, y, z));
	}
	/* Parses a signed number or a reference "C<index>" into constants */
	public static final double parseValue(final String value, final double[] constants) {
		final int sgn = value.startsWith("-") ? -1 : 1;
		// (1 - sgn) >> 1 is 1 for a leading minus and 0 otherwise. "-C3" gives -constants[3], and
		// "-2.5" gives -2.5.
		String v = value.substring((1 - sgn) >> 1);
		return sgn * (v.startsWith("C")
				? constants[Integer.parseInt(v.substring(1))]
				: Double.parseDouble(v));
	}
}
