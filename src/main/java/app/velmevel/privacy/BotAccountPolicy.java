package app.velmevel.privacy;

import java.util.Arrays;

public abstract class BotAccountPolicy {

    public static boolean isEnabled(boolean anySpoofingEnabled, boolean sensitiveSignatureEnabled) {
        return anySpoofingEnabled || sensitiveSignatureEnabled;
    }

    public static boolean isCurrent(long[] cached, long[] expected,
                                    long xEpoch, long tEpoch,
                                    int xMask, int tMask,
                                    boolean cacheEnabled,
                                    boolean anySpoofingEnabled,
                                    boolean sensitiveSignatureEnabled) {
        return cacheEnabled
                && anySpoofingEnabled == sensitiveSignatureEnabled
                && xEpoch == tEpoch
                && xMask == tMask
                && Arrays.equals(cached, expected);
    }

    /**
     * Returns current unchanged when the policy is off. Otherwise negative results are codes: -3
     * no safe secret chat, -2 several candidates, -4 none with sensitive signature.
     */
    public static int choose(boolean anySpoofingEnabled,
                             boolean sensitiveSignatureEnabled,
                             int current,
                             int fallback,
                             boolean currentAllowed,
                             int[] safeCandidates,
                             boolean hasSafeSecretChat) {
        if (!isEnabled(anySpoofingEnabled, sensitiveSignatureEnabled)) {
            return current;
        }
        // Current is kept only if it is allowed and listed. This runs before the secret-chat
        // check, so it survives even without one.
        if (currentAllowed) {
            for (int candidate : safeCandidates) {
                if (candidate == current) {
                    return current;
                }
            }
        }
        if (!hasSafeSecretChat) {
            return -3;
        }
        if (safeCandidates.length == 1) {
            return safeCandidates[0];
        }
        if (safeCandidates.length > 1) {
            return -2;
        }
        if (sensitiveSignatureEnabled) {
            return -4;
        }
        // Any negative fallback collapses to -1.
        return fallback < 0 ? -1 : fallback;
    }
}
