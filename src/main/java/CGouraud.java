import java.util.Vector;

public class CGouraud extends Renderer2
{

    public CGouraud()
    {
        super.shadeType = SHADE_TYPE;
        stepDelta = new int[4];
    }

    public int getNormalsLevel()
    {
        return 3;
    }

    // Advances the left edge to the next vertex pair (16.16 fixed point).
    void stepLeftEdge()
    {
        int ai[] = edgeVertices[leftIndex];
        int ai1[];
        if(leftIndex > lastIndex)
        {
            ai1 = edgeVertices[leftIndex - 1];
            leftIndex--;
        } else
        {
            ai1 = edgeVertices[maxIndex];
            leftIndex = maxIndex;
        }
        leftSteps = Renderer.ceilFixed(ai1[1]) - Renderer.ceilFixed(ai[1]);
        if(leftSteps <= 0)
            return;
        if(leftSteps > 1)
        {
            int i = ai1[1] - ai[1];
            leftStep = Renderer.divideFixed(ai1[0] - ai[0], i);
        } else
        {
            int j = 0x40000000 / (ai1[1] - ai[1]);
            leftStep = Renderer.fixedMulByReciprocal(ai1[0] - ai[0], j);
        }
        int k = (Renderer.ceilFixed(ai[1]) << 16) - ai[1];
        leftX = ai[0] + Renderer.multiplyFixed(k, leftStep);
    }

    // Advances the right edge, which also carries depth and colour gradients.
    void stepRightEdge()
    {
        int ai[] = edgeVertices[rightIndex];
        int ai1[];
        if(rightIndex < maxIndex)
        {
            ai1 = edgeVertices[rightIndex + 1];
            rightIndex++;
        } else
        {
            ai1 = edgeVertices[lastIndex];
            rightIndex = lastIndex;
        }
        rightSteps = Renderer.ceilFixed(ai1[1]) - Renderer.ceilFixed(ai[1]);
        if(rightSteps <= 0)
            return;
        if(rightSteps > 1)
        {
            int i = ai1[1] - ai[1];
            rightStepX = Renderer.divideFixed(ai1[0] - ai[0], i);
            rightUStep = Renderer.divideFixed(ai1[2] - ai[2], i);
            rightRStep = Renderer.divideFixed(ai1[3] - ai[3], i);
            rightGStep = Renderer.divideFixed(ai1[4] - ai[4], i);
            rightBStep = Renderer.divideFixed(ai1[5] - ai[5], i);
        } else
        {
            int j = 0x40000000 / (ai1[1] - ai[1]);
            rightStepX = Renderer.fixedMulByReciprocal(ai1[0] - ai[0], j);
            rightUStep = Renderer.fixedMulByReciprocal(ai1[2] - ai[2], j);
            rightRStep = Renderer.fixedMulByReciprocal(ai1[3] - ai[3], j);
            rightGStep = Renderer.fixedMulByReciprocal(ai1[4] - ai[4], j);
            rightBStep = Renderer.fixedMulByReciprocal(ai1[5] - ai[5], j);
        }
        int k = (Renderer.ceilFixed(ai[1]) << 16) - ai[1];
        rightX = ai[0] + Renderer.multiplyFixed(k, rightStepX);
        rightU = ai[2] + Renderer.multiplyFixed(k, rightUStep);
        rightR = ai[3] + Renderer.multiplyFixed(k, rightRStep);
        rightG = ai[4] + Renderer.multiplyFixed(k, rightGStep);
        rightB = ai[5] + Renderer.multiplyFixed(k, rightBStep);
    }

    public void attachMesh(Mesh mesh)
    {
        model = mesh;
        model.shader = this;
        model.shadeType = SHADE_TYPE;
        allocateVertexColors();
    }

    public void setBuffer(Renderer renderer)
    {
        buffer = renderer;
    }

    private void allocateVertexColors()
    {
        vertexColors = new char[model.vertices.length][3];
    }

    // Rows of af: x, y, depth, red, green, blue; columns: the three vertices.
    public void setTriangle(float af[][])
    {
        if((af[0][0] - af[0][1]) * (af[1][2] - af[1][1]) - (af[0][2] - af[0][1]) * (af[1][0] - af[1][1]) < 0.0F)
        {
            float af1[] = new float[6];
            af1[0] = af[0][2];
            af1[1] = af[1][2];
            af1[2] = af[2][2];
            af1[3] = af[3][2];
            af1[4] = af[4][2];
            af1[5] = af[5][2];
            af[0][2] = af[0][0];
            af[1][2] = af[1][0];
            af[2][2] = af[2][0];
            af[3][2] = af[3][0];
            af[4][2] = af[4][0];
            af[5][2] = af[5][0];
            af[0][0] = af1[0];
            af[1][0] = af1[1];
            af[2][0] = af1[2];
            af[3][0] = af1[3];
            af[4][0] = af1[4];
            af[5][0] = af1[5];
        }
        int i = 0;
        for(int j = 0; j < 3; j++)
        {
            for(int i1 = 0; i1 < 6; i1++)
                edgeVertices[j][i1] = (int)(af[i1][j] * 65536.0);

        }

        lastIndex = i;
        int k = i;
        int l = i;
        int j1 = edgeVertices[i][1];
        int k1 = edgeVertices[i][1];
        i++;
        for(int l1 = 1; l1 < 3; l1++)
        {
            if(edgeVertices[i][1] < j1)
            {
                j1 = edgeVertices[i][1];
                k = i;
            } else
            if(edgeVertices[i][1] > k1)
            {
                k1 = edgeVertices[i][1];
                l = i;
            }
            i++;
        }

        rightIndex = k;
        leftIndex = k;
        maxIndex = i - 1;
        do
        {
            if(leftIndex == l)
                return;
            stepLeftEdge();
        } while(leftSteps <= 0);
        do
        {
            if(rightIndex == l)
                return;
            stepRightEdge();
        } while(rightSteps <= 0);
        int i2 = Renderer.ceilFixed(j1) * buffer.width;
        shadeBase = model.opacity << 8;
        tableBase = 255 - model.opacity << 8;
        int ai[] = buffer.productTable;
        do
        {
            int j2 = Renderer.ceilFixed(rightX);
            int i3 = j2 - Renderer.ceilFixed(leftX);
            if(i3 < 0)
            {
                int j3 = (j2 << 16) - rightX;
                int k3 = rightU + Renderer.multiplyFixed(j3, stepDelta[0]);
                int l3 = rightR + Renderer.multiplyFixed(j3, stepDelta[1]);
                int i4 = rightG + Renderer.multiplyFixed(j3, stepDelta[2]);
                int j4 = rightB + Renderer.multiplyFixed(j3, stepDelta[3]);
                int l4 = (i2 + j2) - i3;
                if(model.opacity == 255)
                    do
                    {
                        pixelIndex = l4 + i3;
                        if(buffer.depthBuffer[pixelIndex] < k3)
                        {
                            buffer.colorBuffer[pixelIndex] = l3 & 0xff0000 | i4 >>> 8 & 0xff00 | j4 >>> 16 & 0xff;
                            buffer.depthBuffer[pixelIndex] = k3;
                        }
                        i3++;
                        if(i3 >= 0)
                            break;
                        k3 += stepDelta[0];
                        l3 += stepDelta[1];
                        i4 += stepDelta[2];
                        j4 += stepDelta[3];
                    } while(true);
                else
                // Translucent: blend with the existing pixel through the colour table.
                do
                {
                    pixelIndex = l4 + i3;
                    if(buffer.depthBuffer[pixelIndex] < k3)
                    {
                        pixel = buffer.colorBuffer[pixelIndex];
                        redIndex = l3 >>> 16;
                        greenIndex = i4 >>> 16;
                        blueIndex = j4 >>> 16;
                        redValue = pixel >>> 16 & 0xff;
                        greenValue = pixel >>> 8 & 0xff;
                        blueValue = pixel & 0xff;
                        redValue = ai[tableBase + redValue] + ai[shadeBase + redIndex];
                        greenValue = ai[tableBase + greenValue] + ai[shadeBase + greenIndex];
                        blueValue = ai[tableBase + blueValue] + ai[shadeBase + blueIndex];
                        buffer.colorBuffer[pixelIndex] = redValue << 16 | greenValue << 8 | blueValue;
                    }
                    i3++;
                    if(i3 >= 0)
                        break;
                    k3 += stepDelta[0];
                    l3 += stepDelta[1];
                    i4 += stepDelta[2];
                    j4 += stepDelta[3];
                } while(true);
            }

            if(--leftSteps <= 0)
                do
                {
                    if(leftIndex == l)
                        return;
                    stepLeftEdge();
                } while(leftSteps <= 0);
            else
                leftX += leftStep;
            if(--rightSteps <= 0)
                do
                {
                    if(rightIndex == l)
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
            i2 += buffer.width;
        } while(true);
    }

    // A negative index first lights all vertices; -2 stops there, otherwise faces are shaded and clipped.
    public void render(int i)
    {
        if(i < 0)
        {
            for(int j = 0; j < model.vertices.length; j++)
            {
                if(model.flatSurfaceDetermination)
                    continue;
                if(model.vertexNormals == null)
                    model.updateVertexNormals();
                model.vertexNormalBuffer[j] = Renderer.transformVector(model.vertexNormals[j], model.parent.localMatrix);
                if(model.doubleSided || (model.colors != null && model.colorFaces != null))
                    continue;
                float f = 0.0F;
                float f1 = 0.0F;
                float f2 = 0.0F;
                Vector vector = model.parent.host.lights;
                for(int l = 0; l < vector.size(); l++)
                {
                    Attachment attachment = (Attachment)vector.elementAt(l);
                    if(attachment.enabled)
                    {
                        float af[];
                        if(attachment.mode == Attachment.POINT)
                        {
                            af = new float[3];
                            af[0] = model.transformedVertices[j][0];
                            af[1] = model.transformedVertices[j][1];
                            af[2] = model.transformedVertices[j][2];
                            af[0] -= attachment.transformedSource[0];
                            af[1] -= attachment.transformedSource[1];
                            af[2] -= attachment.transformedSource[2];
                            Renderer.normalize(af);
                        } else
                        {
                            af = attachment.transformedSource;
                        }
                        float f3 = model.vertexNormalBuffer[j][0] * -af[0] + model.vertexNormalBuffer[j][1] * -af[1] + model.vertexNormalBuffer[j][2] * -af[2];
                        if(f3 > 0.0F)
                        {
                            f2 += f3 * attachment.color[0];
                            f1 += f3 * attachment.color[1];
                            f += f3 * attachment.color[2];
                        }
                    }
                }

                if(f2 > 255F)
                    f2 = 255F;
                if(f1 > 255F)
                    f1 = 255F;
                if(f > 255F)
                    f = 255F;
                if(model.colorIndices == null || model.colors == null)
                {
                    vertexColors[j][0] = (char)(int)(f2 * model.color[0]);
                    vertexColors[j][1] = (char)(int)(f1 * model.color[1]);
                    vertexColors[j][2] = (char)(int)(f * model.color[2]);
                } else
                {
                    vertexColors[j][0] = (char)(int)f2;
                    vertexColors[j][1] = (char)(int)f1;
                    vertexColors[j][2] = (char)(int)f;
                }
            }

        }
        if(i == -2)
            return;
        int k = i >= 0 ? i + 1 : model.faces.length;
        if(i < 0)
            i = 0;
        for(; i < k; i++)
        {
            float af1[] = Renderer.transformVector(model.faceNormals[i], model.parent.localMatrix);
            boolean flag = false;
            if(model.hiddenFaceRemoval || model.doubleSided)
            {
                float f4 = (model.transformedVertices[model.faces[i][0]][0] + model.transformedVertices[model.faces[i][1]][0] + model.transformedVertices[model.faces[i][2]][0]) * af1[0] + (model.transformedVertices[model.faces[i][0]][1] + model.transformedVertices[model.faces[i][1]][1] + model.transformedVertices[model.faces[i][2]][1]) * af1[1] + (model.transformedVertices[model.faces[i][0]][2] + model.transformedVertices[model.faces[i][1]][2] + model.transformedVertices[model.faces[i][2]][2]) * af1[2];
                if(f4 > 0.0F)
                {
                    if(model.hiddenFaceRemoval)
                        continue;
                    flag = true;
                }
            }
            if(model.flatSurfaceDetermination)
            {
                if(model.smoothNormals == null)
                    model.updateSmoothNormals();
                vertexNormals[0] = Renderer.transformVector(model.smoothNormals[i * 3], model.parent.localMatrix);
                vertexNormals[1] = Renderer.transformVector(model.smoothNormals[i * 3 + 1], model.parent.localMatrix);
                vertexNormals[2] = Renderer.transformVector(model.smoothNormals[i * 3 + 2], model.parent.localMatrix);
                if(model.colors == null || model.colorFaces == null)
                {
                    int i1 = 0;
                    do
                    {
                        float f5 = 0.0F;
                        float f7 = 0.0F;
                        float f9 = 0.0F;
                        Vector vector2 = model.parent.host.lights;
                        int i5 = 0;
                        do
                        {
                            if(i5 >= vector2.size())
                                break;
                            Attachment attachment2 = (Attachment)vector2.elementAt(i5);
                            if(attachment2.enabled)
                            {
                                float af6[];
                                if(attachment2.mode == Attachment.POINT)
                                {
                                    af6 = new float[3];
                                    af6[0] = model.transformedVertices[model.faces[i][i1]][0];
                                    af6[1] = model.transformedVertices[model.faces[i][i1]][1];
                                    af6[2] = model.transformedVertices[model.faces[i][i1]][2];
                                    af6[0] -= attachment2.transformedSource[0];
                                    af6[1] -= attachment2.transformedSource[1];
                                    af6[2] -= attachment2.transformedSource[2];
                                    Renderer.normalize(af6);
                                } else
                                {
                                    af6 = attachment2.transformedSource;
                                }
                                float f11 = vertexNormals[i1][0] * -af6[0] + vertexNormals[i1][1] * -af6[1] + vertexNormals[i1][2] * -af6[2];
                                if(model.doubleSided && flag)
                                    f11 = -f11;
                                if(f11 > 0.0F)
                                {
                                    f9 += f11 * attachment2.color[0];
                                    f7 += f11 * attachment2.color[1];
                                    f5 += f11 * attachment2.color[2];
                                }
                            }
                            i5++;
                        } while(true);
                        if(f9 > 255F)
                            f9 = 255F;
                        if(f7 > 255F)
                            f7 = 255F;
                        if(f5 > 255F)
                            f5 = 255F;
                        if(model.colorIndices == null || model.colors == null)
                        {
                            shadedColors[i1][0] = (char)(int)(f9 * model.color[0]);
                            shadedColors[i1][1] = (char)(int)(f7 * model.color[1]);
                            shadedColors[i1][2] = (char)(int)(f5 * model.color[2]);
                        } else
                        {
                            shadedColors[i1][0] = (char)(int)f9;
                            shadedColors[i1][1] = (char)(int)f7;
                            shadedColors[i1][2] = (char)(int)f5;
                        }
                        i1++;
                    } while(i1 < 3);
                }
            } else
            if(model.doubleSided)
            {
                if(model.colors == null || model.colorFaces == null)
                {
                    Vector vector1 = model.parent.host.lights;
                    int j1 = 0;
                    do
                    {
                        float f6 = 0.0F;
                        float f8 = 0.0F;
                        float f10 = 0.0F;
                        int j5 = model.faces[i][j1];
                        int k5 = 0;
                        do
                        {
                            if(k5 >= vector1.size())
                                break;
                            Attachment attachment1 = (Attachment)vector1.elementAt(k5);
                            if(attachment1.enabled)
                            {
                                float af7[];
                                if(attachment1.mode == Attachment.POINT)
                                {
                                    af7 = new float[3];
                                    af7[0] = model.transformedVertices[model.faces[i][j1]][0];
                                    af7[1] = model.transformedVertices[model.faces[i][j1]][1];
                                    af7[2] = model.transformedVertices[model.faces[i][j1]][2];
                                    af7[0] -= attachment1.transformedSource[0];
                                    af7[1] -= attachment1.transformedSource[1];
                                    af7[2] -= attachment1.transformedSource[2];
                                    Renderer.normalize(af7);
                                } else
                                {
                                    af7 = attachment1.transformedSource;
                                }
                                float f12 = model.vertexNormalBuffer[j5][0] * -af7[0] + model.vertexNormalBuffer[j5][1] * -af7[1] + model.vertexNormalBuffer[j5][2] * -af7[2];
                                if(model.doubleSided && flag)
                                    f12 = -f12;
                                if(f12 > 0.0F)
                                {
                                    f10 += f12 * attachment1.color[0];
                                    f8 += f12 * attachment1.color[1];
                                    f6 += f12 * attachment1.color[2];
                                }
                            }
                            k5++;
                        } while(true);
                        if(f10 > 255F)
                            f10 = 255F;
                        if(f8 > 255F)
                            f8 = 255F;
                        if(f6 > 255F)
                            f6 = 255F;
                        if(model.colorIndices == null || model.colors == null)
                        {
                            shadedColors[j1][0] = (char)(int)(f10 * model.color[0]);
                            shadedColors[j1][1] = (char)(int)(f8 * model.color[1]);
                            shadedColors[j1][2] = (char)(int)(f6 * model.color[2]);
                        } else
                        {
                            shadedColors[j1][0] = (char)(int)f10;
                            shadedColors[j1][1] = (char)(int)f8;
                            shadedColors[j1][2] = (char)(int)f6;
                        }
                        j1++;
                    } while(j1 < 3);
                }
            } else
            {
                shadedColors[0][0] = vertexColors[model.faces[i][0]][0];
                shadedColors[1][0] = vertexColors[model.faces[i][1]][0];
                shadedColors[2][0] = vertexColors[model.faces[i][2]][0];
                shadedColors[0][1] = vertexColors[model.faces[i][0]][1];
                shadedColors[1][1] = vertexColors[model.faces[i][1]][1];
                shadedColors[2][1] = vertexColors[model.faces[i][2]][1];
                shadedColors[0][2] = vertexColors[model.faces[i][0]][2];
                shadedColors[1][2] = vertexColors[model.faces[i][1]][2];
                shadedColors[2][2] = vertexColors[model.faces[i][2]][2];
            }
            float af2[][] = new float[6][3];
            af2[0][0] = model.transformedVertices[model.faces[i][0]][0];
            af2[0][1] = model.transformedVertices[model.faces[i][1]][0];
            af2[0][2] = model.transformedVertices[model.faces[i][2]][0];
            af2[1][0] = model.transformedVertices[model.faces[i][0]][1];
            af2[1][1] = model.transformedVertices[model.faces[i][1]][1];
            af2[1][2] = model.transformedVertices[model.faces[i][2]][1];
            af2[2][0] = model.transformedVertices[model.faces[i][0]][2];
            af2[2][1] = model.transformedVertices[model.faces[i][1]][2];
            af2[2][2] = model.transformedVertices[model.faces[i][2]][2];
            if(model.colors != null && model.colorFaces != null)
            {
                af2[3][0] = model.colors[model.colorFaces[i][0]][0];
                af2[3][1] = model.colors[model.colorFaces[i][1]][0];
                af2[3][2] = model.colors[model.colorFaces[i][2]][0];
                af2[4][0] = model.colors[model.colorFaces[i][0]][1];
                af2[4][1] = model.colors[model.colorFaces[i][1]][1];
                af2[4][2] = model.colors[model.colorFaces[i][2]][1];
                af2[5][0] = model.colors[model.colorFaces[i][0]][2];
                af2[5][1] = model.colors[model.colorFaces[i][1]][2];
                af2[5][2] = model.colors[model.colorFaces[i][2]][2];
            } else
            if(model.colorIndices != null && model.colors != null)
            {
                af2[3][0] = shadedColors[0][0] * model.colors[model.colorIndices[i]][0];
                af2[3][1] = shadedColors[1][0] * model.colors[model.colorIndices[i]][0];
                af2[3][2] = shadedColors[2][0] * model.colors[model.colorIndices[i]][0];
                af2[4][0] = shadedColors[0][1] * model.colors[model.colorIndices[i]][1];
                af2[4][1] = shadedColors[1][1] * model.colors[model.colorIndices[i]][1];
                af2[4][2] = shadedColors[2][1] * model.colors[model.colorIndices[i]][1];
                af2[5][0] = shadedColors[0][2] * model.colors[model.colorIndices[i]][2];
                af2[5][1] = shadedColors[1][2] * model.colors[model.colorIndices[i]][2];
                af2[5][2] = shadedColors[2][2] * model.colors[model.colorIndices[i]][2];
            } else
            if(model.colors != null)
            {
                af2[3][0] = shadedColors[0][0] * model.colors[i][0];
                af2[3][1] = shadedColors[1][0] * model.colors[i][0];
                af2[3][2] = shadedColors[2][0] * model.colors[i][0];
                af2[4][0] = shadedColors[0][1] * model.colors[i][1];
                af2[4][1] = shadedColors[1][1] * model.colors[i][1];
                af2[4][2] = shadedColors[2][1] * model.colors[i][1];
                af2[5][0] = shadedColors[0][2] * model.colors[i][2];
                af2[5][1] = shadedColors[1][2] * model.colors[i][2];
                af2[5][2] = shadedColors[2][2] * model.colors[i][2];
            } else
            {
                af2[3][0] = shadedColors[0][0];
                af2[3][1] = shadedColors[1][0];
                af2[3][2] = shadedColors[2][0];
                af2[4][0] = shadedColors[0][1];
                af2[4][1] = shadedColors[1][1];
                af2[4][2] = shadedColors[2][1];
                af2[5][0] = shadedColors[0][2];
                af2[5][1] = shadedColors[1][2];
                af2[5][2] = shadedColors[2][2];
            }
            new TriangleClipper(this, af2, false);
        }

    }

    Mesh model;
    int redValue;
    int redIndex;
    int greenValue;
    int greenIndex;
    int blueValue;
    int blueIndex;
    static int SHADE_TYPE = 0;
    char shadedColors[][] = new char[3][3];
    float vertexNormals[][] = new float[3][];
    char vertexColors[][];
    int pixel;
    int shadeBase;
    int tableBase;
    int lastIndex;
    int maxIndex;
    int leftIndex;
    int rightIndex;
    int leftSteps;
    int rightSteps;
    int leftX;
    int leftStep;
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
    int edgeVertices[][] = new int[3][6];
    int pixelIndex;

}
