/*
 * Renders a mesh's faces as flat-coloured triangles into the renderer's buffers. render culls or
 * flags back faces and sums diffuse light from the host's lights into one colour per face. It
 * stores that colour in pixelColor and passes the face to TriangleClipper. setTriangle converts a
 * triangle to 16.16 fixed point, walks its two edges row by row from the top vertex, and fills
 * each span with a depth test, blending when opacity is below 255. pixelColor, stepDelta and the
 * edge fields are shared state, so pixelColor must be set before a triangle reaches setTriangle.
 */
import java.util.Vector;

// Flat-shaded, depth-tested scanline rasterizer for the triangles of a mesh
public class TriangleRasterizer extends Renderer2
{
  Mesh mesh;
  /**
   * Shade type id copied to the base class and to the attached mesh.
   */
  static int SHADE_TYPE = 3;
  /**
   * Lit red, green and blue for the current face, each capped at 255 before any scaling by colour.
   */
  char[] shadeColors = new char[3];
  /**
   * Packed colour of the current face; render sets it and the span loop in setTriangle writes it.
   */
  int pixelColor;
  int destPixel;
  // per-pixel colour channels used when blending
  int destRed, srcRed;
  int destGreen, srcGreen;
  int destBlue, srcBlue;
  /**
   * Offsets into productTable that select the source weight and destination weight rows.
   */
  int srcAlphaOffset, dstAlphaOffset;
  int pixelIndex;
  // edge-walker state
  int firstVertex, lastVertex, leftVertex, rightVertex;
  /**
   * Rows left on each edge before its walker moves to the next vertex.
   */
  int leftSteps, rightSteps;
  /**
   * Edge x positions and per-row x steps, in 16.16 fixed point.
   */
  int leftX, leftXStep, rightX, rightXStep;
  /**
   * Depth is tracked only along the right edge.
   */
  int rightZ, rightZStep;
  /**
   * Current triangle in 16.16 fixed point, indexed [vertex][axis].
   */
  int[][] vertexCoords = new int[3][3];

  // Lights and rasterizes one face, or every face when faceNum is negative
  public void render(int faceNum)
  {
    // -2 draws nothing; any other negative value draws every face.
    if (faceNum == -2)
    {
      return;
    }
    int i = 0;
    if (faceNum >= 0)
    {
      i = faceNum;
    }
    int n;
    if (faceNum >= 0)
    {
      n = faceNum + 1;
    }
    else
    {
      n = mesh.faces.length;
    }
    for (; i < n; i++)
    {
      // The face normal is transformed by the parent's local matrix before the facing and lighting
      // tests.
      float[] normal = Renderer.transformVector(mesh.faceNormals[i], mesh.parent.localMatrix);
      boolean backFacing = false;

      if (mesh.hiddenFaceRemoval || mesh.doubleSided)
      {
        float sumX = mesh.transformedVertices[mesh.faces[i][0]][0] + mesh.transformedVertices[mesh.faces[i][1]][0] + mesh.transformedVertices[mesh.faces[i][2]][0];
        float sumY = mesh.transformedVertices[mesh.faces[i][0]][1] + mesh.transformedVertices[mesh.faces[i][1]][1] + mesh.transformedVertices[mesh.faces[i][2]][1];
        float sumZ = mesh.transformedVertices[mesh.faces[i][0]][2] + mesh.transformedVertices[mesh.faces[i][1]][2] + mesh.transformedVertices[mesh.faces[i][2]][2];
        // The vertex sum is three times the centroid, so its sign against the normal matches the
        // centroid's without a division.
        double facing = normal[0]*sumX+ normal[1]*sumY+normal[2]*sumZ;

        // the face points away from the viewer
        if(facing > 0)
        {
          // Hidden-face removal drops the face; otherwise a double-sided face is drawn with its
          // lighting flipped.
          if (mesh.hiddenFaceRemoval)
          {
            continue;
          }
          backFacing = true;
        }
      }

      // Faces coloured through colorFaces are drawn unlit, so lighting is computed only in the
      // other cases.
      if (mesh.colors == null || mesh.colorFaces == null)
      {
        float colorR = 0;
        float colorG = 0;
        float colorB = 0;
        Vector lights = mesh.parent.host.lights;
        int j = 0;
        while (j < lights.size())
        {
          Attachment light = (Attachment)lights.elementAt(j);
          if (light.enabled)
          {
            float[] lightDir;
            // A point light shines from its source position; any other mode uses transformedSource
            // directly as the light direction.
            if (light.mode == Attachment.POINT)
            {
              // direction from the light to the centre of the face
              lightDir = new float[3];
              lightDir[0] = (mesh.transformedVertices[mesh.faces[i][0]][0] + mesh.transformedVertices[mesh.faces[i][1]][0] + mesh.transformedVertices[mesh.faces[i][2]][0]) / 3.0F;
              lightDir[1] = (mesh.transformedVertices[mesh.faces[i][0]][1] + mesh.transformedVertices[mesh.faces[i][1]][1] + mesh.transformedVertices[mesh.faces[i][2]][1]) / 3.0F;
              lightDir[2] = (mesh.transformedVertices[mesh.faces[i][0]][2] + mesh.transformedVertices[mesh.faces[i][1]][2] + mesh.transformedVertices[mesh.faces[i][2]][2]) / 3.0F;
              lightDir[0] -= light.transformedSource[0];
              lightDir[1] -= light.transformedSource[1];
              lightDir[2] -= light.transformedSource[2];
              Renderer.normalize(lightDir);
            }
            else
            {
              lightDir = light.transformedSource;
            }
            // Lambert term against the reversed light direction: normal (0, 0, 1) and direction
            // (0, 0, -1) give 1, so the light's full colour is added. Only positive values add
            // light.
            float dot = normal[0] * -lightDir[0] + normal[1] * -lightDir[1] + normal[2] * -lightDir[2];

            // Back faces of double-sided meshes are lit from the other side.
            if (mesh.doubleSided && backFacing)
            {
              dot = -dot;
            }
            if (dot > 0F)
            {
              colorR += dot * light.color[0];
              colorG += dot * light.color[1];
              colorB += dot * light.color[2];
            }
          }
          j++;
        }
        // Channels are capped after all lights are summed; two lights adding 200 each give 255,
        // not 400.
        if (colorR > 255F)
        {
          colorR = 255F;
        }
        if (colorG > 255F)
        {
          colorG = 255F;
        }
        if (colorB > 255F)
        {
          colorB = 255F;
        }
        // Unless both colorIndices and colors exist, mesh.color scales the light here; otherwise
        // the raw light is kept for scaling below.
        if ((mesh.colorIndices == null) || (mesh.colors == null))
        {
          shadeColors[0] = (char)(int)(colorR * mesh.color[0]);
          shadeColors[1] = (char)(int)(colorG * mesh.color[1]);
          shadeColors[2] = (char)(int)(colorB * mesh.color[2]);
        }
        else
        {
          shadeColors[0] = (char)(int)colorR;
          shadeColors[1] = (char)(int)colorG;
          shadeColors[2] = (char)(int)colorB;
        }
      }
      // Transposed to [axis][vertex], the layout setTriangle reads.
      float[][] triangle = new float[3][3];
      triangle[0][0] = mesh.transformedVertices[mesh.faces[i][0]][0];
      triangle[0][1] = mesh.transformedVertices[mesh.faces[i][1]][0];
      triangle[0][2] = mesh.transformedVertices[mesh.faces[i][2]][0];
      triangle[1][0] = mesh.transformedVertices[mesh.faces[i][0]][1];
      triangle[1][1] = mesh.transformedVertices[mesh.faces[i][1]][1];
      triangle[1][2] = mesh.transformedVertices[mesh.faces[i][2]][1];
      triangle[2][0] = mesh.transformedVertices[mesh.faces[i][0]][2];
      triangle[2][1] = mesh.transformedVertices[mesh.faces[i][1]][2];
      triangle[2][2] = mesh.transformedVertices[mesh.faces[i][2]][2];
      // Colour priority: a fixed per-face colour from colorFaces, then lit colour times
      // colors[colorIndices[i]], then lit colour times colors[i], then the lit colour alone.
      if ((mesh.colors != null) && (mesh.colorFaces != null))
      {
        pixelColor = Renderer.packRgb((int)mesh.colors[mesh.colorFaces[i][0]][0], (int)mesh.colors[mesh.colorFaces[i][0]][1], (int)mesh.colors[mesh.colorFaces[i][0]][2]);
      }
      else if ((mesh.colorIndices != null) && (mesh.colors != null))
      {
        pixelColor = Renderer.packRgb((int)(shadeColors[0] * mesh.colors[mesh.colorIndices[i]][0]), (int)(shadeColors[1] * mesh.colors[mesh.colorIndices[i]][1]), (int)(shadeColors[2] * mesh.colors[mesh.colorIndices[i]][2]));
      }
      else if (mesh.colors != null)
      {
        pixelColor = Renderer.packRgb((int)(shadeColors[0] * mesh.colors[i][0]), (int)(shadeColors[1] * mesh.colors[i][1]), (int)(shadeColors[2] * mesh.colors[i][2]));
      }
      else
      {
        pixelColor = Renderer.packRgb(shadeColors[0], shadeColors[1], shadeColors[2]);
      }

      // The clipper receives this rasterizer and the triangle after pixelColor has been set for
      // this face.
      new TriangleClipper(this, triangle, false);
    }
  }

  public TriangleRasterizer()
  {
    super.shadeType = SHADE_TYPE;
    // stepDelta[0] is the per-pixel depth step that the span loop reads.
    stepDelta = new int[1];
  }

  /**
   * Moves the left walker one vertex backward, wrapping from firstVertex to lastVertex, and sets
   * its row count, x step and starting x. A non-positive leftSteps means the edge covers no row,
   * so callers keep stepping.
   */
  void stepLeftEdge()
  {
    int[] from = this.vertexCoords[this.leftVertex];
    int[] to;
    if (this.leftVertex > this.firstVertex)
    {
      to = this.vertexCoords[this.leftVertex - 1];
      this.leftVertex = (this.leftVertex - 1);
    }
    else
    {
      to = this.vertexCoords[this.lastVertex];
      this.leftVertex = this.lastVertex;
    }
    // Rows covered, taken as the difference of the ceilFixed row indices of the edge's two ends.
    this.leftSteps = (Renderer.ceilFixed(to[1]) - Renderer.ceilFixed(from[1]));
    if (this.leftSteps <= 0)
    {
      return;
    }
    int dy;
    // For a single row, a reciprocal 2^30 / dy replaces the division; leftSteps > 0 means the two
    // y values differ, so dy is never zero.
    if (this.leftSteps > 1)
    {
      dy = to[1] - from[1];
      this.leftXStep = Renderer.divideFixed(to[0] - from[0], dy);
    }
    else
    {
      dy = 1073741824 / (to[1] - from[1]);
      this.leftXStep = Renderer.fixedMulByReciprocal(to[0] - from[0], dy);
    }
    // dy now holds the fixed-point gap from the start vertex to its first covered row, and x is
    // advanced by that fraction of a step so it sits on that row.
    dy = (Renderer.ceilFixed(from[1]) << 16) - from[1];
    this.leftX = (from[0] + Renderer.multiplyFixed(dy, this.leftXStep));
  }

  /**
   * Mirrors stepLeftEdge but moves forward, wrapping from lastVertex to firstVertex, and also
   * interpolates depth with the same prestep.
   */
  void stepRightEdge()
  {
    
    int[] from = this.vertexCoords[this.rightVertex];
    int[] to;
    if (this.rightVertex < this.lastVertex)
    {
      to = this.vertexCoords[this.rightVertex + 1];
      this.rightVertex += 1;
    }
    else
    {
      to = this.vertexCoords[this.firstVertex];
      this.rightVertex = this.firstVertex;
    }
    this.rightSteps = (Renderer.ceilFixed(to[1]) - Renderer.ceilFixed(from[1]));
    if (this.rightSteps <= 0)
    {
      return;
    }
    if (this.rightSteps > 1)
    {
      int dy = to[1] - from[1];
      this.rightXStep = Renderer.divideFixed(to[0] - from[0], dy);
      this.rightZStep = Renderer.divideFixed(to[2] - from[2], dy);
    }
    else
    {
      int dy = 1073741824 / (to[1] - from[1]);
      this.rightXStep = Renderer.fixedMulByReciprocal(to[0] - from[0], dy);
      this.rightZStep = Renderer.fixedMulByReciprocal(to[2] - from[2], dy);
    }
    int dy = (Renderer.ceilFixed(from[1]) << 16) - from[1];
    this.rightX = (from[0] + Renderer.multiplyFixed(dy, this.rightXStep));
    this.rightZ = (from[2] + Renderer.multiplyFixed(dy, this.rightZStep));
  }

  /**
   * Links shader and mesh both ways and tags the mesh with this shade type.
   */
  public void attachMesh(Mesh mesh)
  {
    this.mesh = mesh;
    this.mesh.shader = this;
    this.mesh.shadeType = SHADE_TYPE;
    reset();
  }

  public void setBuffer(Renderer buffer)
  {
    this.buffer = buffer;
  }

  private void reset()
  {
  }

  /**
   * Fills one triangle given as [axis][vertex] floats; draws nothing when a walker reaches the
   * bottom vertex before finding a covered row.
   */
  public void setTriangle(float[][] triangle)
  {
    // swap the first and last vertex to fix the winding order
    if ((triangle[0][0] - triangle[0][1]) * (triangle[1][2] - triangle[1][1]) - (triangle[0][2] - triangle[0][1]) * (triangle[1][0] - triangle[1][1]) < 0.0)
    {
      
      // The test is the 2D cross product of edges 1→0 and 1→2; a negative value reverses vertices
      // 0 and 2, giving every triangle the same orientation for the walkers.
      float[] temp = new float[3];
      temp[0] = triangle[0][2];
      temp[1] = triangle[1][2];
      temp[2] = triangle[2][2];
      triangle[0][2] = triangle[0][0];
      triangle[1][2] = triangle[1][0];
      triangle[2][2] = triangle[2][0];
      triangle[0][0] = temp[0];
      triangle[1][0] = temp[1];
      triangle[2][0] = temp[2];
    }
    
    for (int vertex = 0; vertex < 3; vertex++)
    {
      for (int axis = 0; axis < 3; axis++)
      {
        // Scaling by 65536 gives 16.16 fixed point, so 2.5 becomes 163840.
        this.vertexCoords[vertex][axis] = (int)(triangle[axis][vertex] * 65536.0D);
      }
    }
    
    this.firstVertex = 0;
    int v = this.firstVertex;
    int i = v;
    int maxVertex = v;
    // Finds the top vertex i (smallest y) and the bottom vertex maxVertex; on ties the earlier
    // vertex is kept.
    int minY = this.vertexCoords[v][1];
    int maxY = this.vertexCoords[v][1];
    v++;
    for (int step = 1; step < 3; step++)
    {
      if (this.vertexCoords[v][1] < minY)
      {
        minY = this.vertexCoords[v][1];
        i = v;
      }
      else if (this.vertexCoords[v][1] > maxY)
      {
        maxY = this.vertexCoords[v][1];
        maxVertex = v;
      }
      v++;
    }
    // Both walkers start at the top vertex; the left one goes backward through the vertex list and
    // the right one forward, and both end at the bottom vertex.
    this.rightVertex = i;
    this.leftVertex = i;
    this.lastVertex = (v - 1);
    // Skips edges that cover no row; reaching the bottom vertex first means there is nothing to
    // draw.
    do
    {
      if (this.leftVertex == maxVertex)
      {
        return;
      }
      stepLeftEdge();
    } while (this.leftSteps <= 0);
    do
    {
      if (this.rightVertex == maxVertex)
      {
        return;
      }
      stepRightEdge();
    } while (this.rightSteps <= 0);
    // Buffer index where the first covered row starts.
    int scanOffset = Renderer.ceilFixed(minY) * this.buffer.width;
    this.srcAlphaOffset = this.mesh.opacity << 8;
    // Shift binds looser than minus, so this is (255 - opacity) << 8; opacity 192 gives a source
    // offset of 49152 and a destination offset of 16128.
    this.dstAlphaOffset = 255 - this.mesh.opacity << 8;
    // Each weight selects a 256-entry row of productTable, and each output channel is the sum of
    // the weighted destination and source entries.
    int[] blendTable = this.buffer.productTable;
    while (true)
    {
      // Pixels run from ceilFixed(rightX) up to, but not including, ceilFixed(leftX); a span of
      // zero or more draws nothing on this row. For 10 and 14 the span is -4, p is row + 14, and
      // pixels row + 10 to row + 13 are drawn.
      int scanIndex = Renderer.ceilFixed(this.rightX);
      int span = scanIndex - Renderer.ceilFixed(this.leftX);
      if (span < 0)
      {
        // Depth starts from the right edge's z, moved by the sub-pixel gap to the first pixel,
        // then grows by stepDelta[0] per pixel.
        int slack = (scanIndex << 16) - this.rightX;
        int z = this.rightZ + Renderer.multiplyFixed(slack, this.stepDelta[0]);
        int p = scanOffset + scanIndex - span;
        // Fully opaque meshes skip blending and write the colour directly.
        if (this.mesh.opacity == 255)
        {
          do
          {
            this.pixelIndex = (p + span);
            // A pixel is written only where the new z exceeds the stored depth, which is then
            // replaced.
            if (this.buffer.depthBuffer[this.pixelIndex] < z)
            {
              this.mesh.engine.colorBuffer[this.pixelIndex] = this.pixelColor;
              this.buffer.depthBuffer[this.pixelIndex] = z;
            }
            span++;
            z += this.stepDelta[0];
          } while (span < 0);
        }
        else
        {
          do
          {
            this.pixelIndex = (p + span);
            // Blended pixels pass the same depth test but leave the depth buffer unchanged.
            if (this.buffer.depthBuffer[this.pixelIndex] < z)
            {
              this.destPixel = this.buffer.colorBuffer[this.pixelIndex];
              this.srcRed = this.pixelColor >>> 16 & 0xff;
              this.srcGreen = this.pixelColor >>> 8 & 0xff;
              this.srcBlue = this.pixelColor & 0xff;
              this.destRed = this.destPixel >>> 16 & 0xff;
              this.destGreen = this.destPixel >>> 8 & 0xff;
              this.destBlue = this.destPixel & 0xff;
              this.destRed = (blendTable[(this.dstAlphaOffset + this.destRed)] + blendTable[(this.srcAlphaOffset + this.srcRed)]);
              this.destGreen = (blendTable[(this.dstAlphaOffset + this.destGreen)] + blendTable[(this.srcAlphaOffset + this.srcGreen)]);
              this.destBlue = (blendTable[(this.dstAlphaOffset + this.destBlue)] + blendTable[(this.srcAlphaOffset + this.srcBlue)]);
              this.buffer.colorBuffer[this.pixelIndex] = (this.destRed << 16 | this.destGreen << 8 | this.destBlue);
            }
            span++;
            z += this.stepDelta[0];
          } while (span < 0);
        }
      }
      // After each row both walkers advance one row, or switch to their next edge when the current
      // one runs out; the triangle ends when either walker would pass the bottom vertex.
      this.leftSteps -= 1;
      if (this.leftSteps > 0)
      {
        this.leftX += this.leftXStep;
      }
      else
      {
        do
        {
          if (this.leftVertex == maxVertex)
          {
            return;
          }
          stepLeftEdge();
        } while (this.leftSteps <= 0);
      }
      this.rightSteps -= 1;
      if (this.rightSteps > 0)
      {
        this.rightX += this.rightXStep;
        this.rightZ += this.rightZStep;
      }
      else
      {
        do
        {
          if (this.rightVertex == maxVertex)
          {
            return;
          }
          stepRightEdge();
        } while (this.rightSteps <= 0);
      }
      // Moves the row start down one buffer row.
      scanOffset += this.buffer.width;
    }
  }
}
