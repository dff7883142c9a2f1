/**
 * Draws a mesh's triangles with a texture lookup and a depth test into a renderer's color and
 * depth buffers. render picks faces, optionally skips those whose normal points away, and packs
 * each triangle as position and texel coordinates for a TriangleClipper. setTriangle converts a
 * triangle to 16.16 fixed point and walks its left and right edges from the top vertex down with
 * stepLeftEdge and stepRightEdge, sharing the edge state through fields. It fills each scanline
 * from stepDelta's per-pixel rates, either copying texels or blending them by mesh opacity. The
 * mesh (attachMesh) and the buffer (setBuffer) must be set before any triangle is drawn.
 */
public class CTextureMap extends Renderer2
{

  Mesh                mesh;
  /**
   * Written into both the mesh's shadeType and this shader's shadeType.
   */
  static int          SHADE_TYPE           = 2;
  int                 pixelRed;
  int                 texRed;
  int                 pixelGreen;
  int                 texGreen;
  int                 pixelBlue;
  int                 texBlue;
  int                 texel;
  int                 pixel;
  int                 srcAlphaOffset;
  int                 dstAlphaOffset;
  int                 firstIndex;
  int                 lastIndex;
  int                 leftIndex;
  int                 rightIndex;
  int                 leftSpan;
  int                 rightSpan;
  int                 leftX;
  int                 leftXStep;
  int                 rightX;
  int                 rightXStep;
  int                 rightU;
  int                 rightUStep;
  int                 rightV;
  int                 rightVStep;
  int                 rightZ;
  int                 rightZStep;
  /**
   * One row per vertex; the columns are x, y, z, u and v in 16.16 fixed point, copied by
   * setTriangle from triangle[component][vertex].
   */
  int[][]             edgeVerts         = new int[3][5];
  int                 pixelIndex;
  int                 uIndex;
  int                 vIndex;

  public int getTextureCount()
  {
    return 1;
  }

  void stepLeftEdge()
  {
    // Moves leftIndex one vertex backwards, wrapping from firstIndex to lastIndex, and sets
    // leftSpan to the number of pixel rows the new edge crosses; only x is kept for the left edge
    // because span values are taken from the right edge. On a zero or negative span it returns
    // with leftX unchanged, and callers keep stepping.
    int[] sv = edgeVerts[leftIndex],
          ev;

    if (leftIndex > firstIndex)
    {
      ev = edgeVerts[leftIndex - 1];
      leftIndex--;
    }
    else
    {
      ev = edgeVerts[lastIndex];
      leftIndex = lastIndex;
    }

    leftSpan = Renderer.ceilFixed(ev[1]) - Renderer.ceilFixed(sv[1]);

    if (leftSpan <= 0) { return; }

    if (leftSpan > 1)
    {
      int dy = ev[1] - sv[1];

      leftXStep = Renderer.divideFixed(ev[0] - sv[0], dy);
    }
    else
    {
      // A one-row edge uses a 2^30 reciprocal of dy with fixedMulByReciprocal in place of
      // divideFixed.
      int reciprocal = 1073741824 / (ev[1] - sv[1]);

      leftXStep = Renderer.fixedMulByReciprocal(ev[0] - sv[0], reciprocal);
    }

    // Prestep is the distance from the vertex down to its first pixel row, so x lands on that row:
    // a start y of 10.25 that rounds up to row 11 gives a prestep of 0.75.
    int prestep = (Renderer.ceilFixed(sv[1]) << 16) - sv[1];

    leftX = sv[0] + Renderer.multiplyFixed(prestep, leftXStep);
  }

  void stepRightEdge()
  {
    // Same walk as stepLeftEdge but forwards, wrapping from lastIndex to firstIndex, and it tracks
    // z, u and v as well as x, since each scanline starts its depth and texture values from this
    // edge.
    int[] sv = edgeVerts[rightIndex],
          ev;

    if (rightIndex < lastIndex)
    {
      ev = edgeVerts[rightIndex + 1];
      rightIndex++;
    }
    else
    {
      ev = edgeVerts[firstIndex];
      rightIndex = firstIndex;
    }

    rightSpan = Renderer.ceilFixed(ev[1]) - Renderer.ceilFixed(sv[1]);

    if (rightSpan <= 0) { return; }

    if (rightSpan > 1)
    {
      int dy = ev[1] - sv[1];

      rightXStep = Renderer.divideFixed(ev[0] - sv[0], dy);
      rightZStep = Renderer.divideFixed(ev[2] - sv[2], dy);
      rightUStep = Renderer.divideFixed(ev[3] - sv[3], dy);
      rightVStep = Renderer.divideFixed(ev[4] - sv[4], dy);
    }
    else
    {
      int reciprocal = 1073741824 / (ev[1] - sv[1]);

      rightXStep = Renderer.fixedMulByReciprocal(ev[0] - sv[0], reciprocal);
      rightZStep = Renderer.fixedMulByReciprocal(ev[2] - sv[2], reciprocal);
      rightUStep = Renderer.fixedMulByReciprocal(ev[3] - sv[3], reciprocal);
      rightVStep = Renderer.fixedMulByReciprocal(ev[4] - sv[4], reciprocal);
    }

    int prestep = (Renderer.ceilFixed(sv[1]) << 16) - sv[1];

    rightX = sv[0] + Renderer.multiplyFixed(prestep, rightXStep);
    rightZ = sv[2] + Renderer.multiplyFixed(prestep, rightZStep);
    rightU = sv[3] + Renderer.multiplyFixed(prestep, rightUStep);
    rightV = sv[4] + Renderer.multiplyFixed(prestep, rightVStep);
  }

  public void attachMesh(Mesh mesh)
  {
    // Links mesh and shader both ways and loads any pending texture into map slot 0.
    this.mesh = mesh;
    mesh.shader = this;
    mesh.shadeType = SHADE_TYPE;

    loadNextTexture();
  }

  public void setBuffer(Renderer renderer)
  {
    // Must be called before setTriangle, which reads the buffer's width, depth, color and product
    // tables.
    this.buffer = renderer;
  }

  private void loadNextTexture()
  {
    if (mesh.nextTexturePath != null)
      mesh.setMapPath(mesh.nextTexturePath, 0);
  }

  public void setTriangle(float[][] triangle)
  {
    // The 2D cross product of the edges from vertex 1 to vertices 0 and 2; when it is negative,
    // vertices 0 and 2 swap all five components, so the edge walk below, left with falling indices
    // and right with rising ones, sees one winding.
    if ((triangle[0][0] - triangle[0][1]) * (triangle[1][2] - triangle[1][1]) -
        (triangle[0][2] - triangle[0][1]) * (triangle[1][0] - triangle[1][1]) < 0.0)
    {
      float[] temp = new float[5];

      temp[0] = triangle[0][2];
      temp[1] = triangle[1][2];
      temp[2] = triangle[2][2];
      temp[3] = triangle[3][2];
      temp[4] = triangle[4][2];

      triangle[0][2] = triangle[0][0];
      triangle[1][2] = triangle[1][0];
      triangle[2][2] = triangle[2][0];
      triangle[3][2] = triangle[3][0];
      triangle[4][2] = triangle[4][0];

      triangle[0][0] = temp[0];
      triangle[1][0] = temp[1];
      triangle[2][0] = temp[2];
      triangle[3][0] = temp[3];
      triangle[4][0] = temp[4];
    }

    int v = 0;

    // Convert the vertex data to 16.16 fixed point
    do
    {
      int pd = 0;

      do
      {
        // Multiplying by 65536 makes 1.0 into 1 << 16; values beyond about ±32768 overflow int.
        edgeVerts[v][pd] = (int) (triangle[pd][v] * 65536.0);
      }
      while (++pd < 5);
    }
    while (++v < 3);

    int minV, maxV, y;

    // Finds the top (minV) and bottom (maxV) vertices by y; a vertex equal to the current minimum
    // or maximum does not replace it.
    v = maxV = minV = firstIndex = 0;
    y = edgeVerts[v][1];

    int minY = y,
        maxY = y;
    v++;

    int n = 1;

    do
    {
      if ((y = edgeVerts[v][1]) < minY)
      {
        minY = y;
        minV = v;
      }
      else
        if (y > maxY)
        {
          maxY = y;
          maxV = v;
        }

      v++;
    }
    while (++n < 3);

    leftIndex = rightIndex = minV;
    // With three vertices, firstIndex is 0 and lastIndex is 2, which are the wrap points of the
    // two edge walks.
    lastIndex = v - 1;

    // Skips edges that cross no pixel row; reaching the bottom vertex first means the triangle
    // covers no scanline and nothing is drawn.
    do
    {
      if (leftIndex == maxV) { return; }

      stepLeftEdge();
    }
    while (leftSpan <= 0);

    do
    {
      if (rightIndex == maxV) { return; }

      stepRightEdge();
    }
    while (rightSpan <= 0);

    int lineOffset = Renderer.ceilFixed(minY) * this.buffer.width,
        pixelOffset,
        spans;

    // Opacity 0..255 shifted by 8 picks a 256-entry row of productTable; the source and
    // destination rows always sum to 255.
    srcAlphaOffset = this.mesh.opacity << 8;
    dstAlphaOffset = (255 - this.mesh.opacity) << 8;

    int[] blendTable = this.buffer.productTable;

    while (true)
    {
      int maxX = Renderer.ceilFixed(rightX);

      spans = maxX - Renderer.ceilFixed(leftX);

      // spans counts up from a negative pixel count to zero
      drawSpan:

      if (spans < 0)
      {
        // Moves the right edge's z, u and v by the gap between rightX and pixel column maxX, using
        // the per-pixel rates in stepDelta.
        int subpixel = (maxX << 16) - rightX,
            rz = rightZ + Renderer.multiplyFixed(subpixel, stepDelta[0]),
            ru = rightU + Renderer.multiplyFixed(subpixel, stepDelta[1]),
            rv = rightV + Renderer.multiplyFixed(subpixel, stepDelta[2]);

        pixelOffset = lineOffset + maxX - spans;

        // At full opacity texels are copied straight in, and break drawSpan skips the blending
        // loop.
        if (this.mesh.opacity == 255)
        {
          do
          {
            pixelIndex = pixelOffset + spans;

            if (this.buffer.depthBuffer[pixelIndex] < rz)
            {
              // Wraps texture coordinates: the remainder by size minus one, raised by size when
              // negative, always lies in 0..size-1 for sizes above 1.
              vIndex = (rv >> 16) % (this.mesh.textureHeight - 1);
              uIndex = (ru >> 16) % (this.mesh.textureWidth - 1);

              if (uIndex < 0) uIndex += this.mesh.textureWidth;

              if (vIndex < 0) vIndex += this.mesh.textureHeight;

              this.buffer.colorBuffer[pixelIndex] = this.mesh.
                  textureMap[uIndex + vIndex * this.mesh.textureWidth];
              this.buffer.depthBuffer[pixelIndex] = rz;
            }

            if (++spans >= 0) { break drawSpan; }

            rz += stepDelta[0];
            ru += stepDelta[1];
            rv += stepDelta[2];
          }
          while (true);
        }

        do
        {
          pixelIndex = pixelOffset + spans;

          if (this.buffer.depthBuffer[pixelIndex] < rz)
          {
            vIndex = (rv >> 16) % (this.mesh.textureHeight - 1);
            uIndex = (ru >> 16) % (this.mesh.textureWidth - 1);

            if (uIndex < 0) uIndex += this.mesh.textureWidth;

            if (vIndex < 0) vIndex += this.mesh.textureHeight;

            texel = this.mesh.
                textureMap[uIndex + vIndex * this.mesh.textureWidth];
            pixel = this.buffer.colorBuffer[pixelIndex];

            // Splits texel and pixel into 8-bit channels and mixes each through the two opacity
            // rows of blendTable; the packed result has a zero top byte.
            texRed = (texel >>> 16) & 0xFF;
            texGreen = (texel >>> 8) & 0xFF;
            texBlue = texel & 0xFF;
            pixelRed = (pixel >>> 16) & 0xFF;
            pixelGreen = (pixel >>> 8) & 0xFF;
            pixelBlue = pixel & 0xFF;
            pixelRed = blendTable[dstAlphaOffset + pixelRed] + blendTable[
                        srcAlphaOffset + texRed];
            pixelGreen = blendTable[dstAlphaOffset + pixelGreen] + blendTable[
                         srcAlphaOffset + texGreen];
            pixelBlue = blendTable[dstAlphaOffset + pixelBlue] + blendTable[
                        srcAlphaOffset + texBlue];
            this.buffer.colorBuffer[pixelIndex] = (pixelRed << 16) |
                (pixelGreen << 8) | pixelBlue;
          }

          if (++spans >= 0) { break; }

          rz += stepDelta[0];
          ru += stepDelta[1];
          rv += stepDelta[2];
        }
        while (true);
      }

      // Each scanline uses up one row of the left edge; when it runs out, the next edge is loaded,
      // and reaching the bottom vertex ends the triangle.
      if (--leftSpan <= 0)
        do
        {
          if (leftIndex == maxV) { return; }

          stepLeftEdge();
        }
        while (leftSpan <= 0);
      else
        leftX += leftXStep;

      // The right edge advances x, z, u and v per row, since spans start from its values.
      if (--rightSpan <= 0)
        do
        {
          if (rightIndex == maxV) { return; }

          stepRightEdge();
        }
        while (rightSpan <= 0);
      else
      {
        rightX += rightXStep;
        rightZ += rightZStep;
        rightU += rightUStep;
        rightV += rightVStep;
      }

      lineOffset += this.buffer.width;
    }
  }

  public CTextureMap()
  {
    // stepDelta holds the per-pixel z, u and v steps, in that order, that setTriangle uses.
    shadeType = SHADE_TYPE;
    stepDelta = new int[3];
  }

  public void render(int index)
  {
    // -2 draws nothing, any other negative index draws every face, and zero or above draws only
    // that face.
    if (index == -2) { return; }

    int start = index < 0 ? 0 : index,
        end = index < 0 ? mesh.faces.length : index + 1;

    for (int i = start; i < end; i++)
    {
      // Face normal rotated into the parent's local space for the facing test.
      float[] normal = Renderer.transformVector(mesh.faceNormals[i],
                                                mesh.parent.localMatrix);

      if (mesh.hiddenFaceRemoval)
      {
        // Only the sign matters, so the vertex sum stands in for the centroid without dividing by
        // three; a positive dot product with the normal skips the face.
        float sumX = mesh.transformedVertices[mesh.faces[i][0]][0] +
                     mesh.transformedVertices[mesh.faces[i][1]][0] +
                     mesh.transformedVertices[mesh.faces[i][2]][0],
              sumY = mesh.transformedVertices[mesh.faces[i][0]][1] +
                      mesh.transformedVertices[mesh.faces[i][1]][1] +
                      mesh.transformedVertices[mesh.faces[i][2]][1],
              sumZ = mesh.transformedVertices[mesh.faces[i][0]][2] +
                      mesh.transformedVertices[mesh.faces[i][1]][2] +
                      mesh.transformedVertices[mesh.faces[i][2]][2],
              facing = sumX * normal[0] + sumY * normal[1] + sumZ *
                            normal[2];

        if (facing > 0)
          continue;
      }

      // Layout is [component][vertex]: rows 0-2 are x, y and z, and rows 3-4 are u and v scaled to
      // texel units, so u 0.5 on a 256-wide texture becomes 127.5.
      float[][] triangle = new float[5][3];

      triangle[0][0] = mesh.transformedVertices[mesh.faces[i][0]][0];
      triangle[0][1] = mesh.transformedVertices[mesh.faces[i][1]][0];
      triangle[0][2] = mesh.transformedVertices[mesh.faces[i][2]][0];
      triangle[1][0] = mesh.transformedVertices[mesh.faces[i][0]][1];
      triangle[1][1] = mesh.transformedVertices[mesh.faces[i][1]][1];
      triangle[1][2] = mesh.transformedVertices[mesh.faces[i][2]][1];
      triangle[2][0] = mesh.transformedVertices[mesh.faces[i][0]][2];
      triangle[2][1] = mesh.transformedVertices[mesh.faces[i][1]][2];
      triangle[2][2] = mesh.transformedVertices[mesh.faces[i][2]][2];
      triangle[3][0] = mesh.texCoords[mesh.texFaces[i][0]][0] *
                       (mesh.textureWidth - 1);
      triangle[3][1] = mesh.texCoords[mesh.texFaces[i][1]][0] *
                       (mesh.textureWidth - 1);
      triangle[3][2] = mesh.texCoords[mesh.texFaces[i][2]][0] *
                       (mesh.textureWidth - 1);
      triangle[4][0] = mesh.texCoords[mesh.texFaces[i][0]][1] *
                       (mesh.textureHeight - 1);
      triangle[4][1] = mesh.texCoords[mesh.texFaces[i][1]][1] *
                       (mesh.textureHeight - 1);
      triangle[4][2] = mesh.texCoords[mesh.texFaces[i][2]][1] *
                       (mesh.textureHeight - 1);

      // Clip and draw the triangle
      new TriangleClipper(this, triangle, false);
    }
  }
}
