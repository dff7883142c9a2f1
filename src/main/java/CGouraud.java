/*
 * Draws Gouraud-shaded, depth-tested triangles of a Mesh into a Renderer's colour and depth
 * buffers, opaquely or blended by the mesh's opacity. render lights mesh vertices or face corners
 * from the host's light list, packs each face into a 6×3 float array of position and colour, and
 * hands that array to TriangleClipper. setTriangle takes such an array, converts it to 16.16 fixed
 * point and fills it row by row. It walks two edges from the top vertex with stepLeftEdge and
 * stepRightEdge, which share the index, step and value fields it sets up. attachMesh and setBuffer
 * must both run before drawing, and per-face render calls read per-vertex data left by an earlier
 * call with a negative face.
 */
import java.util.Vector;

public class CGouraud extends Renderer2
{

    public CGouraud()
    {
        super.shadeType = SHADE_TYPE;
        // Four per-pixel increments, read by the span loops in the order depth, red, green, blue.
        stepDelta = new int[4];
    }

    public int getNormalsLevel()
    {
        return 3;
    }

    // Advances the left edge to the next vertex pair (16.16 fixed point).
    void stepLeftEdge()
    {
        // The left edge walks vertex indices downward, wrapping from firstIndex to lastIndex. The
        // right edge walks upward, so from the shared top vertex the two edges go around the
        // triangle in opposite directions and meet at the bottom vertex.
        int from[] = edgeVertices[leftIndex];
        int to[];
        if(leftIndex > firstIndex)
        {
            to = edgeVertices[leftIndex - 1];
            leftIndex--;
        } else
        {
            to = edgeVertices[lastIndex];
            leftIndex = lastIndex;
        }
        // Counts the integer rows the edge covers. Example: from.y 2.25 and to.y 5.0 give ceilings
        // 3 and 5, so 2 rows (3 and 4). Zero or less means the edge is horizontal, covers no row,
        // or runs upward; the caller then moves on to the next edge.
        leftSteps = Renderer.ceilFixed(to[1]) - Renderer.ceilFixed(from[1]);
        if(leftSteps <= 0)
            return;
        // Rows above zero imply to.y > from.y, so dy is positive and neither division can be by
        // zero. A one-row edge gets its slope from the reciprocal 0x40000000 / dy through
        // fixedMulByReciprocal rather than from divideFixed.
        if(leftSteps > 1)
        {
            int dy = to[1] - from[1];
            leftStep = Renderer.divideFixed(to[0] - from[0], dy);
        } else
        {
            int reciprocal = 0x40000000 / (to[1] - from[1]);
            leftStep = Renderer.fixedMulByReciprocal(to[0] - from[0], reciprocal);
        }
        // Prestep is the 16.16 distance from the vertex down to its first row. Example: from.y
        // 0x24000 (2.25) gives (3 << 16) - 0x24000 = 0xC000 (0.75), so leftX starts 0.75 of a
        // slope past from.x.
        int prestep = (Renderer.ceilFixed(from[1]) << 16) - from[1];
        leftX = from[0] + Renderer.multiplyFixed(prestep, leftStep);
    }

    // Advances the right edge, which also carries depth and colour gradients.
    void stepRightEdge()
    {
        int from[] = edgeVertices[rightIndex];
        int to[];
        if(rightIndex < lastIndex)
        {
            to = edgeVertices[rightIndex + 1];
            rightIndex++;
        } else
        {
            to = edgeVertices[firstIndex];
            rightIndex = firstIndex;
        }
        // Same row count and prestep as the left edge, but five quantities are interpolated: x,
        // attribute 2 (depth, held in rightU), then red, green and blue. All five are pre-stepped
        // by the same amount, so they stay aligned to the same row.
        rightSteps = Renderer.ceilFixed(to[1]) - Renderer.ceilFixed(from[1]);
        if(rightSteps <= 0)
            return;
        if(rightSteps > 1)
        {
            int dy = to[1] - from[1];
            rightStepX = Renderer.divideFixed(to[0] - from[0], dy);
            rightUStep = Renderer.divideFixed(to[2] - from[2], dy);
            rightRStep = Renderer.divideFixed(to[3] - from[3], dy);
            rightGStep = Renderer.divideFixed(to[4] - from[4], dy);
            rightBStep = Renderer.divideFixed(to[5] - from[5], dy);
        } else
        {
            int reciprocal = 0x40000000 / (to[1] - from[1]);
            rightStepX = Renderer.fixedMulByReciprocal(to[0] - from[0], reciprocal);
            rightUStep = Renderer.fixedMulByReciprocal(to[2] - from[2], reciprocal);
            rightRStep = Renderer.fixedMulByReciprocal(to[3] - from[3], reciprocal);
            rightGStep = Renderer.fixedMulByReciprocal(to[4] - from[4], reciprocal);
            rightBStep = Renderer.fixedMulByReciprocal(to[5] - from[5], reciprocal);
        }
        int prestep = (Renderer.ceilFixed(from[1]) << 16) - from[1];
        rightX = from[0] + Renderer.multiplyFixed(prestep, rightStepX);
        rightU = from[2] + Renderer.multiplyFixed(prestep, rightUStep);
        rightR = from[3] + Renderer.multiplyFixed(prestep, rightRStep);
        rightG = from[4] + Renderer.multiplyFixed(prestep, rightGStep);
        rightB = from[5] + Renderer.multiplyFixed(prestep, rightBStep);
    }

    /**
     * Links mesh and shader both ways and sizes vertexColors, so this must run before render.
     * Because the array is sized only here, it must run again if the mesh's vertex count changes.
     */
    public void attachMesh(Mesh mesh)
    {
        model = mesh;
        model.shader = this;
        model.shadeType = SHADE_TYPE;
        allocateVertexColors();
    }

    /**
     * setTriangle reads width, depthBuffer, colorBuffer and productTable from this renderer, so it
     * must be set before any triangle is drawn.
     */
    public void setBuffer(Renderer renderer)
    {
        buffer = renderer;
    }

    private void allocateVertexColors()
    {
        // One red, green, blue triple per mesh vertex, filled by the negative-face pass of render.
        vertexColors = new char[model.vertices.length][3];
    }

    // Rows of the triangle: x, y, depth, red, green, blue; columns: the three vertices.
    public void setTriangle(float triangle[][])
    {
        // Sign of the 2D cross product of edges from vertex 1 to vertices 0 and 2. When it is
        // negative, vertices 0 and 2 swap all six attributes, so the edge walk always sees one
        // winding. Example: (0,0), (1,0), (0,1) give (0-1)(1-0) - (0-1)(0-0) = -1, so they are
        // swapped.
        if((triangle[0][0] - triangle[0][1]) * (triangle[1][2] - triangle[1][1]) - (triangle[0][2] - triangle[0][1]) * (triangle[1][0] - triangle[1][1]) < 0.0F)
        {
            float temp[] = new float[6];
            temp[0] = triangle[0][2];
            temp[1] = triangle[1][2];
            temp[2] = triangle[2][2];
            temp[3] = triangle[3][2];
            temp[4] = triangle[4][2];
            temp[5] = triangle[5][2];
            triangle[0][2] = triangle[0][0];
            triangle[1][2] = triangle[1][0];
            triangle[2][2] = triangle[2][0];
            triangle[3][2] = triangle[3][0];
            triangle[4][2] = triangle[4][0];
            triangle[5][2] = triangle[5][0];
            triangle[0][0] = temp[0];
            triangle[1][0] = temp[1];
            triangle[2][0] = temp[2];
            triangle[3][0] = temp[3];
            triangle[4][0] = temp[4];
            triangle[5][0] = temp[5];
        }
        int v = 0;
        for(int vertex = 0; vertex < 3; vertex++)
        {
            for(int attribute = 0; attribute < 6; attribute++)
                edgeVertices[vertex][attribute] = (int)(triangle[attribute][vertex] * 65536.0);

        }

        // Finds the top (smallest y) and bottom (largest y) vertices. On ties the earlier vertex
        // is kept; vertex 0 seeds both, so the else-if cannot miss a case among three vertices.
        firstIndex = v;
        int topVertex = v;
        int bottomVertex = v;
        int minY = edgeVertices[v][1];
        int maxY = edgeVertices[v][1];
        v++;
        for(int step = 1; step < 3; step++)
        {
            if(edgeVertices[v][1] < minY)
            {
                minY = edgeVertices[v][1];
                topVertex = v;
            } else
            if(edgeVertices[v][1] > maxY)
            {
                maxY = edgeVertices[v][1];
                bottomVertex = v;
            }
            v++;
        }

        // Both edges start at the top vertex. lastIndex ends up 2, so the wraparound in the edge
        // steppers spans indices 0 to 2.
        rightIndex = topVertex;
        leftIndex = topVertex;
        lastIndex = v - 1;
        // Skips edges that cover no row. If an edge reaches the bottom vertex first, the triangle
        // covers no row and nothing is drawn.
        do
        {
            if(leftIndex == bottomVertex)
                return;
            stepLeftEdge();
        } while(leftSteps <= 0);
        do
        {
            if(rightIndex == bottomVertex)
                return;
            stepRightEdge();
        } while(rightSteps <= 0);
        // Start offset of the first drawn row, ceil(minY) * width. This matches the prestep that
        // aligned both edges to the top vertex's first row.
        int rowOffset = Renderer.ceilFixed(minY) * buffer.width;
        srcAlphaOffset = model.opacity << 8;
        // Subtraction binds tighter than the shift, so this is (255 - opacity) << 8. Each offset
        // picks a 256-entry block of productTable for one weight. Example: opacity 64 gives
        // offsets 64 * 256 for the source and 191 * 256 for the destination.
        dstAlphaOffset = 255 - model.opacity << 8;
        int blendTable[] = buffer.productTable;
        do
        {
            int rightPixel = Renderer.ceilFixed(rightX);
            // A row is drawn only when span is negative, that is, when the right edge's pixel lies
            // left of the left edge's. Pixels run from rightPixel up to the left edge's ceiling
            // minus one. Example: rightPixel 10 and left 14 give span -4 and pixels 10 to 13.
            int span = rightPixel - Renderer.ceilFixed(leftX);
            if(span < 0)
            {
                // Horizontal prestep from rightX to the first pixel column, applied to the
                // per-pixel increments so that depth and colour start at that pixel's column.
                int prestep = (rightPixel << 16) - rightX;
                int z = rightU + Renderer.multiplyFixed(prestep, stepDelta[0]);
                int red = rightR + Renderer.multiplyFixed(prestep, stepDelta[1]);
                int green = rightG + Renderer.multiplyFixed(prestep, stepDelta[2]);
                int blue = rightB + Renderer.multiplyFixed(prestep, stepDelta[3]);
                // spanStart is set so that spanStart + span is the first pixel and span, counting
                // up, reaches 0 just after the last.
                int spanStart = (rowOffset + rightPixel) - span;
                if(model.opacity == 255)
                    do
                    {
                        pixelIndex = spanStart + span;
                        // A larger stored depth hides the new pixel, and equal depths keep the
                        // existing pixel.
                        if(buffer.depthBuffer[pixelIndex] < z)
                        {
                            // Packs the integer part of each 16.16 channel into 0xRRGGBB. Example:
                            // red 200.5 is 0xC88000, and masking with 0xff0000 leaves 0xC80000.
                            buffer.colorBuffer[pixelIndex] = red & 0xff0000 | green >>> 8 & 0xff00 | blue >>> 16 & 0xff;
                            buffer.depthBuffer[pixelIndex] = z;
                        }
                        span++;
                        if(span >= 0)
                            break;
                        z += stepDelta[0];
                        red += stepDelta[1];
                        green += stepDelta[2];
                        blue += stepDelta[3];
                    } while(true);
                else
                // Translucent: blend with the existing pixel through the colour table.
                do
                {
                    pixelIndex = spanStart + span;
                    if(buffer.depthBuffer[pixelIndex] < z)
                    {
                        pixel = buffer.colorBuffer[pixelIndex];
                        // Integer part of each interpolated channel, used as an index into its
                        // productTable block.
                        srcRed = red >>> 16;
                        srcGreen = green >>> 16;
                        srcBlue = blue >>> 16;
                        destRed = pixel >>> 16 & 0xff;
                        destGreen = pixel >>> 8 & 0xff;
                        destBlue = pixel & 0xff;
                        // Each output channel is the sum of two table entries, one for the
                        // existing channel at the destination weight and one for the new channel
                        // at the source weight. Depth is tested but not written on this path.
                        destRed = blendTable[dstAlphaOffset + destRed] + blendTable[srcAlphaOffset + srcRed];
                        destGreen = blendTable[dstAlphaOffset + destGreen] + blendTable[srcAlphaOffset + srcGreen];
                        destBlue = blendTable[dstAlphaOffset + destBlue] + blendTable[srcAlphaOffset + srcBlue];
                        buffer.colorBuffer[pixelIndex] = destRed << 16 | destGreen << 8 | destBlue;
                    }
                    span++;
                    if(span >= 0)
                        break;
                    z += stepDelta[0];
                    red += stepDelta[1];
                    green += stepDelta[2];
                    blue += stepDelta[3];
                } while(true);
            }

            // After each row the left edge either advances x by its slope or, once its rows are
            // used up, moves on to the next edge that covers rows. Reaching the bottom vertex ends
            // the triangle.
            if(--leftSteps <= 0)
                do
                {
                    if(leftIndex == bottomVertex)
                        return;
                    stepLeftEdge();
                } while(leftSteps <= 0);
            else
                leftX += leftStep;
            // On the right edge, x, depth and the three colours advance together, or the next
            // right edge is set up with fresh gradients.
            if(--rightSteps <= 0)
                do
                {
                    if(rightIndex == bottomVertex)
                        return;
                    stepRightEdge();
                } while(rightSteps <= 0);
            else
            {
                rightX += rightStepX;
                rightU += rightUStep;
                rightR += rightRStep;
                rightG += rightGStep;
                rightB += rightBStep;
            }
            // Moves the buffer offset down one row, to match the one-row advance of both edges.
            rowOffset += buffer.width;
        } while(true);
    }

    // A negative index first lights all vertices; -2 stops there, otherwise faces are shaded and clipped.
    public void render(int face)
    {
        // A negative face first computes per-vertex normals and colours for the whole mesh. The
        // doubleSided and default face paths below read these results.
        if(face < 0)
        {
            for(int vertex = 0; vertex < model.vertices.length; vertex++)
            {
                // Meshes with flatSurfaceDetermination are lit per face corner from smoothNormals
                // below, so they need no per-vertex data.
                if(model.flatSurfaceDetermination)
                    continue;
                // Vertex normals are built lazily, on the first render that needs them.
                if(model.vertexNormals == null)
                    model.updateVertexNormals();
                // The transformed normal is stored before either skip below, so doubleSided meshes
                // still find it in vertexNormalBuffer during the face loop.
                model.vertexNormalBuffer[vertex] = Renderer.transformVector(model.vertexNormals[vertex], model.parent.localMatrix);
                // doubleSided meshes are lit per face, because the sign of the light depends on
                // which side is seen. Meshes with per-corner colours through colorFaces take those
                // colours unlit.
                if(model.doubleSided || (model.colors != null && model.colorFaces != null))
                    continue;
                float blue = 0.0F;
                float green = 0.0F;
                float red = 0.0F;
                Vector lights = model.parent.host.lights;
                for(int l = 0; l < lights.size(); l++)
                {
                    Attachment light = (Attachment)lights.elementAt(l);
                    if(light.enabled)
                    {
                        float lightDir[];
                        // A point light's direction runs from the light's transformed source to
                        // the vertex, normalised. Any other mode uses transformedSource itself as
                        // the direction.
                        if(light.mode == Attachment.POINT)
                        {
                            lightDir = new float[3];
                            lightDir[0] = model.transformedVertices[vertex][0];
                            lightDir[1] = model.transformedVertices[vertex][1];
                            lightDir[2] = model.transformedVertices[vertex][2];
                            lightDir[0] -= light.transformedSource[0];
                            lightDir[1] -= light.transformedSource[1];
                            lightDir[2] -= light.transformedSource[2];
                            Renderer.normalize(lightDir);
                        } else
                        {
                            lightDir = light.transformedSource;
                        }
                        // Dot of the normal with the reversed light direction, so it is positive
                        // only when the surface faces the light. Example: normal (0,0,1) and
                        // direction (0,0,-1) give 1, the light's full colour.
                        float dot = model.vertexNormalBuffer[vertex][0] * -lightDir[0] + model.vertexNormalBuffer[vertex][1] * -lightDir[1] + model.vertexNormalBuffer[vertex][2] * -lightDir[2];
                        if(dot > 0.0F)
                        {
                            red += dot * light.color[0];
                            green += dot * light.color[1];
                            blue += dot * light.color[2];
                        }
                    }
                }

                // Clamps each summed channel to 255. Example: two lights adding 200 each give 400,
                // which becomes 255.
                if(red > 255F)
                    red = 255F;
                if(green > 255F)
                    green = 255F;
                if(blue > 255F)
                    blue = 255F;
                // Without both colorIndices and colors, the lit value is scaled by the mesh's own
                // color here. Otherwise it is stored raw, and the face's indexed colour multiplies
                // it when the triangle is built.
                if(model.colorIndices == null || model.colors == null)
                {
                    vertexColors[vertex][0] = (char)(int)(red * model.color[0]);
                    vertexColors[vertex][1] = (char)(int)(green * model.color[1]);
                    vertexColors[vertex][2] = (char)(int)(blue * model.color[2]);
                } else
                {
                    vertexColors[vertex][0] = (char)(int)red;
                    vertexColors[vertex][1] = (char)(int)green;
                    vertexColors[vertex][2] = (char)(int)blue;
                }
            }

        }
        // -2 stops after the per-vertex pass, so only vertex normals and colours are updated.
        if(face == -2)
            return;
        // A non-negative face draws that one face only. Example: face 5 gives end 6, while -1
        // draws faces 0 to faces.length - 1.
        int end = face >= 0 ? face + 1 : model.faces.length;
        if(face < 0)
            face = 0;
        for(; face < end; face++)
        {
            float normal[] = Renderer.transformVector(model.faceNormals[face], model.parent.localMatrix);
            boolean backFacing = false;
            if(model.hiddenFaceRemoval || model.doubleSided)
            {
                // The sum of the three vertices is three times the face centroid, so facing is
                // positive when the normal points along the vector from the origin to the face.
                float facing = (model.transformedVertices[model.faces[face][0]][0] + model.transformedVertices[model.faces[face][1]][0] + model.transformedVertices[model.faces[face][2]][0]) * normal[0] + (model.transformedVertices[model.faces[face][0]][1] + model.transformedVertices[model.faces[face][1]][1] + model.transformedVertices[model.faces[face][2]][1]) * normal[1] + (model.transformedVertices[model.faces[face][0]][2] + model.transformedVertices[model.faces[face][1]][2] + model.transformedVertices[model.faces[face][2]][2]) * normal[2];
                if(facing > 0.0F)
                {
                    // With hiddenFaceRemoval such faces are dropped. Otherwise, for doubleSided
                    // meshes, backFacing flips the sign of the lighting below.
                    if(model.hiddenFaceRemoval)
                        continue;
                    backFacing = true;
                }
            }
            // Lights each corner from its own smooth normal, at index face * 3 + corner, into
            // shadedColors. The transformed normals use vertexNormals as scratch space.
            if(model.flatSurfaceDetermination)
            {
                if(model.smoothNormals == null)
                    model.updateSmoothNormals();
                vertexNormals[0] = Renderer.transformVector(model.smoothNormals[face * 3], model.parent.localMatrix);
                vertexNormals[1] = Renderer.transformVector(model.smoothNormals[face * 3 + 1], model.parent.localMatrix);
                vertexNormals[2] = Renderer.transformVector(model.smoothNormals[face * 3 + 2], model.parent.localMatrix);
                if(model.colors == null || model.colorFaces == null)
                {
                    int corner = 0;
                    do
                    {
                        float blue = 0.0F;
                        float green = 0.0F;
                        float red = 0.0F;
                        Vector lights = model.parent.host.lights;
                        int l = 0;
                        do
                        {
                            if(l >= lights.size())
                                break;
                            Attachment light = (Attachment)lights.elementAt(l);
                            if(light.enabled)
                            {
                                float lightDir[];
                                if(light.mode == Attachment.POINT)
                                {
                                    lightDir = new float[3];
                                    lightDir[0] = model.transformedVertices[model.faces[face][corner]][0];
                                    lightDir[1] = model.transformedVertices[model.faces[face][corner]][1];
                                    lightDir[2] = model.transformedVertices[model.faces[face][corner]][2];
                                    lightDir[0] -= light.transformedSource[0];
                                    lightDir[1] -= light.transformedSource[1];
                                    lightDir[2] -= light.transformedSource[2];
                                    Renderer.normalize(lightDir);
                                } else
                                {
                                    lightDir = light.transformedSource;
                                }
                                float dot = vertexNormals[corner][0] * -lightDir[0] + vertexNormals[corner][1] * -lightDir[1] + vertexNormals[corner][2] * -lightDir[2];
                                // Flipping the dot for a back face lets lights on the viewed side
                                // brighten it.
                                if(model.doubleSided && backFacing)
                                    dot = -dot;
                                if(dot > 0.0F)
                                {
                                    red += dot * light.color[0];
                                    green += dot * light.color[1];
                                    blue += dot * light.color[2];
                                }
                            }
                            l++;
                        } while(true);
                        if(red > 255F)
                            red = 255F;
                        if(green > 255F)
                            green = 255F;
                        if(blue > 255F)
                            blue = 255F;
                        if(model.colorIndices == null || model.colors == null)
                        {
                            shadedColors[corner][0] = (char)(int)(red * model.color[0]);
                            shadedColors[corner][1] = (char)(int)(green * model.color[1]);
                            shadedColors[corner][2] = (char)(int)(blue * model.color[2]);
                        } else
                        {
                            shadedColors[corner][0] = (char)(int)red;
                            shadedColors[corner][1] = (char)(int)green;
                            shadedColors[corner][2] = (char)(int)blue;
                        }
                        corner++;
                    } while(corner < 3);
                }
            } else
            if(model.doubleSided)
            {
                // Uses vertexNormalBuffer as filled by an earlier call with a negative face, so
                // that call must come first in the same frame.
                if(model.colors == null || model.colorFaces == null)
                {
                    Vector lights = model.parent.host.lights;
                    int corner = 0;
                    do
                    {
                        float blue = 0.0F;
                        float green = 0.0F;
                        float red = 0.0F;
                        int vertex = model.faces[face][corner];
                        int l = 0;
                        do
                        {
                            if(l >= lights.size())
                                break;
                            Attachment light = (Attachment)lights.elementAt(l);
                            if(light.enabled)
                            {
                                float lightDir[];
                                if(light.mode == Attachment.POINT)
                                {
                                    lightDir = new float[3];
                                    lightDir[0] = model.transformedVertices[model.faces[face][corner]][0];
                                    lightDir[1] = model.transformedVertices[model.faces[face][corner]][1];
                                    lightDir[2] = model.transformedVertices[model.faces[face][corner]][2];
                                    lightDir[0] -= light.transformedSource[0];
                                    lightDir[1] -= light.transformedSource[1];
                                    lightDir[2] -= light.transformedSource[2];
                                    Renderer.normalize(lightDir);
                                } else
                                {
                                    lightDir = light.transformedSource;
                                }
                                float dot = model.vertexNormalBuffer[vertex][0] * -lightDir[0] + model.vertexNormalBuffer[vertex][1] * -lightDir[1] + model.vertexNormalBuffer[vertex][2] * -lightDir[2];
                                if(model.doubleSided && backFacing)
                                    dot = -dot;
                                if(dot > 0.0F)
                                {
                                    red += dot * light.color[0];
                                    green += dot * light.color[1];
                                    blue += dot * light.color[2];
                                }
                            }
                            l++;
                        } while(true);
                        if(red > 255F)
                            red = 255F;
                        if(green > 255F)
                            green = 255F;
                        if(blue > 255F)
                            blue = 255F;
                        if(model.colorIndices == null || model.colors == null)
                        {
                            shadedColors[corner][0] = (char)(int)(red * model.color[0]);
                            shadedColors[corner][1] = (char)(int)(green * model.color[1]);
                            shadedColors[corner][2] = (char)(int)(blue * model.color[2]);
                        } else
                        {
                            shadedColors[corner][0] = (char)(int)red;
                            shadedColors[corner][1] = (char)(int)green;
                            shadedColors[corner][2] = (char)(int)blue;
                        }
                        corner++;
                    } while(corner < 3);
                }
            } else
            {
                // Copies each corner's colour from vertexColors, which is valid only after a call
                // with a negative face.
                shadedColors[0][0] = vertexColors[model.faces[face][0]][0];
                shadedColors[1][0] = vertexColors[model.faces[face][1]][0];
                shadedColors[2][0] = vertexColors[model.faces[face][2]][0];
                shadedColors[0][1] = vertexColors[model.faces[face][0]][1];
                shadedColors[1][1] = vertexColors[model.faces[face][1]][1];
                shadedColors[2][1] = vertexColors[model.faces[face][2]][1];
                shadedColors[0][2] = vertexColors[model.faces[face][0]][2];
                shadedColors[1][2] = vertexColors[model.faces[face][1]][2];
                shadedColors[2][2] = vertexColors[model.faces[face][2]][2];
            }
            // Rows 0 to 2 hold x, y and z of the three corners. Rows 3 to 5 hold red, green and
            // blue, in the layout setTriangle expects.
            float triangle[][] = new float[6][3];
            triangle[0][0] = model.transformedVertices[model.faces[face][0]][0];
            triangle[0][1] = model.transformedVertices[model.faces[face][1]][0];
            triangle[0][2] = model.transformedVertices[model.faces[face][2]][0];
            triangle[1][0] = model.transformedVertices[model.faces[face][0]][1];
            triangle[1][1] = model.transformedVertices[model.faces[face][1]][1];
            triangle[1][2] = model.transformedVertices[model.faces[face][2]][1];
            triangle[2][0] = model.transformedVertices[model.faces[face][0]][2];
            triangle[2][1] = model.transformedVertices[model.faces[face][1]][2];
            triangle[2][2] = model.transformedVertices[model.faces[face][2]][2];
            // Colour source, by priority: per-corner colours through colorFaces, unlit; lit colour
            // times the face's indexed colour; lit colour times colors[face]; lit colour alone.
            if(model.colors != null && model.colorFaces != null)
            {
                triangle[3][0] = model.colors[model.colorFaces[face][0]][0];
                triangle[3][1] = model.colors[model.colorFaces[face][1]][0];
                triangle[3][2] = model.colors[model.colorFaces[face][2]][0];
                triangle[4][0] = model.colors[model.colorFaces[face][0]][1];
                triangle[4][1] = model.colors[model.colorFaces[face][1]][1];
                triangle[4][2] = model.colors[model.colorFaces[face][2]][1];
                triangle[5][0] = model.colors[model.colorFaces[face][0]][2];
                triangle[5][1] = model.colors[model.colorFaces[face][1]][2];
                triangle[5][2] = model.colors[model.colorFaces[face][2]][2];
            } else
            if(model.colorIndices != null && model.colors != null)
            {
                triangle[3][0] = shadedColors[0][0] * model.colors[model.colorIndices[face]][0];
                triangle[3][1] = shadedColors[1][0] * model.colors[model.colorIndices[face]][0];
                triangle[3][2] = shadedColors[2][0] * model.colors[model.colorIndices[face]][0];
                triangle[4][0] = shadedColors[0][1] * model.colors[model.colorIndices[face]][1];
                triangle[4][1] = shadedColors[1][1] * model.colors[model.colorIndices[face]][1];
                triangle[4][2] = shadedColors[2][1] * model.colors[model.colorIndices[face]][1];
                triangle[5][0] = shadedColors[0][2] * model.colors[model.colorIndices[face]][2];
                triangle[5][1] = shadedColors[1][2] * model.colors[model.colorIndices[face]][2];
                triangle[5][2] = shadedColors[2][2] * model.colors[model.colorIndices[face]][2];
            } else
            if(model.colors != null)
            {
                triangle[3][0] = shadedColors[0][0] * model.colors[face][0];
                triangle[3][1] = shadedColors[1][0] * model.colors[face][0];
                triangle[3][2] = shadedColors[2][0] * model.colors[face][0];
                triangle[4][0] = shadedColors[0][1] * model.colors[face][1];
                triangle[4][1] = shadedColors[1][1] * model.colors[face][1];
                triangle[4][2] = shadedColors[2][1] * model.colors[face][1];
                triangle[5][0] = shadedColors[0][2] * model.colors[face][2];
                triangle[5][1] = shadedColors[1][2] * model.colors[face][2];
                triangle[5][2] = shadedColors[2][2] * model.colors[face][2];
            } else
            {
                triangle[3][0] = shadedColors[0][0];
                triangle[3][1] = shadedColors[1][0];
                triangle[3][2] = shadedColors[2][0];
                triangle[4][0] = shadedColors[0][1];
                triangle[4][1] = shadedColors[1][1];
                triangle[4][2] = shadedColors[2][1];
                triangle[5][0] = shadedColors[0][2];
                triangle[5][1] = shadedColors[1][2];
                triangle[5][2] = shadedColors[2][2];
            }
            // The built triangle is passed to TriangleClipper together with this renderer.
            new TriangleClipper(this, triangle, false);
        }

    }

    /**
     * The mesh being drawn, set by attachMesh.
     */
    Mesh model;
    /**
     * Channel values held as fields and reused as scratch by the translucent span loop.
     */
    int destRed;
    int srcRed;
    int destGreen;
    int srcGreen;
    int destBlue;
    int srcBlue;
    static int SHADE_TYPE = 0;
    /**
     * Lit colour per face corner, indexed [corner][channel], rebuilt for each face.
     */
    char shadedColors[][] = new char[3][3];
    float vertexNormals[][] = new float[3][];
    /**
     * Lit colour per mesh vertex, indexed [vertex][channel] and sized by attachMesh.
     */
    char vertexColors[][];
    int pixel;
    /**
     * productTable block offsets for source and destination weights, recomputed for every triangle
     * from the mesh's opacity.
     */
    int srcAlphaOffset;
    int dstAlphaOffset;
    /**
     * Index bounds for the edge walk's wraparound; setTriangle sets them to 0 and 2.
     */
    int firstIndex;
    int lastIndex;
    int leftIndex;
    int rightIndex;
    /**
     * Rows left on the current left and right edges; zero or less triggers stepping to the next
     * edge.
     */
    int leftSteps;
    int rightSteps;
    /**
     * Current left-edge x and its per-row slope, both 16.16.
     */
    int leftX;
    int leftStep;
    /**
     * Current right-edge x, depth and colour values with their per-row steps, all 16.16.
     */
    int rightX;
    int rightStepX;
    int rightR;
    int rightRStep;
    int rightG;
    int rightGStep;
    int rightB;
    int rightBStep;
    int rightU;
    int rightUStep;
    /**
     * The triangle's three corners in 16.16, indexed [vertex][attribute] in the row order of the
     * float array.
     */
    int edgeVertices[][] = new int[3][6];
    int pixelIndex;

}
