/**
 * Draws a mesh as wireframe edges into a renderer's color and depth buffers. renderMesh reads each
 * face's three transformed vertices, may drop back-facing faces, and hands a coordinate table to
 * rasterizeTriangle. rasterizeTriangle transposes that table into the static scratch array, which
 * every call shares, and draws the three edges. rasterizeEdge clips an edge against the near
 * plane, projects it, clips it to the screen rectangle and walks it pixel by pixel. It writes
 * color and a 16.16 fixed-point depth wherever the new depth is greater than the stored one.
 */
public class Rasterizer extends Renderer2 {
  Mesh mesh;

  public Rasterizer() {
    shadeType = SHADE_TYPE;
  }

  public void render(int face) {
    renderMesh(mesh);
  }

  /**
   * Links the mesh back to this shader and stamps it with the same shade type; render draws this
   * mesh, so it must be attached before render is called.
   */
  public void attachMesh(Mesh mesh) {
    this.mesh = mesh;
    this.mesh.shader = this;
    this.mesh.shadeType = SHADE_TYPE;
    reset();
  }

  public void setBuffer(Renderer renderer) {
    buffer = renderer;
  }

  private void reset() {
  }

  public void setTriangle(float[][] triangle) {
  }

  public static void renderMesh(Mesh mesh) {
    Renderer renderer = mesh.engine;
    // Channels are floats in 0..1 scaled to 0..255 and truncated, e.g. 0.5 gives 127.
    int color = Renderer.packRgb((int) (mesh.color[0] * 255.0f), (int) (mesh.color[1] * 255.0f), (int) (mesh.color[2] * 255.0f));
    for (int i = 0; i < mesh.faces.length; i++) {
      // The local matrix holds rotation only, so the normal is turned without being translated;
      // the vertex sum is three times the centroid, so only the sign of the dot product matters.
      float[] normal = Renderer.transformVector(mesh.faceNormals[i], mesh.parent.localMatrix);
      int backFacing = 0;
      if (mesh.hiddenFaceRemoval || mesh.doubleSided) {
        float sumX = mesh.transformedVertices[mesh.faces[i][0]][0] + mesh.transformedVertices[mesh.faces[i][1]][0] + mesh.transformedVertices[mesh.faces[i][2]][0];
        float sumY = mesh.transformedVertices[mesh.faces[i][0]][1] + mesh.transformedVertices[mesh.faces[i][1]][1] + mesh.transformedVertices[mesh.faces[i][2]][1];
        float sumZ = mesh.transformedVertices[mesh.faces[i][0]][2] + mesh.transformedVertices[mesh.faces[i][1]][2] + mesh.transformedVertices[mesh.faces[i][2]][2];
        // face turned away from the viewer
        if (sumX * normal[0] + sumY * normal[1] + sumZ * normal[2] > 0.0f) {
          // With hiddenFaceRemoval the face is skipped; with only doubleSided it is still drawn
          // and flagged as back-facing.
          if (mesh.hiddenFaceRemoval) {
            continue;
          }
          backFacing = 1;
        }
      }
      float[][] triangle = new float[5][3];
      // Row r holds coordinate r (x, y, z) and column c holds vertex c; rasterizeTriangle
      // transposes this back into one array per vertex.
      triangle[0][0] = mesh.transformedVertices[mesh.faces[i][0]][0];
      triangle[0][1] = mesh.transformedVertices[mesh.faces[i][1]][0];
      triangle[0][2] = mesh.transformedVertices[mesh.faces[i][2]][0];
      triangle[1][0] = mesh.transformedVertices[mesh.faces[i][0]][1];
      triangle[1][1] = mesh.transformedVertices[mesh.faces[i][1]][1];
      triangle[1][2] = mesh.transformedVertices[mesh.faces[i][2]][1];
      triangle[2][0] = mesh.transformedVertices[mesh.faces[i][0]][2];
      triangle[2][1] = mesh.transformedVertices[mesh.faces[i][1]][2];
      triangle[2][2] = mesh.transformedVertices[mesh.faces[i][2]][2];
      rasterizeTriangle(triangle, color, renderer);
    }
  }

  public static void rasterizeTriangle(float[][] triangle, int color, Renderer renderer) {
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // After this, scratch[i] is vertex i as {x, y, z}.
        scratch[i][j] = triangle[j][i];
      }
    }
    rasterizeEdge(scratch[0], scratch[1], color, renderer);
    rasterizeEdge(scratch[1], scratch[2], color, renderer);
    rasterizeEdge(scratch[2], scratch[0], color, renderer);
  }

  public static void rasterizeEdge(float[] start, float[] end, int color, Renderer renderer) {
    float x1 = start[0];
    float y1 = start[1];
    float z1 = start[2];
    float x2 = end[0];
    float y2 = end[1];
    float z2 = end[2];
    // Points with z at or beyond this limit are outside; e.g. renderer.nearZ 0 gives a limit of
    // -10. For z1 = 10 and z2 = -30, t = 20/40 = 0.5, so the clipped end moves to the midpoint and
    // its z is set to -11, strictly inside. The denominator is never zero here, because one z is
    // at or past the limit and the other is below it.
    float nearZ = renderer.nearZ - 10.0f;
    // clip against the near plane
    if (z1 >= nearZ && z2 >= nearZ) {
      return;
    }
    if (z1 >= nearZ) {
      final float t = (nearZ - z2) / (z1 - z2);
      x1 = x2 + t * (x1 - x2);
      y1 = y2 + t * (y1 - y2);
      z1 = nearZ - 1.0f;
    }
    else if (z2 >= nearZ) {
      final float t = (nearZ - z1) / (z2 - z1);
      x2 = x1 + t * (x2 - x1);
      y2 = y1 + t * (y2 - y1);
      z2 = nearZ - 1.0f;
    }
    float[] screen1 = renderer.project(x1, y1, z1);
    float sx1 = screen1[0];
    float sy1 = screen1[1];
    float[] screen2 = renderer.project(x2, y2, z2);
    float sx2 = screen2[0];
    float sy2 = screen2[1];
    // clip against the screen borders
    if ((sx1 < 0.0f && sx2 < 0.0f) || ((sx1 >= renderer.width && sx2 >= renderer.width) || (sy1 < 0.0f && sy2 < 0.0f) || (sy1 >= renderer.height && sy2 >= renderer.height))) {
      return;
    }
    if (sx1 < 0.0f) {
      final float t = sx1 / (sx2 - sx1);
      sy1 -= t * (sy2 - sy1);
      z1 -= t * (z2 - z1);
      sx1 = 0.0f;
    }
    else if (sx2 < 0.0f) {
      final float t = sx2 / (sx1 - sx2);
      sy2 -= t * (sy1 - sy2);
      z2 -= t * (z1 - z2);
      sx2 = 0.0f;
    }
    if (sx1 >= renderer.width) {
      final float t = (sx1 - renderer.width) / (sx2 - sx1);
      sy1 -= t * (sy2 - sy1);
      z1 -= t * (z2 - z1);
      // Right and bottom clips clamp to width - 1 and height - 1 so the buffer index stays inside
      // its row and the buffer.
      sx1 = renderer.width - 1;
    }
    else if (sx2 >= renderer.width) {
      final float t = (sx2 - renderer.width) / (sx1 - sx2);
      sy2 -= t * (sy1 - sy2);
      z2 -= t * (z1 - z2);
      sx2 = renderer.width - 1;
    }
    // Horizontal clipping has moved the sy values, so the vertical test is repeated.
    if ((sy1 < 0.0f && sy2 < 0.0f) || (sy1 >= renderer.height && sy2 >= renderer.height)) {
      return;
    }
    if (sy1 < 0.0f) {
      final float t = sy1 / (sy2 - sy1);
      sx1 -= t * (sx2 - sx1);
      z1 -= t * (z2 - z1);
      sy1 = 0.0f;
    }
    else if (sy2 < 0.0f) {
      final float t = sy2 / (sy1 - sy2);
      sx2 -= t * (sx1 - sx2);
      z2 -= t * (z1 - z2);
      sy2 = 0.0f;
    }
    if (sy1 >= renderer.height) {
      final float t = (sy1 - renderer.height) / (sy2 - sy1);
      sx1 -= t * (sx2 - sx1);
      z1 -= t * (z2 - z1);
      sy1 = renderer.height - 1;
    }
    else if (sy2 >= renderer.height) {
      final float t = (sy2 - renderer.height) / (sy1 - sy2);
      sx2 -= t * (sx1 - sx2);
      z2 -= t * (z1 - z2);
      sy2 = renderer.height - 1;
    }
    // Vertical clipping has moved the sx values, so the horizontal test is repeated.
    if ((sx1 < 0.0f && sx2 < 0.0f) || (sx1 >= renderer.width && sx2 >= renderer.width)) {
      return;
    }
    int x = (int) sx1;
    final int xEnd = (int) sx2;
    int y = (int) sy1;
    final int yEnd = (int) sy2;
    // Depth becomes 16.16 fixed point, e.g. z = -2.5 gives -163840.
    int z = (int) (z1 * 65536.0);
    final int zEnd = (int) (z2 * 65536.0);
    final int dx = xEnd - x;
    final int dy = yEnd - y;
    final int length = Math.max(Math.abs(dx), Math.abs(dy));
    // Both ends in the same pixel draw nothing; this also keeps the zStep division from dividing
    // by zero.
    if (length == 0) {
      return;
    }
    // Integer depth increment per pixel, e.g. depths 0 to 65536 over a length of 4 give 16384 per
    // step.
    final int zStep = (zEnd - z) / length;
    int stepX = 0;
    int stepRow = 0;
    if (dx > 0) {
      stepX = 1;
    }
    else if (dx < 0) {
      stepX = -1;
    }
    if (dy > 0) {
      stepRow = 1;
    }
    else if (dy < 0) {
      stepRow = -1;
    }
    // Moves are offsets into the flat buffer index rowOffset + x, so a row step is width entries.
    stepRow *= renderer.width;
    int moveRow = 0;
    int moveX = 0;
    int straightX = stepX;
    int straightRow = 0;
    int major;
    int minor;
    if (dx < 0) {
      major = -dx;
    }
    else {
      major = dx;
    }
    if (dy < 0) {
      minor = -dy;
    }
    else {
      minor = dy;
    }
    // walk along the longer axis, stepping the shorter one when the error overflows
    if (major <= minor) {
      straightX = 0;
      straightRow = stepRow;
      final int swap = major;
      major = minor;
      minor = swap;
    }
    // Starting at half the major span rounds the minor axis to the nearest pixel.
    int error = major >> 1;
    int count = major;
    int rowOffset = y * renderer.width;
    // The loop plots major pixels beginning at the start point; the end pixel is the next edge's
    // start.
    for (int k = 0; k < count; ++k) {
      final int index = rowOffset + x;
      if (renderer.depthBuffer[index] < z) {
        renderer.colorBuffer[index] = color;
        renderer.depthBuffer[index] = z;
      }
      error += minor;
      if (error >= major) {
        error -= major;
        moveX = stepX;
        moveRow = stepRow;
      }
      else {
        moveX = straightX;
        moveRow = straightRow;
      }
      x += moveX;
      rowOffset += moveRow;
      z += zStep;
    }
  }

  static int SHADE_TYPE = 4;
  static float[][] scratch = new float[3][3];
}
