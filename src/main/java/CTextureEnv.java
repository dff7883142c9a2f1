/**
 * Draws mesh triangles into the buffer's color and depth arrays, combining a base texture per
 * channel with a second map that is addressed by the transformed surface normals. render picks the
 * channel combine table from the mesh's blend type and refreshes normals. It culls or flags back
 * faces, then builds a 7-row triangle of screen x, y, z, texture u, v and normal-derived map u, v,
 * which it hands to TriangleClipper. setTriangle converts such a triangle to 16.16 fixed point and
 * fills it row by row, top to bottom: stepLeftEdge and stepRightEdge walk the two edge chains, and
 * the five per-pixel increments in stepDelta carry values across each span. Edge, span and
 * per-pixel colour state all live in instance fields, so one setTriangle call must finish before
 * the next begins, and attachMesh must run before render.
 */
public class CTextureEnv extends Renderer2 {
    /**
     * Mesh being drawn; attachMesh sets it and also registers this object as the mesh's shader.
     */
    Mesh model;

    /**
     * Shade type code written both into this renderer and into each attached mesh.
     */
    static int SHADE_TYPE = 6;
    /**
     * Per-pixel scratch channels. The texel fields first hold the normal-map sample and, when
     * blending, the existing frame-buffer colour and then the blended result. The sample fields
     * hold the base texture and then the combined colour.
     */
    int texelRed;
    int sampleRed;

    int texelGreen;
    int sampleGreen;

    int texelBlue;
    int sampleBlue;
    /**
     * Lookup table indexed as (map channel << 8) + texture channel. render chooses it from the
     * mesh's blend type and leaves it unchanged for any type other than 0, 1 or 2.
     */
    int[] combineTable;

    /**
     * Normals of the three corners of the face that render is currently building.
     */
    float[][] normals = new float[3][];
    /**
     * Packed RGB of the current base texture and normal-map samples; texel is reused for the
     * frame-buffer pixel when blending.
     */
    int sample;
    int texel;

    /**
     * Row offsets into the product table: opacity times 256 for the new colour and (255 - opacity)
     * times 256 for the old one.
     */
    int srcAlphaOffset;
    int dstAlphaOffset;

    /**
     * Indices into points. firstIndex and lastIndex bound the vertex list; leftIndex walks it
     * backward and rightIndex forward, both starting at the top vertex.
     */
    int firstIndex;
    int lastIndex;
    int leftIndex;
    int rightIndex;
    /**
     * Scanlines left on the current left and right edges before the next edge must be fetched.
     */
    int leftSteps;
    int rightSteps;

    /**
     * 16.16 x of the left edge on the current row and its change per row; no other value is
     * tracked on this side.
     */
    int leftX;
    int leftXStep;
    int rightX;
    int rightXStep;

    /**
     * 16.16 texture coordinates at the right edge of the current row and their per-row steps; each
     * span starts interpolating from these.
     */
    int rightU;
    int rightUStep;
    int rightV;
    int rightVStep;

    /**
     * 16.16 normal-map coordinates at the right edge, with their per-row steps.
     */
    int rightEnvU;
    int rightEnvUStep;
    int rightEnvV;
    int rightEnvVStep;

    /**
     * 16.16 depth at the right edge and its per-row step.
     */
    int rightZ;
    int rightZStep;
    /**
     * Three vertices, each holding seven 16.16 values: x, y, z, u, v, map u, map v.
     */
    int[][] points = new int[3][7];

    /**
     * Index into the colour and depth arrays of the pixel being shaded.
     */
    int pixel;

    /**
     * Wrapped integer coordinates into the base texture for the current pixel.
     */
    int texY;
    int texX;

    public void render(int face) {
        // The product table is built even when another blend type is chosen, because setTriangle
        // always uses it as the opacity blend table.
        if (buffer.productTable == null) {
            buffer.buildProductTable();
        }

        // Type 0 multiplies channels, type 1 uses the sum table and type 2 the double product
        // table; each table is built on first use.
        switch(model.textureEnvBlendType) {
         case 0:
            combineTable = buffer.productTable;
            break;

         case 1:
            if (buffer.sumTable == null) {
                buffer.buildSumTable();
            }

            combineTable = buffer.sumTable;
            break;

         case 2:
            if (buffer.doubleProductTable == null) {
                buffer.buildDoubleProductTable();
            }

            combineTable = buffer.doubleProductTable;
        }

        boolean backFacing;
        float sumX;
        float sumY;
        float sumZ;
        int i;
        // Any negative face first refreshes the per-vertex normal buffer. A face of -2 stops after
        // this refresh, and any other negative value then draws every face. A non-negative face
        // draws only that face and leaves the buffer untouched.
        if (face < 0) {
            for(i = 0; i < model.vertices.length; ++i) {
                // Vertex normals are computed once, when still null. Each is then transformed by
                // the parent's local matrix into vertexNormalBuffer, which the non-flat branch
                // below reads per corner.
                if (!model.flatSurfaceDetermination) {
                    if (model.vertexNormals == null) {
                        model.updateVertexNormals();
                    }

                    model.vertexNormalBuffer[i] = Renderer.transformVector(model.vertexNormals[i], model.parent.localMatrix);
                }
            }
        }

        if (face != -2) {
            // Loop bounds cover just the given face when it is non-negative, and every face
            // otherwise.
            for(i = face >= 0 ? face : 0; i < (face >= 0 ? face + 1 : model.faces.length); ++i) {
                // Face normal, brought into the same space as the transformed vertices; it is used
                // only for the facing test.
                float[] normal = Renderer.transformVector(model.faceNormals[i], model.parent.localMatrix);
                backFacing = false;
                // The corner sum is three times the centroid, so the sign of its dot product
                // matches the centroid's. A positive sign means the normal points along the vector
                // from the origin to the face. Such faces are skipped under hiddenFaceRemoval;
                // otherwise they are only flagged.
                if (model.hiddenFaceRemoval || model.doubleSided) {
                    // Back-face test against the face centroid
                    sumX = model.transformedVertices[model.faces[i][0]][0] + model.transformedVertices[model.faces[i][1]][0] + model.transformedVertices[model.faces[i][2]][0];
                    sumY = model.transformedVertices[model.faces[i][0]][1] + model.transformedVertices[model.faces[i][1]][1] + model.transformedVertices[model.faces[i][2]][1];
                    sumZ = model.transformedVertices[model.faces[i][0]][2] + model.transformedVertices[model.faces[i][1]][2] + model.transformedVertices[model.faces[i][2]][2];
                    if (sumX * normal[0] + sumY * normal[1] + sumZ * normal[2] > 0.0F) {
                        if (model.hiddenFaceRemoval) {
                            continue;
                        }

                        backFacing = true;
                    }
                }

                // Rows are attributes and columns are corners. Rows 3 and 4 scale texture
                // coordinates so that 0..1 maps to 0..width-1 and 0..height-1.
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
                // With flatSurfaceDetermination, each corner has its own entry at i*3 to i*3+2 in
                // smoothNormals. Otherwise corners share vertexNormalBuffer, which is only current
                // once a call with a negative face has refreshed it.
                if (model.flatSurfaceDetermination) {
                    if (model.smoothNormals == null) {
                        model.updateSmoothNormals();
                    }

                    this.normals[0] = Renderer.transformVector(model.smoothNormals[i * 3], model.parent.localMatrix);
                    this.normals[1] = Renderer.transformVector(model.smoothNormals[i * 3 + 1], model.parent.localMatrix);
                    this.normals[2] = Renderer.transformVector(model.smoothNormals[i * 3 + 2], model.parent.localMatrix);
                } else {
                    this.normals[0] = model.vertexNormalBuffer[model.faces[i][0]];
                    this.normals[1] = model.vertexNormalBuffer[model.faces[i][1]];
                    this.normals[2] = model.vertexNormalBuffer[model.faces[i][2]];
                }

                // Map the normals into the environment map; back faces use mirrored coordinates
                int halfWidth;
                int halfHeight;
                // Each coordinate is n*(half-1)+half. For a 256-wide map, half is 128, so n = 1
                // gives 255, n = 0 gives 128 and n = -1 gives 1. Back faces of double-sided meshes
                // negate the normal and so sample the opposite side of the map.
                if (model.doubleSided && backFacing) {
                    halfWidth = model.secondTextureWidth >> 1;
                    halfHeight = model.secondTextureHeight >> 1;
                    triangle[5][0] = -this.normals[0][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[5][1] = -this.normals[1][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[5][2] = -this.normals[2][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[6][0] = -this.normals[0][1] * (float)(halfHeight - 1) + (float)halfHeight;
                    triangle[6][1] = -this.normals[1][1] * (float)(halfHeight - 1) + (float)halfHeight;
                    triangle[6][2] = -this.normals[2][1] * (float)(halfHeight - 1) + (float)halfHeight;
                } else {
                    halfWidth = model.secondTextureWidth >> 1;
                    halfHeight = model.secondTextureHeight >> 1;
                    triangle[5][0] = this.normals[0][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[5][1] = this.normals[1][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[5][2] = this.normals[2][0] * (float)(halfWidth - 1) + (float)halfWidth;
                    triangle[6][0] = this.normals[0][1] * (float)(halfHeight - 1) + (float)halfHeight;
                    triangle[6][1] = this.normals[1][1] * (float)(halfHeight - 1) + (float)halfHeight;
                    triangle[6][2] = this.normals[2][1] * (float)(halfHeight - 1) + (float)halfHeight;
                }

                // The face's output comes from this TriangleClipper, which is given this renderer
                // and the built triangle; the new object itself is not kept.
                new TriangleClipper(this, triangle, false);
            }
        }

    }

    public CTextureEnv() {
        // stepDelta holds five per-pixel increments, for z, u, v, map u and map v, which
        // setTriangle adds at each step right along a span.
        super.shadeType = SHADE_TYPE;
        this.stepDelta = new int[5];
    }

    /**
     * Two maps: the base texture in slot 0 and the normal-indexed map in slot 1, the same slots
     * loadNextTextures fills.
     */
    public int getTextureCount() {
        return 2;
    }

    public int getNormalsLevel() {
        return 3;
    }

    /**
     * Moves the left walk to its next edge by stepping the vertex index backward, wrapping from
     * firstIndex to lastIndex, so it runs opposite to the right walk.
     */
    void stepLeftEdge() {
        int[] top = this.points[this.leftIndex];
        int[] bottom;
        if (this.leftIndex > this.firstIndex) {
            bottom = this.points[this.leftIndex - 1];
            this.leftIndex--;
        } else {
            bottom = this.points[this.lastIndex];
            this.leftIndex = this.lastIndex;
        }

        // Counts the integer rows from ceil(top y) up to ceil(bottom y) - 1. Top 10.25 and bottom
        // 13.0 give rows 11 and 12; zero or less means the caller must fetch another edge.
        this.leftSteps = Renderer.ceilFixed(bottom[1]) - Renderer.ceilFixed(top[1]);
        if (this.leftSteps > 0) {
            int dy;
            // Several rows use a fixed-point division. Exactly one row takes the reciprocal path,
            // where 1073741824 (2 to the 30th) divided by the 16.16 height feeds
            // fixedMulByReciprocal.
            if (this.leftSteps > 1) {
                dy = bottom[1] - top[1];
                this.leftXStep = Renderer.divideFixed(bottom[0] - top[0], dy);
            } else {
                // Short edge: scale by a fixed-point reciprocal of its height
                dy = 1073741824 / (bottom[1] - top[1]);
                this.leftXStep = Renderer.fixedMulByReciprocal(bottom[0] - top[0], dy);
            }

            // Prestep from the vertex to the first covered row. A top y of 10.25 is 671744; ceil
            // gives 11, 11 << 16 is 720896, so dy is 49152, which is 0.75 of a row.
            dy = (Renderer.ceilFixed(top[1]) << 16) - top[1];
            this.leftX = top[0] + Renderer.multiplyFixed(dy, this.leftXStep);
        }
    }

    /**
     * Works like stepLeftEdge but walks forward, wrapping from lastIndex to firstIndex. It also
     * steps z and both coordinate pairs, since span drawing starts from the right edge's values.
     */
    void stepRightEdge() {
        int[] top = this.points[this.rightIndex];
        int[] bottom;
        if (this.rightIndex < this.lastIndex) {
            bottom = this.points[this.rightIndex + 1];
            ++this.rightIndex;
        } else {
            bottom = this.points[this.firstIndex];
            this.rightIndex = this.firstIndex;
        }

        this.rightSteps = Renderer.ceilFixed(bottom[1]) - Renderer.ceilFixed(top[1]);
        if (this.rightSteps > 0) {
            int dy;
            if (this.rightSteps > 1) {
                dy = bottom[1] - top[1];
                this.rightXStep = Renderer.divideFixed(bottom[0] - top[0], dy);
                this.rightZStep = Renderer.divideFixed(bottom[2] - top[2], dy);
                this.rightUStep = Renderer.divideFixed(bottom[3] - top[3], dy);
                this.rightVStep = Renderer.divideFixed(bottom[4] - top[4], dy);
                this.rightEnvUStep = Renderer.divideFixed(bottom[5] - top[5], dy);
                this.rightEnvVStep = Renderer.divideFixed(bottom[6] - top[6], dy);
            } else {
                dy = 1073741824 / (bottom[1] - top[1]);
                this.rightXStep = Renderer.fixedMulByReciprocal(bottom[0] - top[0], dy);
                this.rightZStep = Renderer.fixedMulByReciprocal(bottom[2] - top[2], dy);
                this.rightUStep = Renderer.fixedMulByReciprocal(bottom[3] - top[3], dy);
                this.rightVStep = Renderer.fixedMulByReciprocal(bottom[4] - top[4], dy);
                this.rightEnvUStep = Renderer.fixedMulByReciprocal(bottom[5] - top[5], dy);
                this.rightEnvVStep = Renderer.fixedMulByReciprocal(bottom[6] - top[6], dy);
            }

            // The same sub-row prestep is applied to every value so all of them line up with the
            // first covered row.
            dy = (Renderer.ceilFixed(top[1]) << 16) - top[1];
            this.rightX = top[0] + Renderer.multiplyFixed(dy, this.rightXStep);
            this.rightZ = top[2] + Renderer.multiplyFixed(dy, this.rightZStep);
            this.rightU = top[3] + Renderer.multiplyFixed(dy, this.rightUStep);
            this.rightV = top[4] + Renderer.multiplyFixed(dy, this.rightVStep);
            this.rightEnvU = top[5] + Renderer.multiplyFixed(dy, this.rightEnvUStep);
            this.rightEnvV = top[6] + Renderer.multiplyFixed(dy, this.rightEnvVStep);
        }
    }

    /**
     * Links mesh and shader both ways and then applies any texture paths queued on the mesh.
     */
    public void attachMesh(Mesh model) {
        this.model = model;
        this.model.shader = this;
        this.model.shadeType = SHADE_TYPE;
        this.loadNextTextures();
    }

    public void setBuffer(Renderer buffer) {
        this.buffer = buffer;
    }

    /**
     * A queued path goes to slot 0 for the base texture or slot 1 for the normal-indexed map; a
     * null path leaves that slot unchanged.
     */
    private void loadNextTextures() {
        if (this.model.nextTexturePath != null) {
            this.model.setMapPath(this.model.nextTexturePath, 0);
        }

        if (this.model.nextSecondTexturePath != null) {
            this.model.setMapPath(this.model.nextSecondTexturePath, 1);
        }

    }

    /**
     * Fills one triangle given as 7 attribute rows by 3 corner columns; when its corners are
     * swapped, the array is changed in place.
     */
    public void setTriangle(float[][] triangle) {
        float[] tmp;
        // Swap the first and last vertex to fix the winding order
        if ((triangle[0][0] - triangle[0][1]) * (triangle[1][2] - triangle[1][1]) - (triangle[0][2] - triangle[0][1]) * (triangle[1][0] - triangle[1][1]) < 0.0D) {
            // The test is the 2D cross product of edges 1->0 and 1->2. When it is negative,
            // corners 0 and 2 exchange all seven values, so each triangle is walked with one
            // orientation and the two walks always take the same sides.
            tmp = new float[]{triangle[0][2], triangle[1][2], triangle[2][2], triangle[3][2], triangle[4][2], triangle[5][2], triangle[6][2]};
            triangle[0][2] = triangle[0][0];
            triangle[1][2] = triangle[1][0];
            triangle[2][2] = triangle[2][0];
            triangle[3][2] = triangle[3][0];
            triangle[4][2] = triangle[4][0];
            triangle[5][2] = triangle[5][0];
            triangle[6][2] = triangle[6][0];
            triangle[0][0] = tmp[0];
            triangle[1][0] = tmp[1];
            triangle[2][0] = tmp[2];
            triangle[3][0] = tmp[3];
            triangle[4][0] = tmp[4];
            triangle[5][0] = tmp[5];
            triangle[6][0] = tmp[6];
        }

        int p = 0;

        int i;
        // Transposes the triangle into vertex-major points while converting to 16.16, so 1.5
        // becomes 98304.
        for(i = 0; i < 3; ++i) {
            for(int j = 0; j < 7; ++j) {
                this.points[i][j] = (int)(triangle[j][i] * 65536.0);
            }
        }

        this.firstIndex = p;
        int topIndex = p;
        int bottomIndex = p;
        int minY = this.points[p][1];
        int maxY = this.points[p][1];

        int p1;
        // Finds the top and bottom vertices, with strict comparisons keeping the earlier index on
        // ties. Vertex 0 seeds both, so a later vertex needs to be checked as only one of them.
        for(p1 = 1; p1 < 3; ++p1) {
            ++p;
            if (this.points[p][1] < minY) {
                minY = this.points[p][1];
                topIndex = p;
            } else if (this.points[p][1] > maxY) {
                maxY = this.points[p][1];
                bottomIndex = p;
            }
        }

        this.lastIndex = p;
        this.leftIndex = topIndex;
        this.rightIndex = topIndex;

        // Both walks start at the top vertex and skip edges that cover no row. Reaching the bottom
        // vertex first means the triangle spans no scanline, so nothing is drawn.
        do {
            if (this.leftIndex == bottomIndex) {
                return;
            }

            this.stepLeftEdge();
        } while(this.leftSteps <= 0);

        do {
            if (this.rightIndex == bottomIndex) {
                return;
            }

            this.stepRightEdge();
        } while(this.rightSteps <= 0);

        // Pixel index of the start of the first covered row; each pass of the loop below adds one
        // row width.
        int rowOffset = Renderer.ceilFixed(minY) * this.buffer.width;
        // With opacity 128, srcAlphaOffset is 32768 and dstAlphaOffset 32512, selecting
        // product-table rows for the weights 128 and 127, which sum to 255.
        this.srcAlphaOffset = this.model.opacity << 8;
        this.dstAlphaOffset = 255 - this.model.opacity << 8;
        int[] blendTable = this.buffer.productTable;

        while(true) {
            // The span covers columns ceil(rightX) through ceil(leftX) - 1 and is counted as a
            // negative number, so a row whose span is zero or positive draws nothing. Example: 10
            // and 14 give a span of -4 and pixels 10 to 13.
            p1 = Renderer.ceilFixed(this.rightX);
            int span = p1 - Renderer.ceilFixed(this.leftX);
            if (span < 0) {
                // Sub-pixel distance from the right edge to column p1; since stepDelta holds
                // per-pixel rates, each value moves by that fraction.
                int prestep = (p1 << 16) - this.rightX;
                int z = this.rightZ + Renderer.multiplyFixed(prestep, this.stepDelta[0]);
                int u = this.rightU + Renderer.multiplyFixed(prestep, this.stepDelta[1]);
                int v = this.rightV + Renderer.multiplyFixed(prestep, this.stepDelta[2]);
                int envU = this.rightEnvU + Renderer.multiplyFixed(prestep, this.stepDelta[3]);
                int envV = this.rightEnvV + Renderer.multiplyFixed(prestep, this.stepDelta[4]);
                // spanStart is offset by -span, so spanStart + span starts at column p1 and
                // reaches the last pixel when span is -1.
                int spanStart = rowOffset + p1 - span;
                int envX;
                // Opaque path: writes both the combined colour and the depth.
                if (this.model.opacity == 255) {
                    while(true) {
                        this.pixel = spanStart + span;
                        // A pixel is drawn only when the stored depth is less than z, so larger z
                        // values win.
                        if (this.buffer.depthBuffer[this.pixel] < z) {
                            this.texY = v >> 16;
                            this.texX = u >> 16;
                            // Wraps by a remainder of size - 1 and lifts negatives by the full
                            // size. With width 256, a u of -10 gives -10, then 246.
                            this.texY %= this.model.textureHeight - 1;
                            this.texX %= this.model.textureWidth - 1;
                            if (this.texX < 0) {
                                this.texX += this.model.textureWidth;
                            }

                            if (this.texY < 0) {
                                this.texY += this.model.textureHeight;
                            }

                            this.sample = this.model.textureMap[this.texX + this.texY * this.model.textureWidth];
                            // Map coordinates are not wrapped; they stay inside the map only while
                            // the normal components stay within [-1, 1].
                            envX = envU >> 16;
                            int envY = envV >> 16;
                            this.texel = this.model.secondTextureMap[envX + envY * this.model.secondTextureWidth];
                            this.sampleRed = this.sample >>> 16 & 255;
                            this.sampleGreen = this.sample >>> 8 & 255;
                            this.sampleBlue = this.sample & 255;
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            // Each channel passes through combineTable at (map channel << 8) +
                            // texture channel, and the results are repacked as RGB with the top
                            // byte zero.
                            this.buffer.colorBuffer[this.pixel] = this.combineTable[(this.texelRed << 8) + this.sampleRed] << 16 | this.combineTable[(this.texelGreen << 8) + this.sampleGreen] << 8 | this.combineTable[(this.texelBlue << 8) + this.sampleBlue];
                            this.buffer.depthBuffer[this.pixel] = z;
                        }

                        ++span;
                        if (span >= 0) {
                            break;
                        }

                        z += this.stepDelta[0];
                        u += this.stepDelta[1];
                        v += this.stepDelta[2];
                        envU += this.stepDelta[3];
                        envV += this.stepDelta[4];
                    }
                } else {
                    // Translucent: blend with the existing pixel, depth is not written
                    while(true) {
                        this.pixel = spanStart + span;
                        if (this.buffer.depthBuffer[this.pixel] < z) {
                            this.texY = v >> 16;
                            this.texX = u >> 16;
                            this.texY %= this.model.textureHeight - 1;
                            this.texX %= this.model.textureWidth - 1;
                            if (this.texX < 0) {
                                this.texX += this.model.textureWidth;
                            }

                            if (this.texY < 0) {
                                this.texY += this.model.textureHeight;
                            }

                            this.sample = this.model.textureMap[this.texX + this.texY * this.model.textureWidth];
                            envX = envU >> 16;
                            int envY = envV >> 16;
                            this.texel = this.model.secondTextureMap[envX + envY * this.model.secondTextureWidth];
                            this.sampleRed = this.sample >>> 16 & 255;
                            this.sampleGreen = this.sample >>> 8 & 255;
                            this.sampleBlue = this.sample & 255;
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            // The combined colour stays in the sample fields while texel takes the
                            // existing pixel. Each channel then becomes product(255 - opacity,
                            // old) + product(opacity, new).
                            this.sampleRed = this.combineTable[(this.texelRed << 8) + this.sampleRed];
                            this.sampleGreen = this.combineTable[(this.texelGreen << 8) + this.sampleGreen];
                            this.sampleBlue = this.combineTable[(this.texelBlue << 8) + this.sampleBlue];
                            this.texel = this.buffer.colorBuffer[this.pixel];
                            this.texelRed = this.texel >>> 16 & 255;
                            this.texelGreen = this.texel >>> 8 & 255;
                            this.texelBlue = this.texel & 255;
                            this.texelRed = blendTable[this.dstAlphaOffset + this.texelRed] + blendTable[this.srcAlphaOffset + this.sampleRed];
                            this.texelGreen = blendTable[this.dstAlphaOffset + this.texelGreen] + blendTable[this.srcAlphaOffset + this.sampleGreen];
                            this.texelBlue = blendTable[this.dstAlphaOffset + this.texelBlue] + blendTable[this.srcAlphaOffset + this.sampleBlue];
                            this.buffer.colorBuffer[this.pixel] = this.texelRed << 16 | this.texelGreen << 8 | this.texelBlue;
                        }

                        ++span;
                        if (span >= 0) {
                            break;
                        }

                        z += this.stepDelta[0];
                        u += this.stepDelta[1];
                        v += this.stepDelta[2];
                        envU += this.stepDelta[3];
                        envV += this.stepDelta[4];
                    }
                }
            }

            // Moves the left edge down one row, or fetches the next left edge once its rows are
            // used up; reaching the bottom vertex ends the triangle.
            --this.leftSteps;
            if (this.leftSteps <= 0) {
                do {
                    if (this.leftIndex == bottomIndex) {
                        return;
                    }

                    this.stepLeftEdge();
                } while(this.leftSteps <= 0);
            } else {
                this.leftX += this.leftXStep;
            }

            // The right side steps all six of its values, or fetches its next edge; the two sides
            // change edges independently, on different rows.
            --this.rightSteps;
            if (this.rightSteps <= 0) {
                do {
                    if (this.rightIndex == bottomIndex) {
                        return;
                    }

                    this.stepRightEdge();
                } while(this.rightSteps <= 0);
            } else {
                this.rightX += this.rightXStep;
                this.rightZ += this.rightZStep;
                this.rightU += this.rightUStep;
                this.rightV += this.rightVStep;
                this.rightEnvU += this.rightEnvUStep;
                this.rightEnvV += this.rightEnvVStep;
            }

            // Moves rowOffset to the start of the next row.
            rowOffset += this.buffer.width;
        }
    }
}
