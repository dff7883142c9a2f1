public class CTextureMap extends Renderer2
{

  Mesh                scene;
  static int          TYPE_ID           = 2;
  int                 sceneType;
  int                 texRed;
  int                 pixelGreen;
  int                 texGreen;
  int                 pixelBlue;
  int                 texBlue;
  int                 texel;
  int                 pixel;
  int                 shadeLow;
  int                 shadeHigh;
  int                 topIndex;
  int                 bottomIndex;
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
  int[][]             edgeVerts         = new int[3][5];
  int                 pixelIndex;
  int                 uIndex;
  int                 vIndex;

  public int getStyle()
  {
    return 1;
  }

  void stepLeftEdge()
  {
    int[] sv = edgeVerts[leftIndex],
          ev;

    if (leftIndex > topIndex)
    {
      ev = edgeVerts[leftIndex - 1];
      leftIndex--;
    }
    else
    {
      ev = edgeVerts[bottomIndex];
      leftIndex = bottomIndex;
    }

    leftSpan = Renderer.ceilFixed(ev[1]) - Renderer.ceilFixed(sv[1]);

    if (leftSpan <= 0) { return; }

    if (leftSpan > 1)
    {
      int lsf = ev[1] - sv[1];

      leftXStep = Renderer.divideFixed(ev[0] - sv[0], lsf);
    }
    else
    {
      int oo = 1073741824 / (ev[1] - sv[1]);

      leftXStep = Renderer.fixedMulByReciprocal(ev[0] - sv[0], oo);
    }

    int intY = (Renderer.ceilFixed(sv[1]) << 16) - sv[1];

    leftX = sv[0] + Renderer.multiplyFixed(intY, leftXStep);
  }

  void stepRightEdge()
  {
    int[] sv = edgeVerts[rightIndex],
          ev;

    if (rightIndex < bottomIndex)
    {
      ev = edgeVerts[rightIndex + 1];
      rightIndex++;
    }
    else
    {
      ev = edgeVerts[topIndex];
      rightIndex = topIndex;
    }

    rightSpan = Renderer.ceilFixed(ev[1]) - Renderer.ceilFixed(sv[1]);

    if (rightSpan <= 0) { return; }

    if (rightSpan > 1)
    {
      int rsf = ev[1] - sv[1];

      rightXStep = Renderer.divideFixed(ev[0] - sv[0], rsf);
      rightZStep = Renderer.divideFixed(ev[2] - sv[2], rsf);
      rightUStep = Renderer.divideFixed(ev[3] - sv[3], rsf);
      rightVStep = Renderer.divideFixed(ev[4] - sv[4], rsf);
    }
    else
    {
      int oo = 1073741824 / (ev[1] - sv[1]);

      rightXStep = Renderer.fixedMulByReciprocal(ev[0] - sv[0], oo);
      rightZStep = Renderer.fixedMulByReciprocal(ev[2] - sv[2], oo);
      rightUStep = Renderer.fixedMulByReciprocal(ev[3] - sv[3], oo);
      rightVStep = Renderer.fixedMulByReciprocal(ev[4] - sv[4], oo);
    }

    int intY = (Renderer.ceilFixed(sv[1]) << 16) - sv[1];

    rightX = sv[0] + Renderer.multiplyFixed(intY, rightXStep);
    rightZ = sv[2] + Renderer.multiplyFixed(intY, rightZStep);
    rightU = sv[3] + Renderer.multiplyFixed(intY, rightUStep);
    rightV = sv[4] + Renderer.multiplyFixed(intY, rightVStep);
  }

  public void attachScene(Mesh scene)
  {
    this.scene = scene;
    scene.shader = this;
    scene.shadeType = TYPE_ID;

    updateOwner();
  }

  public void setBuffer(Renderer scene)
  {
    this.buffer = scene;
  }

  private void updateOwner()
  {
    if (scene.nextTexturePath != null)
      scene.setMapPath(scene.nextTexturePath, 0);
  }

  public void setTriangle(float[][] vd)
  {
    if ((vd[0][0] - vd[0][1]) * (vd[1][2] - vd[1][1]) -
        (vd[0][2] - vd[0][1]) * (vd[1][0] - vd[1][1]) < 0.0)
    {
      float[] temp = new float[5];

      temp[0] = vd[0][2];
      temp[1] = vd[1][2];
      temp[2] = vd[2][2];
      temp[3] = vd[3][2];
      temp[4] = vd[4][2];

      vd[0][2] = vd[0][0];
      vd[1][2] = vd[1][0];
      vd[2][2] = vd[2][0];
      vd[3][2] = vd[3][0];
      vd[4][2] = vd[4][0];

      vd[0][0] = temp[0];
      vd[1][0] = temp[1];
      vd[2][0] = temp[2];
      vd[3][0] = temp[3];
      vd[4][0] = temp[4];
    }

    int v = 0;

    // Convert the vertex data to 16.16 fixed point
    do
    {
      int pd = 0;

      do
      {
        edgeVerts[v][pd] = (int) (vd[pd][v] * 65536.0);
      }
      while (++pd < 5);
    }
    while (++v < 3);

    int minV, maxV, y;

    v = maxV = minV = topIndex = 0;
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
    bottomIndex = v - 1;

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

    shadeLow = this.scene.opacity << 8;
    shadeHigh = (255 - this.scene.opacity) << 8;

    int[] blendTable = this.buffer.baseTable;

    while (true)
    {
      int maxX = Renderer.ceilFixed(rightX);

      spans = maxX - Renderer.ceilFixed(leftX);

      // spans counts up from a negative pixel count to zero
      drawSpan:

      if (spans < 0)
      {
        int subpixel = (maxX << 16) - rightX,
            rz = rightZ + Renderer.multiplyFixed(subpixel, stepDelta[0]),
            ru = rightU + Renderer.multiplyFixed(subpixel, stepDelta[1]),
            rv = rightV + Renderer.multiplyFixed(subpixel, stepDelta[2]);

        pixelOffset = lineOffset + maxX - spans;

        if (this.scene.opacity == 255)
        {
          do
          {
            pixelIndex = pixelOffset + spans;

            if (this.buffer.depthBuffer[pixelIndex] < rz)
            {
              vIndex = (rv >> 16) % (this.scene.textureHeight - 1);
              uIndex = (ru >> 16) % (this.scene.textureWidth - 1);

              if (uIndex < 0) uIndex += this.scene.textureWidth;

              if (vIndex < 0) vIndex += this.scene.textureHeight;

              this.buffer.colorBuffer[pixelIndex] = this.scene.
                  textureMap[uIndex + vIndex * this.scene.textureWidth];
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
            vIndex = (rv >> 16) % (this.scene.textureHeight - 1);
            uIndex = (ru >> 16) % (this.scene.textureWidth - 1);

            if (uIndex < 0) uIndex += this.scene.textureWidth;

            if (vIndex < 0) vIndex += this.scene.textureHeight;

            texel = this.scene.
                textureMap[uIndex + vIndex * this.scene.textureWidth];
            pixel = this.buffer.colorBuffer[pixelIndex];

            texRed = (texel >>> 16) & 0xFF;
            texGreen = (texel >>> 8) & 0xFF;
            texBlue = texel & 0xFF;
            sceneType = (pixel >>> 16) & 0xFF;
            pixelGreen = (pixel >>> 8) & 0xFF;
            pixelBlue = pixel & 0xFF;
            sceneType = blendTable[shadeHigh + sceneType] + blendTable[
                        shadeLow + texRed];
            pixelGreen = blendTable[shadeHigh + pixelGreen] + blendTable[
                         shadeLow + texGreen];
            pixelBlue = blendTable[shadeHigh + pixelBlue] + blendTable[
                        shadeLow + texBlue];
            this.buffer.colorBuffer[pixelIndex] = (sceneType << 16) |
                (pixelGreen << 8) | pixelBlue;
          }

          if (++spans >= 0) { break; }

          rz += stepDelta[0];
          ru += stepDelta[1];
          rv += stepDelta[2];
        }
        while (true);
      }

      if (--leftSpan <= 0)
        do
        {
          if (leftIndex == maxV) { return; }

          stepLeftEdge();
        }
        while (leftSpan <= 0);
      else
        leftX += leftXStep;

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
    drawMode = TYPE_ID;
    stepDelta = new int[3];
  }

  public void render(int index)
  {
    if (index == -2) { return; }

    int start = index < 0 ? 0 : index,
        end = index < 0 ? scene.faces.length : index + 1;

    for (int i = start; i < end; i++)
    {
      float[] normal = Renderer.transformVector(scene.faceNormals[i],
                                                scene.parent.localMatrix);

      if (scene.hiddenFaceRemoval)
      {
        float view = scene.transformedVertices[scene.faces[i][0]][0] +
                     scene.transformedVertices[scene.faces[i][1]][0] +
                     scene.transformedVertices[scene.faces[i][2]][0],
              view1 = scene.transformedVertices[scene.faces[i][0]][1] +
                      scene.transformedVertices[scene.faces[i][1]][1] +
                      scene.transformedVertices[scene.faces[i][2]][1],
              view2 = scene.transformedVertices[scene.faces[i][0]][2] +
                      scene.transformedVertices[scene.faces[i][1]][2] +
                      scene.transformedVertices[scene.faces[i][2]][2],
              viewProduct = view * normal[0] + view1 * normal[1] + view2 *
                            normal[2];

        if (viewProduct > 0)
          continue;
      }

      float[][] triangle = new float[5][3];

      triangle[0][0] = scene.transformedVertices[scene.faces[i][0]][0];
      triangle[0][1] = scene.transformedVertices[scene.faces[i][1]][0];
      triangle[0][2] = scene.transformedVertices[scene.faces[i][2]][0];
      triangle[1][0] = scene.transformedVertices[scene.faces[i][0]][1];
      triangle[1][1] = scene.transformedVertices[scene.faces[i][1]][1];
      triangle[1][2] = scene.transformedVertices[scene.faces[i][2]][1];
      triangle[2][0] = scene.transformedVertices[scene.faces[i][0]][2];
      triangle[2][1] = scene.transformedVertices[scene.faces[i][1]][2];
      triangle[2][2] = scene.transformedVertices[scene.faces[i][2]][2];
      triangle[3][0] = scene.texCoords[scene.texFaces[i][0]][0] *
                       (scene.textureWidth - 1);
      triangle[3][1] = scene.texCoords[scene.texFaces[i][1]][0] *
                       (scene.textureWidth - 1);
      triangle[3][2] = scene.texCoords[scene.texFaces[i][2]][0] *
                       (scene.textureWidth - 1);
      triangle[4][0] = scene.texCoords[scene.texFaces[i][0]][1] *
                       (scene.textureHeight - 1);
      triangle[4][1] = scene.texCoords[scene.texFaces[i][1]][1] *
                       (scene.textureHeight - 1);
      triangle[4][2] = scene.texCoords[scene.texFaces[i][2]][1] *
                       (scene.textureHeight - 1);

      // Clip and draw the triangle
      new TriangleClipper(this, triangle, false);
    }
  }
}
