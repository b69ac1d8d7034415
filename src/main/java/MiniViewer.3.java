import java.applet.Applet;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class MiniViewer extends Applet implements MouseListener, MouseMotionListener
{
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

	/* Number of points stored in the chunked point table */
	int vertexCount;
	/* Number of points stored in modelX, modelY, modelZ */
	int pointCount;
	/* Next free cell index for pieces created by clipping */
	int nextCellIndex;
	/* Distance below which a point counts as lying on a plane */
	double FEPS3;
	/**
	 * Normals are picked by the colour index of a face, and the cell sign flips them.
	 */
	double[][] faceNormals;
	double[] modelX, modelY, modelZ;
	int[] faceColourIndex;

	/*
	 Counts how often the polygon crosses the plane. Runs of points on the plane
	 are counted by the turn they make against the face normal.
	 */
	public final int countCrossings(int sgn, final int[] idx, final double[] pl, short fn,
			final double[][] pointChunks) {
		
		double[] nn = faceNormals[faceColourIndex[fn]];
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
			if (Math.abs(dist0) > FEPS3) {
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
					final int side = Math.abs(dist) > FEPS3 ? (int) (dist / Math.abs(dist)) : 0;
					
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
		final double[] nn = faceNormals[faceColourIndex[face]];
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
			if (Math.abs(dist0) > FEPS3) {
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
					final int side = Math.abs(dist) > FEPS3 ? (int) (dist / Math.abs(dist)) : 0;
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
										target = nextCellIndex++;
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
		// Buckets from x - FEPS3 to x + FEPS3 are scanned, wrapping at 4096. A match is found only
		// if it lies within FEPS3 in x.
		int cellX = (int) ((rel - FEPS3) * gridScale) & VERTEX_GRID_MASK;
		final int lastX = (int) ((rel + FEPS3) * gridScale) & VERTEX_GRID_MASK;
		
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
	public static final int findOrAddVertex(double nx, double ny, double nz, double u, double v,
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
	public static final double norm(final double x, final double y, final double z) {
		return Math.sqrt(squaredLength(x, y, z));
	}
	/* Parses a signed number or a reference "C<index>" into instTable */
	public static final double parseValue(final String value, final double[] instTable) {
		final int sgn = value.startsWith("-") ? -1 : 1;
		// (1 - sgn) >> 1 is 1 for a leading minus and 0 otherwise. "-C3" gives -instTable[3], and
		// "-2.5" gives -2.5.
		String v = value.substring((1 - sgn) >> 1);
		return sgn * (v.startsWith("C")
				? instTable[Integer.parseInt(v.substring(1))]
				: Double.parseDouble(v));
	}
}
