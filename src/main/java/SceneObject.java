/**
 * Holds an object's name, local position and rotation and a field of view, and derives a 4x4
 * transform and two focal lengths from them. updateTransform asks the parent node to recompute its
 * matrices and maps the local position into world space with the parent's world matrix. It
 * combines the local rotation with the parent's through quaternions and stores the product of a
 * negated-translation matrix and the resulting rotation matrix. updateFocal turns the field of
 * view and the viewport's buffer size and aspect ratio into horizontal and vertical focal lengths.
 */
public class SceneObject extends Element {

    SceneNode parent;
    Renderer viewport;
    public String name;
    float fieldOfView;
    float focalX;
    float focalY;
    public float[] rotation;
    public float[] position;
    public String label;
    float[][] transform;
    float[][] rotationMatrix;

    /**
     * Reads v as an axis (x, y, z) and an angle in radians, and fills the 3x3 rotation block from
     * the angle's cosine and sine with the axis as given. The last row and column stay identity,
     * so the result carries no translation.
     */
    public static float[][] axisAngleToMatrix(float[] v) {
        float[][] m = new float[4][4];
        float cosA = (float) Math.cos(v[3]);
        float sinA = (float) Math.sin(v[3]);
        float cosInv = 1.0F - cosA;
        m[0][0] = cosInv * v[0] * v[0] + cosA;
        m[0][1] = cosInv * v[0] * v[1] + sinA * -v[2];
        m[0][2] = cosInv * v[0] * v[2] - sinA * -v[1];
        m[1][0] = cosInv * v[0] * v[1] - sinA * -v[2];
        m[1][1] = cosInv * v[1] * v[1] + cosA;
        m[1][2] = cosInv * v[1] * v[2] + sinA * -v[0];
        m[2][0] = cosInv * v[0] * v[2] + sinA * -v[1];
        m[2][1] = cosInv * v[1] * v[2] - sinA * -v[0];
        m[2][2] = cosInv * v[2] * v[2] + cosA;
        m[3][3] = 1.0F;
        m[3][0] = 0.0F;
        m[3][1] = 0.0F;
        m[3][2] = 0.0F;
        m[0][3] = 0.0F;
        m[1][3] = 0.0F;
        m[2][3] = 0.0F;
        return m;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * The field of view starts at 100 degrees, stored in radians. Position, rotation and name are
     * left unassigned, so they must be set before updateTransform runs.
     */
    public SceneObject(Renderer viewport, SceneNode parent) {
        this.fieldOfView = (float) Math.toRadians(100.0);
        this.parent = parent;
        this.viewport = viewport;
        this.transform = new float[4][4];
        this.rotationMatrix = new float[4][4];
    }

    public void updateTransform() {
        this.parent.recomputeMatrices();
        float[] worldPosition = Renderer.transformVector(this.position, this.parent.worldMatrix);
        float[][] translation = new float[4][4];
        translation[0][0] = 1.0F;
        translation[1][1] = 1.0F;
        translation[2][2] = 1.0F;
        translation[3][3] = 1.0F;
        // The negated world position goes in the bottom row of an otherwise identity matrix.
        translation[3][0] = -worldPosition[0];
        translation[3][1] = -worldPosition[1];
        translation[3][2] = -worldPosition[2];
        float[] parentRotation = this.parent.getRotation();
        float[] v = Renderer.toQuaternion(this.rotation);
        float[] u = Renderer.multiplyQuaternions(v, parentRotation);
        v = Renderer.toAxisAngle(u);
        this.rotationMatrix = this.axisAngleToMatrix(v);
        this.transform = Renderer.multiplyMatrices(translation, this.rotationMatrix);
    }

    public void updateFocal() {
        // Example: at the default 100 degrees, tan(50°) is about 1.19, so a 640-wide buffer with
        // aspect ratio 1 gives focalX of about 268.5. Call this again after fieldOfView or the
        // buffer size changes.
        float t = (float) Math.tan(this.fieldOfView / 2.0F);
        this.focalX = (float) this.viewport.bufferWidth / 2.0F
                * this.viewport.aspectRatio / t;
        this.focalY = (float) this.viewport.bufferHeight / 2.0F / t;
    }
}
