/*
 * Interactive viewer for a polyhedron given by applet parameters. init parses constants, vertices
 * and faces, then precomputes face colors, three shading points per face, a non-planarity count
 * and the widget layout. The mouse handlers change a rotation quaternion, the zoom, a perspective
 * slider and a wireframe toggle, then call rotate. rotate composes the drag into the quaternion,
 * projects each face's shading points to sort faces into front or back and pick a brightness, and
 * projects only the vertices that visible faces need. paint draws those faces, the slider, the
 * button and any warning into an off-screen image. init ends by calling rotate, so the arrays
 * paint reads are filled before the first repaint.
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
import java.util.StringTokenizer;

/**
 * Registers itself for both mouse listener kinds in init and removes itself in destroy; the
 * handlers update fields, then call rotate and repaint.
 */
public final class MiniConvex
  extends Applet implements MouseListener, MouseMotionListener
   {
   /*** Constants ***/

   // Face colors by vertex count, each at 192 brightness levels.
   final static Color[][] shadedColors = new Color[32][192]; // RGB
   /**
    * Same RGB as shadedColors with alpha 0x20, so wireframe faces let the faces and edges behind
    * them show through.
    */
   final static Color[][] transparentColors = new Color[32][192]; // ARGB

   // Back faces in wireframe mode.
   final static Color wireBackColor = new Color(0x888888);

   /**
    * Fills both tables for every brightness index 0..191, using b = index + 64, so the darkest
    * level is 64 rather than black. Rows 0..23 scale the fixed table entries by b, rows 24..31
    * hold eight gray ramps, and each translucent entry copies its solid counterpart's RGB.
    */
   static
      {
         {
         final int[] vertexColors = {0x20000, 0x200, 0x2, 0x20200, 0x20102, 0x202, 0x20100, 0x10102,
                                       0x201, 0x10200, 0x100, 0x1, 0x101, 0x102, 0x10000, 0x10001, 0x10002,
                                       0x10100, 0x20101, 0x10201, 0x10202, 0x20001, 0x20002, 0x20201};
         for (int faceBrightness = 192; --faceBrightness >= 0; )
            {
            final int b = faceBrightness + 64;
            for (int corner = 24; --corner >= 0; )
               {
               final int c = vertexColors[corner];
               // The packed entry c is scaled by b >> 1, and the second term contributes only when
               // b is odd; for index 191, b is 255, so the multipliers are 127 and 1.
               shadedColors[corner][faceBrightness] = new Color(c * (b >> 1) + ((c >> 1) & 0x10101) * (b & 1));
               }
            for (int gray = 9; --gray > 0; )
               {
               // Gray g is g/8 of b, so at index 191 (b = 255) gray 8 gives 255 and gray 1 gives
               // 31.
               final int i = gray * b >> 3;
               shadedColors[gray + 23][faceBrightness] = new Color(i, i, i);
               }
            for (int i = 32; --i >= 0; )
               transparentColors[i][faceBrightness] = new Color(0x20000000 | (shadedColors[i][faceBrightness].getRGB() & 0xFFFFFF), true);
            }
         }
      }

   /*** Data ***/

   int width;
   int height;
   /**
    * Component center, used as the trackball origin in rotate and as the starting mouse position.
    */
   int centerX;
   int centerY;
   int vertexCount;
   /**
    * Shading points appended by addPoint, three per face.
    */
   int pointCount;
   int faceCount;
   /**
    * Faces found non-planar in init; paint shows a warning when this is positive.
    */
   int nonPlanarCount;

   // Mouse input.
   int lastMouseY; // Y at the last zoom step.
   /**
    * rotate turns the move from prevMouse to mouse into a rotation, so setting the two equal makes
    * rotate only reproject.
    */
   int mouseX;
   int mouseY;
   int prevMouseX;
   int prevMouseY;

   // Perspective slider.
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
   /**
    * The knob's x stays within knobMinX..knobMaxX; knobBaseX is the zero-perspective position,
    * drawn as the two marker lines.
    */
   int knobMinX;
   int knobMaxX;
   int knobBaseX;
   /**
    * Offset of the press from the knob's left edge, kept during a knob drag so the knob does not
    * jump.
    */
   int dragOffsetX;

   // Wireframe button.
   int buttonX;
   int buttonRight;
   int buttonY;
   int buttonBottom;
   int buttonSize;

   /**
    * Lengths of the valid prefixes of frontFaces and backFaces after the last rotate.
    */
   int frontFaceCount;
   int backFaceCount;
   /**
    * Incremented by each rotate; a vertex is projected this frame only if its vertexStamp equals
    * it.
    */
   int frameStamp;

   /**
    * -1 while dragging the knob, 0 while rotating or zooming, 1 after a press on the slider track
    * or button, which makes drags ignored.
    */
   int dragMode;

   boolean leftButtonDown;
   boolean rightButtonDown;
   boolean wireframeMode;

   /**
    * Largest vertex distance from the origin; zoom * maxRadius is the model's screen radius in
    * pixels.
    */
   double maxRadius;
   double zoom;
   /**
    * Scale from pixels to trackball units, recomputed while zooming.
    */
   double unitsPerPixel;
   /**
    * Perspective factor per knob pixel away from knobBaseX.
    */
   double depthScale;
   /**
    * From the end of init this includes +0.5, so flooring a coordinate rounds it to nearest.
    */
   double halfWidth;
   double screenCenterY;
   double zoomSensitivity;

   /**
    * Orientation quaternion, scalar part first, updated in place by rotate.
    */
   double[] rotation;
   /**
    * Projected vertex offsets from the screen center, y up; init also uses them as scratch.
    */
   double[] screenX;
   double[] screenY;
   double[] vertexX;
   double[] vertexY;
   double[] vertexZ;
   /**
    * Projected shading points, at indices 3f..3f+2 for face f; depth keeps their zoomed rotated z.
    */
   double[] projX;
   double[] projY;
   double[] depth;
   /**
    * Unrotated shading points stored by addPoint and read by each rotate.
    */
   double[] rotatedX;
   double[] rotatedY;
   double[] rotatedZ;

   // Faces as vertex index lists.
   int[][] faceVertices;
   /**
    * Scratch x and y arrays for one polygon, sized for the largest face.
    */
   int[][] polygonBuffers;

   // Rounded screen coordinates.
   int[][] screenCoords;
   /**
    * Per-face brightness index 0..191 held in a signed byte, so readers mask it with 255.
    */
   byte[] faceShade;

   // Vertex visibility flag with timestamp.
   int[] vertexStamp;

   /**
    * Face indices collected by rotate; back faces are collected only in wireframe mode.
    */
   int[] frontFaces;
   int[] backFaces;
   /**
    * All-zero array copied over vertexStamp to reset it.
    */
   int[] zeroStamps;

   /**
    * Per-face rows of 192 shades indexed by faceShade; faces with the same vertex count or palette
    * color share one row.
    */
   Color[][] frontColors;
   Color[][] backColors;
   Color backgroundColor;
   Color edgeColor;
   Color wireColor;

   /**
    * Off-screen image drawn by paint and then copied to the screen; bufferGraphics and graphics2D
    * are the same object.
    */
   Image buffer;
   Graphics bufferGraphics;
   Graphics2D graphics2D;

   /*** Interface methods ***/

   public final void init()
      {
      // Reads the parameters and builds what the other methods use: widget layout, colors, the
      // start quaternion, vertices, faces with optional colors, then per-face planes, shading
      // points and planarity. Counts, Vertices and Faces must be present; Constants is read only
      // when its count is positive. Malformed numbers make the parse calls throw, and too few
      // tokens make nextToken throw.
      int v;
      int c;
      int f;
      int i;
      int x, y;
      int len, verticesRead;
      int vertexLimit, faceLimit;
      int maxFaceSize;
      int[] faceColorIndex;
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
      double[][] planes;
      int faceBrightness;
      int faceGreen;
      int faceBlue;
      int faceRed;
      Color[] frontFaceColors;
      Color[] backFaceColors;
      // Centers include the component origin; the mouse starts at the center, so the first rotate
      // applies no drag.
      x = getX();
      width = getWidth();
      centerX = x + (width >> 1);
      prevMouseX = centerX;
      mouseX = centerX;
      y = getY();
      height = getHeight();
      centerY = y + (height >> 1);
      prevMouseY = centerY;
      mouseY = centerY;
      s = getParameter("Background");
      // Color.decode takes forms such as #RRGGBB; absent parameters fall back to the defaults.
      backgroundColor = (s != null) ? Color.decode(s) : new Color(0x606060);
      setBackground(backgroundColor);
      s = getParameter("EdgeColor");
      edgeColor = (s != null) ? Color.decode(s) : Color.black;
      s = getParameter("WireColor");
      wireColor = (s != null) ? Color.decode(s) : Color.black;
      // Layout scales with the size: for a 512x512 applet the slider is 16 pixels high at y 8..24
      // and spans x 128..384, and the knob is 14 pixels square.
      sliderTop = height >> 6;
      sliderHeight = height < 256 ? 8 : height >> 5;
      sliderBottom = sliderTop + sliderHeight;
      knobTop = sliderTop + 1;
      knobBottom = sliderBottom - 1;
      cornerRadius = sliderHeight >> 1;
      sliderX = width >> 2;
      sliderEnd = sliderX + (sliderWidth = width >> 1);
      knobWidth = knobHeight = sliderHeight - 2;
      knobMaxX = sliderEnd - knobWidth - 1;
      knobMinX = sliderX + 1;
      // The base sits three quarters along the knob's range, and the knob starts a sixteenth of
      // the range past it; at 512x512, knobMinX is 129, knobMaxX 369, knobBaseX 309 and knobX 324.
      knobX = knobBaseX = knobMinX + ((3 * (knobMaxX - knobMinX)) >> 2);
      knobX += (knobMaxX - knobMinX) >> 4;
      markerLeftX = knobBaseX + (knobWidth >> 1);
      markerRightX = markerLeftX + 1;
      halfWidth = width >> 1;

      // Slider pixels per unit of the "Perspective" parameter.
      perspectiveRange = ((knobMaxX - knobBaseX) * 3) >> 3;
      // With those figures perspectiveRange is (60*3)>>3 = 22 and zoomSensitivity is 0.5/256;
      // depthScale is that divided by 22, so Perspective 1 puts the knob 22 pixels right of the
      // base.
      depthScale = (zoomSensitivity = 0.5 / halfWidth)
                   / perspectiveRange;
      s = getParameter("Perspective");
      if (s != null)
         {
         // The value is truncated to whole pixels and clamped to the knob's range.
         knobX = knobBaseX + (int)(Double.valueOf(s) * perspectiveRange);
         if (knobX > knobMaxX)
            knobX = knobMaxX;
         if (knobX < knobMinX)
            knobX = knobMinX;
         }

      // The square button is twice the slider height, sits at the left margin and shares the
      // slider's top edge.
      buttonX = width >> 6;
      buttonSize = sliderHeight << 1;
      buttonRight = buttonX + buttonSize;
      buttonY = sliderTop;
      buttonBottom = buttonY + buttonSize;

      buffer = this.createImage(width, height);
      bufferGraphics = buffer.getGraphics();
      graphics2D = (Graphics2D)bufferGraphics;
      RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                                                  RenderingHints.VALUE_ANTIALIAS_ON);
      hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      graphics2D.setRenderingHints(hints);
      int dimension = (width < height) ? width : height;
      // Line width grows with the smaller dimension past 1000 pixels, for example 1.5 at 1500.
      graphics2D.setStroke(new BasicStroke((dimension < 1000)
                                                      ? 1
                                                      : (float)dimension / 1000,
                                             BasicStroke.CAP_ROUND,
                                             BasicStroke.JOIN_ROUND));
      // Identity unless a Quaternion parameter gives four components; an all-zero quaternion falls
      // back to identity, and any other is divided by its length, since rotate's matrix assumes a
      // unit quaternion.
      rotation = new double[4];
      rotation[0] = 1.0;
      s = getParameter("Quaternion");
      if (s != null)
         {
         StringTokenizer st2;
         i = -1;
         double d = 0.0;
         st2 = new StringTokenizer(s, " \t\n\r\f,;");
         for (; ++i < 4; )
            d += (rotation[i] = Double.valueOf(st2.nextToken())) * rotation[i];
         if (d == 0.0)
            {
            rotation[i = 0] = 1.0;
            d = 1.0;
            while (++i < 4)
               rotation[i] = 0.0;
            }
         for (i = 4, d = Math.sqrt(d); --i >= 0; )
            rotation[i] /= d;
         }
      // Counts gives the number of constants, vertices and faces, in that order; every per-vertex
      // and per-face array is sized from them.
      st = new StringTokenizer(getParameter("Counts"), " \t\n\r\f,;");
      constantCount = Integer.parseInt(st.nextToken());
      vertexCount = vertexLimit = Integer.parseInt(st.nextToken());
      screenX = new double[vertexLimit];
      screenY = new double[screenX.length];
      vertexX = new double[screenY.length];
      // vertexStamp also holds one face's index list while Faces is parsed, and is zeroed
      // afterwards.
      vertexY = new double[(vertexStamp = new int[vertexX.length]).length];
      vertexZ = new double[vertexStamp.length];
      screenCoords = new int[2][vertexStamp.length];
      faceCount = faceLimit = Integer.parseInt(st.nextToken());
      faceVertices = new int[faceLimit][];
      frontFaces = new int[faceLimit];
      backFaces = new int[faceLimit];
      faceShade = new byte[faceLimit];
      frontColors = new Color[faceLimit][];
      backColors = new Color[faceLimit][];
      // Three shading points per face.
      projX = new double[faceLimit * 3];
      projY = new double[projX.length];
      depth = new double[projY.length];
      rotatedX = new double[depth.length];
      rotatedY = new double[rotatedX.length];
      rotatedZ = new double[rotatedY.length];
      // Long enough to clear either a vertex-sized or a face-sized array.
      i = (faceLimit > vertexLimit) ? faceLimit : vertexLimit;
      zeroStamps = new int[i];
      planes = new double[faceLimit][4];
      constants = new double[constantCount];
      if (constantCount > 0)
         {
         i = -1;
         st = new StringTokenizer(getParameter("Constants"), " \t\n\r\f,;");
         for (; ++i < constantCount; )
            constants[i] = Double.valueOf(st.nextToken());
         }
      vertexLengths = new double[vertexLimit];
      st = new StringTokenizer(getParameter("Vertices"), " \t\n\r\f,;");
      v = -1;
      maxLength = 0.0;
      // Each vertex takes three tokens; its distance from the origin feeds the planarity test, and
      // the largest distance sets the zoom.
      for (; ++v < vertexLimit; )
         {
         vertexLengths[v] = vectorLength(vertexX[v] = parseCoordinate(st.nextToken(), constants),
                                           vertexY[v] = parseCoordinate(st.nextToken(), constants),
                                           vertexZ[v] = parseCoordinate(st.nextToken(), constants));
         if (vertexLengths[v] > maxLength)
            maxLength = vertexLengths[v];
         }
      faceColorIndex = new int[faceLimit];
      st = new StringTokenizer(getParameter("Faces"), " \t\n\r\f,;");
      palette = new int[0];
      paletteCount = 0;
      maxFaceSize = 0;
      f = -1;
      // A face is a run of vertex indices ended by a token starting with #; a bare # colors it by
      // vertex count, while #RRGGBB picks a palette color resolved after the palette is built.
      for (; ++f < faceLimit; )
         {
         verticesRead = 0;
         s = st.nextToken();
         while (!s.startsWith("#"))
            {
            vertexStamp[verticesRead++] = Integer.parseInt(s);
            s = st.nextToken();
            }
         System.arraycopy(vertexStamp, 0, faceVertices[f] = new int[verticesRead], 0, verticesRead);

         if (verticesRead > maxFaceSize)
            maxFaceSize = verticesRead;
         if (s.length() > 1)
            {
            c = Integer.parseInt(s.substring(1), 16) & 0xFFFFFF;
            // Linear search of the colors seen so far; a repeated color reuses its index, so those
            // faces share color rows.
            i = paletteCount;
            for (; --i >= 0; )
               if (palette[i] == c)
                  break;
            if (i < 0)
               {
               int[] grown;
               // A new color is appended after the palette is copied into an array 32 entries
               // longer.
               System.arraycopy(palette, 0, grown = new int[palette.length + 32], 0, palette.length);
               palette = grown;
               i = paletteCount++;
               palette[i] = c;
               }
            faceColorIndex[f] = i;
            continue;
            }
         // Vertex-count colors wrap modulo 32, so a 35-vertex face uses row 3, like a triangle.
         backColors[f] = transparentColors[verticesRead & 31];
         frontColors[f] = shadedColors[verticesRead & 31];
         }

      // Clears the index scratch so no vertex starts with a stamp that rotate's first stamp, 1,
      // could match.
      System.arraycopy(zeroStamps, 0, vertexStamp, 0, vertexLimit);
      s = getParameter("Scale");
      maxRadius = maxLength;
      // The farthest vertex lands at 0.75 * Scale of the half width: with a half width of 256,
      // Scale 1 and maxLength 2, zoom is 96, and that vertex is 192 pixels out.
      zoom = halfWidth * ((s != null) ? Double.valueOf(s).doubleValue() * 0.75 : 0.75) / maxLength;
      unitsPerPixel = 1.0 / halfWidth;
      halfWidth += 0.5;
      screenCenterY = (height >> 1) + 0.5;

      // Palette colors at 192 brightness levels, solid and translucent.
      augmentedBackColors = augmentedFrontColors = null;
      if (paletteCount != 0)
         {
         // Each palette color gets 192 solid and 192 translucent shades, filled from the last
         // palette entry down.
         augmentedBackColors = new Color[(augmentedFrontColors = new Color[i = paletteCount][192]).length][192];
         do
            {
            faceBrightness = 192;
            frontFaceColors = augmentedFrontColors[--i];
            backFaceColors = augmentedBackColors[i];
            c = palette[i];
            faceRed = c >> 16;
            faceGreen = (c >> 8) & 255;
            faceBlue = c & 255;
            // Each channel is scaled by (index+64)/255 with rounding, so index 191 reproduces the
            // color: red 200 gives (200*255+127)/255 = 200.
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

      // px and py hold one face's in-plane coordinates for the circle search.
      polygonBuffers = new int[2][(px = new double[(py = new double[maxFaceSize]).length]).length];

      for (f = 0; f < faceCount; f++)
         {
         // Faces with a palette color get their rows now that the palette arrays exist.
         if (frontColors[f] == null)
            {
            frontColors[f] = augmentedFrontColors[faceColorIndex[f]];
            backColors[f] = augmentedBackColors[faceColorIndex[f]];
            }
         int[] verts = faceVertices[f];
         len = verts.length;
         double normalX = 0.0;
         double normalY = 0.0;
         double normalZ = 0.0;

         // Walking the list backwards from verts[0], each vertex is visited once as v0 with both
         // neighbors. Summing y(z_next - z_prev) and its cyclic variants gives twice the face's
         // vector area, pointing to the side from which the vertices run counterclockwise.
         double prevX = vertexX[verts[1]];
         double prevY = vertexY[verts[1]];
         double prevZ = vertexZ[verts[1]];

         double v0x = vertexX[verts[0]];
         double v0y = vertexY[verts[0]];
         double v0z = vertexZ[verts[0]];
         for (; ; )
            {
            --len;
            double v1x = vertexX[verts[len]];
            double v1y = vertexY[verts[len]];
            double v1z = vertexZ[verts[len]];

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

         double length = vectorLength(normalX, normalY, normalZ);

         // If the squares underflow to length zero, the components are scaled up by a large
         // constant and measured again; a face with no area gets the +z normal.
         if (length == 0.0
             && (length = vectorLength(normalX *= 3.019169939857233E169,
                                         normalY *= 3.019169939857233E169,
                                         normalZ *= 3.019169939857233E169)) == 0.0)
            length = normalZ = 1.0;

         // Unit normal and plane offset.
         double[] plane = planes[f];
         double nx = plane[0] = normalX / length;
         double ny = plane[1] = normalY / length;
         double nz = plane[2] = normalZ / length;
         // The offset uses the vertex left in prev, which is verts[2] for faces of three or more
         // vertices.
         plane[3] = -(prevX * nx + prevY * ny + prevZ * nz);

         // Orthonormal basis (ux, uy, uz), (wx, wy, wz) in the face plane.
         double sign = (nz < 0.0) ? -1.0 : 1.0;
         // Taking the sign from nz keeps denom at least 1, so the basis is defined for every unit
         // normal, including one straight down z.
         double denom = 1.0 + nz * sign;
         double uz = -nx;
         double ux = (1.0 - uz * uz / denom) * sign;
         double wz = -ny * sign;
         double wy = 1.0 - wz * wz / denom;
         double uy = nx * wz / denom;
         double wx = uy * sign;

         double ox = vertexX[verts[0]];
         double oy = vertexY[verts[0]];
         double oz = vertexZ[verts[0]];

         // Coordinates relative to verts[0] go to px and py; the copies in screenX and screenY are
         // scratch that rotate overwrites.
         for (len = verts.length; --len >= 0; )
            {
            double dx = vertexX[verts[len]] - ox;
            double dy = vertexY[verts[len]] - oy;
            double dz = vertexZ[verts[len]] - oz;
            px[len] = screenX[verts[len]] = ux * dx + uy * dy + uz * dz;
            py[len] = screenY[verts[len]] = wx * dx + wy * dy + wz * dz;
            }

         // Face center plus two nearby in-plane points for shading.
         double centerU = computeCircleCenter(px, py, verts.length, 0, 1, 2);
         double centerW = py[0];
         double cx = ox + ux * centerU + wx * centerW;
         double cy = oy + uy * centerU + wy * centerW;
         double cz = oz + uz * centerU + wz * centerW;

         // Faces are handled in index order and pointCount starts at 0, so face f's points land at
         // 3f, 3f+1 and 3f+2, which rotate relies on.
         addPoint(cx, cy, cz);
         // The two extra points are offset along the in-plane axes by a small fraction of the
         // model size; rotate compares their triangle's projected area with its full area to shade
         // the face.
         double step = maxLength * 5.960464477539063E-8;
         addPoint(cx + step * ux, cy + step * uy, cz + step * uz);
         addPoint(cx + step * wx, cy + step * wy, cz + step * wz);

         // A face is non-planar if some vertex lies off the plane through another.
         if (verts.length - 1 > 2)
            {
            scan:
            for (int first = verts.length; --first >= 0; )
               {
               double fx = vertexX[verts[first]];
               double fy = vertexY[verts[first]];
               double fz = vertexZ[verts[first]];
               for (int other = first; --other >= 0; )
                  if (Math.abs((nx * (vertexX[verts[other]] - fx)
                                + ny * (vertexY[verts[other]] - fy)
                                + nz * (vertexZ[verts[other]] - fz))
                                 / vertexLengths[verts[other]]) > 2.3283064365386963E-10)
                     {
                     ++nonPlanarCount;
                     break scan;
                     }
               }
            }
         }

      // Only the per-face rows stored in frontColors and backColors are kept.
      augmentedFrontColors = augmentedBackColors = null;
      planes = null;

      addMouseListener(this);
      addMouseMotionListener(this);

      // prevMouse equals mouse here, so this rotate only projects the model with the start
      // quaternion.
      rotate();
      }

   // Smallest circle enclosing the first n points; returns its x center and stores its y center in ys[0].
   public static final double computeCircleCenter(double[] xs,
                                                  double[] ys,
                                                  int n,
                                                  int i0,
                                                  int i1,
                                                  int i2)
      {
      // Non-recursive smallest enclosing circle search. i2 tracks the pinned boundary points: 2
      // means none, 1 means i0, 0 means i0 and i1. A point outside the circle is pinned and the
      // scan restarts over the points before it. When a level ends, the enclosing level resumes
      // after its pinned point. For the square (0,0),(1,0),(1,1),(0,1), the diameter of the first
      // two misses (1,1), and the circle through (1,1) and (0,0), centered at (0.5,0.5), holds the
      // rest; the method returns 0.5 and sets ys[0] to 0.5.
      int n0 = n;
      restart:
      for (; ; )
         {
         double cx = (xs[i0] + xs[i1]) * 0.5;
         double cy = (ys[i0] + ys[i1]) * 0.5;
         double dx = xs[i0] - cx;
         double dy = ys[i0] - cy;
         double dist = dx * dx + dy * dy;
         for (int i = i2; ; )
            {
            if (i < n)
               {
               dx = xs[i] - cx;
               dy = ys[i] - cy;
               if (dx * dx + dy * dy > dist)
                  {
                  // At levels 2 and 1 the outside point becomes i0, the old i0 moves to i1, and
                  // the scan limit becomes that point's index.
                  if (i2 != 0)
                     {
                     i1 = i0;
                     i0 = i;
                     n = i;
                     i2--;
                     continue restart;
                     }

                  // Circle through points i0, i1 and i.
                  double ax = xs[i0];
                  double ay = ys[i0];
                  double qy = ys[i] - ay;
                  double px = xs[i1] - ax;
                  double py = ys[i1] - ay;
                  double pp = px * px + py * py;
                  double qx = xs[i] - ax;
                  double qq = qx * qx + qy * qy;
                  // Circumcenter of i0, i1 and i, computed relative to i0; dist becomes the
                  // squared radius.
                  double scale = 0.5 / (px * qy - py * qx);
                  double offsetX = (qy * pp - py * qq) * scale;
                  cx = ax + offsetX;
                  double offsetY = (px * qq - qx * pp) * scale;
                  cy = ay + offsetY;
                  dist = offsetX * offsetX + offsetY * offsetY;
                  }
               i++;
               continue;
               }

            if (i2 == 2)
               {
               ys[0] = cy;
               return cx;
               }

            // Leaving a level resumes after its pinned point, restores the enclosing level's scan
            // limit and shifts the pinned points back.
            i = n + 1;
            n = (i2 == 0) ? i1 : n0;
            i0 = i1;
            i1 = i2++;
            }
         }
      }

   public final int addPoint(double x, double y, double z)
      {
      // Appends a point and returns its index, filling the arrays in call order.
      int i = pointCount++;
      rotatedX[i] = x;
      rotatedY[i] = y;
      rotatedZ[i] = z;
      return i;
      }

   public static final double sumOfSquares(double x, double y, double z)
      {
      final double yy;
      final double zz;
      // Adds the two smaller squares first and the largest last, limiting rounding loss; for
      // (3,1,2) the sum is 1+4+9. The non-short-circuit & is needed because yy is assigned in its
      // right operand and used in every branch.
      return ((x *= x) < (zz = z * z)) & ((yy = y * y) < zz)
             ? x + yy + zz
             : (x < yy) ? x + zz + yy : yy + zz + x;
      }

   public static final double vectorLength(double x, double y, double z)
      {
      return Math.sqrt(sumOfSquares(x, y, z));
      }

   public static final double parseCoordinate(String s, double[] constants)
      {
      // A leading - negates; a token starting with C picks an entry of constants by index, so -C2
      // yields -constants[2]; anything else is parsed as a number.
      double d = 1;
      if (s.startsWith("-"))
         {
         d -= 2;
         s = s.substring(1);
         }

      if (s.startsWith("C"))
         return d * constants[Integer.parseInt(s.substring(1))];
      return d * Double.valueOf(s);
      }

   public final void destroy()
      {
      // Unregisters the listeners added at the end of init.
      removeMouseListener(this);
      removeMouseMotionListener(this);
      }

   /*** Mouse event handlers ***/

   public final void mouseClicked(MouseEvent e)
      {
      }

   public final void mouseEntered(MouseEvent e)
      {
      }

   public final void mouseExited(MouseEvent e)
      {
      }

   public final void mousePressed(MouseEvent e)
      {
      // Only buttons 1 and 3 are handled. Inside the slider, a press on the knob grabs it
      // (dragMode -1); elsewhere on the track it moves the knob one pixel toward the press within
      // its range (dragMode 1). A press on the button toggles wireframe mode (dragMode 1);
      // anywhere else starts a rotate or zoom drag (dragMode 0).
      int knobX;
      switch (e.getButton())
         {
         case 1:
         case 3:
            if (e.getButton() == 1)
               leftButtonDown = true;
            else
               rightButtonDown = true;
            int x = e.getX();
            int y = e.getY();

            dragMode = 0;
            if ((x > sliderX) && (x <= sliderEnd)
                && (y > sliderTop) && (y <= sliderBottom))
               {
               // dragOffsetX is measured from the knob's left edge and reused by mouseDragged.
               if ((dragMode = ((dragOffsetX = x - (knobX = this.knobX)) > 0)
                               && (dragOffsetX <= knobWidth)
                               && (y > knobTop) && (y <= knobBottom)
                                  ? -1
                                  : 1) >= 0)
                  {
                  if (x <= knobX)
                     {
                     if (knobX > knobMinX)
                        --this.knobX;
                     } else if ((x > this.knobX + knobWidth) && (knobX < knobMaxX))
                     this.knobX++;
                  }
               } else
               {
               if ((x > buttonX) && (x <= buttonRight) && (y > buttonY) && (y <= buttonBottom))
                  {
                  dragMode = 1;
                  wireframeMode = !wireframeMode;
                  } else
                  {
                  // lastMouseY starts at the press, so the first zoom step is measured from here.
                  mouseX = x;
                  lastMouseY = y;
                  mouseY = y;
                  }
               }

            // Slider and button presses redraw at once; with prev equal to current, rotate only
            // reprojects with the new perspective or mode.
            if (dragMode > 0)
               {
               prevMouseX = mouseX;
               prevMouseY = mouseY;
               rotate();
               this.repaint();
               }

            e.consume();
         }
      }

   public final void mouseReleased(MouseEvent e)
      {
      // The flags are cleared per button, so a drag with the other button continues.
      switch (e.getButton())
         {
         case 1:
         case 3:
            if (e.getButton() == 1)
               leftButtonDown = false;
            else
               rightButtonDown = false;

            e.consume();
         }
      }

   /*** Mouse motion event handlers ***/

   public final void mouseDragged(MouseEvent e)
      {
      // Drags after a press on the slider track or button (dragMode 1) are ignored, though the
      // event is still consumed.
      if (leftButtonDown | rightButtonDown)
         {
         if (dragMode <= 0)
            {
            int x = e.getX();

            // Copying the position to prev first makes rotate apply only the motion since the last
            // event; a knob drag leaves mouse unchanged, so it adds no rotation.
            prevMouseX = mouseX;
            prevMouseY = mouseY;

            if (dragMode < 0)
               {
               // The knob follows the pointer minus the grab offset, clamped to its range.
               if ((x -= dragOffsetX) < knobMinX)
                  x = knobMinX;
               else if (x > knobMaxX)
                  x = knobMaxX;
               knobX = x;
               } else
               {
               int y = e.getY();
               if (leftButtonDown)
                  {
                  mouseX = x;
                  mouseY = y;
                  }
               if (rightButtonDown)
                  {
                  // Zoom changes exponentially with vertical motion: at width 512, dragging down
                  // the full width multiplies it by e, and dragging up divides by e.
                  double newZoom = zoom * Math.exp((y - lastMouseY) * zoomSensitivity);
                  // Zoom is refused once the model radius would fall below half a pixel. The
                  // trackball scale follows the screen radius R, averaged with halfWidth when R is
                  // larger, so a drag of R/0.75 pixels reaches the trackball edge: 256 pixels when
                  // R is 192.
                  if (newZoom * maxRadius >= 0.5)
                     unitsPerPixel = 0.75 / ((zoom = newZoom) * maxRadius
                                             > halfWidth
                     ? 0.5 * (zoom * maxRadius + halfWidth) : zoom * maxRadius);
                  }

               // Updated for both buttons, so each zoom step is measured from the previous event.
               lastMouseY = y;
               }

            rotate();
            repaint();
            }
         e.consume();
         }
      }

   public final void mouseMoved(MouseEvent e)
      {
      }

   /*** Main procedures ***/

   public final void rotate()
      {
      // Turn the drag from the previous to the current mouse position into a rotation.
      final double scale = unitsPerPixel;
      // Positions become trackball coordinates with y up; distance 1 is the edge of the unit disk.
      double prevX = (prevMouseX - centerX) * scale;
      double prevY = (centerY - prevMouseY) * scale;
      double curX = (mouseX - centerX) * scale;
      double curY = (centerY - mouseY) * scale;
      double prevZ;
      double prevLength;
      // A previous point on or outside the unit circle is put on the circle's edge with z 0, and
      // the current point is pulled toward the center by the same overshoot, prevLength - 1.
      if ((prevLength = Math.hypot(prevX, prevY)) >= 1.0)
         {
         double curDistance;
         if ((curDistance = Math.hypot(curX, curY)) != 0.0)
            {
            double shrink = 1.0 - (prevLength - 1.0) / curDistance;
            curX *= shrink;
            curY *= shrink;
            }
         prevZ = 0.0;
         } else
         {
         // Inside the disk, the point is lifted to (x, y, cos(r*pi/2)) and normalized, so the
         // center maps to the +z pole: r 0 gives (0,0,1), and r 0.5 gives (0.5,0,0.707) before
         // normalizing.
         double cos = Math.cos(prevLength * (Math.PI / 2));
         prevLength = vectorLength(prevX, prevY, cos);
         prevZ = cos / prevLength;
         }

      prevX /= prevLength;
      prevY /= prevLength;

      double curLength;
      // Past the disk the point keeps going over the sphere: its distance is taken modulo 4 and
      // folded, so distance 2 reaches the back pole and 4 returns to the front. For length 2,
      // wrapped is 2 and the fold factor is 0, and cos(pi) is -1, which gives (0,0,-1).
      if ((curLength = Math.hypot(curX, curY)) > 1.0)
         {
         double wrapped = curLength % 4.0;
         double factor = wrapped / curLength;
         curX *= factor;
         curY *= factor;
         if (wrapped > 1.0)
            {
            factor = ((wrapped <= 3.0) ? 2.0 - wrapped : wrapped - 4.0) / wrapped;
            curX *= factor;
            curY *= factor;
            }
         }

      // The unwrapped length serves because cos(L*pi/2) repeats every 4; in the folded range it is
      // negative, which puts the point on the back hemisphere.
      double curCos = Math.cos(curLength * (Math.PI / 2));
      double length = vectorLength(curX, curY, curCos);
      curX /= length;
      curY /= length;
      double curZ = curCos / length;

      // Rotation taking prev to cur: the axis is their cross product, w is the cosine of half the
      // angle taken from the dot product, and dividing by 2w turns the sine of the angle into the
      // sine of its half.
      double axisX = prevY * curZ - curY * prevZ;
      double axisY = prevZ * curX - curZ * prevX;
      double axisZ = prevX * curY - curX * prevY;
      double w = Math.sqrt(0.5 * (1.0 + prevX * curX + prevY * curY + prevZ * curZ));
      double half = 0.5 / w;
      double qx = axisX * half;
      double qy = axisY * half;
      double qz = axisZ * half;

      double[] rotation = this.rotation;
      double r0 = rotation[0];
      double r1 = rotation[1];
      double r2 = rotation[2];
      double r3 = rotation[3];
      // Hamilton product drag * rotation, so the new drag is applied after the existing
      // orientation, in view space.
      double q0 = rotation[0] = w * r0 - qx * r1 - qy * r2 - qz * r3;
      double q1 = rotation[1] = w * r1 + qx * r0 + qy * r3 - qz * r2;
      double q2 = rotation[2] = w * r2 - qx * r3 + qy * r0 + qz * r1;
      double q3 = rotation[3] = w * r3 + qx * r2 - qy * r1 + qz * r0;

      // Rotation matrix from the quaternion.
      double x2 = 2.0 * q1;
      double wx = q0 * x2;
      double xx = x2 * q1;
      double xy = x2 * q2;
      double xz = x2 * q3;
      double y2 = 2.0 * q2;
      double wy = q0 * y2;
      double yy = y2 * q2;
      double yz = y2 * q3;
      double z2 = 2.0 * q3;
      double wz = q0 * z2;
      double zz = z2 * q3;
      double m00 = 1.0 - (yy + zz);
      double m01 = xy - wz;
      double m02 = xz + wy;
      double m10 = xy + wz;
      double m11 = 1.0 - (xx + zz);
      double m12 = yz - wx;
      double m20 = xz - wy;
      double m21 = yz + wx;
      double m22 = 1.0 - (xx + yy);

      // Knob pixels right of knobBaseX add perspective; at the base the view is orthographic, and
      // left of it the factor is negative.
      double perspective = (knobX - knobBaseX) * depthScale;
      int point = pointCount;
      backFaceCount = 0;
      int front = 0;
      double[] projX = this.projX;
      double[] projY = this.projY;
      double[] depth = this.depth;
      double zoom = this.zoom;

      // Points with positive view z, toward the viewer, are magnified: with perspective 0.00133
      // and depth 192, the divisor 1 - 0.256 enlarges the point by about 1.34.
      while (--point >= 0)
         {
         double pointX = rotatedX[point];
         double pointY = rotatedY[point];
         double pointZ = rotatedZ[point];
         projectVertex(point, m00 * pointX + m01 * pointY + m02 * pointZ,
                       m10 * pointX + m11 * pointY + m12 * pointZ,
                       perspective * (depth[point] = (m20 * pointX + m21 * pointY + m22 * pointZ) * zoom),
                       zoom, projX, projY);
         }

      // Before the counter would overflow, it restarts from 0 and every vertex stamp is cleared,
      // so old stamps cannot match new ones.
      if (frameStamp == Integer.MAX_VALUE)
         {
         frameStamp = 0;
         System.arraycopy(zeroStamps, 0, vertexStamp, 0, vertexCount);
         }

      int stamp = ++frameStamp;
      int face = faceCount;
      while (--face >= 0)
         {
         // Face points sit at 3f, 3f+1 and 3f+2, as laid out by init.
         int p0 = face * 3;
         int p1 = p0 + 1;
         int p2 = p1 + 1;
         double x0 = projX[p0];
         double ux = projX[p1] - x0;
         double y0 = projY[p0];
         double vy = projY[p2] - y0;
         double vx = projX[p2] - x0;
         double uy = projY[p1] - y0;
         // Twice the signed screen area of the face's shading triangle; positive means
         // front-facing in y-up coordinates. Outside wireframe mode every other face, NaN
         // included, is skipped, so backFaces stays empty there.
         double area = ux * vy - vx * uy;
         if (!(area > 0.0) && !wireframeMode)
            continue;

         double z0 = depth[p0];
         double vz = depth[p2] - z0;
         double uz = depth[p1] - z0;
         // The 3D cross product's z component equals area, so |area| over its length is the cosine
         // between the face normal and the view axis, scaled to 0..191. The byte cast wraps values
         // above 127; readers undo that with & 255.
         faceShade[face] = (byte)(Math.abs(area) * 191.99
                                       / vectorLength(uy * vz - vy * uz, uz * vx - vz * ux, area));
         if (area > 0.0)
            {
            // Front-face vertices get this frame's stamp, so the loop below projects only them.
            frontFaces[front++] = face;
            int[] vertices = faceVertices[face];
            for (int k = vertices.length; --k >= 0; )
               vertexStamp[vertices[k]] = stamp;
            continue;
            }
         backFaces[backFaceCount++] = face;
         }

      double vertexPerspective = perspective * zoom;
      // Vertex z is unzoomed, so zoom is folded into vertexPerspective; in wireframe mode every
      // vertex is projected.
      for (int v = vertexCount; --v >= 0; )
         {
         if (!wireframeMode
             && vertexStamp[v] != stamp)
            continue;

         double pointX = vertexX[v];
         double pointY = vertexY[v];
         double pointZ = vertexZ[v];
         projectVertex(v, m00 * pointX + m01 * pointY + m02 * pointZ,
                       m10 * pointX + m11 * pointY + m12 * pointZ,
                       vertexPerspective * (m20 * pointX + m21 * pointY + m22 * pointZ),
                       zoom, screenX, screenY);

         // halfWidth and screenCenterY include 0.5, so floor rounds to nearest; y is flipped to
         // screen coordinates.
         screenCoords[0][v] = (int)Math.floor(halfWidth + screenX[v]);
         screenCoords[1][v] = (int)Math.floor(screenCenterY - screenY[v]);
         }
      frontFaceCount = front;
      }

   public static final void projectVertex(int vertexIndex,
                                          double worldX,
                                          double worldY,
                                          double depth,
                                          double zoom,
                                          double[] projXs,
                                          double[] projYs)
      {
      // The screen offset is world * zoom / (1 - depth) for depth below 1; at 1 or beyond, the
      // divisor is infinite.
      final double divisor = (depth < 1.0) ? zoom / (1.0 - depth) : Double.POSITIVE_INFINITY;

      // A zero coordinate stays 0 instead of 0 * infinity, which is NaN.
      projYs[vertexIndex] = (worldY == 0.0) ? 0.0 : worldY * divisor;

      projXs[vertexIndex] = (worldX == 0.0) ? 0.0 : worldX * divisor;

      // Keep points at or past the viewer finite, preserving their direction.
      if (Double.isInfinite(projXs[vertexIndex])
          | Double.isInfinite(projYs[vertexIndex]))
         if (Math.abs(worldX) >= Math.abs(worldY))
            {
            // The other axis is scaled by the coordinate ratio: world (2, -1) gives a y of minus
            // half the x.
            projYs[vertexIndex] = (projXs[vertexIndex] = (worldX > 0.0)
                                                         ? 4.2535295865117303E37
                                                         : -4.2535295865117303E37) * (worldY / worldX);

            } else
            {
            projXs[vertexIndex] = (projYs[vertexIndex] = (worldY > 0.0)
                                                         ? 4.2535295865117303E37
                                                         : -4.2535295865117303E37) * (worldX / worldY);
            }

      }

   /*** Rendering ***/

   public final void paint(Graphics g)
      {
      // Redraws everything into the off-screen buffer, then copies it to the screen with one
      // drawImage. Faces use the indices, shades and rounded coordinates from the last rotate; no
      // model state changes here.
      Graphics bufferGraphics;
      Color lineColor;
      int vertexIndex;
      int i;
      int[] xs, ys;
      int[] cx, cy;
      String s;
      Color[][] colors;
      int faceCount;
      int face;
      int[] faces;
      (bufferGraphics = this.bufferGraphics).setColor(backgroundColor);
      bufferGraphics.fillRect(0, 0, width, height);

      xs = polygonBuffers[0];
      ys = polygonBuffers[1];
      cx = screenCoords[0];
      cy = screenCoords[1];

      // Wireframe mode fills both passes with the translucent rows; solid mode uses the opaque
      // ones.
      colors = wireframeMode ? backColors : frontColors;

      // Wireframe draws back faces first (index 1), then front faces (index 0), so front outlines
      // land on top; solid mode runs only the front pass.
      vertexIndex = wireframeMode ? 2 : 1;
      while (--vertexIndex >= 0)
         {
         faceCount = (vertexIndex != 0) ? backFaceCount : frontFaceCount;

         // Outlines are wireBackColor for back faces and wireColor for front faces in wireframe
         // mode, and edgeColor otherwise.
         for (faces = (vertexIndex != 0) ? backFaces : frontFaces,
              lineColor = wireframeMode ? (vertexIndex != 0) ? wireBackColor : wireColor : edgeColor,
              face = 0;
              face < faceCount;
              face++)
            {
            int[] vertices = faceVertices[faces[face]];
            int vertexCount = vertices.length;

            while (--vertexCount >= 0)
               {
               // The shared buffers are filled only up to this face's vertex count, which the draw
               // calls pass as the point count.
               xs[vertexCount] = cx[vertices[vertexCount]];
               ys[vertexCount] = cy[vertices[vertexCount]];
               }

            // The mask turns the signed byte back into its 0..191 index.
            bufferGraphics.setColor(colors[faces[face]][faceShade[faces[face]] & 255]);
            bufferGraphics.fillPolygon(xs, ys, vertices.length);
            bufferGraphics.setColor(lineColor);
            bufferGraphics.drawPolygon(xs, ys, vertices.length);
            }
         }

      bufferGraphics.setColor(Color.lightGray);
      // A light track, a two-pixel line in the background color at the zero-perspective marker,
      // then the dark knob.
      bufferGraphics.fillRoundRect(sliderX, i = sliderTop, sliderWidth, sliderHeight, cornerRadius, cornerRadius);

      bufferGraphics.setColor(backgroundColor);
      bufferGraphics.drawLine(markerLeftX, i, markerLeftX, sliderBottom);
      bufferGraphics.drawLine(markerRightX, i, markerRightX, sliderBottom);

      bufferGraphics.setColor(Color.darkGray);
      bufferGraphics.fillRoundRect(knobX, knobTop, knobWidth, knobHeight, cornerRadius, cornerRadius);

      // The button is filled only in solid mode and is always outlined, so an empty square means
      // wireframe.
      if (!wireframeMode)
         {
         bufferGraphics.setColor(shadedColors[4][64]);
         bufferGraphics.fillRect(buttonX, buttonY, buttonSize, buttonSize);
         }

      bufferGraphics.setColor(Color.black);
      bufferGraphics.drawRect(buttonX, buttonY, buttonSize, buttonSize);

      i = nonPlanarCount;
      if (i > 0)
         {
         // Font size is a twentieth of the width; the text sits at 63/64 of the height.
         bufferGraphics.setFont(new Font("Courier New", 0, width / 20));
         s = (i == 1) ? "WARNING: " + i + " face is non-planar"
                      : "WARNING: " + i + " faces are non-planar";

         bufferGraphics.drawString(s, 0, (height * 63) >> 6);
         }

      // The version label appears only while the knob is at its leftmost position.
      if (knobX == knobMinX)
         {
         bufferGraphics.setFont(new Font("Courier New", 0, 10));
         bufferGraphics.drawString("v3.0", width >> 6, (height * 63) >> 6);
         }

      g.drawImage(buffer, 0, 0, this);
      }
   }
