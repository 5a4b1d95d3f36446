/*
 * Integer trigonometry and square root in fixed point, plus thin wrappers over Math.
 */
package app.game;

public final class MathUtil {
    private static byte[] cache = null;

    private static final int[] sinTable = { 58179062, 28761565, 22375259, 2774357 };

    /**
     * Fixed-point sine: a full turn is 512, the result is scaled by 256.
     */
    public static int sin(int t) {
        int sign = 0;
        long x;
        int i = t % 512;
        if (i < 0)
            i += 512;
        // Folds the angle into 0..128 and keeps the sign, using sin(512 - i) = -sin(i) and sin(256
        // - i) = sin(i).
        if (i > 256) {
            sign = 1;
            i = 512 - i;
        }
        if (i > 128) {
            i = 256 - i;
        }
        x = (long) (804 * i) >> 8;
        long xsq = -((x * x) >> 8);
        long tx = ((xsq * x) >> 8) / 6;
        long s = x + tx;
        long e = 5120;
        long f = 5632;
        // Taylor series: each pass multiplies the term by the negative square and divides by e,
        // which runs 20, 42, 72 times 256; sin(128) gives x = 402 and terms -165, 20, -1, summing
        // to 256.
        for (int count = 10; tx != 0 && --count > 0; e += f, f += 2048) {
            tx = (tx * xsq) / e;
            s += tx;
        }
        if (sign != 0) {
            s = -s;
        }
        return (int) s;
    }

    public static int cos(int t) {
        return sin(128 - t);
    }

    /**
     * Fixed-point square root, the result is scaled by 16.
     */
    public static long sqrt(int n) {
        long b = 256;
        int iteration = 20;
        long val;
        val = Math.abs(n);
        if (val < 2)
            return 0;
        else if (val == 256)
            return b;
        b = val >> 1;
        long c = val << 8;
        // Newton iteration on n * 256, so the root comes out times 16; sqrt(4) goes 257, 130, 68,
        // 41, 32 and returns 32, and sizes below 2 give 0.
        while (--iteration > 0) {
            long a = c / b;
            a += b;
            a >>= 1;
            if (b == a)
                break;
            b = a;
        }
        return b;
    }

    public static int abs(int i) {
        return Math.abs(i);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }
}
