package unnamed;

public class FixedMath {
    /**
     * Values are 20.12 fixed point: ONE is 1 << 12, so 4096 means 1.0 and PI is about 3.1416 *
     * 4096.
     */
    public static final int SCALE = 12;
    public static final int ONE = 4096;
    public static final int PI = 12868;
    public static int overFlow = 0;

    public static final int toInt(int i) {
        return i >> SCALE;
    }

    public static int sinAngle(int angle) {
        // convert to fixed-point degrees and wrap into one full turn
        angle = mul(angle, 234682) % 1474560;
        if (angle < 0) {
            angle = 1474560 + angle;
        }
        // fold into the range -90..90 degrees
        if (angle >= 368640 && angle < 1105920) {
            angle = 737280 - angle;
        } else if (angle >= 1105920 && angle < 1474560) {
            angle = -(1474560 - angle);
        }
        // Dividing by 90 maps -90..90 degrees onto -1..1 (in fixed point) as the polynomial input.
        angle /= 90;
        int mulX = mul(angle, angle);
        // Odd polynomial in Horner form; at input ONE it gives 4096 - 18 + 326 - 2646 + 6434 -
        // 4096... in effect close to ONE for sin(90).
        int out = mul(mul(mul(mul(-18, mulX) + 326, mulX) - 2646, mulX) + 6434, angle);
        return out;
    }

    public static final int cosAngle(int angle) {
        return sinAngle((PI >> 1) - angle);
    }


    public static final int mul(int a, int b) {
        // When one operand is a whole number, a plain integer multiply is exact, e.g. mul(2*4096,
        // x) = 2 * x.
        if ((a & 0xfff) == 0) {
            return b * (a >> SCALE);
        } else if ((b & 0xfff) == 0) {
            return a * (b >> SCALE);
        }
        boolean NegRes = a < 0 ^ b < 0;
        a = (a < 0 ? -a : a);
        b = (b < 0 ? -b : b);
        int SubBits = SCALE;
        int ModBase = 0xfff;
        // Both magnitudes are shifted down together until the larger fits below 2^(31 - SubBits);
        // each shift trades one bit of precision for headroom.
        while ((a >= b ? a : b) >= (1 << (31 - SubBits))) {
            a >>= 1;
            b >>= 1;
            ModBase >>= 1;
            SubBits--;
        }
        int Result;
        int RemainderFix;
        int CombinedRemainder;
        RemainderFix = (a & ModBase) * (b & ModBase) >> SubBits;
        CombinedRemainder = ((a & ~ModBase) * (b & ModBase) >> SubBits) + ((a & ModBase) * (b & ~ModBase) >> SubBits);
        Result = ((a >> SubBits) * (b >> SubBits)) << SubBits;
        // Sums the integer, cross and fraction products, then shifts back up by the bits dropped
        // in the loop.
        Result = (Result + RemainderFix + CombinedRemainder) << (SCALE - SubBits);
        // A negative magnitude here means the product wrapped; overFlow records it, and the value
        // is still returned.
        if (Result < 0) {
            overFlow = 2;
        }
        return NegRes ? -Result : Result;
    }

    public static final int div(int a, int b) {
        if (b == FixedMath.ONE) {
            return a;
        } else if ((b & 0xfff) == 0) {
            return a / (b >> SCALE);
        }
        boolean NegRes = a < 0 ^ b < 0;
        a = (a < 0 ? -a : a);
        b = (b < 0 ? -b : b);

        int SubBits = SCALE;
        while ((a > b ? a : b) >= (1 << (31 - SubBits))) {
            a >>= 1;
            b >>= 1;
            SubBits--;
        }

        // Dividend pre-shifted by SubBits so the quotient comes out in fixed point; b must not be
        // 0.
        int Result = (a << SubBits) / b;
        Result = Result << (SCALE - SubBits);
        return NegRes ? -Result : Result;
    }

    public static final int sqrt(int l) {
        if (l < 0) {
            overFlow = 1;
        }
        if (l == 0) {
            return 0;
        }

        int h;
        // Starting guess picked by magnitude band so Newton converges within the 12-step budget.
        if (l > 40345600) {
            h = FixedMath.mul(l, 15);
            h += 262144;
        } else if (l > 8192000) {
            h = FixedMath.mul(l, 32);
            h += 118784;
        } else {
            h = FixedMath.mul(l, 55);
            h += 73728;
        }
        int r = 0;
        int loopCount = 12;
        // Newton iteration until the estimate repeats or the step budget runs out
        while ((h = (h + div(l, h)) >> 1) != r && loopCount != 0) {
            r = h;
            loopCount--;
        }
        if (h < 0)
            overFlow = 2;
        return h;
    }
}
