public class CTextureEnv extends Renderer2 {
    Mesh model;

    static int DEFAULT_STATE = 6;
    int texelRed;
    int sampleRed;

    int texelGreen;
    int sampleGreen;

    int texelBlue;
    int sampleBlue;
    int[] cvtable;

    float[][] texcoords = new float[3][];
    int sample;
    int texel;

    int shade;
    int shadeStep;

    int minIndex;
    int maxIndex;
    int leftIndex;
    int rightIndex;
    int sl;
    int sr2;

    int leftX;
    int leftXStep;
    int rightX;
    int rightXStep;

    int rightU;
    int rightUStep;
    int rightV;
    int rightVStep;

    int rightBumpX;
    int rightBumpXStep;
    int rightBumpY;
    int rightBumpYStep;

    int rightZ;
    int rightZStep;
    int[][] points = new int[3][7];

    int pixel;

    int texColonyCounter;
    int texRowCounter;

    public void render(int set) {
        if (buffer.baseTable == null) {
            buffer.buildBaseTable();
        }

        switch(model.textureEnvBlendType) {
         case 0:
            cvtable = buffer.baseTable;
            break;

         case 1:
            if (buffer.altTable == null) {
                buffer.buildAltTable();
            }

            cvtable = buffer.altTable;
            break;

         case 2:
            if (buffer.defaultTable == null) {
                buffer.buildDefaultTable();
            }

            cvtable = buffer.defaultTable;
        }

        boolean facing;
        float ax;
        float ay;
        float az;
        int i;
        if (set < 0) {
            for(i = 0; i < model.vertices.length; ++i) {
                if (!model.flatSurfaceDetermination) {
                    if (model.vertexNormals == null) {
                        model.updateVertexNormals();
                    }

                    model.vertexNormalBuffer[i] = Renderer.transformVector(model.vertexNormals[i], model.parent.localMatrix);
                }
            }
        }

        if (set != -2) {
            for(i = set >= 0 ? set : 0; i < (set >= 0 ? set + 1 : model.faces.length); ++i) {
                float[] fn = Renderer.transformVector(model.faceNormals[i], model.parent.localMatrix);
                facing = false;
                if (model.hiddenFaceRemoval || model.doubleSided) {
                    // Back-face test against the face centroid
                    ax = model.transformedVertices[model.faces[i][0]][0] + model.transformedVertices[model.faces[i][1]][0] + model.transformedVertices[model.faces[i][2]][0];
                    ay = model.transformedVertices[model.faces[i][0]][1] + model.transformedVertices[model.faces[i][1]][1] + model.transformedVertices[model.faces[i][2]][1];
                    az = model.transformedVertices[model.faces[i][0]][2] + model.transformedVertices[model.faces[i][1]][2] + model.transformedVertices[model.faces[i][2]][2];
                    if (ax * fn[0] + ay * fn[1] + az * fn[2] > 0.0F) {
                        if (model.hiddenFaceRemoval) {
                            continue;
                        }

                        facing = true;
                    }
                }

                float[][] triangle = new float[7][3];
                triangle[0][0] = model.transformedVertices[model.faces[i][0]][0];
                triangle[0][1] = model.transformedVertices[model.faces[i][1]][0];
                triangle[0][2] = model.transformedVertices[model.faces[i][2]][0];
                triangle[1][0] = model.transformedVertices[model.faces[i][0]][1];
                triangle[1][1] = model.transformedVertices[model.faces[i][1]][1];
                triangle[1][2] = model.transformedVertices[model.faces[i][2]][1];
                triangle[2][0] = model.transformedVertices[model.faces[i][0]][2];
                triangle[2][1] = model.transformedVertices[model.faces[i][1]][2];
                triangle[2][2] = model.transformedVertices[model.faces[i][2]][2];
                triangle[3][0] = model.texCoords[model.texFaces[i][0]][0] * (float)(model.textureWidth - 1);
                triangle[3][1] = model.texCoords[model.texFaces[i][1]][0] * (float)(model.textureWidth - 1);
                triangle[3][2] = model.texCoords[model.texFaces[i][2]][0] * (float)(model.textureWidth - 1);
                triangle[4][0] = model.texCoords[model.texFaces[i][0]][1] * (float)(model.textureHeight - 1);
                triangle[4][1] = model.texCoords[model.texFaces[i][1]][1] * (float)(model.textureHeight - 1);
                triangle[4][2] = model.texCoords[model.texFaces[i][2]][1] * (float)(model.textureHeight - 1);
                if (model.flatSurfaceDetermination) {
                    if (model.smoothNormals == null) {
                        model.updateSmoothNormals();
                    }

                    this.texcoords[0] = Renderer.transformVector(model.smoothNormals[i * 3], model.parent.localMatrix);
                    this.texcoords[1] = Renderer.transformVector(model.smoothNormals[i * 3 + 1], model.parent.localMatrix);
                    this.texcoords[2] = Renderer.transformVector(model.smoothNormals[i * 3 + 2], model.parent.localMatrix);
                } else {
                    this.texcoords[0] = model.vertexNormalBuffer[model.faces[i][0]];
                    this.texcoords[1] = model.vertexNormalBuffer[model.faces[i][1]];
                    this.texcoords[2] = model.vertexNormalBuffer[model.faces[i][2]];
                }

                // Map the normals into the bump map; back faces use mirrored coordinates
                int whalf;
                int hhalf;
                if (model.doubleSided && facing) {
                    whalf = model.secondTextureWidth >> 1;
                    hhalf = model.secondTextureHeight >> 1;
                    triangle[5][0] = -this.texcoords[0][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[5][1] = -this.texcoords[1][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[5][2] = -this.texcoords[2][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[6][0] = -this.texcoords[0][1] * (float)(hhalf - 1) + (float)hhalf;
                    triangle[6][1] = -this.texcoords[1][1] * (float)(hhalf - 1) + (float)hhalf;
                    triangle[6][2] = -this.texcoords[2][1] * (float)(hhalf - 1) + (float)hhalf;
                } else {
                    whalf = model.secondTextureWidth >> 1;
                    hhalf = model.secondTextureHeight >> 1;
                    triangle[5][0] = this.texcoords[0][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[5][1] = this.texcoords[1][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[5][2] = this.texcoords[2][0] * (float)(whalf - 1) + (float)whalf;
                    triangle[6][0] = this.texcoords[0][1] * (float)(hhalf - 1) + (float)hhalf;
                    triangle[6][1] = this.texcoords[1][1] * (float)(hhalf - 1) + (float)hhalf;
                    triangle[6][2] = this.texcoords[2][1] * (float)(hhalf - 1) + (float)hhalf;
                }

                new TriangleClipper(this, triangle, false);
            }
        }

    }

    public CTextureEnv() {
        super.drawMode = DEFAULT_STATE;
        this.stepDelta = new int[5];
    }

    public int getStyle() {
        return 2;
    }

    public int getSortOrder() {
        return 3;
    }

    void stepLeftEdge() {
        int[] top = this.points[this.leftIndex];
        int[] bot;
        if (this.leftIndex > this.minIndex) {
            bot = this.points[this.leftIndex - 1];
            this.leftIndex--;
        } else {
            bot = this.points[this.maxIndex];
            this.leftIndex = this.maxIndex;
        }

        this.sl = Renderer.ceilFixed(bot[1]) - Renderer.ceilFixed(top[1]);
        if (this.sl > 0) {
            int inv;
            if (this.sl > 1) {
                inv = bot[1] - top[1];
                this.leftXStep = Renderer.divideFixed(bot[0] - top[0], inv);
            } else {
                // Short edge: scale by a fixed-point reciprocal of its height
                inv = 1073741824 / (bot[1] - top[1]);
                this.leftXStep = Renderer.fixedMulByReciprocal(bot[0] - top[0], inv);
            }

            inv = (Renderer.ceilFixed(top[1]) << 16) - top[1];
            this.leftX = top[0] + Renderer.multiplyFixed(inv, this.leftXStep);
        }
    }

    void stepRightEdge() {
        int[] top = this.points[this.rightIndex];
        int[] bot;
        if (this.rightIndex < this.maxIndex) {
            bot = this.points[this.rightIndex + 1];
            ++this.rightIndex;
        } else {
            bot = this.points[this.minIndex];
            this.rightIndex = this.minIndex;
        }

        this.sr2 = Renderer.ceilFixed(bot[1]) - Renderer.ceilFixed(top[1]);
        if (this.sr2 > 0) {
            int inv;
            if (this.sr2 > 1) {
                inv = bot[1] - top[1];
                this.rightXStep = Renderer.divideFixed(bot[0] - top[0], inv);
                this.rightZStep = Renderer.divideFixed(bot[2] - top[2], inv);
                this.rightUStep = Renderer.divideFixed(bot[3] - top[3], inv);
                this.rightVStep = Renderer.divideFixed(bot[4] - top[4], inv);
                this.rightBumpXStep = Renderer.divideFixed(bot[5] - top[5], inv);
                this.rightBumpYStep = Renderer.divideFixed(bot[6] - top[6], inv);
            } else {
                inv = 1073741824 / (bot[1] - top[1]);
                this.rightXStep = Renderer.fixedMulByReciprocal(bot[0] - top[0], inv);
                this.rightZStep = Renderer.fixedMulByReciprocal(bot[2] - top[2], inv);
                this.rightUStep = Renderer.fixedMulByReciprocal(bot[3] - top[3], inv);
                this.rightVStep = Renderer.fixedMulByReciprocal(bot[4] - top[4], inv);
                this.rightBumpXStep = Renderer.fixedMulByReciprocal(bot[5] - top[5], inv);
                this.rightBumpYStep = Renderer.fixedMulByReciprocal(bot[6] - top[6], inv);
            }

            inv = (Renderer.ceilFixed(top[1]) << 16) - top[1];
            this.rightX = top[0] + Renderer.multiplyFixed(inv, this.rightXStep);
            this.rightZ = top[2] + Renderer.multiplyFixed(inv, this.rightZStep);
            this.rightU = top[3] + Renderer.multiplyFixed(inv, this.rightUStep);
            this.rightV = top[4] + Renderer.multiplyFixed(inv, this.rightVStep);
            this.rightBumpX = top[5] + Renderer.multiplyFixed(inv, this.rightBumpXStep);
            this.rightBumpY = top[6] + Renderer.multiplyFixed(inv, this.rightBumpYStep);
        }
    }

    public void attachScene(Mesh model) {
        this.model = model;
        this.model.shader = this;
        this.model.shadeType = DEFAULT_STATE;
        this.initTextures();
    }

    public void setBuffer(Renderer buffer) {
        this.buffer = buffer;
    }

    private void initTextures() {
        if (this.model.nextTexturePath != null) {
            this.model.setMapPath(this.model.nextTexturePath, 0);
        }

        if (this.model.nextSecondTexturePath != null) {
            this.model.setMapPath(this.model.nextSecondTexturePath, 1);
        }

    }

    public void setTriangle(float[][] coordinates) {
        float[] tmp;
        // Swap the first and last vertex to fix the winding order
        if ((coordinates[0][0] - coordinates[0][1]) * (coordinates[1][2] - coordinates[1][1]) - (coordinates[0][2] - coordinates[0][1]) * (coordinates[1][0] - coordinates[1][1]) < 0.0D) {
            tmp = new float[]{coordinates[0][2], coordinates[1][2], coordinates[2][2], coordinates[3][2], coordinates[4][2], coordinates[5][2], coordinates[6][2]};
            coordinates[0][2] = coordinates[0][0];
            coordinates[1][2] = coordinates[1][0];
            coordinates[2][2] = coordinates[2][0];
            coordinates[3][2] = coordinates[3][0];
            coordinates[4][2] = coordinates[4][0];
            coordinates[5][2] = coordinates[5][0];
            coordinates[6][2] = coordinates[6][0];
            coordinates[0][0] = tmp[0];
            coordinates[1][0] = tmp[1];
            coordinates[2][0] = tmp[2];
            coordinates[3][0] = tmp[3];
            coordinates[4][0] = tmp[4];
            coordinates[5][0] = tmp[5];
            coordinates[6][0] = tmp[6];
        }

        int p = 0;

        int i;
        for(i = 0; i < 3; ++i) {
            for(int j = 0; j < 7; ++j) {
                this.points[i][j] = (int)(coordinates[j][i] * 65536.0);
            }
        }

        this.minIndex = p;
        int nextMin = p;
        int bottomIndex = p;
        int minY = this.points[p][1];
        int maxY = this.points[p][1];

        int p1;
        for(p1 = 1; p1 < 3; ++p1) {
            ++p;
            if (this.points[p][1] < minY) {
                minY = this.points[p][1];
                nextMin = p;
            } else if (this.points[p][1] > maxY) {
                maxY = this.points[p][1];
                bottomIndex = p;
            }
        }

        this.maxIndex = p;
        this.leftIndex = nextMin;
        this.rightIndex = nextMin;

        do {
            if (this.leftIndex == bottomIndex) {
                return;
            }

            this.stepLeftEdge();
        } while(this.sl <= 0);

        do {
            if (this.rightIndex == bottomIndex) {
                return;
            }

            this.stepRightEdge();
        } while(this.sr2 <= 0);

        int yfactor = Renderer.ceilFixed(minY) * this.buffer.width;
        this.shade = this.model.opacity << 8;
        this.shadeStep = 255 - this.model.opacity << 8;
        int[] cv = this.buffer.baseTable;

        while(true) {
            p1 = Renderer.ceilFixed(this.rightX);
            int xstep = p1 - Renderer.ceilFixed(this.leftX);
            if (xstep < 0) {
                int prestep = (p1 << 16) - this.rightX;
                int fpc = this.rightZ + Renderer.multiplyFixed(prestep, this.stepDelta[0]);
                int fpu = this.rightU + Renderer.multiplyFixed(prestep, this.stepDelta[1]);
                int fpv = this.rightV + Renderer.multiplyFixed(prestep, this.stepDelta[2]);
                int fpr = this.rightBumpX + Renderer.multiplyFixed(prestep, this.stepDelta[3]);
                int fpg = this.rightBumpY + Renderer.multiplyFixed(prestep, this.stepDelta[4]);
                int xp = yfactor + p1 - xstep;
                int di;
                if (this.model.opacity == 255) {
                    while(true) {
                        this.pixel = xp + xstep;
                        if (this.buffer.depthBuffer[this.pixel] < fpc) {
                            this.texColonyCounter = fpv >> 16;
                            this.texRowCounter = fpu >> 16;
                            this.texColonyCounter %= this.model.textureHeight - 1;
                            this.texRowCounter %= this.model.textureWidth - 1;
                            if (this.texRowCounter < 0) {
                                this.texRowCounter += this.model.textureWidth;
                            }

                            if (this.texColonyCounter < 0) {
                                this.texColonyCounter += this.model.textureHeight;
                            }

                            this.sample = this.model.textureMap[this.texRowCounter + this.texColonyCounter * this.model.textureWidth];
                            di = fpr >> 16;
                            int dj = fpg >> 16;
                            this.texel = this.model.secondTextureMap[di + dj * this.model.secondTextureWidth];
                            this.sampleRed = this.sample >>> 16 & 255;
                            this.sampleGreen = this.sample >>> 8 & 255;
                            this.sampleBlue = this.sample & 255;
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            this.buffer.colorBuffer[this.pixel] = this.cvtable[(this.texelRed << 8) + this.sampleRed] << 16 | this.cvtable[(this.texelGreen << 8) + this.sampleGreen] << 8 | this.cvtable[(this.texelBlue << 8) + this.sampleBlue];
                            this.buffer.depthBuffer[this.pixel] = fpc;
                        }

                        ++xstep;
                        if (xstep >= 0) {
                            break;
                        }

                        fpc += this.stepDelta[0];
                        fpu += this.stepDelta[1];
                        fpv += this.stepDelta[2];
                        fpr += this.stepDelta[3];
                        fpg += this.stepDelta[4];
                    }
                } else {
                    // Translucent: blend with the existing pixel, depth is not written
                    while(true) {
                        this.pixel = xp + xstep;
                        if (this.buffer.depthBuffer[this.pixel] < fpc) {
                            this.texColonyCounter = fpv >> 16;
                            this.texRowCounter = fpu >> 16;
                            this.texColonyCounter %= this.model.textureHeight - 1;
                            this.texRowCounter %= this.model.textureWidth - 1;
                            if (this.texRowCounter < 0) {
                                this.texRowCounter += this.model.textureWidth;
                            }

                            if (this.texColonyCounter < 0) {
                                this.texColonyCounter += this.model.textureHeight;
                            }

                            this.sample = this.model.textureMap[this.texRowCounter + this.texColonyCounter * this.model.textureWidth];
                            di = fpr >> 16;
                            int dj = fpg >> 16;
                            this.texel = this.model.secondTextureMap[di + dj * this.model.secondTextureWidth];
                            this.sampleRed = this.sample >>> 16 & 255;
                            this.sampleGreen = this.sample >>> 8 & 255;
                            this.sampleBlue = this.sample & 255;
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            this.sampleRed = this.cvtable[(this.texelRed << 8) + this.sampleRed];
                            this.sampleGreen = this.cvtable[(this.texelGreen << 8) + this.sampleGreen];
                            this.sampleBlue = this.cvtable[(this.texelBlue << 8) + this.sampleBlue];
                            this.texel = this.buffer.colorBuffer[this.pixel];
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            this.texelRed = cv[this.shadeStep + this.texelRed] + cv[this.shade + this.sampleRed];
                            this.texelGreen = cv[this.shadeStep + this.texelGreen] + cv[this.shade + this.sampleGreen];
                            this.texelBlue = cv[this.shadeStep + this.texelBlue] + cv[this.shade + this.sampleBlue];
                            this.buffer.colorBuffer[this.pixel] = this.texelRed << 16 | this.texelGreen << 8 | this.texelBlue;
                        }

                        ++xstep;
                        if (xstep >= 0) {
                            break;
                        }

                        fpc += this.stepDelta[0];
                        fpu += this.stepDelta[1];
                        fpv += this.stepDelta[2];
                        fpr += this.stepDelta[3];
                        fpg += this.stepDelta[4];
                    }
                }
            }

            --this.sl;
            if (this.sl <= 0) {
                do {
                    if (this.leftIndex == bottomIndex) {
                        return;
                    }

                    this.stepLeftEdge();
                } while(this.sl <= 0);
            } else {
                this.leftX += this.leftXStep;
            }

            --this.sr2;
            if (this.sr2 <= 0) {
                do {
                    if (this.rightIndex == bottomIndex) {
                        return;
                    }

                    this.stepRightEdge();
                } while(this.sr2 <= 0);
            } else {
                this.rightX += this.rightXStep;
                this.rightZ += this.rightZStep;
                this.rightU += this.rightUStep;
                this.rightV += this.rightVStep;
                this.rightBumpX += this.rightBumpXStep;
                this.rightBumpY += this.rightBumpYStep;
            }

            yfactor += this.buffer.width;
        }
    }
}
