import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class Viewer extends Applet implements MouseListener, MouseMotionListener {
  double boxRadius, faceSphereRadius, edgeRadius, totalArea;
  double[] center, edgeCenter, boxCenter, faceSphereFaces, dihedralAngles, edgeLengths, faceAngles;
  double[][] inertiaMatrix;

  int[] innerPolygons[][];
  int[][] polygons, altPolygons, faceSideAngles, faceSideEdges, faceTypeMap, faceGroups, unitCoords,
      arrowPolygons, auxCoords;
  byte[] shadeIndices;
  int[] foldHistogram, drawOrder, backBuffer, bondRank, dihedralIndices, angleIndices, faceTypeIndices,
      faceOccurrences;
  int gridWidth, height, vertexCount, edgeCount, connectedComponents, eulerCharacteristic, nonPlanarFaceCount,
      minorityCount, interiorChamberCount, faceCount, firstFaceIndex, maxScroll, minScroll, textX, offsetY,
      textY, baseFontSize, lineSpacing, sliderX, marginY, sliderBottom, halfWidthPx, gridStep, dragAnchor,
      dragAnchorNext, focusDepth, buttonTop, handleInset, handleSize, cornerRadius, borderOffset, modeButtonY,
      contentTop, buttonSize, modeButtonX, faceButtonY, bottomLine, gridTop, bottomEdge, leftCellX,
      panelRight, panelWidth, centerColumnX, legendY, tableCellHeight, labelOffsetX, labelOffsetY,
      charSpacing, textAscent, drawCount, backCount, selectedDrawIndex, edgeTotal, dihedralTotal, angleTotal,
      faceTypeCount, axisCount, mirrorPlaneCount, mirrorRotationCount, operationCount, currentIndex;

  boolean hasPath, faceView, panning, layoutDone, hasInversion, sameShape, boxConverged, faceSphereValid,
      edgeConverged, canonical, hasDuplicateEdges, flipSign, autoLayout;

  String pointGroupSymbol, pointGroupName, faceTypeNames[];

  Color faceColors[][], faceColors2[][], hiddenFaceColors[][];
  static final Color gridColors[][];
  Color backgroundColor, edgeColor, edgeColor2, hiddenEdgeColor, firstArrowColor, nextButton,
      firstArrowOutline, axisColor, fourthArrowColor, modeButton;

  Image offscreenImage;
  Graphics offscreenGraphics;
  Graphics2D graphics2D;
  static final Font fontSizes[];
  Font labelFont, faceFont;

  @Override
  public final void paint(Graphics graphics) {
    int j, k;
    Graphics offscreenGraphics1 = offscreenGraphics;
    offscreenGraphics1.setColor(backgroundColor);
    offscreenGraphics1.fillRect(0, 0, gridWidth, height);
    Font font;
    if (panning) {
      // Builds the mesh the first time the report is shown, so the counts and measures printed
      // below are filled in.
      if (!layoutDone)
        buildMesh();
      // Line height is baseFontSize / 32, and fontSizes is indexed from 5, so baseFontSize must be
      // at least 160. Example: baseFontSize 512 gives lineSpacing 16 and fontSizes[11].
      textY = offsetY + (lineSpacing = baseFontSize >> 5);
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
      // Moves back up over the 11 labels above, so the values print beside them in a column 28 'm'
      // widths to the right. Adding a label means changing both counts.
      textY -= 11 * lineSpacing;
      textX += 28 * charWidth;
      drawLine(autoLayout ? "(not a closed 2-manifold)" : String.valueOf(eulerCharacteristic));
      drawLine(String.valueOf(operationCount));
      drawLine(String.valueOf(mirrorRotationCount));
      String str = String.valueOf(axisCount);
      if (axisCount > 0) {
        str += " (";
        // foldHistogram holds up to three pairs: the bracketed number at even j and the count
        // before it at j+1. The list stops at the first zero bracketed value. Example:
        // {2,3,3,4,0,…} gives "7 (3[2] + 4[3])" when axisCount is 7.
        for (j = -2; (j += 2) < 6 && (k = foldHistogram[j]) > 0;)
          str += (j > 0 ? " + " : "") + foldHistogram[j + 1] + "[" + k + "]";
        str += ")";
      }
      drawLine(str);
      drawLine(String.valueOf(mirrorPlaneCount));
      drawLine(hasInversion ? "yes" : "no");
      drawLine(pointGroupName + " (" + pointGroupSymbol + ")");
      // flipSign alone gives "no". Otherwise the answer is "yes", and with hasDuplicateEdges it
      // adds the minorityCount reversed faces.
      drawLine(!flipSign ? (hasDuplicateEdges ? "yes but " + (minorityCount + (minorityCount == 1 ? " face is reversed" : " faces are reversed")) : "yes") : "no");
      drawLine(String.valueOf(connectedComponents));
      drawLine(sameShape ? "yes" : "no");
      drawLine(canonical ? "yes (sphere radius " + edgeRadius + ")" : "no");
      textX -= 28 * charWidth;
      textY += lineSpacing;
      drawLine("Sphere Touching All Vertices:");
      // Indents the sphere details by four 'm' widths; each indent is undone after its block.
      textX += charWidth << 2;
      if (boxConverged) {
        printCenter(boxCenter, center);
        drawLine("Radius: " + boxRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      drawLine("Sphere Tangent to (and below) All Face Planes:");
      textX += charWidth << 2;
      if (faceSphereValid) {
        printCenter(faceSphereFaces, center);
        drawLine("Radius: " + faceSphereRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      drawLine("Sphere Tangent to All Edges:");
      textX += charWidth << 2;
      if (edgeConverged) {
        printCenter(edgeCenter, center);
        drawLine("Radius: " + edgeRadius);
      } else
        drawLine("None");
      textX -= charWidth << 2;
      textY += lineSpacing;
      drawLine("Volume = " + totalArea
          + (interiorChamberCount != 1 ? " (" + interiorChamberCount + " interior chambers)"
              : " (" + interiorChamberCount + " interior chamber)"));
      textY += lineSpacing;
      drawLine("Edge Dihedral Angles:");
      // Width of the widest "(n)" prefix, so every value in this list starts in the same column.
      // textX is shifted and restored around each row.
      j = maxDigitWidth(dihedralIndices, dihedralTotal, charWidth);
      for (int i = -1; ++i < dihedralTotal;) {
        drawText("(" + dihedralIndices[i] + ")");
        textX += j;
        drawLine("D" + (i + 1) + " = " + dihedralAngles[i] + " degrees");
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Edge Lengths:");
      j = maxDigitWidth(bondRank, edgeTotal, charWidth);
      for (int i = -1; ++i < edgeTotal;) {
        drawText("(" + bondRank[i] + ")");
        textX += j;
        drawLine("E" + (i + 1) + " = " + edgeLengths[i]);
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Face Vertex Angles:");
      j = maxDigitWidth(angleIndices, angleTotal, charWidth);
      for (int i = -1; ++i < angleTotal;) {
        drawText("(" + angleIndices[i] + ")");
        textX += j;
        drawLine("A" + (i + 1) + " = " + faceAngles[i] + " degrees");
        textX -= j;
      }
      textY += lineSpacing;
      drawLine("Face Types:");
      int typeWidth = maxDigitWidth(faceTypeIndices, faceTypeCount, charWidth);
      for (int i = 0; i < faceTypeCount; i++) {
         int[] sides = faceSideEdges[i], angles = faceSideAngles[i];
         drawText("(" + faceTypeIndices[i] + ")");
         textX += typeWidth;
         drawLine("F" + (i + 1) + " = " + faceTypeNames[i]);
         // Side and angle references are 0-based and are printed +1 to match the E1… and A1…
         // labels listed above.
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
      // Minus the amount the report overflows the view. Example: height 600, offsetY 0 and final
      // textY 900 give -300. This is capped at maxScroll when the text fits.
      if ((minScroll = height + offsetY - textY) > maxScroll)
        minScroll = maxScroll;
      offscreenGraphics1.fillRect(modeButtonX, modeButtonY, buttonSize, buttonSize);
      offscreenGraphics1.setFont(labelFont);
    } else {
      int xCoords[] = unitCoords[0], yCoords[] = unitCoords[1];
      int xCoord2[] = auxCoords[0], yCoord2[] = auxCoords[1];
      if (faceView) {
        for (int i = 0; i < drawCount; i++) {
          if (!hasPath || i == selectedDrawIndex) {
            // Draws the selected face type and occurrence. With a path it is drawn once, at
            // selectedDrawIndex, so earlier entries in drawOrder end up beneath it and later ones
            // over it.
            int[] group = faceGroups[faceTypeMap[currentIndex][faceOccurrences[currentIndex]]];
            for (k = group.length; --k >= 0;) {
              int face = group[k];
              int[] polygon = polygons[firstFaceIndex + face];
              gatherPolygon(polygon, xCoords, yCoords, xCoord2, yCoord2);
              // shadeIndices are bytes; masking with 0xff gives 0..255 instead of a negative
              // index.
              offscreenGraphics1.setColor(faceColors2[face][shadeIndices[face] & 0xff]);
              offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
              if (!hasPath) {
                offscreenGraphics1.setColor(edgeColor);
                offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
              }
            }
          }
          if (hasPath) {
            // the low 28 bits hold the polygon index, the high bits flag hidden entries
            int entry = drawOrder[i];
            int index = entry & 0xfffffff;
            // Entries at or above 1 << 30 are drawn in the hidden-edge color.
            offscreenGraphics1.setColor(entry >= 1073741824 ? hiddenEdgeColor : edgeColor2);
            // Indices from firstFaceIndex up are closed polygons. Lower ones are sets of open
            // polylines in innerPolygons.
            if (index >= firstFaceIndex) {
              int[] polygon = polygons[index];
              gatherPolygon(polygon, xCoords, yCoords, xCoord2, yCoord2);
              offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
            } else {
              int[][] lines = innerPolygons[index];
              for (k = lines.length; --k >= 0;) {
                int[] line = lines[k];
                gatherPolygon(line, xCoords, yCoords, xCoord2, yCoord2);
                offscreenGraphics1.drawPolyline(xCoords, yCoords, line.length);
              }
            }
          }
        }
      } else if (hasPath) {
        // back faces first, then front faces
        for (int pass = 2; --pass >= 0;) {
          // Pass 1 uses backBuffer with the hidden-edge color. Pass 0 uses drawOrder and paints
          // over it.
          int count = pass != 0 ? backCount : drawCount;
          int[] order = pass != 0 ? backBuffer : drawOrder;
          Color color = pass != 0 ? hiddenEdgeColor : edgeColor2;
          for (int i = 0; i < count; i++) {
            int face = order[i];
            int[] polygon = altPolygons[face];
            gatherPolygon(polygon, xCoords, yCoords, xCoord2, yCoord2);
            offscreenGraphics1.setColor(hiddenFaceColors[face][shadeIndices[face] & 0xff]);
            offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
            offscreenGraphics1.setColor(color);
            offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          }
        }
      } else {
        for (int i = 0; i < drawCount; i++) {
          int face = drawOrder[i];
          int[] polygon = polygons[face];
          gatherPolygon(polygon, xCoords, yCoords, xCoord2, yCoord2);
          offscreenGraphics1.setColor(faceColors[face][shadeIndices[face] & 0xff]);
          offscreenGraphics1.fillPolygon(xCoords, yCoords, polygon.length);
          // Outlines in the fill color so the boundary pixels, which fillPolygon can leave out,
          // take the face color and neighbouring faces show no seam.
          offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          offscreenGraphics1.setColor(edgeColor);
          // With no inner lines the whole outline is the edge. Otherwise only the listed polylines
          // are stroked, leaving the other sides unmarked.
          if (innerPolygons[face] == null) {
            offscreenGraphics1.drawPolygon(xCoords, yCoords, polygon.length);
          } else {
            int[][] lines = innerPolygons[face];
            for (k = lines.length; --k >= 0;) {
              int[] line = lines[k];
              gatherPolygon(line, xCoords, yCoords, xCoord2, yCoord2);
              offscreenGraphics1.drawPolyline(xCoords, yCoords, line.length);
            }
          }
        }
      }
      offscreenGraphics1.setColor(Color.lightGray);
      offscreenGraphics1.fillRoundRect(sliderX, marginY, halfWidthPx, gridStep, cornerRadius,
          cornerRadius);
      offscreenGraphics1.setColor(backgroundColor);
      offscreenGraphics1.drawLine(dragAnchor, marginY, dragAnchor, sliderBottom);
      offscreenGraphics1.drawLine(dragAnchorNext, marginY, dragAnchorNext, sliderBottom);
      offscreenGraphics1.setColor(Color.darkGray);
      offscreenGraphics1.fillRoundRect(focusDepth, buttonTop, handleInset, handleSize, cornerRadius,
          cornerRadius);
      // The mode button is shown filled only when no path is active.
      if (!hasPath) {
        offscreenGraphics1.setColor(gridColors[4][64]);
        offscreenGraphics1.fillRect(borderOffset, modeButtonY, buttonSize, buttonSize);
      }
      offscreenGraphics1.setColor(Color.black);
      offscreenGraphics1.drawRect(borderOffset, modeButtonY, buttonSize, buttonSize);
      int total;
      if ((total = nonPlanarFaceCount) > 0) {
        // Warning font scales with the width: gridWidth 800 gives size 40.
        offscreenGraphics1.setFont(new Font("Courier New", 0, gridWidth / 20));
        offscreenGraphics1.drawString(
            "WARNING: " + total
                + (total == 1 ? " face is non-planar"
                    : " faces are non-planar"),
            0, height * 63 >> 6);
      }
      offscreenGraphics1.drawRect(modeButtonX, modeButtonY, buttonSize, buttonSize);
      if (faceView) {
        offscreenGraphics1.fillRect(borderOffset, faceButtonY, buttonSize, buttonSize);
        offscreenGraphics1.setFont(faceFont);
        offscreenGraphics1.drawString(faceTypeNames[currentIndex],
            gridWidth - charSpacing * faceTypeNames[currentIndex].length() >> 1,
            bottomEdge - textAscent);
        offscreenGraphics1.drawString(String.valueOf(currentIndex + 1),
            centerColumnX - (charSpacing * (int) Math.log10(currentIndex + 1) >> 1),
            bottomEdge - textAscent);
        offscreenGraphics1.drawString(String.valueOf(faceOccurrences[currentIndex] + 1),
            legendY - (charSpacing * (int) Math
                .log10(faceOccurrences[currentIndex] + 1) >> 1),
            bottomEdge - textAscent);
        offscreenGraphics1.drawString("face type", centerColumnX - (charSpacing * 9 >> 1),
            gridTop - textAscent);
        offscreenGraphics1.drawString("occurrence", legendY - (charSpacing * 9 >> 1),
            gridTop - textAscent);
        offscreenGraphics1.setColor(firstArrowOutline);
        offscreenGraphics1.drawRect(leftCellX, gridTop, panelWidth, tableCellHeight);
        offscreenGraphics1.setColor(firstArrowColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[0], arrowPolygons[1], 3);
        offscreenGraphics1.setColor(nextButton);
        offscreenGraphics1.fillPolygon(arrowPolygons[2], arrowPolygons[3], 3);
        offscreenGraphics1.setColor(modeButton);
        offscreenGraphics1.drawRect(panelRight, gridTop, panelWidth, tableCellHeight);
        offscreenGraphics1.setColor(axisColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[4], arrowPolygons[5], 3);
        offscreenGraphics1.setColor(fourthArrowColor);
        offscreenGraphics1.fillPolygon(arrowPolygons[6], arrowPolygons[7], 3);
        offscreenGraphics1.setColor(Color.lightGray);
      } else {
        offscreenGraphics1.drawRect(borderOffset, faceButtonY, buttonSize, buttonSize);
      }
      offscreenGraphics1.setFont(labelFont);
      offscreenGraphics1.drawString("F", borderOffset + labelOffsetX,
          bottomLine - labelOffsetY);
    }

    // The "M" label is light on the report's filled button and black on the outlined one.
    offscreenGraphics1.setColor(panning ? Color.lightGray : Color.black);
    offscreenGraphics1.drawString("M", modeButtonX + labelOffsetX, contentTop - labelOffsetY);
    // The only drawing to the screen Graphics happens here, so partial frames are never shown.
    graphics.drawImage(offscreenImage, 0, 0, this);
  }
}
