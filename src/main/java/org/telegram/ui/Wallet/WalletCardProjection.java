package org.telegram.ui.Wallet;

// Projects the card, turned by rotationX (about its horizontal axis) and rotationY (about its
// vertical axis), with perspective onto a view of the card's size; the card is centred in it.
public class WalletCardProjection {

    // The card's thickness in the 336-unit design width.
    public static final float THICKNESS = 3f;

    private float cosX = 1, sinX, cosY = 1, sinY;
    private float centerX, centerY, camera;
    private final float[] point = new float[3];

    private void setUp(int width, int height, float rotationX, float rotationY) {
        double x = Math.toRadians(rotationX), y = Math.toRadians(rotationY);
        cosX = (float) Math.cos(x);
        sinX = (float) Math.sin(x);
        cosY = (float) Math.cos(y);
        sinY = (float) Math.sin(y);
        centerX = width / 2f;
        centerY = height / 2f;
        camera = Math.max(width, height) * 3f;
    }

    // Turns the point (relative to the centre, z towards the viewer negative) and projects it;
    // point holds the screen x, y and the depth away from the viewer.
    private void project(float x, float y, float z) {
        float y1 = y * cosX - z * sinX;
        float z1 = y * sinX + z * cosX;
        float x2 = x * cosY + z1 * sinY;
        float z2 = -x * sinY + z1 * cosY;
        float scale = camera / (camera + z2);
        point[0] = centerX + x2 * scale;
        point[1] = centerY + y1 * scale;
        point[2] = z2;
    }

    // The four corners of the face, top-left first and clockwise, as x, y pairs. The back face
    // is mirrored so that it reads the right way round.
    public void project(int width, int height, float rotationX, float rotationY, boolean back, float[] corners) {
        setUp(width, height, rotationX, rotationY);
        float hw = width / 2f, hh = height / 2f;
        float[] xs = back ? new float[] { hw, -hw, -hw, hw } : new float[] { -hw, hw, hw, -hw };
        float[] ys = { -hh, -hh, hh, hh };
        for (int i = 0; i < 4; i++) {
            project(xs[i], ys[i], 0);
            corners[i * 2] = point[0];
            corners[i * 2 + 1] = point[1];
        }
    }

    // The card's contour (uv: points in 0..1 of the face) on its front and back planes, and the
    // depth of each contour point, larger farther away.
    public void projectDepthContour(int width, int height, float[] uv, float[] front, float[] back, float[] z) {
        float half = THICKNESS / 2f * width / WalletCardGeometry.WIDTH;
        for (int i = 0; i < z.length; i++) {
            float x = (uv[i * 2] - 0.5f) * width, y = (uv[i * 2 + 1] - 0.5f) * height;
            project(x, y, -half);
            front[i * 2] = point[0];
            front[i * 2 + 1] = point[1];
            float frontZ = point[2];
            project(x, y, half);
            back[i * 2] = point[0];
            back[i * 2 + 1] = point[1];
            z[i] = (frontZ + point[2]) / 2f;
        }
    }
}
