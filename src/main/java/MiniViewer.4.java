import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class MiniViewer extends Applet implements MouseListener, MouseMotionListener {
    int viewWidth;
    int height;
    int centerX;
    int centerY;
    double maxRadius;
    double scaleFactor;
    double invScale;
    double depthScale;
    double centerOffsetX;
    double centerOffsetY;
    double dragSpeedExponent;
    double[] quaternion;
    double[] projectedX, projectedY;
    double[] pointX, pointY, pointZ;
    double[] faceScratchA, faceScratchB, faceScratchC;
    double[] modelX, modelY, modelZ;
    int vertexCount, pointCount, baseVertexCount, hitCount;
    int[][][] extraEdges;
    int[][] faceVertexCopy, faceData, vertexFaceList, bspTree, planeVertices, faceIndices, scratchPairs, projectedCoords;
    int faceCount, drawnFaceCount, backFaceCount;
    int[] vertexRemap, representativeFaces, drawOrder, backOrder, scratchOrder2, vertexScratch;
    boolean[] hiddenFlags;
    byte[] faceFlags, faceShade, byteScratch;
    Color[][] faceColors, edgeColours;
    static final Color[][] basePalette;
    int frameCounter;
    Image offscreenImage;
    Graphics offscreenGraphics;
    int lastMouseY, dragStartX, dragStartY, pivotX, pivotY, dragMode, panelX, panelRight, margin, headerBottom,
            halfWidth, cellSize, leftDividerX, midSplitNext;
    int count, gridStartY, gridEndY, innerBand, innerSpan, cornerRadius;
    int leftBound, rightBound, sliderOrigin, sliderGrabOffset, buttonX, buttonRight, baseY, buttonBottom, buttonSize;
    boolean showPoints;
    boolean leftButtonDown, rightButtonDown;
    Color background, edgeColor, backPointColor, faceColor;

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
        if (x > panelX && x <= panelRight && y > margin && y <= headerBottom) {
            d = count;
            sliderGrabOffset = x - d;
            // A press on the thumb (-1) starts a slider drag that keeps sliderGrabOffset. A press
            // elsewhere on the track (1) steps count one pixel toward the press, within
            // leftBound..rightBound.
            dragMode = sliderGrabOffset > 0 && sliderGrabOffset <= innerBand && y > gridStartY && y <= gridEndY ? -1 : 1;
            if (dragMode >= 0) {
                if (x <= d ? d > leftBound : (x > d + innerBand && d < rightBound)) count += x <= d ? -1 : 1;
            }
        }
        else if (x > buttonX && x <= buttonRight && y > baseY && y <= buttonBottom) {
            dragMode = 1;
            showPoints = !showPoints;
        }
        else {
            // This sets the baseline for zoom and the start of a rotation drag.
            lastMouseY = y;
            dragStartX = x;
            dragStartY = y;
        }
        // This runs only for track and button presses. The pivot equals the start point, so
        // rotate() just reprojects with the new count or showPoints.
        if (dragMode > 0) {
            pivotX = dragStartX;
            pivotY = dragStartY;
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
            // The previous pointer position becomes the pivot before the start point is
            // overwritten.
            pivotX = dragStartX;
            pivotY = dragStartY;
            if (dragMode < 0) {
                x -= sliderGrabOffset;
                count = x < leftBound ? leftBound : (x > rightBound ? rightBound : x);
            }
            else {
                y = event.getY();
                if (leftButtonDown) {
                    dragStartX = x;
                    dragStartY = y;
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
            // With the pivot equal to the drag start (right drag only, or a slider drag), the
            // added rotation is the identity. rotate() is still needed to reproject after a zoom
            // or depth change.
            rotate();
            repaint();
        }
        event.consume();
    }

    public final void mouseMoved(MouseEvent event) {
    }

    public final void rotate() {
        double x = (pivotX - centerX) * invScale;
        double y = (centerY - pivotY) * invScale;
        double x1 = (dragStartX - centerX) * invScale;
        double y1 = (centerY - dragStartY) * invScale;
        double pivotR;
        double pivotZ;
        // map the previous pointer position onto the unit sphere
        if ((pivotR = Math.hypot(x, y)) >= 1.0) {
            double startLen;
            if ((startLen = Math.hypot(x1, y1)) != 0.0) {
                double s;
                // When the previous point lies outside the rim, it is put on the rim with z 0, and
                // the current point is pulled in by the same excess pivotR - 1. For example,
                // pivotR 1.5 and startLen 2 give s = 0.75, a new length of 1.5.
                x1 *= s = 1.0 - (pivotR - 1.0) / startLen;
                y1 *= s;
            }
            pivotZ = 0.0;
        }
        else {
            double cos;
            // Inside the rim, normalised radius r gets height cos(r·π/2): 1 at the centre and 0 at
            // the rim. The three components are then divided by length(x, y, cos).
            pivotR = length(x, y, cos = Math.cos(pivotR * 1.5707963267948966));
            pivotZ = cos / pivotR;
        }
        x /= pivotR;
        y /= pivotR;

        // map the current pointer position onto the unit sphere, wrapping beyond its rim
        double startR;
        if ((startR = Math.hypot(x1, y1)) > 1.0) {
            double r;
            double s;
            // Beyond the rim the radius wraps with period 4. From 1 to 3 it folds back through the
            // centre as 2 - r, and from 3 to 4 it returns as r - 4. The z below still comes from
            // the unwrapped radius and goes negative, so dragging past the rim keeps turning onto
            // the back hemisphere. For startR = 2.5 the point lands at signed radius -0.5, with
            // cos(1.25·π/2) < 0.
            x1 *= s = (r = startR % 4.0) / startR;
            y1 *= s;
            if (r > 1.0) {
                x1 *= s = (r <= 3.0 ? 2.0 - r : r - 4.0) / r;
                y1 *= s;
            }
        }
        double cos;
        double startLen = length(x1, y1, cos = Math.cos(startR * 1.5707963267948966));
        x1 /= startLen;
        y1 /= startLen;
        double startZ = cos / startLen;

        // half-angle rotation between the two sphere points
        double axisX = y * startZ - y1 * pivotZ;
        double axisY = pivotZ * x1 - startZ * x;
        double axisZ = x * y1 - x1 * y;
        // qw is cos(θ/2), taken from the dot product of the two sphere points. The cross product
        // has length sin θ = 2·sin(θ/2)·cos(θ/2), so scaling it by 0.5/qw leaves sin(θ/2) times
        // the unit axis.
        double qw = Math.sqrt(0.5 * (1.0 + x * x1 + y * y1 + pivotZ * startZ));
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

        // Perspective strength follows the slider thumb's pixel offset from sliderOrigin. At the
        // origin depth is 0, so projectPoint sees z = 0 and projection is a plain scale by s.
        double depth = (count - sliderOrigin) * depthScale;
        int point = pointCount;
        backFaceCount = 0;
        int frontCount = 0;
        double[] faceScratchA = this.faceScratchA;
        double[] faceScratchB = this.faceScratchB;
        double[] faceScratchC = this.faceScratchC;
        double scale = scaleFactor;
        while (--point >= 0) {
            double px, py, pz;
            // faceScratchC keeps the rotated, scaled z before the depth factor, so the shading
            // below does not change with the slider.
            projectPoint(point, m00 * (px = modelX[point]) + m01 * (py = modelY[point]) + m02 * (pz = modelZ[point]),
                    m10 * px + m11 * py + m12 * pz, depth * (faceScratchC[point] = (m20 * px + m21 * py + m22 * pz) * scale),
                    scale, faceScratchA, faceScratchB);
        }
        // The mark restarts before ++ would overflow. vertexRemap is refilled from vertexScratch
        // at the same time, so marks left from earlier frames cannot equal the restarted count.
        if (frameCounter == Integer.MAX_VALUE) {
            frameCounter = 0;
            System.arraycopy(vertexScratch, 0, vertexRemap, 0, vertexCount);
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
            double x0p = faceScratchA[i0];
            double y0p = faceScratchB[i0];
            double dx1 = faceScratchA[i1] - x0p;
            double dy2 = faceScratchB[i2] - y0p;
            double dx2 = faceScratchA[i2] - x0p;
            double dy1 = faceScratchB[i1] - y0p;
            double normalZ = dx1 * dy2 - dx2 * dy1;
            if (showPoints) {
                int[] faces = faceIndices[face];
                int n = faces.length;
                double z0p = faceScratchC[i0];
                double dz2 = faceScratchC[i2] - z0p;
                double dz1 = faceScratchC[i1] - z0p;
                // Shade is |cos| of the angle between the plane normal and the view axis, times
                // 191.99, so it stays in 0..191 even when the ratio is exactly 1. Values above 127
                // wrap negative in the byte, and paint reads them back with & 255.
                int shade = (int) (Math.abs(normalZ) * 191.99
                        / length(dy1 * dz2 - dy2 * dz1, dz1 * dx2 - dz2 * dx1, normalZ));
                while (--n >= 0) {
                    int f;
                    byteScratch[f = faces[n]] = (byte) shade;
                    if (normalZ > 0.0) {
                        drawOrder[frontCount++] = f;
                        continue;
                    }
                    backOrder[backFaceCount++] = f;
                }
                continue;
            }
            int[] faces = planeVertices[face];
            int n = faces.length;
            int shade = -1;
            while (--n >= 0) {
                int f;
                double facing;
                // A face shows only when its sign in faceShade agrees with the plane's screen
                // orientation. The shade is computed once per plane, on the first visible face
                // (shade < 0 means not yet done). The face's vertices are then marked for
                // projection in this frame.
                if (!(hiddenFlags[f = faces[n]] = (facing = normalZ * faceShade[f]) <= 0.0)) {
                    if (shade < 0) {
                        double z0p = faceScratchC[i0];
                        double dz2 = faceScratchC[i2] - z0p;
                        double dz1 = faceScratchC[i1] - z0p;
                        shade = (int) (facing * 191.99
                                / length(dy1 * dz2 - dy2 * dz1, dz1 * dx2 - dz2 * dx1, normalZ));
                    }
                    byteScratch[f] = (byte) shade;
                    int[] vertices = vertexFaceList[f];
                    int k = vertices.length;
                    while (--k >= 0) {
                        vertexRemap[vertices[k]] = mark;
                    }
                }
            }
            // The flag is 1 for front-facing planes and 2 otherwise. The BSP walk uses it as the
            // index of the child it visits first.
            faceFlags[face] = (byte) (normalZ <= 0.0 ? 2 : 1);
        }

        // project the vertices of visible faces (all of them when showing points)
        int vertex = showPoints ? baseVertexCount : vertexCount;
        double[] projectedX = this.projectedX;
        double[] projectedY = this.projectedY;
        double vertexDepth = depth * scale;
        while (--vertex >= 0) {
            if (!showPoints && vertexRemap[vertex] != mark) {
                continue;
            }
            double px, py, pz;
            projectPoint(vertex, m00 * (px = pointX[vertex]) + m01 * (py = pointY[vertex]) + m02 * (pz = pointZ[vertex]),
                    m10 * px + m11 * py + m12 * pz, vertexDepth * (m20 * px + m21 * py + m22 * pz), scale,
                    projectedX, projectedY);
            projectedCoords[0][vertex] = (int) Math.floor(centerOffsetX + projectedX[vertex]);
            projectedCoords[1][vertex] = (int) Math.floor(centerOffsetY - projectedY[vertex]);
        }
        if (showPoints) {
            drawnFaceCount = frontCount;
            return;
        }

        // walk the BSP tree back to front, collecting visible faces
        int stackSize = 0;
        int side = 0;
        int node = 0;
        int[][] bspTree = this.bspTree;
        int[] stack = scratchOrder2;
        while (true) {
            int[] entry = bspTree[node];
            // The first child visited is entry[flag] of the node's plane, and side << 24 | node is
            // pushed for it, so node indices must fit in 24 bits. A negative child means none.
            // After a pop, side is non-zero, so the node's own faces are emitted and then child 3
            // - side is visited.
            if (side == 0 && entry[side = faceFlags[representativeFaces[entry[0]]]] >= 0) {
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

        if (showPoints) {
            // The loop runs l = 1 first, so back faces are painted before front faces and the
            // front ones cover them.
            for (l = 2; --l >= 0; ) {
                int numFaces = l != 0 ? backFaceCount : drawnFaceCount;
                final int[] fL = l != 0 ? backOrder : drawOrder;
                final Color c = l != 0 ? faceColor : backPointColor;
                for (face1 = 0; face1 < numFaces; face1++) {
                    int[] vL = faceVertexCopy[face2 = fL[face1]];
                    gatherVertices(vL, xC, yC, xFP, yFP);
                    g.setColor(edgeColours[face2][byteScratch[face2] & 255]);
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
                g.setColor(faceColors[face2][byteScratch[face2] & 255]);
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
        g.fillRoundRect(panelX, margin, halfWidth, cellSize, cornerRadius, cornerRadius);
        g.setColor(background);
        g.drawLine(leftDividerX, margin, leftDividerX, headerBottom);
        g.drawLine(midSplitNext, margin, midSplitNext, headerBottom);
        g.setColor(Color.darkGray);
        g.fillRoundRect(count, gridStartY, innerBand, innerSpan, cornerRadius, cornerRadius);
        if (!showPoints) {
            g.setColor(basePalette[4][64]);
            g.fillRect(buttonX, baseY, buttonSize, buttonSize);
        }
        g.setColor(Color.black);
        g.drawRect(buttonX, baseY, buttonSize, buttonSize);

        int n;
        if ((n = hitCount) > 0) {
            g.setFont(new Font("Courier New", Font.PLAIN, viewWidth / 20));
            g.drawString("WARNING: " + n + (n == 1 ? " face is non-planar" : " faces are non-planar"),
                    0, 63 * height >> 6);
        }
        if (count == leftBound) {
            g.setFont(new Font("Courier New", Font.PLAIN, 10));
            g.drawString("v3.0", viewWidth >> 6, 63 * height >> 6);
        }

        // All drawing goes to the offscreen image first, and a single copy to the screen avoids
        // flicker.
        gIn.drawImage(offscreenImage, 0, 0, this);
    }
}
