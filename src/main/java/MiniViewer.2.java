import java.applet.Applet;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

/**
 * Points are addressed by index: block idx >> 7, slot idx & 0x7f. Within a block x, y and z sit at
 * slot, slot + 128 and slot + 256, and the projected pair at slot + 384 and slot + 512, so a block
 * holds 128 points in 640 entries. Index 300, for example, is slot 44 of block 2.
 */
public final class MiniViewer extends Applet implements MouseListener, MouseMotionListener {

	int count;

	double epsilon;
	double centerOffsetX;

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
				sum += d;
				if (++ia >= js) {
					return sum;
				}
			}
		}
	}

	/**
	 * triIndsByP holds 512 polygons per block. The returned count grows by one for each result of
	 * findOrAddVertex equal to the current count.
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
				int ti = findOrAddVertex(x, y, z, x1, y1, z1, epsilon, xyzSorted, tempL, tempR, count);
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
	public final int countSideChanges(final int[] pis, final double[] cPlane, final double[][] coords) {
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
}
