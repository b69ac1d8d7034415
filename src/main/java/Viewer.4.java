import java.applet.Applet;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class Viewer extends Applet implements MouseListener, MouseMotionListener {
    int faceCount;
    int currentIndex;
    double tolerance;
    double[][] normals;
    double[] atomX;
    double[] atomY;
    double[] atomZ;
    int[][] faces;
    int[] faceGroup;
    Graphics2D graphics;

    // Angle at vertexB between the edges (vertexA, vertexB) and (vertexB, vertexC), signed by the normal of the face's group.
    public final double signedDihedralAngle(int faceIndex, int vertexA, int vertexB, int vertexC) {
        double[] xs = atomX, ys = atomY, zs = atomZ;
        double bx = xs[vertexB], by = ys[vertexB], bz = zs[vertexB];
        double ux = bx - xs[vertexA], uy = by - ys[vertexA], uz = bz - zs[vertexA];
        double vx = xs[vertexC] - bx, vy = ys[vertexC] - by, vz = zs[vertexC] - bz;

        double nx, ny, nz;
        double[] normal;

        // atan2(|u × v|, u · v) is the turn θ in [0, π] from edge AB to edge BC. Result is π - θ
        // when the turn agrees with the group normal and π + θ otherwise, so it lies in [0, 2π].
        // Collinear points going straight give π. A quarter turn along the normal gives π / 2.
        double angle = 3.141592653589793d + Math.atan2(length(nx = uy * vz - uz * vy,
                        ny = uz * vx - ux * vz, nz = ux * vy - uy * vx),
                ux * vx + uy * vy + uz * vz) *

                (nx * (normal = normals[faceGroup[faceIndex]])[0] +
                        ny * normal[1] +
                        nz * normal[2] >= 0.0d ?

                        -1 :

                        1);

        return angle;
    }

    // Stores (x, y, z) scaled to unit length and the value e; components that rounding pushes to 1 zero the others.
    public static final void setNormalizedRow(double[] row, double x, double y, double z, double e) {
        double l = 0.0d;

        // row must hold at least 4 entries, and e lands at index 3.
        row[3] = e;
        row[0] = x /= (l = length(x, y, z));
        // After division a component may round to magnitude 1 or past it. The others are then
        // forced to exactly 0 so the row is an exact axis. Likewise a pair whose squares reach 1
        // zeroes the third.
        if (Math.abs(x) >= 1.0d) {
            row[2] = (row[1] = 0.0d);
        } else {
            row[1] = y /= l;
            if (Math.abs(y) >= 1.0d) {
                row[2] = (row[0] = 0.0d);
            } else {
                row[2] = z /= l;
                if (Math.abs(z) >= 1.0d) {
                    row[1] = (row[0] = 0.0d);
                } else if (x * x + y * y >= 1.0d) {
                    row[2] = 0.0d;
                } else if (x * x + z * z >= 1.0d) {

                    row[1] = 0.0d;
                } else if (y * y + z * z >= 1.0d) {

                    row[0] = 0.0d;
                }
            }
        }
    }

    // Eigenvectors and eigenvalues of the symmetric matrix [[aa, ba, ca], [ba, bb, cb], [ca, cb, cc]],
    // using closed forms for sparse matrices and Jacobi rotations otherwise.
    public static final void eigenDecompose3(double aa, double ba, double ca, double bb, double cb, double cc,
            double[] r0, double[] r1, double[] r2) {
        boolean zeroDiagonal = (aa == 0.0d && bb == 0.0d && cc == 0.0d);

        double e0 = 0.0d, e1 = 0.0d, e2 = 0.0d;
        double a0x = 0.0d, a0y = 0.0d, a0z = 0.0d;
        double a1x = 0.0d, a1y = 0.0d, a1z = 0.0d;
        double a2x = 0.0d, a2y = 0.0d, a2z = 0.0d;

        solve: {
            if (ba == 0.0d) {
                if (ca == 0.0d) {
                    e0 = aa;
                    a0x = 1.0d;
                    if (cb == 0.0d) {
                        e1 = bb;
                        e2 = cc;
                        a2z = 1.0d;
                        a1y = 1.0d;
                        break solve;
                    }
                    // With a zero diagonal, the (y, z) block [[0, cb], [cb, 0]] has eigenvalues
                    // ±cb on the diagonals (0, 1, 1) and (0, -1, 1), scaled by 1/√2.
                    if (zeroDiagonal) {
                        e1 = cb;
                        e2 = -cb;
                        a2z = 0.7071067811865476d;
                        a1z = 0.7071067811865476d;
                        a1y = 0.7071067811865476d;
                        a2y = -0.7071067811865476d;
                        break solve;
                    }
                    double root = Math.hypot(bb - cc, 2.0d * cb);
                    double sum = bb + cc;
                    // The root's sign follows sum so the larger-magnitude eigenvalue comes without
                    // cancellation, and the other is det / e1. Example: bb = cc = 2, cb = 1 gives
                    // root 2, e1 = 3, e2 = 3 / 3 = 1. cb != 0 keeps root, and so e1, nonzero.
                    e2 = (bb * cc - cb * cb) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - bb;
                    double u2 = e2 - bb;
                    // (0, cb, e - bb) solves row y for either eigenvalue. The larger |e - bb|
                    // gives the better-conditioned vector, and the other row is its perpendicular.
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lyz = Math.hypot(cb, u1);
                        a1y = a2z = cb / lyz;
                        a2y = -(a1z = u1 / lyz);
                        break solve;
                    }
                    double lyz = Math.hypot(cb, u2);
                    a1z = -(a2y = cb / lyz);
                    a1y = a2z = u2 / lyz;
                    break solve;
                }
                if (cb == 0.0d) {
                    e0 = bb;
                    a0y = 1.0d;
                    if (zeroDiagonal) {
                        e1 = ca;
                        e2 = -ca;
                        a1z = 0.7071067811865476d;
                        a2x = 0.7071067811865476d;
                        a1x = 0.7071067811865476d;
                        a2z = -0.7071067811865476d;
                        break solve;
                    }
                    double root = Math.hypot(aa - cc, 2.0d * ca);
                    double sum = aa + cc;
                    e2 = (aa * cc - ca * ca) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - cc;
                    double u2 = e2 - cc;
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lxz = Math.hypot(ca, u1);
                        a2z = -(a1x = u1 / lxz);
                        a2x = a1z = ca / lxz;
                        break solve;
                    }
                    double lxz = Math.hypot(ca, u2);
                    a2x = a1z = u2 / lxz;
                    a1x = -(a2z = ca / lxz);
                    break solve;
                }
                if (aa == 0.0d && bb == 0.0d) {
                    // Rows x and y are multiples of (ca, cb), so (cb, -ca, 0) has eigenvalue 0.
                    // The other two solve e² - cc * e - q = 0, with eigenvectors (ca, cb, e).
                    double q = ca * ca + cb * cb;
                    double sqrt = Math.sqrt(cc * cc + 4.0d * q);
                    e2 = -q / (e1 = 0.5d * ((cc < 0.0d) ? (cc - sqrt) : (cc + sqrt)));
                    double l1 = Math.sqrt(e1 * e1 + q);
                    a1x = ca / l1;
                    a1y = cb / l1;
                    a1z = e1 / l1;
                    double l2 = Math.sqrt(e2 * e2 + q);
                    a2x = ca / l2;
                    a2y = cb / l2;
                    a2z = e2 / l2;
                    e0 = 0.0d;
                    double l0 = Math.hypot(ca, cb);
                    a0x = cb / l0;
                    a0y = -ca / l0;
                    // With a0 = (cb, -ca, 0), a1 × a2 points along (e2 - e1) * a0. Flipping a0
                    // when e1 > e2 keeps the three rows a right-handed frame. e1 > e2 exactly when
                    // cc >= 0.
                    if (e1 > e2) {
                        a0x = -a0x;
                        a0y = -a0y;
                    }
                    break solve;
                }
            }
            if (ca != 0.0d || cb != 0.0d) {
                if (cc == 0.0d) {
                    if (aa == 0.0d && ca == 0.0d) {
                        double q = ba * ba + cb * cb;
                        double sqrt = Math.sqrt(bb * bb + 4.0d * q);
                        e2 = -q / (e1 = 0.5d * ((bb < 0.0d) ? (bb - sqrt) : (bb + sqrt)));
                        double l1 = Math.sqrt(e1 * e1 + q);
                        a1x = ba / l1;
                        a1y = e1 / l1;
                        a1z = cb / l1;
                        double l2 = Math.sqrt(e2 * e2 + q);
                        a2x = ba / l2;
                        a2y = e2 / l2;
                        a2z = cb / l2;
                        e0 = 0.0d;
                        double l0 = Math.hypot(ba, cb);
                        a0x = -cb / l0;
                        a0z = ba / l0;
                        if (e1 > e2) {
                            a0x = -a0x;
                            a0z = -a0z;
                        }
                        break solve;
                    }
                    if (bb == 0.0d && cb == 0.0d) {
                        double q = ba * ba + ca * ca;
                        double sqrt = Math.sqrt(aa * aa + 4.0d * q);
                        e2 = -q / (e1 = 0.5d * ((aa < 0.0d) ? (aa - sqrt) : (aa + sqrt)));
                        double l1 = Math.sqrt(e1 * e1 + q);
                        a1x = e1 / l1;
                        a1y = ba / l1;
                        a1z = ca / l1;
                        double l2 = Math.sqrt(e2 * e2 + q);
                        a2x = e2 / l2;
                        a2y = ba / l2;
                        a2z = ca / l2;
                        e0 = 0.0d;
                        double l0 = Math.hypot(ba, ca);
                        a0y = ca / l0;
                        a0z = -ba / l0;
                        if (e1 > e2) {
                            a0y = -a0y;
                            a0z = -a0z;
                        }
                        break solve;
                    }
                }
                e0 = aa;
                boolean rotated;
                double offDiag;
                double yz;
                // a first rotation in the (y, z) plane folds ca into ba
                if (rotated = ca != 0.0d) {
                    a2z = -(a1y = ba / (offDiag = Math.hypot(ba, ca)));
                    a2y = a1z = ca / offDiag;
                    double t = 2.0d * a1y * cb + a2y * (cc - bb);
                    double shift = a2y * t;
                    e1 = bb + shift;
                    e2 = cc - shift;
                    yz = cb - a1y * t;
                } else {
                    e1 = bb;
                    e2 = cc;
                    offDiag = ba;
                    yz = cb;
                    a2z = 1.0d;
                    a1y = 1.0d;
                }
                // From here the matrix is tridiagonal: e0, e1, e2 on the diagonal, offDiag couples
                // x and y, and yz couples y and z.
                a0x = 1.0d;
                int sweeps = 8;
                // At most 8 passes. Any coupling still left after that is dropped, so results may
                // be approximate.
                while (--sweeps >= 0) {
                    double scale = Math.abs(e0) + Math.abs(e1);
                    // The coupling is negligible once adding it no longer changes |e0| + |e1| in
                    // double precision.
                    if (Math.abs(offDiag) + scale == scale) {
                        break;
                    }
                    double scaleYZ = Math.abs(e1) + Math.abs(e2);
                    double theta = (e1 - e0) / (2.0d * offDiag);
                    double root = Math.hypot(theta, 1.0d);
                    double shift = offDiag / (theta < 0.0d ? theta - root : theta + root);
                    double delta;
                    double kept;
                    double sin;
                    double cos;
                    if (Math.abs(yz) + scaleYZ != scaleYZ) {
                        double p = e2 - e0 + shift;
                        double s;
                        double c;
                        if (Math.abs(yz) >= Math.abs(p)) {
                            double ratio = p / yz;
                            c = ratio * (s = 1.0d / Math.hypot(ratio, 1.0d));
                        } else {
                            double ratio = yz / p;
                            s = ratio * (c = 1.0d / Math.hypot(ratio, 1.0d));
                        }
                        double t = (e1 - e2) * s + 2.0d * c * yz;
                        e2 += delta = s * t;
                        double tx = a2x;
                        a2x = s * a1x + c * a2x;
                        a1x = c * a1x - s * tx;
                        double ty = a2y;
                        a2y = s * a1y + c * a2y;
                        a1y = c * a1y - s * ty;
                        double tz = a2z;
                        a2z = s * a1z + c * a2z;
                        a1z = c * a1z - s * tz;
                        kept = c * offDiag;
                        double f = s * offDiag;
                        double g = c * t - yz;
                        if (Math.abs(f) >= Math.abs(g)) {
                            // Both inputs of the follow-up rotation are zero, so y and z are
                            // already decoupled. e1 gets back the delta the rotation moved.
                            if (f == 0.0d) {
                                yz = 0.0d;
                                e1 -= delta;
                                continue;
                            }
                            double ratio = g / f;
                            double r = Math.hypot(ratio, 1.0d);
                            yz = f * r;
                            cos = ratio * (sin = 1.0d / r);
                        } else {
                            double ratio = f / g;
                            double r = Math.hypot(ratio, 1.0d);
                            yz = g * r;
                            sin = ratio * (cos = 1.0d / r);
                        }
                    } else {
                        double p = e1 - e0 + shift;
                        yz = 0.0d;
                        delta = 0.0d;
                        kept = offDiag;
                        if (Math.abs(offDiag) >= Math.abs(p)) {
                            double ratio = p / offDiag;
                            cos = ratio * (sin = 1.0d / Math.hypot(ratio, 1.0d));
                        } else {
                            double ratio = offDiag / p;
                            sin = ratio * (cos = 1.0d / Math.hypot(ratio, 1.0d));
                        }
                    }
                    double base = e1 - delta;
                    double t = (e0 - base) * sin + 2.0d * cos * kept;
                    double step = sin * t;
                    e1 = base + step;
                    double tx = a1x;
                    a1x = sin * a0x + cos * a1x;
                    a0x = cos * a0x - sin * tx;
                    double ty = a1y;
                    a1y = sin * a0y + cos * a1y;
                    a0y = cos * a0y - sin * ty;
                    double tz = a1z;
                    a1z = sin * a0z + cos * a1z;
                    a0z = cos * a0z - sin * tz;
                    e0 -= step;
                    offDiag = cos * t - kept;
                }
                // Same test and rotation for the y–z coupling, which the first loop only reduces
                // and does not remove.
                int sweepsYZ = 8;
                while (--sweepsYZ >= 0) {
                    double scale = Math.abs(e1) + Math.abs(e2);
                    if (Math.abs(yz) + scale == scale) {
                        break;
                    }
                    double diff = e2 - e1;
                    double theta = diff / (2.0d * yz);
                    double root = Math.hypot(theta, 1.0d);
                    double p = diff + yz / (theta < 0.0d ? theta - root : theta + root);
                    double s;
                    double c;
                    if (Math.abs(yz) >= Math.abs(p)) {
                        double ratio = p / yz;
                        c = ratio * (s = 1.0d / Math.hypot(ratio, 1.0d));
                    } else {
                        double ratio = yz / p;
                        s = ratio * (c = 1.0d / Math.hypot(ratio, 1.0d));
                    }
                    double t = (e1 - e2) * s + 2.0d * c * yz;
                    double delta = s * t;
                    e2 += delta;
                    double tx = a2x;
                    a2x = s * a1x + c * a2x;
                    a1x = c * a1x - s * tx;
                    double ty = a2y;
                    a2y = s * a1y + c * a2y;
                    a1y = c * a1y - s * ty;
                    double tz = a2z;
                    a2z = s * a1z + c * a2z;
                    a1z = c * a1z - s * tz;
                    e1 -= delta;
                    yz = c * t - yz;
                }
                // The first (y, z) rotation gives rows 1 and 2 a left-handed frame with row 0, and
                // the later rotations keep that. Negating row 2 makes the output frame
                // right-handed like the other branches.
                if (rotated) {
                    a2x = -a2x;
                    a2y = -a2y;
                    a2z = -a2z;
                }
            } else {
                e0 = cc;
                a0z = 1.0d;
                if (zeroDiagonal) {
                    e1 = ba;
                    e2 = -ba;
                    a2y = 0.7071067811865476d;
                    a1y = 0.7071067811865476d;
                    a1x = 0.7071067811865476d;
                    a2x = -0.7071067811865476d;
                } else {
                    double root = Math.hypot(aa - bb, 2.0d * ba);
                    double sum = aa + bb;
                    e2 = (aa * bb - ba * ba) / (e1 = 0.5d * (sum < 0.0d ? sum - root : sum + root));
                    double u1 = e1 - aa;
                    double u2 = e2 - aa;
                    if (Math.abs(u1) > Math.abs(u2)) {
                        double lxy = Math.hypot(ba, u1);
                        a1x = a2y = ba / lxy;
                        a2x = -(a1y = u1 / lxy);
                    } else {
                        double lxy = Math.hypot(ba, u2);
                        a1y = -(a2x = ba / lxy);
                        a1x = a2y = u2 / lxy;
                    }
                }
            }
        }
        // Each row receives x, y, z and the eigenvalue at index 3. Eigenvalues are not sorted by
        // size.
        setNormalizedRow(r0, a0x, a0y, a0z, e0);
        setNormalizedRow(r1, a1x, a1y, a1z, e1);
        setNormalizedRow(r2, a2x, a2y, a2z, e2);
    }

    // Sums volume moments over the triangle fans of all faces; writes the centroid and, when eigenBasis is
    // given, the principal axes of the resulting inertia matrix.
    public final void accumulateMoments(double[] px, double[] py, double[] pz, double[] centroid,
            double[][] eigenBasis) {
        double mxz = 0.0d;
        double myz = 0.0d;
        double mxy = 0.0d;
        double mzz = 0.0d;
        double myy = 0.0d;
        double mxx = 0.0d;
        double mz = 0.0d;
        double my = 0.0d;
        double mx = 0.0d;
        double abs_vol = 0.0d;
        double vol = 0.0d;

        // Only the first faceCount entries of faces are used.
        int faceIndex = faceCount;
        while (--faceIndex >= 0) {
            int[] face = faces[faceIndex];
            int first = face[0];
            double x0 = px[first], y0 = py[first], z0 = pz[first];
            int second = face[1];
            double x1 = px[second], y1 = py[second], z1 = pz[second];
            // Triangle fan (v0, v[k-1], v[k]). Faces need at least 2 entries. Those with exactly 2
            // add nothing.
            for (int corner = 2; corner < face.length; corner++) {
                int c = face[corner];
                double z2 = pz[c], y2 = py[c], x2 = px[c];

                double dy1 = y1 - y0, dz2 = z2 - z0, dz1 = z1 - z0, dy2 = y2 - y0;
                // n is the unnormalized cross product, twice the triangle's area in length. Its
                // direction follows the vertex winding.
                double nx = dy1 * dz2 - dz1 * dy2;
                double dx2 = x2 - x0, dx1 = x1 - x0;
                double ny = dz1 * dx2 - dx1 * dz2;
                double nz = dx1 * dy2 - dy1 * dx2;

                double x01 = x0 + x1;
                double sx1 = x01 + x2;
                double xx0 = x0 * x0;
                double xx01 = xx0 + x1 * x01;
                double sx2 = xx01 + x2 * sx1;
                double sx3 = x0 * xx0 + x1 * xx01 + x2 * sx2;
                double qx0 = sx2 + x0 * (sx1 + x0);
                double qx1 = sx2 + x1 * (sx1 + x1);
                double qx2 = sx2 + x2 * (sx1 + x2);

                double y01 = y0 + y1;
                double sy1 = y01 + y2;
                double yy0 = y0 * y0;
                double yy01 = yy0 + y1 * y01;
                double sy2 = yy01 + y2 * sy1;
                double sy3 = y0 * yy0 + y1 * yy01 + y2 * sy2;
                double qy0 = sy2 + y0 * (sy1 + y0);
                double qy1 = sy2 + y1 * (sy1 + y1);
                double qy2 = sy2 + y2 * (sy1 + y2);

                double z01 = z0 + z1;
                double sz1 = z01 + z2;
                double zz0 = z0 * z0;
                double zz01 = zz0 + z1 * z01;
                double sz2 = zz01 + z2 * sz1;
                double sz3 = z0 * zz0 + z1 * zz01 + z2 * sz2;
                double qz0 = sz2 + z0 * (sz1 + z0);
                double qz1 = sz2 + z1 * (sz1 + z1);
                double qz2 = sz2 + z2 * (sz1 + z2);

                // Divergence sums: vol totals 6 times the signed volume, and mx totals 24 times
                // the integral of x. Faces wound the other way subtract.
                double flux = nx * sx1;
                vol += flux;
                abs_vol += Math.abs(flux);
                mx += nx * sx2;
                my += ny * sy2;
                mz += nz * sz2;
                mxx += nx * sx3;
                myy += ny * sy3;
                mzz += nz * sz3;
                mxy += nx * (y0 * qx0 + y1 * qx1 + y2 * qx2);
                myz += ny * (z0 * qy0 + z1 * qy1 + z2 * qy2);
                mxz += nz * (x0 * qz0 + x1 * qz1 + x2 * qz2);
                // The current far corner becomes the near corner of the next fan triangle.
                x1 = x2;
                y1 = y2;
                z1 = z2;
            }
        }
        // s is 24 times the volume (see 460). When the signed sum is under 16 * tolerance, the
        // summed magnitudes keep the divisor away from zero. With no faces, every sum is 0, s is 4
        // * 0.25 = 1, and the centroid is (0, 0, 0).
        double s = 4.0d * (Math.abs(vol) >= tolerance * 16.0d ? vol : (abs_vol != 0.0d ? abs_vol : 0.25d));

        centroid[0] = mx / s;
        centroid[1] = my / s;
        centroid[2] = mz / s;
        if (eigenBasis != null) {
            double cx = centroid[0] / 24.0d;
            double cxx = cx * mx;
            double cy = centroid[1] / 24.0d;
            double cyy = cy * my;
            double cz = centroid[2] / 24.0d;
            double czz = cz * mz;
            // Diagonal entries are moments of inertia about the centroid at unit density: (myy +
            // mzz) / 60 is the integral of y² + z² over the volume, and cyy + czz subtracts volume
            // times centroid distance squared. Off-diagonals are the negated centroid products,
            // since mxy / 120 is the integral of xy. This matches only when s came from vol.
            eigenDecompose3((myy + mzz) / 60.0d - (cyy + czz), cx * my - mxy / 120.0d, cz * mx - mxz / 120.0d,
                    (mxx + mzz) / 60.0d - (cxx + czz), cy * mz - myz / 120.0d, (mxx + myy) / 60.0d - (cxx + cyy),
                    eigenBasis[0], eigenBasis[1], eigenBasis[2]);
        }
    }
}
