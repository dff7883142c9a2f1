/*
 * Draws textured, per-corner-lit triangles of a mesh into a depth-tested colour buffer. render
 * works out lit RGB values from the host's enabled lights, either per vertex or per face corner.
 * It packs each face's positions, scaled texture coordinates and colours into an 8×3 array and
 * hands it to TriangleClipper. setTriangle rasterizes one screen-space triangle in that same
 * layout: it walks two edges scanline by scanline and fills spans. Each texel channel is combined
 * with the interpolated light through the buffer's lookup table, then blended by mesh opacity when
 * that is below 255. attachMesh must run first, since it sets model and sizes vertexColors.
 */
import java.util.Vector;

public class CTextureGur extends Renderer2 {
	Mesh model;
	/**
	 * Written to both this renderer's and the mesh's shadeType in the constructor and in
	 * attachMesh.
	 */
	static int SHADE_TYPE = 5;
	int red;
	int texelRed;
	int green;
	int texelGreen;
	int blue;
	int texelBlue;
	/**
	 * Lit RGB for the three corners of the face being packed, each clamped to 0..255. Fills rows
	 * 5–7 of the clip array when the mesh has no colours of its own.
	 */
	char[][] shadeColors = new char[3][3];
	/**
	 * Per-corner normals transformed by the parent matrix; only the flatSurfaceDetermination
	 * branch of render uses them.
	 */
	float[][] faceNormals = new float[3][];
	/**
	 * Lit RGB per mesh vertex, allocated in initBuffers. Refreshed only by a render call with a
	 * negative faceIndex.
	 */
	char[][] vertexColors;
	int texel;
	int pixelColor;
	/**
	 * Row offsets into productTable: opacity×256 for the incoming colour and (255−opacity)×256 for
	 * the existing pixel.
	 */
	int srcAlphaOffset;
	int dstAlphaOffset;
	/**
	 * firstIndex and lastIndex bound the rows of vertexData (0 and 2). leftIndex and rightIndex
	 * are the current start vertex of each edge, and the span fields count scanlines still left on
	 * that edge.
	 */
	int firstIndex;
	int lastIndex;
	int leftIndex;
	int rightIndex;
	int leftSpan;
	int rightSpan;
	int leftX;
	int leftXStep;
	int rightX;
	int rightXStep;
	int rightU;
	int rightUStep;
	int rightV;
	int rightVStep;
	int rightZ;
	int rightZStep;
	int rightR;
	int rightRStep;
	int rightG;
	int rightGStep;
	int rightB;
	int rightBStep;
	/**
	 * Three vertices, each holding {x, y, z, u, v, r, g, b} in 16.16 fixed point, as filled by
	 * setTriangle.
	 */
	int[][] vertexData = new int[3][8];
	int pixelIndex;
	int texX;
	int texY;

	@Override
	public void render(int faceIndex) {
		// Built lazily because setTriangle indexes this table for every shaded pixel.
		if (buffer.productTable == null) {
			buffer.buildProductTable();
		}
		// Per-vertex data is refreshed only here, so a call for a single face reuses normals and
		// colours from the last negative-index call.
		if (faceIndex < 0) {
			for (int vertexIndex = 0; vertexIndex < model.vertices.length; ++vertexIndex) {
				if (!model.flatSurfaceDetermination) {
					if (model.vertexNormals == null) {
						model.updateVertexNormals();
					}
					// Stored even when lighting is skipped below, because the doubleSided branch
					// later reads vertexNormalBuffer per corner.
					model.vertexNormalBuffer[vertexIndex] = Renderer.transformVector(model.vertexNormals[vertexIndex], model.parent.localMatrix);
					// Per-vertex lighting applies only to single-sided meshes without their own
					// colours. Double-sided meshes are lit per face, since their sign depends on
					// each face's orientation.
					if (!model.doubleSided && (model.colors == null || model.colorFaces == null)) {
						float blueSum = 0.0f;
						float greenSum = 0.0f;
						float redSum = 0.0f;
						Vector lights = model.parent.host.lights;
						for (int lightIndex = 0; lightIndex < lights.size(); ++lightIndex) {
							float[] normal;
							Attachment light = (Attachment) lights.elementAt(lightIndex);
							if (!light.enabled) continue;
							// For a point light, the direction is from the light's position to
							// this vertex, normalized. Any other mode uses transformedSource
							// directly as the direction.
							if (light.mode == Attachment.POINT) {
								normal = new float[3];
								normal[0] = model.transformedVertices[vertexIndex][0];
								normal[1] = model.transformedVertices[vertexIndex][1];
								normal[2] = model.transformedVertices[vertexIndex][2];
								normal[0] -= light.transformedSource[0];
								normal[1] -= light.transformedSource[1];
								normal[2] -= light.transformedSource[2];
								Renderer.normalize(normal);
							} else {
								normal = light.transformedSource;
							}
							// Diffuse term: the normal dotted with the reversed light direction.
							// Non-positive values add nothing. Example: dot 0.5 with light colour
							// {200, 100, 0} adds {100, 50, 0}.
							float dot = model.vertexNormalBuffer[vertexIndex][0] * -normal[0] + model.vertexNormalBuffer[vertexIndex][1] * -normal[1] + model.vertexNormalBuffer[vertexIndex][2] * -normal[2];
							if (!(dot > 0.0f)) continue;
							redSum += dot * light.color[0];
							greenSum += dot * light.color[1];
							blueSum += dot * light.color[2];
						}
						// Only an upper clamp is needed because negative contributions were
						// skipped. Example: two lights each adding 180 give 360, which is stored
						// as 255.
						if (redSum > 255.0f) {
							redSum = 255.0f;
						}
						if (greenSum > 255.0f) {
							greenSum = 255.0f;
						}
						if (blueSum > 255.0f) {
							blueSum = 255.0f;
						}
						// Both outcomes store the same three values into vertexColors.
						if (model.colorIndices != null && model.colors != null) {
							vertexColors[vertexIndex][0] = (char) ((int) redSum);
							vertexColors[vertexIndex][1] = (char) ((int) greenSum);
							vertexColors[vertexIndex][2] = (char) ((int) blueSum);
							continue;
						}
						vertexColors[vertexIndex][0] = (char) ((int) redSum);
						vertexColors[vertexIndex][1] = (char) ((int) greenSum);
						vertexColors[vertexIndex][2] = (char) ((int) blueSum);
						continue;
					}
				}
			}
		}
		// −2 stops after the vertex pass. Any other negative value goes on to pack every face.
		if (faceIndex == -2) {
			return;
		}
		// A non-negative faceIndex packs just that face; a negative one packs faces 0 to
		// faces.length−1.
		for (int face = faceIndex >= 0 ? faceIndex : 0; face < (faceIndex >= 0 ? faceIndex + 1 : model.faces.length); ++face) {
			float blueSum;
			float greenSum;
			float redSum;
			float[] normal = Renderer.transformVector(model.faceNormals[face], model.parent.localMatrix);
			boolean flip = false;
			// The three corners summed equal three times the centroid. A positive dot with the
			// transformed normal means the normal points along the direction from the origin to
			// the face. Such a face is skipped under hiddenFaceRemoval, or lit from its back side
			// when doubleSided.
			if (model.hiddenFaceRemoval || model.doubleSided) {
				float sumX = model.transformedVertices[model.faces[face][0]][0] + model.transformedVertices[model.faces[face][1]][0] + model.transformedVertices[model.faces[face][2]][0];
				float sumY = model.transformedVertices[model.faces[face][0]][1] + model.transformedVertices[model.faces[face][1]][1] + model.transformedVertices[model.faces[face][2]][1];
				float sumZ = model.transformedVertices[model.faces[face][0]][2] + model.transformedVertices[model.faces[face][1]][2] + model.transformedVertices[model.faces[face][2]][2];
				float sum = sumX * normal[0] + sumY * normal[1] + sumZ * normal[2];
				if (sum > 0.0f) {
					if (model.hiddenFaceRemoval) {
						continue;
					}
					flip = true;
				}
			}
			// Uses one normal per face corner, at smoothNormals[face*3 + corner]. Example: face 4
			// reads entries 12, 13 and 14.
			if (model.flatSurfaceDetermination) {
				if (model.smoothNormals == null) {
					model.updateSmoothNormals();
				}
				this.faceNormals[0] = Renderer.transformVector(model.smoothNormals[face * 3], model.parent.localMatrix);
				this.faceNormals[1] = Renderer.transformVector(model.smoothNormals[face * 3 + 1], model.parent.localMatrix);
				this.faceNormals[2] = Renderer.transformVector(model.smoothNormals[face * 3 + 2], model.parent.localMatrix);
				if (model.colors == null || model.colorFaces == null) {
					int corner = 0;
					do {
						redSum = 0.0f;
						greenSum = 0.0f;
						blueSum = 0.0f;
						Vector lights = model.parent.host.lights;
						for (int lightIndex = 0; lightIndex < lights.size(); ++lightIndex) {
							float[] lightDir;
							Attachment light = (Attachment) lights.elementAt(lightIndex);
							if (!light.enabled) continue;
							if (light.mode == Attachment.POINT) {
								lightDir = new float[3];
								lightDir[0] = model.transformedVertices[model.faces[face][corner]][0];
								lightDir[1] = model.transformedVertices[model.faces[face][corner]][1];
								lightDir[2] = model.transformedVertices[model.faces[face][corner]][2];
								lightDir[0] -= light.transformedSource[0];
								lightDir[1] -= light.transformedSource[1];
								lightDir[2] -= light.transformedSource[2];
								Renderer.normalize(lightDir);
							} else {
								lightDir = light.transformedSource;
							}
							float dot = this.faceNormals[corner][0] * -lightDir[0] + this.faceNormals[corner][1] * -lightDir[1] + this.faceNormals[corner][2] * -lightDir[2];
							// For a flipped double-sided face, negating the dot lets lights on its
							// back side contribute.
							if (model.doubleSided && flip) {
								dot = -dot;
							}
							if (!(dot > 0.0f)) continue;
							redSum += dot * light.color[0];
							greenSum += dot * light.color[1];
							blueSum += dot * light.color[2];
						}
						if (redSum > 255.0f) {
							redSum = 255.0f;
						}
						if (greenSum > 255.0f) {
							greenSum = 255.0f;
						}
						if (blueSum > 255.0f) {
							blueSum = 255.0f;
						}
						if (model.colorIndices != null && model.colors != null) {
							this.shadeColors[corner][0] = (char) ((int) redSum);
							this.shadeColors[corner][1] = (char) ((int) greenSum);
							this.shadeColors[corner][2] = (char) ((int) blueSum);
							continue;
						}
						this.shadeColors[corner][0] = (char) ((int) redSum);
						this.shadeColors[corner][1] = (char) ((int) greenSum);
						this.shadeColors[corner][2] = (char) ((int) blueSum);
					} while (++corner < 3);
				}
			} else if (model.doubleSided) {
				// Double-sided meshes reuse the shared vertex normals from the vertex pass but are
				// lit per corner, so flip can be applied per face.
				if (model.colors == null || model.colorFaces == null) {
					Vector lights = model.parent.host.lights;
					int corner = 0;
					do {
						redSum = 0.0f;
						greenSum = 0.0f;
						blueSum = 0.0f;
						int vertexIndex = model.faces[face][corner];
						for (int lightIndex = 0; lightIndex < lights.size(); ++lightIndex) {
							float[] lightDir;
							Attachment light = (Attachment) lights.elementAt(lightIndex);
							if (!light.enabled) continue;
							if (light.mode == Attachment.POINT) {
								lightDir = new float[3];
								lightDir[0] = model.transformedVertices[model.faces[face][corner]][0];
								lightDir[1] = model.transformedVertices[model.faces[face][corner]][1];
								lightDir[2] = model.transformedVertices[model.faces[face][corner]][2];
								lightDir[0] -= light.transformedSource[0];
								lightDir[1] -= light.transformedSource[1];
								lightDir[2] -= light.transformedSource[2];
								Renderer.normalize(lightDir);
							} else {
								lightDir = light.transformedSource;
							}
							float dot = model.vertexNormalBuffer[vertexIndex][0] * -lightDir[0] + model.vertexNormalBuffer[vertexIndex][1] * -lightDir[1] + model.vertexNormalBuffer[vertexIndex][2] * -lightDir[2];
							if (model.doubleSided && flip) {
								dot = -dot;
							}
							if (!(dot > 0.0f)) continue;
							redSum += dot * light.color[0];
							greenSum += dot * light.color[1];
							blueSum += dot * light.color[2];
						}
						if (redSum > 255.0f) {
							redSum = 255.0f;
						}
						if (greenSum > 255.0f) {
							greenSum = 255.0f;
						}
						if (blueSum > 255.0f) {
							blueSum = 255.0f;
						}
						if (model.colorIndices != null && model.colors != null) {
							this.shadeColors[corner][0] = (char) ((int) redSum);
							this.shadeColors[corner][1] = (char) ((int) greenSum);
							this.shadeColors[corner][2] = (char) ((int) blueSum);
							continue;
						}
						this.shadeColors[corner][0] = (char) ((int) redSum);
						this.shadeColors[corner][1] = (char) ((int) greenSum);
						this.shadeColors[corner][2] = (char) ((int) blueSum);
					} while (++corner < 3);
				}
			} else {
				// Copies the colours computed in the vertex pass. They are only used below when
				// the mesh has no colours of its own.
				this.shadeColors[0][0] = this.vertexColors[model.faces[face][0]][0];
				this.shadeColors[1][0] = this.vertexColors[model.faces[face][1]][0];
				this.shadeColors[2][0] = this.vertexColors[model.faces[face][2]][0];
				this.shadeColors[0][1] = this.vertexColors[model.faces[face][0]][1];
				this.shadeColors[1][1] = this.vertexColors[model.faces[face][1]][1];
				this.shadeColors[2][1] = this.vertexColors[model.faces[face][2]][1];
				this.shadeColors[0][2] = this.vertexColors[model.faces[face][0]][2];
				this.shadeColors[1][2] = this.vertexColors[model.faces[face][1]][2];
				this.shadeColors[2][2] = this.vertexColors[model.faces[face][2]][2];
			}
			// Row is the attribute and column is the corner: rows 0–2 hold x, y, z, rows 3–4 texel
			// coordinates, and rows 5–7 red, green, blue.
			float[][] clipVerts = new float[8][3];
			clipVerts[0][0] = model.transformedVertices[model.faces[face][0]][0];
			clipVerts[0][1] = model.transformedVertices[model.faces[face][1]][0];
			clipVerts[0][2] = model.transformedVertices[model.faces[face][2]][0];
			clipVerts[1][0] = model.transformedVertices[model.faces[face][0]][1];
			clipVerts[1][1] = model.transformedVertices[model.faces[face][1]][1];
			clipVerts[1][2] = model.transformedVertices[model.faces[face][2]][1];
			clipVerts[2][0] = model.transformedVertices[model.faces[face][0]][2];
			clipVerts[2][1] = model.transformedVertices[model.faces[face][1]][2];
			clipVerts[2][2] = model.transformedVertices[model.faces[face][2]][2];
			// Scaling by width−1 maps u from 0..1 onto texel columns 0..width−1. Example: u 0.5
			// with width 64 gives 31.5.
			clipVerts[3][0] = model.texCoords[model.texFaces[face][0]][0] * (float) (model.textureWidth - 1);
			clipVerts[3][1] = model.texCoords[model.texFaces[face][1]][0] * (float) (model.textureWidth - 1);
			clipVerts[3][2] = model.texCoords[model.texFaces[face][2]][0] * (float) (model.textureWidth - 1);
			clipVerts[4][0] = model.texCoords[model.texFaces[face][0]][1] * (float) (model.textureHeight - 1);
			clipVerts[4][1] = model.texCoords[model.texFaces[face][1]][1] * (float) (model.textureHeight - 1);
			clipVerts[4][2] = model.texCoords[model.texFaces[face][2]][1] * (float) (model.textureHeight - 1);
			// When the mesh carries its own colours they replace the computed lighting entirely.
			if (model.colors != null && model.colorFaces != null) {
				clipVerts[5][0] = model.colors[model.colorFaces[face][0]][0];
				clipVerts[5][1] = model.colors[model.colorFaces[face][1]][0];
				clipVerts[5][2] = model.colors[model.colorFaces[face][2]][0];
				clipVerts[6][0] = model.colors[model.colorFaces[face][0]][1];
				clipVerts[6][1] = model.colors[model.colorFaces[face][1]][1];
				clipVerts[6][2] = model.colors[model.colorFaces[face][2]][1];
				clipVerts[7][0] = model.colors[model.colorFaces[face][0]][2];
				clipVerts[7][1] = model.colors[model.colorFaces[face][1]][2];
				clipVerts[7][2] = model.colors[model.colorFaces[face][2]][2];
			} else {
				clipVerts[5][0] = this.shadeColors[0][0];
				clipVerts[5][1] = this.shadeColors[1][0];
				clipVerts[5][2] = this.shadeColors[2][0];
				clipVerts[6][0] = this.shadeColors[0][1];
				clipVerts[6][1] = this.shadeColors[1][1];
				clipVerts[6][2] = this.shadeColors[2][1];
				clipVerts[7][0] = this.shadeColors[0][2];
				clipVerts[7][1] = this.shadeColors[1][2];
				clipVerts[7][2] = this.shadeColors[2][2];
			}
			new TriangleClipper(this, clipVerts, false);
		}
	}

	public CTextureGur() {
		super.shadeType = SHADE_TYPE;
		// Six per-pixel increments for z, u, v, red, green and blue. setTriangle's span loops only
		// read them.
		this.stepDelta = new int[6];
	}

	@Override
	public int getTextureCount() {
		return 1;
	}

	@Override
	public int getNormalsLevel() {
		return 3;
	}

	/**
	 * Advances the left edge to its next vertex and computes its x step and its x at the first
	 * scanline row the edge crosses.
	 */
	void stepLeftEdge() {
		int[] top = this.vertexData[this.leftIndex];
		// The left edge walks vertices backwards, wrapping from firstIndex to lastIndex. The right
		// edge walks forwards, so together they trace both sides from top to bottom.
		int[] next = this.leftIndex > this.firstIndex ? this.vertexData[--this.leftIndex] : this.vertexData[this.leftIndex = this.lastIndex];
		// The number of integer scanline rows between the two endpoints, which becomes the edge's
		// remaining row count.
		this.leftSpan = Renderer.ceilFixed(next[1]) - Renderer.ceilFixed(top[1]);
		// A zero or negative count (a flat edge, or one inside a single row) leaves the step
		// fields unchanged. Callers then loop to the next edge.
		if (this.leftSpan <= 0) {
			return;
		}
		int span = next[1] - top[1];
		// A positive count means ceilFixed rose, so span is positive here. The reciprocal
		// 2^30/span equals 1/dy with 14 fraction bits.
		if (this.leftSpan > 1) {
			this.leftXStep = Renderer.divideFixed(next[0] - top[0], span);
		} else {
			int reciprocal = 0x40000000 / (next[1] - top[1]);
			this.leftXStep = Renderer.fixedMulByReciprocal(next[0] - top[0], reciprocal);
		}
		// Prestep from the vertex's y down to the first row. Example: y 10.25 gives row 11 and
		// offset 0.75. With a step of 2.0, x starts 1.5 past the vertex's x.
		int offset = (Renderer.ceilFixed(top[1]) << 16) - top[1];
		this.leftX = top[0] + Renderer.multiplyFixed(offset, this.leftXStep);
	}

	/**
	 * Like stepLeftEdge, but also interpolates z, texture and colour. Spans start at this edge and
	 * derive their per-pixel values from it.
	 */
	void stepRightEdge() {
		int[] top = this.vertexData[this.rightIndex];
		int[] next = this.rightIndex < this.lastIndex ? this.vertexData[++this.rightIndex] : this.vertexData[this.rightIndex = this.firstIndex];
		this.rightSpan = Renderer.ceilFixed(next[1]) - Renderer.ceilFixed(top[1]);
		if (this.rightSpan <= 0) {
			return;
		}
		int span = next[1] - top[1];
		if (this.rightSpan > 1) {
			this.rightXStep = Renderer.divideFixed(next[0] - top[0], span);
			this.rightZStep = Renderer.divideFixed(next[2] - top[2], span);
			this.rightUStep = Renderer.divideFixed(next[3] - top[3], span);
			this.rightVStep = Renderer.divideFixed(next[4] - top[4], span);
			this.rightRStep = Renderer.divideFixed(next[5] - top[5], span);
			this.rightGStep = Renderer.divideFixed(next[6] - top[6], span);
			this.rightBStep = Renderer.divideFixed(next[7] - top[7], span);
		} else {
			int reciprocal = 0x40000000 / (next[1] - top[1]);
			this.rightXStep = Renderer.fixedMulByReciprocal(next[0] - top[0], reciprocal);
			this.rightZStep = Renderer.fixedMulByReciprocal(next[2] - top[2], reciprocal);
			this.rightUStep = Renderer.fixedMulByReciprocal(next[3] - top[3], reciprocal);
			this.rightVStep = Renderer.fixedMulByReciprocal(next[4] - top[4], reciprocal);
			this.rightRStep = Renderer.fixedMulByReciprocal(next[5] - top[5], reciprocal);
			this.rightGStep = Renderer.fixedMulByReciprocal(next[6] - top[6], reciprocal);
			this.rightBStep = Renderer.fixedMulByReciprocal(next[7] - top[7], reciprocal);
		}
		// Applies the same prestep to every attribute so they match x at the first row.
		int offset = (Renderer.ceilFixed(top[1]) << 16) - top[1];
		this.rightX = top[0] + Renderer.multiplyFixed(offset, this.rightXStep);
		this.rightZ = top[2] + Renderer.multiplyFixed(offset, this.rightZStep);
		this.rightU = top[3] + Renderer.multiplyFixed(offset, this.rightUStep);
		this.rightV = top[4] + Renderer.multiplyFixed(offset, this.rightVStep);
		this.rightR = top[5] + Renderer.multiplyFixed(offset, this.rightRStep);
		this.rightG = top[6] + Renderer.multiplyFixed(offset, this.rightGStep);
		this.rightB = top[7] + Renderer.multiplyFixed(offset, this.rightBStep);
	}

	@Override
	public void attachMesh(Mesh model) {
		this.model = model;
		this.model.shader = this;
		this.model.shadeType = SHADE_TYPE;
		this.initBuffers();
	}

	@Override
	public void setBuffer(Renderer buffer) {
		this.buffer = buffer;
	}

	private void initBuffers() {
		// One RGB entry per vertex, indexed directly by vertex number in render.
		this.vertexColors = new char[this.model.vertices.length][3];
		if (this.model.nextTexturePath != null) {
			this.model.setMapPath(this.model.nextTexturePath, 0);
		}
	}

	@Override
	public void setTriangle(float[][] triangle) {
		// Swap the first and last vertex when the screen-space winding is negative
		if ((triangle[0][0] - triangle[0][1]) * (triangle[1][2] - triangle[1][1]) - (triangle[0][2] - triangle[0][1]) * (triangle[1][0] - triangle[1][1]) < 0.0) {
			// A negative value means the three points run the opposite way round. Swapping corners
			// 0 and 2 across all eight rows reverses the order and leaves corner 1 in place.
			float[] temp = new float[8];
			temp[0] = triangle[0][2];
			temp[1] = triangle[1][2];
			temp[2] = triangle[2][2];
			temp[3] = triangle[3][2];
			temp[4] = triangle[4][2];
			temp[5] = triangle[5][2];
			temp[6] = triangle[6][2];
			temp[7] = triangle[7][2];
			triangle[0][2] = triangle[0][0];
			triangle[1][2] = triangle[1][0];
			triangle[2][2] = triangle[2][0];
			triangle[3][2] = triangle[3][0];
			triangle[4][2] = triangle[4][0];
			triangle[5][2] = triangle[5][0];
			triangle[6][2] = triangle[6][0];
			triangle[7][2] = triangle[7][0];
			triangle[0][0] = temp[0];
			triangle[1][0] = temp[1];
			triangle[2][0] = temp[2];
			triangle[3][0] = temp[3];
			triangle[4][0] = temp[4];
			triangle[5][0] = temp[5];
			triangle[6][0] = temp[6];
			triangle[7][0] = temp[7];
		}
		int index = 0;
		int row = 0;
		// Convert each vertex's attributes to 16.16 fixed point
		do {
			int column = 0;
			do {
				// Transposes into per-vertex rows while scaling to 16.16. Example: 10.25 becomes
				// 671744.
				this.vertexData[row][column] = (int) (triangle[column][row] * 65536.0);
			} while (++column < 8);
		} while (++row < 3);
		this.firstIndex = index;
		int topIndex = index;
		int bottomIndex = index;
		// Finds the vertices with the smallest and largest y. On ties, the earlier vertex is kept.
		int minY = this.vertexData[index][1];
		int maxY = this.vertexData[index][1];
		++index;
		int count = 1;
		do {
			if (this.vertexData[index][1] < minY) {
				minY = this.vertexData[index][1];
				topIndex = index;
			} else if (this.vertexData[index][1] > maxY) {
				maxY = this.vertexData[index][1];
				bottomIndex = index;
			}
			++index;
		} while (++count < 3);
		// Both edges start at the top vertex; lastIndex ends as 2.
		this.rightIndex = topIndex;
		this.leftIndex = topIndex;
		this.lastIndex = index - 1;
		// Skips edges that cross no row. If either edge reaches the bottom vertex first, the
		// triangle covers no scanline row and nothing is drawn.
		do {
			if (this.leftIndex == bottomIndex) {
				return;
			}
			this.stepLeftEdge();
		} while (this.leftSpan <= 0);
		do {
			if (this.rightIndex == bottomIndex) {
				return;
			}
			this.stepRightEdge();
		} while (this.rightSpan <= 0);
		// Buffer offset of the first row the triangle covers.
		int rowBase = Renderer.ceilFixed(minY) * this.buffer.width;
		// Example: opacity 192 selects row 192 for the new colour and row 63 for the old one.
		this.srcAlphaOffset = this.model.opacity << 8;
		this.dstAlphaOffset = 255 - this.model.opacity << 8;
		int[] colorTable = this.buffer.productTable;
		while (true) {
			// The span covers pixels from ceil(rightX) up to ceil(leftX)−1 and is drawn only when
			// remaining is negative. Example: rightX 3.2 and leftX 7.5 give pixels 4 to 7, with
			// remaining −4.
			int pixelX = Renderer.ceilFixed(this.rightX);
			int remaining = pixelX - Renderer.ceilFixed(this.leftX);
			drawSpan: {
				if (remaining < 0) {
					// Prestep from the edge's exact x to the first pixel column, so every
					// attribute starts at that pixel.
					int subPixel = (pixelX << 16) - this.rightX;
					int zValue = this.rightZ + Renderer.multiplyFixed(subPixel, this.stepDelta[0]);
					int texXFixed = this.rightU + Renderer.multiplyFixed(subPixel, this.stepDelta[1]);
					int texYFixed = this.rightV + Renderer.multiplyFixed(subPixel, this.stepDelta[2]);
					int lightRed = this.rightR + Renderer.multiplyFixed(subPixel, this.stepDelta[3]);
					int lightGreen = this.rightG + Renderer.multiplyFixed(subPixel, this.stepDelta[4]);
					int lightBlue = this.rightB + Renderer.multiplyFixed(subPixel, this.stepDelta[5]);
					// Offset so that pixelBase + remaining is the span's first pixel and the last
					// pixel is reached just as remaining hits −1.
					int pixelBase = rowBase + pixelX - remaining;
					// The opaque loop writes colour and depth and always leaves through break
					// drawSpan. The blending loop below therefore runs only when opacity is not
					// 255, and it leaves depth unchanged.
					if (this.model.opacity == 255) {
						while (true) {
							this.pixelIndex = pixelBase + remaining;
							// A pixel is drawn only if its z is larger than the stored one.
							if (this.buffer.depthBuffer[this.pixelIndex] < zValue) {
								// Wraps texel coordinates by repeating. A negative remainder is
								// shifted by the full size. Example: texX −3 with width 64 becomes
								// 61.
								this.texY = (texYFixed >> 16) % (this.model.textureHeight - 1);
								this.texX = (texXFixed >> 16) % (this.model.textureWidth - 1);
								if (this.texX < 0) {
									this.texX += this.model.textureWidth;
								}
								if (this.texY < 0) {
									this.texY += this.model.textureHeight;
								}
								this.texel = this.model.textureMap[this.texX + this.texY * this.model.textureWidth];
								this.texelRed = this.texel >>> 16 & 255;
								this.texelGreen = this.texel >>> 8 & 255;
								this.texelBlue = this.texel & 255;
								// Each channel reads the table at row = integer light level and
								// column = texel value. Example: lightRed 128.7 in 16.16
								// (0x80B333) gives (0x80B3 & 0xFF00) = 0x8000, which is row 128.
								this.model.engine.colorBuffer[this.pixelIndex] = this.buffer.productTable[(lightRed >>> 8 & 0xFF00) + this.texelRed] << 16 | this.buffer.productTable[(lightGreen >>> 8 & 0xFF00) + this.texelGreen] << 8 | this.buffer.productTable[(lightBlue >>> 8 & 0xFF00) + this.texelBlue];
								this.buffer.depthBuffer[this.pixelIndex] = zValue;
							}
							// Stops after the pixel at which remaining becomes zero; otherwise
							// every attribute steps one pixel.
							if (++remaining >= 0) break drawSpan;
							zValue += this.stepDelta[0];
							texXFixed += this.stepDelta[1];
							texYFixed += this.stepDelta[2];
							lightRed += this.stepDelta[3];
							lightGreen += this.stepDelta[4];
							lightBlue += this.stepDelta[5];
						}
					}
					// Translucent span: blend the shaded texel with the existing pixel
					while (true) {
						this.pixelIndex = pixelBase + remaining;
						if (this.buffer.depthBuffer[this.pixelIndex] < zValue) {
							this.texY = (texYFixed >> 16) % (this.model.textureHeight - 1);
							this.texX = (texXFixed >> 16) % (this.model.textureWidth - 1);
							if (this.texX < 0) {
								this.texX += this.model.textureWidth;
							}
							if (this.texY < 0) {
								this.texY += this.model.textureHeight;
							}
							this.texel = this.model.textureMap[this.texX + this.texY * this.model.textureWidth];
							this.texelRed = this.texel >>> 16 & 255;
							this.texelGreen = this.texel >>> 8 & 255;
							this.texelBlue = this.texel & 255;
							this.pixelColor = this.buffer.colorBuffer[this.pixelIndex];
							// The texel is first shaded by the light exactly as in the opaque
							// loop.
							this.texelRed = colorTable[(lightRed >>> 8 & 0xFF00) + this.texelRed];
							this.texelGreen = colorTable[(lightGreen >>> 8 & 0xFF00) + this.texelGreen];
							this.texelBlue = colorTable[(lightBlue >>> 8 & 0xFF00) + this.texelBlue];
							this.red = this.pixelColor >>> 16 & 255;
							this.green = this.pixelColor >>> 8 & 255;
							this.blue = this.pixelColor & 255;
							// The blended channel is the old value looked up in row 255−opacity
							// plus the shaded value looked up in row opacity.
							this.red = colorTable[this.dstAlphaOffset + this.red] + colorTable[this.srcAlphaOffset + this.texelRed];
							this.green = colorTable[this.dstAlphaOffset + this.green] + colorTable[this.srcAlphaOffset + this.texelGreen];
							this.blue = colorTable[this.dstAlphaOffset + this.blue] + colorTable[this.srcAlphaOffset + this.texelBlue];
							this.buffer.colorBuffer[this.pixelIndex] = this.red << 16 | this.green << 8 | this.blue;
						}
						// Same span termination and attribute stepping as the opaque loop.
						if (++remaining >= 0) break;
						zValue += this.stepDelta[0];
						texXFixed += this.stepDelta[1];
						texYFixed += this.stepDelta[2];
						lightRed += this.stepDelta[3];
						lightGreen += this.stepDelta[4];
						lightBlue += this.stepDelta[5];
					}
				}
			}
			// When the current left edge runs out of rows, the next one is loaded. Reaching the
			// bottom vertex ends the triangle.
			if (--this.leftSpan <= 0) {
				do {
					if (this.leftIndex == bottomIndex) {
						return;
					}
					this.stepLeftEdge();
				} while (this.leftSpan <= 0);
			} else {
				this.leftX += this.leftXStep;
			}
			// The right edge advances the same way, stepping all seven interpolated values per
			// row.
			if (--this.rightSpan <= 0) {
				do {
					if (this.rightIndex == bottomIndex) {
						return;
					}
					this.stepRightEdge();
				} while (this.rightSpan <= 0);
			} else {
				this.rightX += this.rightXStep;
				this.rightZ += this.rightZStep;
				this.rightU += this.rightUStep;
				this.rightV += this.rightVStep;
				this.rightR += this.rightRStep;
				this.rightG += this.rightGStep;
				this.rightB += this.rightBStep;
			}
			// Moves the buffer offset down one row to match the edges' next scanline.
			rowBase += this.buffer.width;
		}
	}
}
