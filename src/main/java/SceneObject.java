public class SceneObject extends Element {

    SceneNode camera;
    Renderer viewport;
    public String name;
    float fieldOfView;
    float focalX;
    float focalY;
    public float[] position;
    public float[] rotation;
    public String label;
    float[][] transform;
    float[][] rotationMatrix;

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

    public SceneObject(Renderer viewport, SceneNode camera) {
        this.fieldOfView = (float) Math.toRadians(100.0);
        this.camera = camera;
        this.viewport = viewport;
        this.transform = new float[4][4];
        this.rotationMatrix = new float[4][4];
    }

    public void updateTransform() {
        this.camera.recomputeMatrices();
        float[] p = Renderer.transformVector(this.rotation, this.camera.worldMatrix);
        float[][] m1 = new float[4][4];
        m1[0][0] = 1.0F;
        m1[1][1] = 1.0F;
        m1[2][2] = 1.0F;
        m1[3][3] = 1.0F;
        m1[3][0] = -p[0];
        m1[3][1] = -p[1];
        m1[3][2] = -p[2];
        float[] c = this.camera.getRotation();
        float[] v = Renderer.toQuaternion(this.position);
        float[] u = Renderer.multiplyRotations(v, c);
        v = Renderer.fromHomogeneous(u);
        this.rotationMatrix = this.axisAngleToMatrix(v);
        this.transform = Renderer.multiplyMatrices(m1, this.rotationMatrix);
    }

    public void updateFocal() {
        float t = (float) Math.tan(this.fieldOfView / 2.0F);
        this.focalX = (float) this.viewport.bufferWidth / 2.0F
                * this.viewport.aspectRatio / t;
        this.focalY = (float) this.viewport.bufferHeight / 2.0F / t;
    }
}
