import java.applet.Applet;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Vertex indices pack a block and a slot: index >> 7 picks a pointData block and index & 0x7f a
 * slot, with x, y and z at slot, slot + 128 and slot + 256. Polygon indices use blocks of 512 (>>
 * 9, & 0x1ff).
 */
public final class Viewer extends Applet implements MouseListener, MouseMotionListener {

	int pointCount2;
	int pointCount;
	int polygonCount;
	int currentIndex2;
	double tolerance;
	double normals[][];
	double normalX[];
	double normalY[];
	double normalZ[];
	double faceAngles[];
	int faceGroup[];
	static final int recurringIndices[];
	Graphics2D graphics;

	// Half the number of sign changes of the polygon's outline against the plane;
	// runs of vertices on the plane count by the turn of the outline.
	public final int countCrossings(int sign, int indices[], double point[], short faceSlot, double pointData[][])
	{
		double normal[] = normals[faceGroup[faceSlot]];
		double nx = (double)sign * normal[0];
		double ny = (double)sign * normal[1];
		double nz = (double)sign * normal[2];
		double gx = point[0];
		double gy = point[1];
		double gz = point[2];
		double gd = point[3];
		int prevSign = 0;
		int savedSign = 0;
		int vertIdx = 0;
		double prevZ = 0.0D;
		double prevY = 0.0D;
		double prevX = 0.0D;
		while(true)
		{
			// At least one vertex must lie farther than tolerance from the plane, or vertIdx runs
			// past the end of indices.
			int idx = indices[vertIdx];
			double coords[] = pointData[idx >> 7];
			int slot = idx & 0x7f;
			double x1 = coords[slot];
			double y1 = coords[slot + 128];
			double z1 = coords[slot + 256];
			double dist1 = x1 * gx + y1 * gy + z1 * gz + gd;
			// start at the first vertex off the plane
			if(Math.abs(dist1) > tolerance)
			{
				int curSign = (int)(dist1 / Math.abs(dist1));
				// The walk wraps with % and ends back at its starting vertex, so every edge is
				// seen once. For example, starting at 2 in a 5-gon it ends at vertIdx 7, which is
				// index 2 again.
				int endLimit = vertIdx++ + indices.length;
				int crossCount = 0;
				// State 0 follows vertices off the plane, 1 has just reached one on it, and 2 or 8
				// is inside a run on the plane, holding the turn taken at its first vertex.
				int state = 0;
				while(true)
				{
					int idx2 = indices[vertIdx % indices.length];
					double coords2[] = pointData[idx2 >> 7];
					int slot2 = idx2 & 0x7f;
					double px = coords2[slot2];
					double py = coords2[slot2 + 128];
					double pz = coords2[slot2 + 256];
					double dist2 = px * gx + py * gy + pz * gz + gd;
					int endSign = Math.abs(dist2) > tolerance ? (int)(dist2 / Math.abs(dist2)) : 0;
					step:
					{
						if(state == 0)
						{
							if(endSign == 0)
								state = 1;
							else
							if(endSign != curSign)
								crossCount++;
						} else
						if(state == 1)
						{
							if(endSign != 0 && endSign != prevSign)
							{
								crossCount++;
								state = 0;
							} else
							{
								double dx1 = x1 - prevX;
								double dy1 = y1 - prevY;
								double dz1 = z1 - prevZ;
								double dx2 = px - x1;
								double dy2 = py - y1;
								double dz2 = pz - z1;
								// Sign of (edge in × edge out) · oriented normal. Below zero the
								// outline turns reflex at the touching vertex and state becomes 8,
								// so state >> 2 adds 2 sign changes; a convex touch (2 >> 2) adds
								// none.
								state = ((dy1 * dz2 - dy2 * dz1) * nx + (dz1 * dx2 - dz2 * dx1) * ny + (dx1 * dy2 - dx2 * dy1) * nz < 0.0D) ? 8 : 2;
								if(endSign == 0)
									savedSign = prevSign;
								else
								{
									crossCount += state >> 2;
									state = 0;
								}
							}
						} else
						{
							if(endSign == 0)
							{
								// Inside a run only x1 moves; prev keeps the vertex before the
								// run.
								x1 = px;
								y1 = py;
								z1 = pz;
								break step;
							}
							crossCount += (endSign != savedSign) ? 1 : (state >> 2);
							state = 0;
						}
						if(vertIdx >= endLimit)
							return crossCount >> 1;
						prevX = x1;
						prevY = y1;
						prevZ = z1;
						prevSign = curSign;
						x1 = px;
						y1 = py;
						z1 = pz;
						curSign = endSign;
					}
					vertIdx++;
				}
			}
			vertIdx++;
		}
	}

	// Cuts the polygon by the plane into chains, joins the chains of each side and stores
	// the resulting pieces; returns the last vertex found on the plane.
	public final int splitPolygon(int polygonIndex, double plane[], int polygons[][][], byte signs[][], short groups[][][], int chainBuffers[][], int chainInfo[][], double epsilonSq, 
			double gridOffset, double gridScale, int bucketHeads[], int bucketNext[][], double pointData[][])
	{
		int block = polygonIndex >> 9;
		int slot = polygonIndex & 0x1ff;
		int polygon[] = polygons[block][slot];
		short faceSlots[][] = groups[0];
		short faceSlot = faceSlots[block][slot];
		double normal[] = normals[faceGroup[faceSlot]];
		byte side = signs[block][slot];
		double nx = normal[0] * (double)side;
		double ny = normal[1] * (double)side;
		double nz = normal[2] * (double)side;
		double gx = plane[0];
		double gy = plane[1];
		double gz = plane[2];
		double gd = plane[3];
		int chainLengths[] = chainInfo[0];
		int chainSides[] = chainInfo[1];
		int chainFlags[] = chainInfo[2];
		int lastOnPlane = 0;
		int chainStart = 0;
		int prevSign = 0;
		int cutSide = 0;
		int vertIdx = 0;
		double dirZ = 0.0D;
		double dirY = 0.0D;
		double dirX = 0.0D;
		double refZ = 0.0D;
		double refY = 0.0D;
		double refX = 0.0D;
		double chainZ = 0.0D;
		double chainY = 0.0D;
		double chainX = 0.0D;
		double cutZ = 0.0D;
		double cutY = 0.0D;
		double cutX = 0.0D;
		double endZ = 0.0D;
		double endY = 0.0D;
		double endX = 0.0D;
		double prevZ = 0.0D;
		double prevY = 0.0D;
		double prevX = 0.0D;
		while(true)
		{
			int idx = polygon[vertIdx];
			double coords[] = pointData[idx >> 7];
			int idxSlot = idx & 0x7f;
			double x1 = coords[idxSlot];
			double y1 = coords[idxSlot + 128];
			double z1 = coords[idxSlot + 256];
			double dist1 = x1 * gx + y1 * gy + z1 * gz + gd;
			// start at the first vertex off the plane
			if(Math.abs(dist1) > tolerance)
			{
				int curSign = (int)(dist1 / Math.abs(dist1));
				int endLimit = vertIdx++ + polygon.length;
				boolean cut = false;
				int chainLen = 0;
				int state = 0;
				int chainCount = 0;
				int firstChain[];
				// chainBuffers[0] gathers vertices before the first cut and is appended to the
				// last chain when the walk closes. Chains 1..chainCount are the real ones.
				int chainBuffer[] = firstChain = chainBuffers[0];
				while(true)
				{
					int idx2 = polygon[vertIdx % polygon.length];
					double coords2[] = pointData[idx2 >> 7];
					int idxSlot2 = idx2 & 0x7f;
					double px = coords2[idxSlot2];
					double py = coords2[idxSlot2 + 128];
					double pz = coords2[idxSlot2 + 256];
					double dist2 = px * gx + py * gy + pz * gz + gd;
					int endSign = Math.abs(dist2) > tolerance ? (int)(dist2 / Math.abs(dist2)) : 0;
					if(endSign == 0)
						lastOnPlane = idx2;
					step:
					{
						if(state == 0)
						{
							if(endSign != 0 && endSign != curSign)
							{
								// the edge passes through the plane: cut it there
								int pos = chainLen++;
								// t lies strictly between 0 and 1 because the signs differ. For
								// example dist1 = 2 and dist2 = −1 give t = 2/3.
								double t = dist1 / (dist1 - dist2);
								double x2 = x1 + t * (px - x1);
								cutX = x2;
								endX = x2;
								double y2 = y1 + t * (py - y1);
								cutY = y2;
								endY = y2;
								double z2 = z1 + t * (pz - z1);
								cutZ = z2;
								endZ = z2;
								// Both pieces then share one index for the cut point, which ends
								// this chain and starts the next.
								int addedIdx = findOrAddVertex(pointData, x2, y2, z2, epsilonSq, gridOffset, gridScale, bucketHeads, bucketNext);
								chainStart = addedIdx;
								lastOnPlane = addedIdx;
								chainBuffer[pos] = addedIdx;
								cutSide = curSign;
								cut = true;
							} else
							{
								chainBuffer[chainLen++] = idx2;
								// Gives state 1 when the next vertex is on the plane, 0 otherwise.
								state = 1 - endSign * endSign;
							}
						} else
						if(state == 1)
						{
							if(endSign != 0 && endSign != prevSign)
							{
								chainStart = idx;
								cutX = x1;
								endX = x1;
								cutY = y1;
								endY = y1;
								cutZ = z1;
								endZ = z1;
								cutSide = prevSign;
								cut = true;
								state = 0;
							} else
							{
								double dx1 = x1 - prevX;
								double dy1 = y1 - prevY;
								double dz1 = z1 - prevZ;
								double dx2 = px - x1;
								double dy2 = py - y1;
								double dz2 = pz - z1;
								boolean reflex = (dy1 * dz2 - dy2 * dz1) * nx + (dz1 * dx2 - dz2 * dx1) * ny + (dx1 * dy2 - dx2 * dy1) * nz < 0.0D;
								if(endSign == 0)
								{
									// 3 marks a run entered at a reflex vertex; such a run is
									// always cut when it ends, even if the outline returns to the
									// same side.
									state = reflex ? 3 : 2;
									cutSide = prevSign;
								} else
								{
									// Touching the plane at a reflex vertex and returning splits
									// the chain there; a convex touch keeps the outline in one
									// chain.
									if(reflex)
									{
										chainStart = idx;
										cutX = x1;
										endX = x1;
										cutY = y1;
										endY = y1;
										cutZ = z1;
										endZ = z1;
										cutSide = prevSign;
										cut = true;
									} else
									{
										chainBuffer[chainLen++] = idx2;
									}
									state = 0;
								}
							}
						} else
						{
							if(endSign == 0)
							{
								// Inner vertices of an on-plane run join no chain; only the last
								// one does, once the outline leaves the plane.
								idx = idx2;
								x1 = px;
								y1 = py;
								z1 = pz;
								break step;
							}
							if(state != 3 && endSign == cutSide)
							{
								chainBuffer[chainLen++] = idx;
								chainBuffer[chainLen++] = idx2;
							} else
							{
								// end takes prev, the run's first vertex, which already closes the
								// current chain; the new chain starts at the run's last vertex, so
								// the stretch along the plane lies between them.
								chainStart = idx;
								endX = prevX;
								endY = prevY;
								endZ = prevZ;
								cutX = x1;
								cutY = y1;
								cutZ = z1;
								cut = true;
							}
							state = 0;
						}
						if(cut)
						{
							if(chainCount == 0)
							{
								// The first chain's end waits in ref, since that chain is closed
								// only by the last chain.
								refX = endX;
								refY = endY;
								refZ = endZ;
							} else
							{
								double dx = endX - chainX;
								double dy = endY - chainY;
								double dz = endZ - chainZ;
								// Flag 1 when (start direction × (end − start)) · normal is
								// positive. Flagged chains become pieces, flag 0 chains get
								// appended to them, and flag 2 marks a chain already appended.
								chainFlags[chainCount] = ((dirY * dz - dy * dirZ) * nx + (dirZ * dx - dz * dirX) * ny + (dirX * dy - dx * dirY) * nz > 0.0D) ? 1 : 0;
								chainSides[chainCount] = cutSide;
							}
							chainLengths[chainCount] = chainLen;
							chainCount++;
							chainBuffer = chainBuffers[chainCount];
							chainBuffer[0] = chainStart;
							chainBuffer[1] = idx2;
							chainLen = 2;
							chainX = cutX;
							dirX = px - cutX;
							chainY = cutY;
							dirY = py - cutY;
							chainZ = cutZ;
							dirZ = pz - cutZ;
							cut = false;
						}
						if(vertIdx >= endLimit)
						{
							double dx = refX - chainX;
							double dy = refY - chainY;
							double dz = refZ - chainZ;
							chainFlags[chainCount] = ((dirY * dz - dy * dirZ) * nx + (dirZ * dx - dz * dirX) * ny + (dirX * dy - dx * dirY) * nz > 0.0D) ? 1 : 0;
							// endSign is now the side of the starting vertex, where the last chain
							// lies.
							chainSides[chainCount] = endSign;
							int firstLen = chainLengths[0];
							chainLengths[chainCount] = chainLen + firstLen;
							// the last chain continues into the first one
							System.arraycopy(firstChain, 0, chainBuffer, chainLen, firstLen);
							// With fewer than four chains no joining is done.
							if(chainCount >= 4)
							{
								// append chains of the same side to each open chain
								int outer = 0;
								while(++outer <= chainCount)
								{
									if(chainFlags[outer] == 1)
									{
										int chain[] = chainBuffers[outer];
										int startVert = chain[0];
										double startCoords[] = pointData[startVert >> 7];
										int startSlot = startVert & 0x7f;
										double sx = startCoords[startSlot];
										double sy = startCoords[startSlot + 128];
										double sz = startCoords[startSlot + 256];
										int len = chainLengths[outer];
										int endVert = chain[len - 1];
										double endCoords[] = pointData[endVert >> 7];
										int endSlot = endVert & 0x7f;
										double ex = endCoords[endSlot];
										double ey = endCoords[endSlot + 128];
										double ez = endCoords[endSlot + 256];
										while(true)
										{
											int other = 0;
											double ddx = ex - sx;
											double ddy = ey - sy;
											double ddz = ez - sz;
											double best = -1.7976931348623157E308;
											int bestChain = -1;
											while(++other <= chainCount)
											{
												// Only chains with flag 0 on the same side are
												// candidates. The nearest start at or behind the
												// current end along start→end sets best even when
												// that chain's end test fails, so a farther
												// candidate seen later cannot replace it.
												if(other != outer && chainFlags[other] == 0 && chainSides[other] == chainSides[outer])
												{
													int otherChain[] = chainBuffers[other];
													int otherStart = otherChain[0];
													double otherCoords[] = pointData[otherStart >> 7];
													int otherSlot = otherStart & 0x7f;
													double dot = ddx * (otherCoords[otherSlot] - ex) + ddy * (otherCoords[otherSlot + 128] - ey) + ddz * (otherCoords[otherSlot + 256] - ez);
													if(dot <= 0.0D && dot >= best)
													{
														best = dot;
														int otherEnd = otherChain[chainLengths[other] - 1];
														double otherEndCoords[] = pointData[otherEnd >> 7];
														int otherEndSlot = otherEnd & 0x7f;
														double otherEndX = otherEndCoords[otherEndSlot];
														double otherEndY = otherEndCoords[otherEndSlot + 128];
														double otherEndZ = otherEndCoords[otherEndSlot + 256];
														if(ddx * (otherEndX - sx) + ddy * (otherEndY - sy) + ddz * (otherEndZ - sz) >= 0.0D)
														{
															bestChain = other;
															refX = otherEndX;
															refY = otherEndY;
															refZ = otherEndZ;
														}
													}
												}
											}
											if(bestChain < 0)
												break;
											int otherLen = chainLengths[bestChain];
											// Chain buffers must have room for the joined length.
											System.arraycopy(chainBuffers[bestChain], 0, chain, len, otherLen);
											chainFlags[bestChain] = 2;
											len += otherLen;
											chainLengths[outer] = len;
											ex = refX;
											ey = refY;
											ez = refZ;
										}
									}
								}
							}
							short groupLayer1[][] = groups[1];
							short groupLayer2[][] = groups[2];
							int written = 0;
							int piece = 0;
							// With no cut chainCount stays 0 and nothing is written, so the
							// polygon is unchanged.
							while(++piece <= chainCount)
							{
								if(chainFlags[piece] == 1)
								{
									int pieceLen = chainLengths[piece];
									int target;
									// the first piece replaces the original polygon, the others are appended
									if(written++ == 0)
									{
										target = polygonIndex;
									} else
									{
										target = polygonCount++;
									}
									int targetBlock = target >> 9;
									// All five parallel tables get their 512-entry block together.
									if(polygons[targetBlock] == null)
									{
										polygons[targetBlock] = new int[512][];
										signs[targetBlock] = new byte[polygons[targetBlock].length];
										faceSlots[targetBlock] = new short[signs[targetBlock].length];
										groupLayer1[targetBlock] = new short[faceSlots[targetBlock].length];
										groupLayer2[targetBlock] = new short[groupLayer1[targetBlock].length];
									}
									int targetSlot = target & 0x1ff;
									// The original array is reused only when the first piece has
									// its exact length.
									if(target != polygonIndex || pieceLen != polygon.length)
										polygons[targetBlock][targetSlot] = polygon = new int[pieceLen];
									System.arraycopy(chainBuffers[piece], 0, polygon, 0, pieceLen);
									signs[targetBlock][targetSlot] = signs[block][slot];
									faceSlots[targetBlock][targetSlot] = faceSlot;
									groupLayer1[targetBlock][targetSlot] = groupLayer1[block][slot];
									groupLayer2[targetBlock][targetSlot] = groupLayer2[block][slot];
								}
							}
							return lastOnPlane;
						}
						prevX = x1;
						prevY = y1;
						prevZ = z1;
						prevSign = curSign;
						idx = idx2;
						x1 = px;
						y1 = py;
						z1 = pz;
						dist1 = dist2;
						curSign = endSign;
					}
					vertIdx++;
				}
			}
			vertIdx++;
		}
	}

	// Looks for a stored vertex closer than epsilonSq in the x buckets around x,
	// and stores a new one if none is found.
	public final int findOrAddVertex(double pointData[][], double x, double y, double z, double epsilonSq, double gridOffset, double gridScale, int bucketHeads[], int bucketNext[][])
	{
		double xMinus = x - gridOffset;
		// Buckets hash x alone into 4096 slots, wrapping by & 0xfff. For example gridOffset 0,
		// gridScale 10, tolerance 0.05 and x 1.23 scan buckets 11 and 12.
		int left = (int)((xMinus - tolerance) * gridScale) & 0xfff;
		int right = (int)((xMinus + tolerance) * gridScale) & 0xfff;
		while(true)
		{
			int block;
			int slot;
			// Chains end at a negative index, so empty bucketHeads entries must be negative.
			for(int vertIdx = bucketHeads[left]; vertIdx >= 0; vertIdx = bucketNext[block][slot])
			{
				double coords[] = pointData[block = vertIdx >> 7];
				slot = vertIdx & 0x7f;
				if(squaredLength(coords[slot] - x, coords[slot + 128] - y, coords[slot + 256] - z) < epsilonSq)
					return vertIdx;
			}
			if(left == right)
			{
				int vertIdx = pointCount2++;
				int newBlock = vertIdx >> 7;
				double coords[] = pointData[newBlock];
				if(coords == null)
				{
					// 640 doubles give five rows of 128; only the first three are written here.
					coords = pointData[newBlock] = new double[640];
					bucketNext[newBlock] = new int[128];
				}
				int newSlot = vertIdx & 0x7f;
				coords[newSlot] = x;
				coords[newSlot + 128] = y;
				coords[newSlot + 256] = z;
				int bucket = (int)(xMinus * gridScale) & 0xfff;
				bucketNext[newBlock][newSlot] = bucketHeads[bucket];
				bucketHeads[bucket] = vertIdx;
				return vertIdx;
			}
			left = left + 1 & 0xfff;
		}
	}

	// Looks for a stored entry with a parallel direction and a close offset point,
	// and stores the given one at index if none matches.
	public static final int findOrAddPoint(double nx, double ny, double nz, double u, double v, double offset, double epsilon, double pointData[][], int bucketHeads[], int bucketNext[], int index)
	{
		// For a unit direction |3nz − 1.5ny − nx| is at most √(1 + 2.25 + 9) = 3.5, and 2/7 scales
		// that to 1, so the key fits buckets 0..4095. The abs files a direction and its negation
		// together.
		double pLen = java.lang.Math.abs(3.0D * (nz - 0.5D * ny) - nx) * 0.2857142857142857D;
		// The −1 is undone by the pre-increment in the loop, so the scan starts at the lower
		// bucket.
		int left = ((int)((pLen - 5.960464477539063e-08D) * 4095.99D) & 0xfff) - 1;
		int right = (int)((pLen + 5.960464477539063e-08D) * 4095.99D) & 0xfff;
		double pnx[] = pointData[0];
		double pny[] = pointData[1];
		double pnz[] = pointData[2];
		double pu[] = pointData[3];
		double pv[] = pointData[4];
		while(++left <= right)
		{
			for(int idx = bucketHeads[left]; idx >= 0; idx = bucketNext[idx])
			{
				double py = pny[idx];
				double pz = pnz[idx];
				double px = pnx[idx];
				// A cross product near zero accepts parallel and antiparallel directions alike.
				if(squaredLength(py * nz - pz * ny, pz * nx - px * nz, px * ny - py * nx) <= 5.421010862427522e-20D)
				{
					double scale = offset + (u * px + v * py) / (pz + 1.0D);
					if(Math.hypot(pu[idx] - (u - scale * px), pv[idx] - (v - scale * py)) <= epsilon)
						return idx;
				}
			}
		}
		pnx[index] = nx;
		pny[index] = ny;
		pnz[index] = nz;
		double scale = offset + (u * nx + v * ny) / (nz + 1.0D);
		pu[index] = u - scale * nx;
		pv[index] = v - scale * ny;
		int idx = (int)(pLen * 4095.99D) & 0xfff;
		bucketNext[index] = bucketHeads[idx];
		bucketHeads[idx] = index;
		return index;
	}

	public final int addVertex(double nx, double ny, double nz)
	{
		int idx = pointCount++;
		normalX[idx] = nx;
		normalY[idx] = ny;
		normalZ[idx] = nz;
		return idx;
	}

	// Binary search over the sorted value pairs; with merge the matching pair is widened
	// and counted, or a new pair is inserted.
	public static final int insertInterval(double pairs[], int counts[], int count, double value, double epsilon, boolean merge)
	{
		int low = 0;
		int high = count - 1;
		if(high >= 0)
		{
			do
			{
				if(low > high)
					break;
				int mid = (low + high) / 2;
				double diff;
				// A match needs value within epsilon above a pair's low end, or, when below the
				// low end, within epsilon of its high end.
				if((diff = value - pairs[mid << 1]) >= 0.0D)
				{
					if(diff <= epsilon)
					{
						if(merge)
						{
							if(diff < 0.0D)
								pairs[mid << 1] = value;
							else
							if(value > pairs[(mid << 1) + 1])
								pairs[(mid << 1) + 1] = value;
							counts[mid]++;
							// With merge this returns count after merging and count + 1 after
							// inserting; without merge it returns the matching index, or 0 when
							// none matches.
							return count;
						}
						return mid;
					}
				} else
				if((diff = value - pairs[(mid << 1) + 1]) >= -epsilon)
				{
					if(merge)
					{
						if(diff < 0.0D)
							pairs[mid << 1] = value;
						else
						if(value > pairs[(mid << 1) + 1])
							pairs[(mid << 1) + 1] = value;
						counts[mid]++;
						return count;
					}
					return mid;
				}
				if(diff > 0.0D)
					low = mid + 1;
				else
					high = mid - 1;
			} while(true);
		}
		if(!merge)
			return 0;
		int src = low << 1;
		int count2 = count - low;
		if(count2 != 0)
		{
			// pairs needs room for 2 * (count + 1) entries and counts for count + 1.
			System.arraycopy(pairs, src, pairs, src + 2, count2 << 1);
			System.arraycopy(counts, low, counts, low + 1, count2);
		}
		counts[low] = 1;
		pairs[(low << 1) + 1] = value;
		pairs[low << 1] = value;
		return count + 1;
	}

	// Returns a fraction k / divisor lying between b and a, else their mean.
	public static final double averageSnapped(double a, double b, boolean toDegrees)
	{
		if(b * a <= 0.0D)
			return 0.0D;
		double fa;
		// 57.29577951308232 is 180/π; the result stays in degrees.
		double fb = toDegrees ? b * 57.29577951308232D : b;
		fa = toDegrees ? a * 57.29577951308232D : a;
		if(java.lang.Math.abs(fb) <= 10000D)
		{
			int index = -1;
			while(++index < recurringIndices.length) 
			{
				double divisor = recurringIndices[index];
				double ia = java.lang.Math.floor(fa * divisor);
				// Holds only when exactly one multiple of 1/divisor lies in (fb, fa], which needs
				// fa > fb. For example fa = 0.26, fb = 0.24 and divisor 4 give floors 1 and 0,
				// returning 0.25. The first divisor in recurringIndices that fits wins.
				if(ia == java.lang.Math.floor(fb * divisor) + 1.0D)
					return ia / divisor;
			}
		}
		return (fb + fa) * 0.5D;
	}

	// Replaces each pair, narrowed by epsilon, with one value inside it.
	public static final double[] mergePairs(double pairs[], int count, double epsilon, boolean toDegrees)
	{
		int i = -1;
		while(++i < count) 
		{
			// Result i overwrites slot i, which belongs to pair i / 2 and has already been read,
			// so pairs is consumed in place. For example [1.0, 1.3] with epsilon 0.1 passes 1.1
			// and 1.2.
			pairs[i] = averageSnapped(pairs[i << 1] + epsilon, pairs[(i << 1) + 1] - epsilon, toDegrees);
		}
		double out[] = new double[count];
		System.arraycopy(pairs, 0, out, 0, count);
		return out;
	}
}
