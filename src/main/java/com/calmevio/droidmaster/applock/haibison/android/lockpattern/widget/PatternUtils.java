/*
 * Generates random lock patterns and converts patterns to and from a compact string form and its
 * SHA-1 hex digest. Each cell is identified by row * MATRIX_WIDTH + column. patternToString stores
 * each id as one byte, stringToPattern reverses that by division and remainder, and patternToSha1
 * hashes the encoded string. generatePattern builds a chain of distinct ids, each chosen from the
 * nearest ring of cells around the previous one that still has an unused cell. All methods are
 * static and share no state.
 */
package com.calmevio.droidmaster.applock.haibison.android.lockpattern.widget;

import com.calmevio.droidmaster.applock.haibison.android.lockpattern.collect.Lists;
import com.calmevio.droidmaster.applock.haibison.android.lockpattern.util.Randoms;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PatternUtils {
    private static final String TAG = PatternUtils.class.getName();

    /**
     * Sizes outside 1..MATRIX_SIZE are rejected before any work, because a pattern can never hold
     * more distinct cells than the grid has.
     */
    public static ArrayList<LockPatternView.Cell> generatePattern(int size) throws IndexOutOfBoundsException {
        if (size <= 0 || size > LockPatternView.MATRIX_SIZE)
            throw new IndexOutOfBoundsException("`size` must be in range [1, `LockPatternView.MATRIX_SIZE`]");

        final List<Integer> ls = Lists.newArrayList();

        // The first cell is random; every later cell is searched for outward from the one before
        // it.
        int curCellId = Randoms.randomInt(LockPatternView.MATRIX_SIZE);
        ls.add(curCellId);

        while (ls.size() < size) {
            final int row = curCellId / LockPatternView.MATRIX_WIDTH;
            final int col = curCellId % LockPatternView.MATRIX_WIDTH;
            // From cell (curCellId) and at each direction, we look for candidates
            // with radius 1, 2, ..., until (radius == maxRadius)
            curCellId = -1;
            // The search is bounded by the largest distance from the current cell to a grid edge,
            // so rings are never grown past the farthest edge.
            final int maxRadius = Math.max(Math.max(row, LockPatternView.MATRIX_WIDTH - row),
                    Math.max(col, LockPatternView.MATRIX_WIDTH - col));
            // Rings are tried from radius 1 upward, so an unused cell on a nearer ring is taken
            // before any cell on a farther one.
            for (int radius = 1; curCellId < 0 && radius <= maxRadius; ++radius) {
                final int r1 = row - radius;
                final int c1 = col - radius;
                final int r2 = row + radius;
                final int c2 = col + radius;

                // Each value picks one side of the square ring, in random order. Any value other
                // than 1, 2 or 3 falls to the top case.
                for (int i : Randoms.randomIntArray(4) /*directionList*/) {
                    switch (i) {
                        case 1 /*right*/:
                            // A side is searched only when it lies inside the grid, and its row
                            // range is clipped to the grid before random rows are drawn from it.
                            if (c2 < LockPatternView.MATRIX_WIDTH) {
                                for (int r : Randoms.randomIntArrayInRange(Math.max(0, r1 + 1), Math.min(LockPatternView.MATRIX_WIDTH, r2 + 1))) {
                                    // The loop variable i is reused to hold the candidate id. The
                                    // switch has already chosen its case, so this does not change
                                    // which branch runs or how the loop over sides proceeds.
                                    i = r * LockPatternView.MATRIX_WIDTH + c2;
                                    // A linear scan of the ids chosen so far keeps every cell in
                                    // the pattern distinct.
                                    if (!ls.contains(i)) {
                                        curCellId = i;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2 /*bottom*/:
                            if (r2 < LockPatternView.MATRIX_WIDTH) {
                                for (int c : Randoms.randomIntArrayInRange(Math.max(0, c1), Math.min(LockPatternView.MATRIX_WIDTH, c2))) {
                                    i = r2 * LockPatternView.MATRIX_WIDTH + c;
                                    if (!ls.contains(i)) {
                                        curCellId = i;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 3 /*left*/:
                            if (c1 >= 0) {
                                for (int r : Randoms.randomIntArrayInRange(Math.max(0, r1 + 1), Math.min(LockPatternView.MATRIX_WIDTH, r2))) {
                                    i = r * LockPatternView.MATRIX_WIDTH + c1;
                                    if (!ls.contains(i)) {
                                        curCellId = i;
                                        break;
                                    }
                                }
                            }
                            break;
                        default /*top*/:
                            if (r1 >= 0) {
                                for (int c : Randoms.randomIntArrayInRange(Math.max(0, c1), Math.min(LockPatternView.MATRIX_WIDTH, c2 + 1))) {
                                    i = r1 * LockPatternView.MATRIX_WIDTH + c;
                                    if (!ls.contains(i)) {
                                        curCellId = i;
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                    // Once one side yields a cell, the remaining sides are skipped, and the radius
                    // loop ends on its own condition.
                    if (curCellId >= 0)
                        break;
                }
            }
            ls.add(curCellId);
        }

        // Ids are turned into cells only at the end, through Cell.fromId, so the search can work
        // with plain integers.
        final ArrayList<LockPatternView.Cell> result = Lists.newArrayList();
        for (Integer id : ls)
            result.add(LockPatternView.Cell.fromId(id));
        return result;
    }

    /**
     * Returns SHA-1 of `lockPattern`.
     *
     * @param lockPattern The pattern
     * @return SHA-1 of `lockPattern` string, or empty string "" if the algorithm or encoding is not available.
     */
    public static String patternToSha1(List<LockPatternView.Cell> lockPattern) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(patternToString(lockPattern).getBytes("UTF-8"));

            byte[] sha1hash = md.digest();
            // Signum 1 reads the digest as a non-negative number, so the hex text never carries a
            // minus sign.
            BigInteger bigInt = new BigInteger(1, sha1hash);
            // The field width is twice the digest length, so a 20-byte SHA-1 gives exactly 40 hex
            // digits with leading zeros kept. The null locale turns off localized formatting.
            return String.format((Locale) null, ("%0" + (sha1hash.length * 2) + 'x'), bigInt).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or encoding yields "", so callers get an empty string rather
            // than an exception.
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Encodes the pattern as a string, one character per cell.
     *
     * @param pattern The pattern
     * @return encoded string, or empty string "" if the pattern is null
     */
    public static String patternToString(List<LockPatternView.Cell> pattern) {
        // A null pattern encodes to "", which patternToSha1 then hashes like an empty input.
        if (pattern == null)
            return "";

        final int patternSize = pattern.size();

        byte[] res = new byte[patternSize];
        for (int i = 0; i < patternSize; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // One byte per cell. For example, with a width of 3, row 1 column 2 is stored as 1 * 3
            // + 2 = 5.
            res[i] = (byte) (cell.row * LockPatternView.MATRIX_WIDTH + cell.column);
        }

        try {
            // The id bytes are decoded as UTF-8 text, and stringToPattern encodes them back the
            // same way.
            return new String(res, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return "";
    }

    /**
     * Deserializes a string to pattern.
     *
     * @param string The serialized pattern
     * @return pattern
     */
    public static List<LockPatternView.Cell> stringToPattern(String string) {
        List<LockPatternView.Cell> result = Lists.newArrayList();

        try {
            // The string must not be null. Each UTF-8 byte is read back as one cell id.
            final byte[] res = string.getBytes("UTF-8");
            for (int i = 0; i < res.length; i++) {
                byte b = res[i];
                // Division gives the row and the remainder gives the column. With a width of 3,
                // byte 5 becomes row 5 / 3 = 1 and column 5 % 3 = 2.
                result.add(LockPatternView.Cell.of(
                        b / LockPatternView.MATRIX_WIDTH,
                        b % LockPatternView.MATRIX_WIDTH));
            }
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }
}
