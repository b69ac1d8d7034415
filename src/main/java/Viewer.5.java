import java.applet.Applet;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class Viewer extends Applet
    implements MouseListener, MouseMotionListener
{
    int vertexCount;
    int edgeCount;
    int faceCount;
    boolean boxConverged;
    boolean faceSphereValid;
    boolean edgeSphereValid;
    boolean edgeSphereCentered;
    boolean flipSign;
    double snapEpsilon;
    double boundingBoxRadius;
    double faceSphere;
    double edgeSphere;
    /**
     * Rows indexed through faceGroup hold four plane coefficients, and the last one is the
     * constant term.
     */
    double[][] normals;
    double[] boxCenter;
    double[] faceSphereFaces;
    double[] edgeSphereCenter;
    double[] atomX;
    double[] atomY;
    double[] atomZ;
    /**
     * Each list holds edge indices that have this vertex as one endpoint.
     */
    int[][] vertexEdges;
    /**
     * Row 0 holds edge start vertices and row 1 holds edge end vertices.
     */
    int[][] edgeEnds;
    int[] faceGroup;
    int[] indexList;
    Graphics2D graphics;

    /**
     * True if x - y is computed without rounding.
     */
    public static final boolean isExactSum(final double x, final double y) {
        final double z = x - y;
        return x - z == y && z + y == x;
    }

    /**
     * Searches between the smallest and largest of the first count entries for a value with few
     * mantissa bits that every entry can be reduced by without rounding. It returns 0.0 when none
     * helps. count must be at least 1.
     */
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
        // A range that touches or straddles zero returns 0. A product of tiny same-sign values
        // that underflows to zero does the same.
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
                        // A first candidate exactly at the original midpoint ends the search at
                        // once. Any other accepted candidate stays in result while the interval
                        // keeps narrowing.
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
                // A power of two has no mantissa bit left to drop. The side on which the inexact
                // elements lie decides which half to keep, and inexact elements on both sides end
                // the bisection.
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
                // The mantissa is nonzero here, so the lowest set bit lies in it. Dropping that
                // bit keeps the exponent and moves the candidate toward zero within the same
                // binade, ending at a power of two.
                for (lowBit = 1L; (bits & lowBit) == 0L; lowBit <<= 1) {}
                candidate = Double.longBitsToDouble(bits & ~lowBit);
            }
            break;
        }
        double dx, dx1, dx2, dx3;
        // result is returned only if subtracting it lowers the larger ulp of the original
        // extremes. Example {3.0, 5.0}: candidate 4.0 is exact for both, and the ulp drops from
        // 2^-50 to 2^-52, so 4.0 is returned.
        return result != 0.0
                && ((dx = Math.ulp(origMin)) > (dx1 = Math.ulp(origMax)) ? dx : dx1)
                    > ((dx2 = Math.ulp(origMin - result)) > (dx3 = Math.ulp(origMax - result))
                        ? dx2 : dx3) ? result : 0.0;
    }

    /**
     * Reads array[0] even when len is 0. A single element gives 0.
     */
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

    /**
     * lhs and rhs are cyclic and interleaved, with rhs[i] lying between lhs[i] and lhs[i+1]. lhs
     * must be at least rhs.length long. Indices are offset by the length so % never sees a
     * negative value. An empty rhs returns false.
     */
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
        // For an odd length, every axis passes through one element of each array, so the first
        // loop already covered all of them.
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
        // Three or fewer entries are named as a triangle.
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
        // Only even counts are checked. Each entry is compared with the one two places ahead, e.g.
        // {a,b,a,b,a,b}.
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
        // Indices used here run from 12 to 23, for even counts 6 to 16.
        if ((alternatingAngles || alternatingLengths) && olengthi.length <= 16)
            return polygonNames[olengthi.length
                                + (alternatingAngles ? 0x7 : 0x6)];
// Density of a star polygon, 0 for a simple one
        int i;
        // A star is named only when turns is a multiple of the count. Example: 5 entries and 5
        // turns give i = 2, written "5/2 " with the "gram" suffix.
        if ((i = turns / olengthi.length) != 0) {
            if (i * olengthi.length == turns) {
                i++;
                if (i % olengthi.length == 0)
                    i = 0;
            } else
                i = 0;
        }
        // polygonNames is indexed from 0 for 5 entries to 11 for 16. Larger counts use the number
        // itself, e.g. "17-gon".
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

    /**
     * The largest square is added last, after the two smaller ones.
     */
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
        boxCenter = new double[3];
        int stall = 0;
        double cz = 0.0;
        double cy = 0.0;
        double cx = 0.0;
        double bestSpread = Double.MAX_VALUE;
        final double[] atomX = this.atomX;
        final double[] atomY = this.atomY;
        final double[] atomZ = this.atomZ;
        final double snapEpsilon = this.snapEpsilon;
        while (true) {
            int v = this.vertexCount;
            double nearest = Double.MAX_VALUE;
            double farthest = 0.0;
            while (--v >= 0) {
                double x, y, z, dist;
                if ((dist = squaredLength((x = atomX[v]) - cx, (y = atomY[v]) - cy,
                                          (z = atomZ[v]) - cz)) < nearest) {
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
// The first pass always improves, because bestSpread starts at MAX_VALUE. Improving with a nonzero
// spread keeps iterating. A zero spread, or a sixth consecutive pass without improvement, falls
// through to finishing the vertex search and to the face and edge searches below.
vertexPhase:
            {
                double vertexSpread;
                if ((vertexSpread = farthest - nearest) < bestSpread) {
                    boxCenter[0] = cx;
                    boxCenter[1] = cy;
                    boxCenter[2] = cz;
                    bestSpread = vertexSpread;
                    if (vertexSpread != 0.0) {
                        stall = 0;
                        break vertexPhase;
                    }
                } else if (++stall <= 5) {
                    break vertexPhase;
                }
                // Each center coordinate within snapEpsilon of zero is snapped to zero. The
                // snapped center is kept only if its spread is no worse than the best found.
                if (boxConverged = bestSpread < maxEpsilon) {
                    final double sx = Math.abs(boxCenter[0]) < snapEpsilon ? 0.0 : boxCenter[0];
                    final double sy = Math.abs(boxCenter[1]) < snapEpsilon ? 0.0 : boxCenter[1];
                    final double sz = Math.abs(boxCenter[2]) < snapEpsilon ? 0.0 : boxCenter[2];
// now find the radii around the snapped center
                    int v2 = this.vertexCount;
                    double snappedNearest = Double.MAX_VALUE;
                    double snappedFarthest = 0.0;
                    while (--v2 >= 0) {
                        double dist;
                        if ((dist = squaredLength(atomX[v2] - sx, atomY[v2] - sy,
                                                  atomZ[v2] - sz)) < snappedNearest)
                            snappedNearest = dist;
                        if (dist > snappedFarthest)
                            snappedFarthest = dist;
                    }
                    if (snappedFarthest - snappedNearest <= bestSpread) {
                        boxCenter[0] = sx;
                        boxCenter[1] = sy;
                        boxCenter[2] = sz;
                        nearest = snappedNearest;
                        farthest = snappedFarthest;
                    }
                    // nearest and farthest are squared distances. The radius bounds are their
                    // roots, widened by snapEpsilon on each side.
                    boundingBoxRadius = averageSnapped(Math.sqrt(farthest) + snapEpsilon,
                                                       Math.sqrt(nearest) - snapEpsilon, false);
                }

/// Face-plane sphere

                faceSphereFaces = new double[3];
                int faceStall = 0;
                double fz = 0.0;
                double fy = 0.0;
                double fx = 0.0;
                double bestFaceSpread = Double.MAX_VALUE;
                double minDist;
                double maxDist;
                while (true) {
                    int f = this.faceCount;
                    minDist = Double.MAX_VALUE;
                    maxDist = 0.0;
                    while (--f >= 0) {
                        double[] plane;
                        double nx, ny, nz, nw, dist;
                        // With flipSign set, a plane that lies at a negative distance is negated,
                        // so every face distance is counted as non-negative.
                        final int sign = (dist = -(fx * (nx = (plane = normals[faceGroup[f]])[0])
                                                   + fy * (ny = plane[1]) + fz * (nz = plane[2])
                                                   + (nw = plane[3]))) < 0.0 && flipSign ? -1 : 1;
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
                        faceSphereFaces[0] = fx;
                        faceSphereFaces[1] = fy;
                        faceSphereFaces[2] = fz;
                        bestFaceSpread = faceSpread;
                        if (faceSpread == 0.0)
                            break;
                        faceStall = 0;
                    } else if (++faceStall > 5) {
                        break;
                    }
                    double dx, dy, dz, len;
                    // Equal lo and hi normals mean parallel planes with no direction to move in,
                    // so the search stops.
                    if ((len = length(dx = hiX - loX, dy = hiY - loY, dz = hiZ - loZ)) == 0.0)
                        break;
                    double ux, uy, uz;
                    // After this move the center is equally far from the hi and lo planes, since
                    // (n_hi − n_lo)·f + (w_hi − w_lo) becomes zero.
                    final double offset = fx * (ux = dx / len) + fy * (uy = dy / len)
                            + fz * (uz = dz / len) + (hiW - loW) / len;
                    fx -= offset * ux;
                    fy -= offset * uy;
                    fz -= offset * uz;
                }
                if (faceSphereValid = bestFaceSpread < maxEpsilon) {
                    final double sx = Math.abs(faceSphereFaces[0]) < snapEpsilon ? 0.0 : faceSphereFaces[0];
                    final double sy = Math.abs(faceSphereFaces[1]) < snapEpsilon ? 0.0 : faceSphereFaces[1];
                    final double sz = Math.abs(faceSphereFaces[2]) < snapEpsilon ? 0.0 : faceSphereFaces[2];
// now find the plane distances around the snapped center
                    int f = this.faceCount;
                    double snappedMin = Double.MAX_VALUE;
                    double snappedMax = 0.0;
                    while (--f >= 0) {
                        double[] plane;
                        double dist;
                        if ((dist = -(sx * (plane = normals[faceGroup[f]])[0] + sy * plane[1]
                                      + sz * plane[2] + plane[3])) < snappedMin)
                            snappedMin = dist;
                        if (dist > snappedMax)
                            snappedMax = dist;
                    }
                    if (snappedMax - snappedMin <= bestFaceSpread) {
                        faceSphereFaces[0] = sx;
                        faceSphereFaces[1] = sy;
                        faceSphereFaces[2] = sz;
                        minDist = snappedMin;
                        maxDist = snappedMax;
                    }
                    faceSphere = averageSnapped(maxDist + snapEpsilon, minDist - snapEpsilon, false);
                }

/// Edge sphere

                edgeSphereCenter = new double[3];
                int edgeStall = 0;
                double ez = 0.0;
                double ey = 0.0;
                double ex = 0.0;
                double bestEdgeSpread = Double.MAX_VALUE;
                final int[] edgeStart = edgeEnds[0];
                final int[] edgeEnd = edgeEnds[1];
                final int edgeCount = this.edgeCount;
                while (true) {
                    int e = edgeCount;
                    double nearestEdge = Double.MAX_VALUE;
                    double farthestEdge = 0.0;
                    while (--e >= 0) {
                        int from, to;
                        double bx0;
                        final double ddx = atomX[from = edgeStart[e]] - (bx0 = atomX[to = edgeEnd[e]]);
                        double by0;
                        final double ddy = atomY[from] - (by0 = atomY[to]);
                        double bz0;
                        final double ddz = atomZ[from] - (bz0 = atomZ[to]);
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
                        // Edge spread is taken in true distances, while nearestEdge, farthestEdge,
                        // minDist and maxDist hold squared ones.
                        if ((edgeSpread = Math.sqrt(farthestEdge) - Math.sqrt(nearestEdge)) < bestEdgeSpread) {
                            edgeSphereCenter[0] = ex;
                            edgeSphereCenter[1] = ey;
                            edgeSphereCenter[2] = ez;
                            // minDist and maxDist are reused from the face search and now hold
                            // squared edge distances.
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
                        if (edgeSphereValid = bestEdgeSpread < maxEpsilon) {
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
                                final double ddx = atomX[from = edgeStart[e2]] - (bx0 = atomX[to = edgeEnd[e2]]);
                                double by0;
                                final double ddy = atomY[from] - (by0 = atomY[to]);
                                double bz0;
                                final double ddz = atomZ[from] - (bz0 = atomZ[to]);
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
                            if (snappedFarthest - snappedNearest <= bestEdgeSpread) {
                                edgeSphereCenter[0] = sx;
                                edgeSphereCenter[1] = sy;
                                edgeSphereCenter[2] = sz;
                                minDist = snappedNearest;
                                maxDist = snappedFarthest;
                            }
                            edgeSphere = averageSnapped(Math.sqrt(maxDist) + snapEpsilon,
                                                        Math.sqrt(minDist) - snapEpsilon, false);
                            // The average foot of the perpendiculars is compared with the final
                            // center, and the threshold is passed as maxEpsilon squared.
                            edgeSphereCentered = withinDistance(sumX / edgeCount, sumY / edgeCount, sumZ / edgeCount,
                                                                edgeSphereCenter[0], edgeSphereCenter[1],
                                                                edgeSphereCenter[2], maxEpsilon * maxEpsilon);
                        }
                        // This return ends the whole method. The outer vertex loop has no other
                        // exit, so the face and edge searches run once, after the vertex search
                        // stops.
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
                        final double ox = ex - (vx = atomX[vertex]);
                        double vy;
                        final double oy = ey - (vy = atomY[vertex]);
                        double vz;
                        final double oz = ez - (vz = atomZ[vertex]);
                        while (--n >= 0) {
                            int edge;
                            // The vertex is one endpoint of the edge, so the endpoint sum minus
                            // the vertex is the other endpoint.
                            final int other = edgeStart[edge = incident[n]] + edgeEnd[edge] - vertex;
                            double ax, ay, az;
                            final double len = length(ax = atomX[other] - vx, ay = atomY[other] - vy,
                                                      az = atomZ[other] - vz);
                            // Each edge direction is flipped toward the center's side, so both dot
                            // products with o are non-negative. The equality reached by the step
                            // then picks one consistent bisector of the two lines.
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
                                final double len2 = length(bx = atomX[other2] - vx, by = atomY[other2] - vy,
                                                           bz = atomZ[other2] - vz);
                                if (bx * ox + by * oy + bz * oz < 0.0) {
                                    bx = -bx;
                                    by = -by;
                                    bz = -bz;
                                }
                                double wx, wy, wz;
                                // If two flipped incident edges point the same way, len3 is zero
                                // and dir is NaN. A NaN proj never passes the comparison, so such
                                // a pair is never chosen.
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
                    // Removing the component of o along the chosen direction makes o·b̂ equal o·û
                    // for that pair of edges. Because the distance to a line through the vertex is
                    // √(|o|² − (o·û)²), this leaves the center equally far from both edge lines.
                    // If no pair gives a nonzero projection, the center stays put and the stall
                    // count ends the search.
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
            // The offset puts the center on the plane that bisects the nearest and farthest
            // vertex. Example: lo (0,0,0), hi (2,0,0) and center (5,1,0) give u (1,0,0) and offset
            // 5 - 1 = 4, so the center becomes (1,1,0), √2 from both. Scaling dx, dy, dz above
            // cancels in ux, uy, uz, so it only keeps the squares from underflowing.
            double ux, uy, uz, offset;
            cx -= (offset = cx * (ux = dx / len) + cy * (uy = dy / len) + cz * (uz = dz / len)
                    - ((loX + hiX) * ux + (loY + hiY) * uy + (loZ + hiZ) * uz) * 0.5) * ux;
            cy -= offset * uy;
            cz -= offset * uz;
        }
    }
}
