package org.telegram.ui.Wallet;

// The card's tilt from the device's motion: the sensor's angles measured from a rest position
// that slowly follows the way the device is held, limited to maxDegrees either way.
public class WalletCardTiltBaseline {

    // How long the rest position takes to come most of the way (1/e) to a new hold.
    public static final float FOLLOW_SECONDS = 1.5f;

    public final float maxDegrees;
    private float sensorX, sensorY, baseX, baseY;
    private boolean hasSample;
    private long lastUpdate;

    public WalletCardTiltBaseline(float maxDegrees) {
        this.maxDegrees = maxDegrees;
    }

    public void reset() {
        hasSample = false;
        lastUpdate = 0;
        sensorX = sensorY = baseX = baseY = 0;
    }

    public void setSensorRotation(float rotationX, float rotationY, long timestampNanos) {
        sensorX = rotationX;
        sensorY = rotationY;
        if (!hasSample) {
            hasSample = true;
            baseX = rotationX;
            baseY = rotationY;
        }
    }

    // Moves the rest position towards the sensor's angles for the time since the last update.
    public void update(long nanoTime) {
        if (lastUpdate != 0 && hasSample) {
            float seconds = Math.max(0, (nanoTime - lastUpdate) / 1e9f);
            float follow = 1f - (float) Math.exp(-seconds / FOLLOW_SECONDS);
            baseX += (sensorX - baseX) * follow;
            baseY += (sensorY - baseY) * follow;
        }
        lastUpdate = nanoTime;
    }

    public float getRotationX() {
        return Math.max(-maxDegrees, Math.min(maxDegrees, sensorX - baseX));
    }

    public float getRotationY() {
        return Math.max(-maxDegrees, Math.min(maxDegrees, sensorY - baseY));
    }
}
