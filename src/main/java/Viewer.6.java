import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

/**
 * Applet that renders a rotatable 3D model and an info pane beside it.
 **/
@SuppressWarnings("serial")
public final class Viewer extends Applet implements
		MouseListener, MouseMotionListener
{
	/**
	 * Center of the rotation area, in screen pixels.
	 **/
	int centerX;
	int centerY;
	int atomCount;
	int cornerCount;
	/**
	 * Number of points projected in transparent mode.
	 **/
	int transparentCount;
	int idCount;
	int faceCount;
	int idOffset;
	/**
	 * Current mouse position while dragging.
	 **/
	int mouseX;
	int mouseY;
	/**
	 * Mouse position where the drag started.
	 **/
	int pressX;
	int pressY;
	/**
	 * Text insertion point and line spacing of the info pane.
	 **/
	int textX;
	int textY;
	int lineSpacing;
	int depth;
	int depthOffset;
	int drawCount;
	int backCount;
	int layerStart;
	int stamp;
	int group;
	boolean transparent;
	boolean focused;
	boolean culled;
	double scale;
	double radiusInv;
	double depthScale;
	double originX;
	double originY;
	/**
	 * Rotation kept between frames as a quaternion (w, x, y, z).
	 **/
	double[] quaternion;
	double[] projAtomX;
	double[] projAtomY;
	double[] atomX;
	double[] atomY;
	double[] atomZ;
	double[] projCornerX;
	double[] projCornerY;
	double[] projCornerZ;
	double[] cornerX;
	double[] cornerY;
	double[] cornerZ;
	int[][] groupFaces;
	int[][] edgeAtoms;
	int[][] bspNodes;
	int[][] faceEdges;
	int[][] faceElements;
	int[][] planeElements;
	int[][] screenPoints;
	boolean[] edgeHidden;
	short[] idFace;
	byte[] faceSide;
	byte[] edgeSign;
	byte[] edgeShade;
	int[] atomStamp;
	int[] planeFace;
	int[] drawOrder;
	int[] backOrder;
	/**
	 * Linked lists: heads at 0..5, tails at 6..11, then [value, next] nodes.
	 **/
	int[] buckets;
	int[] nodeStack;
	int[] facePlane;
	/**
	 * Two bits per entry, packed sixteen to an int.
	 **/
	int[] sideBits;
	int[] groupPos;
	int[] stampReset;

	Graphics offscreen;
	Graphics2D g2d;

	/**
	 * Main render function, called once per frame.
	 **/
	public final void rotate()
	{
		final double inverseRadius = radiusInv;
		double startX = (pressX - centerX) * inverseRadius;
		double startY = (centerY - pressY) * inverseRadius;
		double endX = (mouseX - centerX) * inverseRadius;
		double endY = (centerY - mouseY) * inverseRadius;
		double startLength;
		double startZ;
		// map the drag start onto the arcball sphere
		if ((startLength = Math.hypot(startX, startY)) >= 1.0) {
			double endLength;
			if ((endLength = Math.hypot(endX, endY)) != 0.0) {
				double scalar;
				// Shortens the end vector by the distance the start lies outside the circle; e.g.
				// start 1.5 and end 2 give scalar 0.75, so the end length becomes 1.5.
				endX *= scalar = 1.0 - (startLength - 1.0) / endLength;
				endY *= scalar;
			}
			startZ = 0.0;
		} else {
			double cos;
			// A point at distance d from the center gets depth cos(d·π/2), so d = 0 is the pole
			// and d = 1 the equator.
			startLength = length(startX, startY, cos = Math.cos(startLength * 1.5707963267948966));
			startZ = cos / startLength;
		}
		double startUnitX = startX / startLength;
		double startUnitY = startY / startLength;
		double endLength;
		// wrap the drag end around the sphere
		if ((endLength = Math.hypot(endX, endY)) > 1.0) {
			double wrapped;
			double scalar;
			// A drag length of 4 is one full turn, so lengths wrap modulo 4; e.g. 2.5 stays 2.5,
			// then folds by (2 - 2.5) / 2.5 = -0.2 to a planar length of 0.5 pointing the other
			// way, while cos(2.5·π/2) puts the point on the back half.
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
		double endUnitX = endX / (norm = length(endX, endY, cos = Math.cos(endLength * 1.5707963267948966)));
		double endUnitY = endY / norm;
		double endUnitZ = cos / norm;
		double axisX = startUnitY * endUnitZ - endUnitY * startZ;
		double axisY = startZ * endUnitX - endUnitZ * startUnitX;
		double axisZ = startUnitX * endUnitY - endUnitX * startUnitY;
		double halfCos;
		double axisScale;
		// Half-angle form of the drag rotation: halfCos is cos(θ/2) for the angle θ between the
		// two sphere points, and since the cross product has length sin θ = 2·sin(θ/2)·cos(θ/2),
		// scaling it by 0.5 / halfCos leaves sin(θ/2) along the axis.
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
		// Drag rotation times stored rotation, so each new drag turns the model about screen axes
		// on top of the earlier turns.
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

		double depthFactor = (depth - depthOffset) * depthScale;
		int corner = cornerCount;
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
			projectPoint(corner, m00 * (vx = cornerX[corner]) + m01 * (vy = cornerY[corner]) + m02 * (vz = cornerZ[corner]),
					m10 * vx + m11 * vy + m12 * vz,
					depthFactor * (projZ[corner] = (m20 * vx + m21 * vy + m22 * vz) * scale), scale,
					projX, projY);
		}
		// Before the counter overflows, every atom's stamp is reset so no stale stamp can equal a
		// new one.
		if (stamp == Integer.MAX_VALUE) {
			int[] stampReset = this.stampReset;
			stamp = 0;
			System.arraycopy(stampReset, 0, atomStamp, 0, atomCount);
		}
		int currentStamp = ++stamp;
		if (focused) {
			if (!culled) {
				needCull();
			}
			selectedFace = groupFaces[group][groupPos[group]];
		}
		boolean layered;
		if (layered = transparent & focused) {
			// Starts one plane past the selected one because sideIndex is decremented before each
			// read.
			sideIndex = ((plane = facePlane[selectedFace]) + 1) * faceCount;
		}
		boolean simple = transparent | focused;
		int[] buckets = this.buckets;
		int bucketEnd = 12;
		Arrays.fill(buckets, 0, 12, -1);
		// In opaque focus mode only the selected face is processed, and the loop stops after it
		// with one entry counted.
		int face = !transparent && focused ? selectedFace + 1 : faceCount;
		int[] drawOrder = this.drawOrder;
		boolean[] edgeHidden = this.edgeHidden;
		int faceIdBase = idCount - faceCount;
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
				int[] edges;
				int k = (edges = faceEdges[face]).length;
				int shade = -1;
				while (--k >= 0) {
					int edge;
					double facing;
					if (!(edgeHidden[edge = edges[k]] = (facing = cross * edgeSign[edge]) <= 0.0)) {
						if (shade < 0) {
							double z0;
							double dz2;
							double dz1;
							// Shade is the face normal's view-facing share times 191.99, so a face
							// turned fully toward the viewer truncates to 191.
							shade = (int) (facing * 191.99 / length(dy1 * (dz2 = projZ[v2] - (z0 = projZ[v0]))
									- dy2 * (dz1 = projZ[v1] - z0), dz1 * dx2 - dz2 * dx1, cross));
						}
						edgeShade[edge] = (byte) shade;
						int[] atoms;
						int n = (atoms = edgeAtoms[edge]).length;
						while (--n >= 0) {
							// Only atoms of visible edges get the current stamp, so only they are
							// projected below.
							atomStamp[atoms[n]] = currentStamp;
						}
					}
				}
				continue;
			}
			if (layered) {
				int[] sideBits = this.sideBits;
				sideIndex--;
				int side;
				// Face f of this plane reads entry plane·faceCount + f; a value of 3 keeps the
				// face out of every bucket.
				if ((side = sideBits[sideIndex >> 4] >> ((sideIndex & 0xf) << 1) & 3) != 3) {
					// append the face id to the bucket's list
					int bucket;
					int tail;
					// An empty list has a negative tail, so the head takes the new node; otherwise
					// the tail node's next slot does.
					buckets[(tail = buckets[(bucket = side + 3 * (faceSide[face] - 1)) + 6]) < 0 ? bucket : tail + 1] = bucketEnd;
					int node = bucketEnd;
					bucketEnd++;
					buckets[bucket + 6] = node;
					buckets[node] = face + faceIdBase;
					buckets[bucketEnd++] = -1;
				}
			}
			if (focused && face != selectedFace) {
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
				edgeShade[element = elements[k]] = (byte) shade;
				if (!focused) {
					if (cross > 0.0) {
						drawOrder[drawn++] = element;
						continue;
					}
					backOrder[backCount++] = element;
				}
			}
			if (!transparent) {
				drawn = 1;
				break;
			}
		}
		if (layered) {
			int pass = 2;
			// Gives bucket 4 or 5; 9 - bucket swaps the two between passes and bucket - 3 gives
			// the matching bucket 1 or 2.
			int bucket = 6 - faceSide[planeFace[plane]];
			int sideBase = plane << 1;
			while (--pass >= 0) {
				layerStart = drawn;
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
					// The top four bits hold flags and are masked off before the lookup.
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
		// Transparent mode without focus projects only the first transparentCount points.
		int point = transparent && !focused ? transparentCount : atomCount;
		double[] projAtomX = this.projAtomX;
		double[] projAtomY = this.projAtomY;
		double atomDepth = depthFactor * scale;
		while (--point >= 0) {
			if (!simple && atomStamp[point] != currentStamp) {
				continue;
			}
			double ax;
			double ay;
			double az;
			projectPoint(point, m00 * (ax = atomX[point]) + m01 * (ay = atomY[point]) + m02 * (az = atomZ[point]),
					m10 * ax + m11 * ay + m12 * az, atomDepth * (m20 * ax + m21 * ay + m22 * az), scale,
					projAtomX, projAtomY);
			// Floor instead of a cast so negative coordinates round down like positive ones.
			screenPoints[0][point] = (int) Math.floor(originX + projAtomX[point]);
			screenPoints[1][point] = (int) Math.floor(originY - projAtomY[point]);
		}
		if (simple) {
			drawCount = drawn;
			return;
		}
		// walk the BSP tree back to front, collecting visible edges
		int stackSize = 0;
		int side = 0;
		int node = 0;
		int[][] bspNodes = this.bspNodes;
		int[] nodeStack = this.nodeStack;
		while (true) {
			int[] entry = bspNodes[node];
			if (side == 0 && entry[side = faceSide[planeFace[entry[0]]]] >= 0) {
				// Side goes above bit 24 and the node in the low 24 bits, so node indices must
				// stay below 2^24.
				nodeStack[stackSize++] = side << 24 | node;
				node = entry[side];
				side = 0;
				continue;
			}
			for (int k = 3; k < entry.length; k++) {
				int edge;
				if (!edgeHidden[edge = entry[k]]) {
					drawOrder[drawn++] = edge;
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
	 * Projects a rotated 3D point onto the screen plane.
	 * @param index the index into outX and outY
	 * @param outX the array which will hold the new value for x
	 * @param outY the array which will hold the new value for y
	 **/
	public static final void projectPoint(int index, final double x, final double y, final double z, final double scale, final double[] outX, final double[] outY)
	{
		// At z of 1 or more the divisor is zero or negative, so the factor becomes infinite
		// instead.
		final double factor = z < 1.0 ? scale / (1.0 - z) : Double.POSITIVE_INFINITY;
		// A zero coordinate stays zero even with an infinite factor, because 0 times infinity
		// would give NaN.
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
		offscreen.drawString(text, textX, textY);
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
		// Starting at 1 keeps the logarithm non-negative; e.g. a largest value of 999 gives (2 +
		// 4) pitch widths.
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
		// Both outputs must hold at least indices.length entries.
		int k = indices.length;
		while (--k >= 0) {
			outA[k] = sourceA[indices[k]];
			outB[k] = sourceB[indices[k]];
		}
	}

}
