/*
 * Estimates how a handheld camera has moved between a reference luma frame and later frames, as a
 * rotation about the image centre plus a translation in full-resolution pixels. initReference must
 * run first: it builds a downsampled thumbnail of the reference, picks up to 16 high-gradient
 * anchor points and zeroes the stored transform. Each estimate call thumbnails the new frame and
 * predicts where each anchor landed from the stored transform. It then refines each anchor by
 * block matching to sub-pixel precision, drops outliers with a two-point consensus search and fits
 * a rigid transform to the rest. Accepted results overwrite the stored transform, so each
 * prediction starts from the last accepted frame.
 */
package com.ralnevio.pro;

final class HandheldAligner {

    // ── Tracking grid (downsampled by DS) ────────────────────────────────────
    static final int DS = 8;
    static final int MAX_ANCHORS = 16;

    /**
     * Thumbnail size in thumbnail pixels, set to w/DS by h/DS in initReference, so any remainder
     * rows or columns of the full frame are never sampled.
     */
    int tw, th;
    /**
     * Both thumbnails are row-major with stride tw; refThumb is filled once per reference, while
     * curThumb is overwritten on every estimate call that gets past the early return.
     */
    byte[] refThumb;
    byte[] curThumb;

    // ── Anchors ───────────────────────────────────────────────────────────────
    int anchorCount = 0;
    /**
     * Anchor positions in reference-thumbnail coordinates; only the first anchorCount entries are
     * meaningful.
     */
    final int[]     ax = new int[MAX_ANCHORS];
    final int[]     ay = new int[MAX_ANCHORS];
    /**
     * Matched anchor positions in current-thumbnail coordinates with a fractional part from the
     * parabola fit; read only where validMatch is true for the same index.
     */
    final float[]   matchX = new float[MAX_ANCHORS];
    final float[]   matchY = new float[MAX_ANCHORS];
    final boolean[] validMatch = new boolean[MAX_ANCHORS];
    /**
     * Scratch mask rewritten by every RANSAC trial; the winning trial's mask is copied out before
     * the next trial overwrites it.
     */
    final boolean[] inlierMask = new boolean[MAX_ANCHORS];

    // Accumulated transform (full-res pixels, relative to the reference)
    float prevTxFull = 0f, prevTyFull = 0f, prevTheta = 0f;

    // ── Downsample Y plane to tw×th ───────────────────────────────────────────
    private void downsample(byte[] y, int w, int h, int rowStride, int pixStride, byte[] out) {
        // out[] is already allocated with size tw*th
        for (int ty = 0; ty < th; ty++) {
            final int r0 = ty * DS;
            // Each thumbnail pixel averages samples at offsets 0 and DS/2 in each direction,
            // clamped to the last row or column, rather than the whole 8x8 block.
            final int r1 = Math.min(h - 1, r0 + DS / 2);   // one mid-row sample
            final int rb0 = r0 * rowStride;
            final int rb1 = r1 * rowStride;
            final int ob  = ty * tw;

            for (int tx = 0; tx < tw; tx++) {
                final int c0 = tx * DS;
                final int c1 = Math.min(w - 1, c0 + DS / 2);
                final int cb0 = c0 * pixStride;
                final int cb1 = c1 * pixStride;
                // Average 4 corners: top-left, top-right, bottom-left, bottom-right
                final int s = (y[rb0 + cb0] & 0xFF) + (y[rb0 + cb1] & 0xFF)
                            + (y[rb1 + cb0] & 0xFF) + (y[rb1 + cb1] & 0xFF);
                // Adding 2 before the shift rounds the average to nearest: samples 10, 11, 12 and
                // 13 sum to 46, and (46 + 2) >> 2 = 12.
                out[ob + tx] = (byte)((s + 2) >> 2);
            }
        }
    }

    // ── Initialize reference from a Y plane ───────────────────────────────────
    void initReference(byte[] y, int w, int h, int rowStride, int pixStride) {
        // Thumbnail buffers are reallocated only when the size changes, so frames of one size
        // reuse the same arrays across references.
        tw = w / DS;
        th = h / DS;
        final int size = tw * th;
        if (refThumb == null || refThumb.length != size) {
            refThumb = new byte[size];
            curThumb = new byte[size];
        }
        downsample(y, w, h, rowStride, pixStride, refThumb);
        // The stored transform is zeroed because it is measured relative to this new reference.
        resetTracking();
        anchorCount = 0;

        // Select 16 anchors via 4×4 grid — one strongest-gradient pixel per cell.
        // Inner margin avoids border pixels where patches run out of bounds.
        final int margin = Math.min(20, Math.min(tw, th) / 6);
        // For a 640x480 frame: tw = 80 and th = 60, margin = min(20, 60/6) = 10, usable area
        // 60x40, and cells of 15x10 thumbnail pixels.
        final int usableW = Math.max(4, tw - 2 * margin);
        final int usableH = Math.max(4, th - 2 * margin);
        final int gridN = 4;
        final int cellW = Math.max(1, usableW / gridN);
        final int cellH = Math.max(1, usableH / gridN);

        for (int gy = 0; gy < gridN; gy++) {
            for (int gx = 0; gx < gridN; gx++) {
                final int cx0 = margin + gx * cellW;
                final int cy0 = margin + gy * cellH;
                // The last row and column of cells stretch to the far margin, so pixels left over
                // by the integer division of the usable size still get searched.
                final int cx1 = (gx == gridN - 1) ? (tw - margin) : (cx0 + cellW);
                final int cy1 = (gy == gridN - 1) ? (th - margin) : (cy0 + cellH);

                // Seeding bestScore at 48 means a cell gets an anchor only if some pixel's summed
                // central-difference gradient exceeds 48; a flat cell contributes none, so
                // anchorCount can be below 16.
                int bestScore = 48, bestAx = -1, bestAy = -1;
                // Starting one pixel in from each cell edge keeps the ±1 neighbour reads for the
                // central differences inside the cell.
                for (int py = cy0 + 1; py < cy1 - 1; py++) {
                    for (int ppx = cx0 + 1; ppx < cx1 - 1; ppx++) {
                        final int gx2 = Math.abs((refThumb[py * tw + ppx + 1] & 0xFF)
                                               - (refThumb[py * tw + ppx - 1] & 0xFF));
                        final int gy2 = Math.abs((refThumb[(py + 1) * tw + ppx] & 0xFF)
                                               - (refThumb[(py - 1) * tw + ppx] & 0xFF));
                        if (gx2 + gy2 > bestScore) { bestScore = gx2 + gy2; bestAx = ppx; bestAy = py; }
                    }
                }
                if (bestAx >= 0 && anchorCount < MAX_ANCHORS) {
                    ax[anchorCount] = bestAx;
                    ay[anchorCount] = bestAy;
                    anchorCount++;
                }
            }
        }
    }

    // ── Match one current Y frame against reference.
    // quickTx/Ty are added to the previous transform to place the search windows in
    // the current frame. On success the refined transform replaces prevTxFull/Ty/Theta.
    // out[]: [0]=tx_full, [1]=ty_full, [2]=theta_rad, [3]=warpAmt 0..1 (0=clean, 1=bad)
    boolean estimate(byte[] y, int w, int h, int rowStride, int pixStride,
                     float quickTx, float quickTy, float[] out) {
        // Without at least three anchors or with a thumbnail of 16 pixels or fewer on a side, no
        // match is attempted: the stored transform is reported unchanged with zero warp, and true
        // is returned, so callers cannot tell this from a fresh fit.
        if (anchorCount < 3 || tw <= 16 || th <= 16) {
            out[0] = prevTxFull; out[1] = prevTyFull; out[2] = prevTheta; out[3] = 0f;
            return true;
        }

        // Compute current-frame thumbnail
        downsample(y, w, h, rowStride, pixStride, curThumb);

        final int   PATCH    = 5;      // 11×11 patch  (coarse)
        final int   PATCH_F  = 4;      // 9×9  patch   (fine/prediction)
        final int   SRCH     = 20;     // ±20 coarse search window
        // Rotation is taken about the full-frame centre, the same pivot the final fit uses, so
        // predictions and results share one convention.
        final float cx_full  = w * 0.5f;   // for center-relative rotation
        final float cy_full  = h * 0.5f;
        final float cosPrev  = (float) Math.cos(prevTheta);
        final float sinPrev  = (float) Math.sin(prevTheta);

        // ── Match each anchor ─────────────────────────────────────────────────
        int nValid = 0;
        for (int ai = 0; ai < anchorCount; ai++) {
            validMatch[ai] = false;
            // Cleared with validMatch, because the RANSAC trials rewrite only matched anchors.
            inlierMask[ai] = false;

            // Rotation-aware prediction:
            // rotate the anchor offset from image center by prevTheta, then add the previous
            // and quick translation so patches land on the correct region in the current frame.
            final float refXf = ax[ai] * DS - cx_full;
            final float refYf = ay[ai] * DS - cy_full;
            // Predicted position = R(prevTheta) applied to (anchor - centre), plus centre, plus
            // the stored translation and the caller's quick offset, all in full-resolution pixels
            // before scaling back to thumbnail units.
            final float predXf = cosPrev * refXf - sinPrev * refYf + cx_full + prevTxFull + quickTx;
            final float predYf = sinPrev * refXf + cosPrev * refYf + cy_full + prevTyFull + quickTy;
            // Convert to thumbnail grid coords (round-to-nearest)
            final int px0 = ax[ai], py0 = ay[ai];
            // Rounding to the nearest thumbnail pixel means the coarse search centre can be up to
            // half a thumbnail pixel (4 full-res pixels) off the exact prediction.
            int predX = Math.round(predXf / DS);
            int predY = Math.round(predYf / DS);

            // Skip if the search window around the prediction would go out of bounds
            if (predX - SRCH - PATCH < 0 || predX + SRCH + PATCH >= tw) continue;
            // The search window plus patch radius needs 25 thumbnail pixels of room on each side:
            // for an 80x60 thumbnail the prediction must lie in x 25..54 and y 25..34, and anchors
            // outside that are skipped for this frame.
            if (predY - SRCH - PATCH < 0 || predY + SRCH + PATCH >= th) continue;

            // ── Stage 1: Coarse SAD (step-2 subsampling for speed) ────────────
            // Check positions within ±SRCH around the prediction with 2px step; 21×21 = 441 positions.
            // Covers ±20 thumb-px = ±160 full-res pixels around the prediction.
            long coarseBest = Long.MAX_VALUE;
            int coarseX = predX, coarseY = predY;
            // Candidate centres run from -20 to +20 in steps of 2, so the coarse result always has
            // the same parity as the prediction and odd offsets are left to the fine stage.
            for (int sy = predY - SRCH; sy <= predY + SRCH; sy += 2) {
                for (int sx = predX - SRCH; sx <= predX + SRCH; sx += 2) {
                    long sad = 0;
                    // Only every other row and column of the 11x11 patch is compared, giving 36
                    // samples per candidate instead of 121.
                    for (int dy = -PATCH; dy <= PATCH; dy += 2) {
                        // The reference patch is always centred on the original anchor in
                        // refThumb; only the current-frame centre moves.
                        final int rIdx = (py0 + dy) * tw + px0;
                        final int cIdx = (sy  + dy) * tw + sx;
                        for (int dx = -PATCH; dx <= PATCH; dx += 2)
                            sad += Math.abs((refThumb[rIdx + dx] & 0xFF) - (curThumb[cIdx + dx] & 0xFF));
                    }
                    if (sad < coarseBest) { coarseBest = sad; coarseX = sx; coarseY = sy; }
                }
            }

            // ── Stage 2: Fine SAD (1px precision) ────────────────────────────
            // Checks all 25 positions in the ±2 window.
            long fineBest = Long.MAX_VALUE;
            int fineX = coarseX, fineY = coarseY;
            // Clamping the fine window to PATCH_F+1 from each edge keeps both the 9x9 patch and
            // the one-pixel neighbours read in the sub-pixel stage inside the thumbnail.
            final int fx0 = Math.max(PATCH_F + 1, coarseX - 2);
            final int fx1 = Math.min(tw - PATCH_F - 2, coarseX + 2);
            final int fy0 = Math.max(PATCH_F + 1, coarseY - 2);
            final int fy1 = Math.min(th - PATCH_F - 2, coarseY + 2);
            for (int sy = fy0; sy <= fy1; sy++) {
                for (int sx = fx0; sx <= fx1; sx++) {
                    long sad = 0;
                    for (int dy = -PATCH_F; dy <= PATCH_F; dy++) {
                        final int rIdx = (py0 + dy) * tw + px0;
                        final int cIdx = (sy  + dy) * tw + sx;
                        for (int dx = -PATCH_F; dx <= PATCH_F; dx++)
                            sad += Math.abs((refThumb[rIdx + dx] & 0xFF) - (curThumb[cIdx + dx] & 0xFF));
                    }
                    if (sad < fineBest) { fineBest = sad; fineX = sx; fineY = sy; }
                }
            }

            // ── Stage 3: Sub-pixel parabolic interpolation ───────────────────
            // Fit a parabola through fineBest and its X/Y neighbours to find the
            // fractional peak: dx* = 0.5*(sL - sR)/(sL + sR - 2*sC).
            final long[] s1 = new long[9];
            // SADs are recomputed on the 3x3 grid around the fine best; index (dy+1)*3 + (dx+1)
            // puts the centre at 4, left and right at 3 and 5, and up and down at 1 and 7.
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    long sad = 0;
                    for (int ry = -PATCH_F; ry <= PATCH_F; ry++) {
                        final int rIdx = (py0 + ry) * tw + px0;
                        final int cIdx = (fineY + dy + ry) * tw + fineX + dx;
                        for (int rx = -PATCH_F; rx <= PATCH_F; rx++)
                            sad += Math.abs((refThumb[rIdx + rx] & 0xFF) - (curThumb[cIdx + rx] & 0xFF));
                    }
                    s1[(dy + 1) * 3 + (dx + 1)] = sad;
                }
            // X parabola coefficients from s1[dy=0]
            final long sLx = s1[3], sRx = s1[5], sCx = s1[4];
            final double denomX = 2.0 * (sLx + sRx - 2.0 * sCx);
            // With sL = 120, sC = 100 and sR = 140, the denominator is 2*(260 - 200) = 120 and the
            // offset is (120 - 140)/120 ≈ -0.17; a flat or concave fit (denominator ≤ 0.001)
            // leaves the integer position.
            final double subDx  = (denomX > 0.001) ? Camera2Utils.clamp((sLx - sRx) / denomX, -0.5, 0.5) : 0.0;
            // Y parabola coefficients from s1[dx=0]  (s1[1]=sU, s1[7]=sD)
            final long sLy = s1[1], sRy = s1[7], sCy = s1[4];
            final double denomY = 2.0 * (sLy + sRy - 2.0 * sCy);
            final double subDy  = (denomY > 0.001) ? Camera2Utils.clamp((sLy - sRy) / denomY, -0.5, 0.5) : 0.0;

            // Store with sub-pixel accuracy (fine position + fractional offset)
            matchX[ai]     = (float) (fineX + subDx);
            matchY[ai]     = (float) (fineY + subDy);
            validMatch[ai] = true;
            nValid++;
        }

        // Fewer than three matched anchors return false without touching out[] or the stored
        // transform.
        if (nValid < 3) return false;

        // ── Collect valid indices ─────────────────────────────────────────────
        final int[] vi = new int[nValid];
        int vc = 0;
        for (int ai = 0; ai < anchorCount; ai++)
            if (validMatch[ai]) vi[vc++] = ai;

        // ── RANSAC: find 2-point sample with most 1.3px consensus ────────────
        // Try 28 random pairs; compute rigid transform (angle from direction diff,
        // translation from centroid residual); count inliers within 1.3 thumb-px.
        // Seed is a constant so results are deterministic.
        final boolean[] mask = new boolean[anchorCount];
        int    bestCount = 0;
        double bestErr   = Double.MAX_VALUE;
        int    seed      = 0x5F3759DF;

        for (int trial = 0; trial < 28; trial++) {
            // Pick a random pair (locally-inlined LCG step)
            seed = seed * 1664525 + 1013904223;
            // The shift and mask keep the index non-negative before the modulo; with the fixed
            // seed, each call with the same nValid tries the same index sequence.
            int pi = vi[((seed >>> 1) & 0x7FFFFFFF) % nValid];
            seed = seed * 1664525 + 1013904223;
            int pj = vi[((seed >>> 1) & 0x7FFFFFFF) % nValid];
            // A repeated index or any rejected pair still uses up one of the 28 trials, so the
            // number of scored hypotheses can be smaller.
            if (pi == pj) continue;

            // Discard pairs that are too close — near-zero baseline produces an unreliable
            // (amplified) angle because small match-position noise dominates the cross product.
            final double dx0 = ax[pj] - ax[pi];
            final double dy0 = ay[pj] - ay[pi];
            if (dx0 * dx0 + dy0 * dy0 < 16.0) continue;   // < 4 thumb-px apart

            // Angle: perpendicular cross / direction dot (ref → matched displacement vectors)
            final double sx = matchX[pj] - matchX[pi];
            final double sy = matchY[pj] - matchY[pi];
            // Angle from the reference pair direction to the matched pair direction: reference
            // (10, 0) and match (10, 1) give cross 10 and dot 100, so theta ≈ 0.0997 rad, inside
            // the 0.14 rad limit.
            final double theta = Math.atan2(sy * dx0 - sx * dy0, sx * dx0 + sy * dy0);
            if (Math.abs(theta) > 0.14) continue;       // reject > ±8°

            final double cosT = Math.cos(theta), sinT = Math.sin(theta);

            // Center-mean of reference and matched anchor sets
            final double rcx = (ax[pi] + ax[pj]) * 0.5, rcy = (ay[pi] + ay[pj]) * 0.5;
            // Trial transforms work in raw thumbnail coordinates about the origin, unlike the
            // final fit; they serve only to count inliers.
            final double mx  = (matchX[pi] + matchX[pj]) * 0.5, my = (matchY[pi] + matchY[pj]) * 0.5;

            // Translation = center-to-center displacement after rotating ref center
            final double tx = mx - (cosT * rcx - sinT * rcy);
            final double ty = my - (sinT * rcx + cosT * rcy);

            // Count inliers and accumulate error simultaneously (one pass).
            int    nInl = 0;
            double err  = 0.0;
            for (int vi2 = 0; vi2 < nValid; vi2++) {
                final int ai = vi[vi2];
                final double pxT = cosT * ax[ai] - sinT * ay[ai] + tx - matchX[ai];
                final double pyT = sinT * ax[ai] + cosT * ay[ai] + ty - matchY[ai];
                final double ee  = pxT * pxT + pyT * pyT;
                // A squared residual of 1.69 or less, i.e. within 1.3 thumbnail pixels (about 10
                // full-res pixels), counts as an inlier.
                if (ee <= 1.69) { inlierMask[ai] = true; nInl++; err += ee; }  // 1.3 thumb-px tolerance
                else              inlierMask[ai] = false;
            }
            // More inliers wins; on a tie the smaller summed squared inlier error wins, and the
            // first trial reaching a count keeps it unless beaten.
            if (nInl > bestCount || (nInl == bestCount && err < bestErr)) {
                bestCount = nInl; bestErr = err;
                System.arraycopy(inlierMask, 0, mask, 0, anchorCount);
            }
        }
        // By this point nValid is at least 3, so at least three inliers are required; if every
        // trial was skipped bestCount is still 0 and the frame is rejected.
        if (bestCount < Math.min(3, nValid)) return false;

        // ── Final rigid fit over the best RANSAC inlier set ──────────────────
        double sumRx = 0, sumRy = 0, sumMx = 0, sumMy = 0;
        // The final fit uses full-resolution coordinates relative to the image centre, matching
        // the convention of the prediction step and of the stored transform.
        for (int ai = 0; ai < anchorCount; ai++) {
            if (!mask[ai]) continue;
            sumRx += ax[ai] * DS - cx_full;
            sumRy += ay[ai] * DS - cy_full;
            sumMx += matchX[ai] * DS - cx_full;
            sumMy += matchY[ai] * DS - cy_full;
        }
        final double inN = bestCount;
        final double mRx = sumRx / inN, mRy = sumRy / inN, mMx = sumMx / inN, mMy = sumMy / inN;
        // Summing cross and dot products of the mean-centred reference and matched vectors gives
        // the least-squares rotation angle between the two point sets in one atan2.
        double sxy = 0, sxx = 0;
        for (int ai = 0; ai < anchorCount; ai++) {
            if (!mask[ai]) continue;
            final double rux = ax[ai] * DS - cx_full - mRx;
            final double ruy = ay[ai] * DS - cy_full - mRy;
            final double mux = matchX[ai] * DS - cx_full - mMx;
            final double muy = matchY[ai] * DS - cy_full - mMy;
            sxy += rux * muy - ruy * mux;
            sxx += rux * mux + ruy * muy;
        }
        final double theta    = Math.atan2(sxy, sxx);
        final double cosTheta = Math.cos(theta), sinTheta = Math.sin(theta);
        // Translation maps the rotated reference centroid onto the matched centroid, so a
        // reference point p lands at R(p - centre) + centre + t.
        final double txFull   = mMx - (cosTheta * mRx - sinTheta * mRy);
        final double tyFull   = mMy - (sinTheta * mRx + cosTheta * mRy);
        final double motionMag = Math.hypot(txFull, tyFull);
        // For a 640-pixel-wide frame, a translation longer than 76.8 pixels or a rotation beyond
        // 0.14 rad rejects the frame.
        final double maxMagPx  = w * 0.12;   // 12% of full-res width
        // Reject unphysical translation OR unphysical rotation; the previous transform is kept.
        final boolean frameRejected = motionMag > maxMagPx || Math.abs(theta) > 0.14;
        // On rejection out[] is left as it was and the stored transform is kept, so the next
        // prediction still uses the last accepted frame.
        if (frameRejected) return false;

        prevTxFull  = (float) txFull;
        prevTyFull  = (float) tyFull;
        prevTheta   = (float) theta;
        // Warp amount: translation magnitude relative to frame width.
        // 0 = clean, 1 = 6%+ frame-width motion.
        final float warpAmt = (float) Math.min(1.0, motionMag / (w * 0.06));
        // warpAmt reaches 1 at 6% of the width: for w = 640 that is 38.4 pixels, so 19.2 pixels of
        // motion gives 0.5.
        out[0] = prevTxFull;
        out[1] = prevTyFull;
        out[2] = prevTheta;
        out[3] = warpAmt;
        return true;
    }

    /**
     * Called by initReference; anchors and thumbnails are kept, so calling it alone restarts
     * prediction from the untransformed reference.
     */
    void resetTracking() { prevTxFull = prevTyFull = prevTheta = 0f; }

}
