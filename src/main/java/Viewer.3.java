import java.applet.Applet;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class Viewer extends Applet implements MouseListener, MouseMotionListener {
  int vertexCount;
  int edgeCount;
  int maxFaceSize;

  int faceCount;
  int axisCount;
  int mirrorPlaneCount;
  int rotationOrder;
  int mirrorRotationCount;
  int operationCount;
  boolean hasInversion;

  double[][] normals;
  double[] rotatedX;
  double[] rotatedY;
  double[] rotatedZ;

  double[] atomX;
  double[] atomY;
  double[] atomZ;
  double[] atomRadius;

  int[][] faces;
  int[][] bonds;
  int[] foldHistogram;

  int[] faceGroup;
  int[] rankCounts;

  String pointGroupSymbol;
  String pointGroupName;

  Graphics2D graphics;

  /**
   * Builds a rotation matrix that turns the direction of atom0 onto the z-axis
   * and brings atom1 into the x/z half-plane with positive x.
   */
  public final void buildBondFrame(int atom0, int atom1, double[] rotation) {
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
    // A zero radius leaves the first two rows as the identity.
    if ((radius = atomRadius[atom0]) != 0.0) {
      double sign;
      // Java evaluates the left operand first, so sign comes from the new rotation[8] (z /
      // radius), not the 1.0 set above. Then d = 1 + |z / radius| is at least 1, and the divisions
      // below stay well away from zero.
      double d = 1.0 + (rotation[8] = atomZ[atom0] / radius) * (sign = rotation[8] < 0.0 ? -1.0 : 1.0);
      m00 = (1.0 - (m02 = -(rotation[6] = atomX[atom0] / radius)) * m02 / d) * sign;
      m11 = 1.0 - (m12 = -(rotation[7] = atomY[atom0] / radius) * sign) * m12 / d;
      m10 = (m01 = -m02 * m12 / d) * sign;
    }

    double xPos = m00 * atomX[atom1] + m01 * atomY[atom1] + m02 * atomZ[atom1];
    double yPos = m10 * atomX[atom1] + m11 * atomY[atom1] + m12 * atomZ[atom1];

    double xVal = 1.0, yVal = 0.0, distance;
    if ((distance = Math.hypot(xPos, yPos)) != 0.0) {
      xVal = xPos / distance;
      yVal = yPos / distance;
    }

    // Rows 0 and 1 are turned in their plane so that atom1 lands at y = 0, x >= 0. When atom1 lies
    // on atom0's line, xVal = 1 and yVal = 0 leave the rows unchanged.
    rotation[0] = xVal * m00 + yVal * m10;
    rotation[1] = xVal * m01 + yVal * m11;
    rotation[2] = xVal * m02 + yVal * m12;
    rotation[3] = xVal * m10 - yVal * m00;
    rotation[4] = xVal * m11 - yVal * m01;
    rotation[5] = xVal * m12 - yVal * m02;
  }

  public final void rotateAtom(int atomIndex, int outIndex, double[] rotation, double[] outX, double[] outY, double[] outZ) {
    double oldx = atomX[atomIndex];
    double oldy = atomY[atomIndex];
    double oldz = atomZ[atomIndex];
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
      // Faces are comparable only with equal vertex counts and plane distances within radius; the
      // sign of the distance is ignored.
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
   * (atomIndex1, atomIndex2) maps every face onto a face. When check is false,
   * the rotation's axis and smallest angle are recorded in axes.
   * Returns 1 on a match, else 0.
   */
  public final int accumulateBondPair(int atomIndex1, int atomIndex2, boolean check, double[] atomsX, double[] atomsY, double[] atomsZ, boolean[] excluded, double radiusEps, double[] rotation, double[] inverseRotation, double atomRadius1, double atomRadius2, double[][] axes) {
    // The ends must match the reference edge's radii within radiusEps, in this order. Otherwise no
    // rotation can map the edge onto the reference edge.
    if (Math.abs(atomRadius[atomIndex1] - atomRadius1) > radiusEps || Math.abs(atomRadius[atomIndex2] - atomRadius2) > radiusEps) {
      return 0;
    }

    buildBondFrame(atomIndex1, atomIndex2, rotation);

    int lastFace;
    for (int index = lastFace = faceCount - 1; index >= 0; --index) {
      int[] face = faces[index];
      int i = face.length;
      while (--i >= 0) {
        // Faces are not excluded during this loop, since a rotation need not pair faces up.
        rotateAtom(face[i], i, rotation, atomsX, atomsY, atomsZ);
      }

      if (findClosingRing(index, lastFace, rotatedX, rotatedY, rotatedZ, atomsX, atomsY, atomsZ, excluded, radiusEps) < 0) {
        return 0;
      }
    }

    if (!check) {
      int largestRow = -1;
      double[] dotProducts = new double[9];
      // This loop leaves largestRow at 3, which the quaternion step reads as the case that uses
      // the trace itself.
      while (++largestRow < 3) {
        int j = 3;
        while (--j >= 0) {
          int k = 9;
          while ((k -= 3) >= 0) {
            // dotProducts becomes, row-major, the transpose of inverseRotation times rotation: the
            // rotation taking this edge's frame back onto the reference edge.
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
      // When the trace is negative, the largest diagonal entry is used instead, so sqrt(trace + 1)
      // does not approach zero.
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
      // The sign factors choose sums or differences for each case. With largestRow 3 all three
      // factors are -1, so first = (d3 - d1) * scale, second = (d2 - d6) * scale and third = (d7 -
      // d5) * scale.
      double first = (dotProducts[3] + (1 - (largestRow & 2)) * dotProducts[1]) * scale;
      double second = (dotProducts[2] + (1 - ((largestRow << 1) & 2)) * dotProducts[6]) * scale;
      double third = (dotProducts[7] + (((largestRow ^ largestRow << 1) & 2) - 1) * dotProducts[5]) * scale;
      double cosHalfAngle = largestRow < 2 ? (largestRow == 0 ? third : second) : (largestRow == 2 ? first : half);
      double axisX = largestRow < 2 ? (largestRow == 0 ? half : first) : (largestRow == 2 ? second : third);
      double axisY = largestRow < 2 ? (largestRow == 0 ? first : half) : (largestRow == 2 ? third : second);
      double axisZ = largestRow < 2 ? (largestRow == 0 ? second : third) : (largestRow == 2 ? half : first);

      double square;
      // A zero sine means no rotation, so no axis is recorded and the pair counts 0.
      if ((square = 1.0 - cosHalfAngle * cosHalfAngle) == 0.0) {
        return 0;
      }

      int index = 0;
      double sineAngle;
      double unitX = axisX / (sineAngle = Math.sqrt(square));
      double unitY = axisY / sineAngle;
      double unitZ = axisZ / sineAngle;
      double[] axis = null;

      // An axis and its negation count as the same axis. axes has 60 rows, so axisCount must stay
      // below 60.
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
      // A turn by a about an axis equals a turn by 2π - a about its negation, so the angle is
      // folded into [0, π].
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
  public final double[][] addMirrorPlane(double nx, double ny, double nz, double[] atomsX, double[] atomsY, double[] atomsZ, boolean[] excluded, boolean[] initialExcluded, double radiusEps, double[][] mirrorPlanes) {
    double l;
    // A zero length is retried with the components scaled up. A vector whose length is still zero
    // gives no plane.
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

    double[] atomX = this.atomX;
    double[] atomY = this.atomY;
    double[] atomZ = this.atomZ;
    while (--j >= 0) {
      if (!excluded[j]) {
        int[] testFace;
        int k = (testFace = faces[j]).length;
        while (--k >= 0) {
          double dx = atomX[testFace[k]];
          double dy = atomY[testFace[k]];
          double dz = atomZ[testFace[k]];
          double delta = (dx * unitX + dy * unitY + dz * unitZ) * 2.0;
          atomsX[k] = dx - unitX * delta;
          atomsY[k] = dy - unitY * delta;
          atomsZ[k] = dz - unitZ * delta;
        }

        int closeFaceIndex;
        // Reflection swaps faces in pairs, so a face not yet excluded has its partner at its own
        // index or below, and searching j down to 0 is enough. Marking the partner keeps it from
        // being claimed twice.
        if ((closeFaceIndex = findClosingRing(j, j, atomX, atomY, atomZ, atomsX, atomsY, atomsZ, excluded, radiusEps)) < 0) {
          return mirrorPlanes;
        }

        excluded[closeFaceIndex] = true;
      }
    }

    int capacity = mirrorPlanes.length;
    if (index >= capacity) {
      // The array grows by one row when full, so callers must keep the returned array.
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

    // Any combination not matched below keeps "U" and "Unknown".
    int k = mirrorPlaneCount;
    int j = rotationOrder;
    int p = mirrorRotationCount;
    int q = operationCount;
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
        // S(2j) contains the inversion exactly when j is odd; for example, j = 3 gives S6, which
        // has it.
        if (((j & 1) == 1) == ih) {
          point = "S" + (j << 1);
          description = j + "-fold Rotoreflection";
        }
      } else if (k == 1) {
        // C(j)h has the inversion only for even j. D(j)h below follows the same rule, and D(j)v
        // the opposite one.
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
  public final boolean isDegenerateBond(int bondIndex) {
    int bond0;
    double x0 = atomX[bond0 = bonds[0][bondIndex]];
    int bond1;
    double y1 = atomY[bond1 = bonds[1][bondIndex]];
    double y0 = atomY[bond0];
    double x1 = atomX[bond1];
    double z1 = atomZ[bond1];
    double z0 = atomZ[bond0];
    // This is an exact test with no tolerance. Such an edge gives buildBondFrame no direction for
    // its x-axis.
    return x0 * y1 == y0 * x1 && y0 * z1 == z0 * y1 && z0 * x1 == x0 * z1;
  }

  /**
   * Finds the rotation axes, mirror planes and inversion symmetry of the shape within
   * the tolerance radiusEps. bondRank gives each edge's class; an edge of the rarest
   * class serves as the reference for the rotations.
   */
  public final void findSymmetryElements(double radiusEps, int[] bondRank) {
    int sortedBond = edgeCount;

    int minimumRank = Integer.MAX_VALUE;
    int bestIndex = 0;
    double[][] axes = new double[60][4];
    while (--sortedBond >= 0) {
      int rank;
      // The scan runs downward with a strict <, so bestIndex is the highest-indexed nondegenerate
      // edge of its class. Every other edge of that class has a lower index and is reached by the
      // pass below.
      if ((rank = rankCounts[bondRank[sortedBond]]) < minimumRank && !isDegenerateBond(sortedBond)) {
        bestIndex = sortedBond;
        minimumRank = rank;
      }
    }

    double[] rotation = new double[9];
    int[] bondStarts = bonds[0];
    int[] bondEnds = bonds[1];
    int atom0 = bondStarts[bestIndex];
    int atom1 = bondEnds[bestIndex];
    buildBondFrame(atom0, atom1, rotation);

    int atomCount = vertexCount;
    int i = atomCount;
    double s0 = atomRadius[atom0];
    double s1 = atomRadius[atom1];
    while (--i >= 0) {
      // rotatedX/Y/Z hold every vertex in the reference edge's frame, and accumulateBondPair
      // searches them for matches. A symmetry takes the reference edge onto an edge of the same
      // class, so trying each such edge in both directions covers every symmetry.
      rotateAtom(i, i, rotation, rotatedX, rotatedY, rotatedZ);
    }

    double[] inverseRotation = new double[9];
    // rotation is overwritten by each candidate, so the reference frame is kept here.
    System.arraycopy(rotation, 0, inverseRotation, 0, 9);

    boolean[] mirrorExcluded = new boolean[faceCount];
    boolean[] excluded = new boolean[mirrorExcluded.length];

    double[] tempX = new double[maxFaceSize];
    double[] tempY = new double[tempX.length];
    double[] tempZ = new double[tempX.length];

    boolean flippedExamined = false;
    int minimumBondRank = bondRank[bestIndex];
    while (true) {
      int row = bestIndex + 1;
      int col = 0;
      while (--row >= 0) {
        if (bondRank[row] == minimumBondRank && !isDegenerateBond(row)) {
          // the first match is the reference edge itself, counted as the identity
          col += (!flippedExamined && col == 0 ? 1
              : accumulateBondPair(atom0 = bondStarts[row], atom1 = bondEnds[row], flippedExamined, tempX, tempY, tempZ, excluded, radiusEps, rotation, inverseRotation, s0, s1, axes))
              + accumulateBondPair(atom1, atom0, flippedExamined, tempX, tempY, tempZ, excluded, radiusEps, rotation, inverseRotation, s0, s1, axes);
        }
      }

      if (flippedExamined) {
        // The second pass counts improper operations. operationCount, set after the first pass,
        // holds the proper ones, including the identity.
        mirrorRotationCount = col;
        foldHistogram = new int[6];

        if ((rotationOrder = operationCount) > 1) {
          row = axisCount;
          rotationOrder = 0;
          while (--row >= 0) {
            int a;
            // fold = round(2π / smallest angle); for example, a smallest angle of 2π/5 gives 5.
            if ((a = (int) (2.0 * Math.PI / axes[row][3] + 0.5)) > rotationOrder) {
              rotationOrder = a;
            }

            // foldHistogram holds up to three (fold, count) pairs. An axis whose fold finds
            // neither an equal nor an empty slot is not counted.
            for (col = 0; col < 6; col += 2) {
              if (foldHistogram[col] == 0 || foldHistogram[col] == a) {
                foldHistogram[col] = a;
                ++foldHistogram[col + 1];
                break;
              }
            }
          }

          // These three swaps sort the pairs by ascending fold, with empty slots first. For
          // example, (5,6),(3,10),(2,15) becomes (2,15),(3,10),(5,6).
          swapHistogramPairs(4, 2);
          swapHistogramPairs(2, 0);
          swapHistogramPairs(4, 2);
        }

        row = atomCount;
        double[] atomX = this.atomX;
        double[] atomY = this.atomY;
        double[] atomZ = this.atomZ;
        double[][] mirrorPlanes = new double[15][3];
        while (--row >= 0) {
          col = row;
          double xA = atomX[row];
          double yA = atomY[row];
          double zA = atomZ[row];
          double dR = atomRadius[row];
          while (--col >= 0) {
            if (Math.abs(atomRadius[col] - dR) <= radiusEps) {
              // The plane bisecting two vertices with equal atomRadius runs through the origin, so
              // their difference is a candidate normal. mirrorPlanes is reassigned because the
              // call may return a larger array.
              mirrorPlanes = addMirrorPlane(atomX[col] - xA, atomY[col] - yA, atomZ[col] - zA, tempX, tempY, tempZ, mirrorExcluded, excluded, radiusEps, mirrorPlanes);
            }
          }
        }

        double[] normal = normals[faceGroup[0]];
        addMirrorPlane(normal[0], normal[1], normal[2], tempX, tempY, tempZ, mirrorExcluded, excluded, radiusEps, mirrorPlanes);
        // excluded is still all false here, because addMirrorPlane writes only into
        // mirrorExcluded.
        row = excluded.length;
        hasInversion = true;
        while (--row >= 0) {
          if (!excluded[row]) {
            int[] testFace;
            col = (testFace = faces[row]).length;
            while (--col >= 0) {
              int vertex;
              tempX[col] = -atomX[vertex = testFace[col]];
              tempY[col] = -atomY[vertex];
              tempZ[col] = -atomZ[vertex];
            }

            int closeFaceIndex;
            // Inversion also pairs faces, so the same downward search and marking rule applies.
            if ((closeFaceIndex = findClosingRing(row, row, atomX, atomY, atomZ, tempX, tempY, tempZ, excluded, radiusEps)) < 0) {
              hasInversion = false;
              return;
            }

            excluded[closeFaceIndex] = true;
          }
        }
        return;
      }

      flippedExamined = true;
      operationCount = col;

      // mirror the rotated copy so that the next pass finds improper rotations
      row = atomCount;
      while (--row >= 0) {
        rotatedY[row] = -rotatedY[row];
      }
    }
  }

  /**
   * Computes the dihedral angle at an edge between the planes of its two faces.
   */
  public final double computeBondAngle(int bondIndex) {
    int face0 = bonds[2][bondIndex];
    int[] ring0 = faces[face0];
    int position = ring0.length;
    int vertex0 = bonds[0][bondIndex];
    while (--position >= 0 && ring0[position] != vertex0) {}

    int face1 = bonds[3][bondIndex];
    int vertex1 = bonds[1][bondIndex];
    // face is the face whose ring runs vertex0 then vertex1. face0 + (face1 - face) gives the
    // other face: face1 when face is face0, and face0 when face is face1.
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
    double length = length(crossX = surface0Y * surface1Z - surface0Z * surface1Y, crossY = surface0Z * surface1X - surface0X * surface1Z, crossZ = surface0X * surface1Y - surface0Y * surface1X);
    double angle  = Math.atan2(length, surface0X * surface1X + surface0Y * surface1Y + surface0Z * surface1Z);

    int[] ring1 = faces[face1];
    position = ring1.length;
    while (--position >= 0 && ring1[position] != vertex0) {}
    // This holds when both faces run the edge in the same direction, and the plain angle between
    // the normals is returned.
    if ((ring1[(position + 1) % ring1.length] == vertex1 ? otherFace : face) == face1) {
      return angle;
    }
    // π ± angle, signed by whether the normals' cross product points from vertex0 to vertex1.
    // Parallel normals give π.
    return Math.PI + angle * (crossX * (atomX[vertex1] - atomX[vertex0]) + crossY * (atomY[vertex1] - atomY[vertex0]) + crossZ * (atomZ[vertex1] - atomZ[vertex0]) >= 0.0 ? 1 : -1);
  }
}
