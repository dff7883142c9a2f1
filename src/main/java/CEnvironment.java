// Environment-mapped shader: texture coordinates come from the view-space vertex normals.
public class CEnvironment extends Renderer2 {
	Mesh       mesh;
	static int SHADE_TYPE=1;

	/**
	 * Precomputes per-vertex data when startIndex is negative. Any negative value rotates every
	 * vertex normal into vertexNormalBuffer; -2 stops after that step. Any other negative value
	 * then renders every face. A non-negative startIndex renders only that one face and reuses the
	 * buffer filled by an earlier negative call.
	 */
	public void render(int startIndex) {
		int backFacing;
		float normal[];
		int halfWidth;
		int halfHeight;
		float triangle[][];
		if (startIndex<0) {
			for (int i=0; i<mesh.vertices.length; i++) {
				if (!mesh.flatSurfaceDetermination) {
					if (mesh.vertexNormals==null)
						mesh.updateVertexNormals();
					// Skipped when flatSurfaceDetermination is set, because that mode reads
					// per-corner smoothNormals instead of this buffer.
					mesh.vertexNormalBuffer[i]=Renderer.transformVector(mesh.vertexNormals[i], mesh.parent.localMatrix);
				}
			}
		}
		if (startIndex==-2)
			return;
		// The bounds give the range [startIndex, startIndex+1) for a single face, or [0,
		// faces.length) when startIndex is negative.
		for (int t=(startIndex>=0?startIndex:0); t<(startIndex>=0?startIndex+1:mesh.faces.length); t++) {
			normal=Renderer.transformVector(mesh.faceNormals[t], mesh.parent.localMatrix);
			backFacing=0;
			if ((mesh.hiddenFaceRemoval) || (mesh.doubleSided)) {
				// The three vertex positions are summed, giving three times the centroid, and
				// dotted with the rotated face normal. A positive result means the face points
				// away. hiddenFaceRemoval drops such a face; otherwise doubleSided only marks it
				// as back-facing.
				if ((mesh.transformedVertices[mesh.faces[t][0]][0]+mesh.transformedVertices[mesh.faces[t][1]][0]+mesh.transformedVertices[mesh.faces[t][2]][0])*normal[0]+(mesh.transformedVertices[mesh.faces[t][0]][1]+mesh.transformedVertices[mesh.faces[t][1]][1]+mesh.transformedVertices[mesh.faces[t][2]][1])*normal[1]+(mesh.transformedVertices[mesh.faces[t][0]][2]+mesh.transformedVertices[mesh.faces[t][1]][2]+mesh.transformedVertices[mesh.faces[t][2]][2])*normal[2]>0)
					if (mesh.hiddenFaceRemoval)
						continue;
					else
						backFacing=1;
			}
			// Rows 0 to 2 hold x, y and z, and rows 3 and 4 hold u and v. Each column is one
			// vertex of the face.
			triangle=new float[5][3];
			triangle[0][0]=mesh.transformedVertices[mesh.faces[t][0]][0];
			triangle[0][1]=mesh.transformedVertices[mesh.faces[t][1]][0];
			triangle[0][2]=mesh.transformedVertices[mesh.faces[t][2]][0];
			triangle[1][0]=mesh.transformedVertices[mesh.faces[t][0]][1];
			triangle[1][1]=mesh.transformedVertices[mesh.faces[t][1]][1];
			triangle[1][2]=mesh.transformedVertices[mesh.faces[t][2]][1];
			triangle[2][0]=mesh.transformedVertices[mesh.faces[t][0]][2];
			triangle[2][1]=mesh.transformedVertices[mesh.faces[t][1]][2];
			triangle[2][2]=mesh.transformedVertices[mesh.faces[t][2]][2];
			if (mesh.flatSurfaceDetermination) {
				if (mesh.smoothNormals==null)
					mesh.updateSmoothNormals();
				// smoothNormals holds three entries per face, one per corner, at indices t*3 to
				// t*3+2.
				normals[0]=Renderer.transformVector(mesh.smoothNormals[t*3], mesh.parent.localMatrix);
				normals[1]=Renderer.transformVector(mesh.smoothNormals[t*3+1], mesh.parent.localMatrix);
				normals[2]=Renderer.transformVector(mesh.smoothNormals[t*3+2], mesh.parent.localMatrix);
			} else {
				normals[0]=mesh.vertexNormalBuffer[mesh.faces[t][0]];
				normals[1]=mesh.vertexNormalBuffer[mesh.faces[t][1]];
				normals[2]=mesh.vertexNormalBuffer[mesh.faces[t][2]];
			}
			// A back face of a double-sided mesh negates the normal, so it samples the opposite
			// side of the map.
			if ((mesh.doubleSided) && (backFacing!=0)) {
				halfWidth=mesh.textureWidth>>1;
				halfHeight=mesh.textureHeight>>1;
				triangle[3][0]=-normals[0][0]*(halfWidth-1)+halfWidth;
				triangle[3][1]=-normals[1][0]*(halfWidth-1)+halfWidth;
				triangle[3][2]=-normals[2][0]*(halfWidth-1)+halfWidth;
				triangle[4][0]=-normals[0][1]*(halfHeight-1)+halfHeight;
				triangle[4][1]=-normals[1][1]*(halfHeight-1)+halfHeight;
				triangle[4][2]=-normals[2][1]*(halfHeight-1)+halfHeight;
			} else {
				halfWidth=mesh.textureWidth>>1;
				halfHeight=mesh.textureHeight>>1;
				// Maps a normal component in [-1,1] onto the texture. With textureWidth 256,
				// halfWidth is 128, so nx=1 gives u=255, nx=0 gives 128 and nx=-1 gives 1.
				triangle[3][0]=normals[0][0]*(halfWidth-1)+halfWidth;
				triangle[3][1]=normals[1][0]*(halfWidth-1)+halfWidth;
				triangle[3][2]=normals[2][0]*(halfWidth-1)+halfWidth;
				triangle[4][0]=normals[0][1]*(halfHeight-1)+halfHeight;
				triangle[4][1]=normals[1][1]*(halfHeight-1)+halfHeight;
				triangle[4][2]=normals[2][1]*(halfHeight-1)+halfHeight;
			}
			// Hands the filled triangle, with this shader, to TriangleClipper.
			new TriangleClipper(this, triangle, false);
		}
	}

	int             destRed, srcRed, destGreen, srcGreen, destBlue, srcBlue;
	/**
	 * Holds the three corner normals of the face currently in render; it is reused for every face.
	 */
	float           normals[][]=new float[3][];
	int             texel, destPixel, srcAlphaOffset, dstAlphaOffset;
	/**
	 * Edge walk state. The left edge tracks only x, while the right edge also carries depth, u and
	 * v, so each span is stepped from the right edge's x.
	 */
	int             firstVertex, leftVertex, lastVertex, rightVertex, leftSteps, rightSteps, leftX, leftXStep, rightX, rightXStep ;
	int             rightZ, rightZStep, rightU, rightUStep, rightV, rightVStep;
	/**
	 * One row per vertex: x, y, z, u and v, each in 16.16 fixed point.
	 */
	int             vertexData[][]=new int[3][5];
	int             pixelIndex;

	public CEnvironment() {
		super();
		shadeType=SHADE_TYPE;
		// Per-pixel steps of depth, u and v, added once per pixel along a span.
		stepDelta=new int[3];
	}

	public int getTextureCount() {
		return 1;
	}

	public int getNormalsLevel() {
		return 3;
	}

	/**
	 * Moves the left edge to the next vertex with a lower index, wrapping from firstVertex to
	 * lastVertex. It sets leftSteps to the number of pixel rows the edge crosses. A count of zero
	 * or less returns early with leftX untouched, so callers must loop until leftSteps is
	 * positive.
	 */
	void stepLeftEdge() {
		int         from[];
		int         to[];
		int         tmp;
		if (leftVertex>firstVertex) {
			from=vertexData[leftVertex];
			to=vertexData[leftVertex-1];
			leftVertex--;
		} else {
			from=vertexData[leftVertex];
			to=vertexData[lastVertex];
			leftVertex=lastVertex;
		}
		leftSteps=Renderer.ceilFixed(to[1])-Renderer.ceilFixed(from[1]);
		if (leftSteps<=0)
			return;
		// An edge that crosses a single row takes the reciprocal path instead of divideFixed.
		if (leftSteps>1) {
			tmp=to[1]-from[1];
			leftXStep=Renderer.divideFixed(to[0]-from[0], tmp);
		} else {
			tmp=0x40000000/(to[1]-from[1]);
			leftXStep=Renderer.fixedMulByReciprocal(to[0]-from[0], tmp);
		}
		// Prestep from the vertex y to the first pixel row. Example: from y=2.25 (147456), ceil is
		// 3, so tmp=49152 (0.75) and leftX moves by 0.75 times the slope.
		tmp=(Renderer.ceilFixed(from[1])<<16)-from[1];
		leftX=from[0]+Renderer.multiplyFixed(tmp, leftXStep);
	}

	/**
	 * Mirror of stepLeftEdge. It walks up the vertex indices, wrapping from lastVertex to
	 * firstVertex, and interpolates depth, u and v along with x.
	 */
	void stepRightEdge() {
		int         from[];
		int         to[];
		int         tmp;
		if (rightVertex<lastVertex) {
			from=vertexData[rightVertex];
			to=vertexData[rightVertex+1];
			rightVertex++;
		} else {
			from=vertexData[rightVertex];
			to=vertexData[firstVertex];
			rightVertex=firstVertex;
		}
		rightSteps=Renderer.ceilFixed(to[1])-Renderer.ceilFixed(from[1]);
		if (rightSteps<=0)
			return;
		if (rightSteps>1) {
			tmp=to[1]-from[1];
			rightXStep=Renderer.divideFixed(to[0]-from[0], tmp);
			rightZStep=Renderer.divideFixed(to[2]-from[2], tmp);
			rightUStep=Renderer.divideFixed(to[3]-from[3], tmp);
			rightVStep=Renderer.divideFixed(to[4]-from[4], tmp);
		} else {
			tmp=0x40000000/(to[1]-from[1]);
			rightXStep=Renderer.fixedMulByReciprocal(to[0]-from[0], tmp);
			rightZStep=Renderer.fixedMulByReciprocal(to[2]-from[2], tmp);
			rightUStep=Renderer.fixedMulByReciprocal(to[3]-from[3], tmp);
			rightVStep=Renderer.fixedMulByReciprocal(to[4]-from[4], tmp);
		}
		tmp=(Renderer.ceilFixed(from[1])<<16)-from[1];
		rightX=from[0]+Renderer.multiplyFixed(tmp, rightXStep);
		rightZ=from[2]+Renderer.multiplyFixed(tmp, rightZStep);
		rightU=from[3]+Renderer.multiplyFixed(tmp, rightUStep);
		rightV=from[4]+Renderer.multiplyFixed(tmp, rightVStep);
	}

	/**
	 * Links the mesh and this shader both ways, then loads any pending texture path into map slot
	 * 0.
	 */
	public void attachMesh(Mesh mesh) {
		this.mesh=mesh;
		this.mesh.shader=this;
		this.mesh.shadeType=SHADE_TYPE;
		loadNextTexture();
	}

	public void setBuffer(Renderer r) {
		buffer=r;
	}

	private void loadNextTexture() {
		if (mesh.nextTexturePath!=null)
			mesh.setMapPath(mesh.nextTexturePath, 0);
	}

	public void setTriangle(float triangle[][]) {
		float temp[];
		// A negative 2D cross product of the edges from vertex 1 means the winding is reversed.
		// Swapping vertices 0 and 2, with all five attributes, restores it, so the index-walking
		// edges fall on consistent sides.
		if ((triangle[0][0]-triangle[0][1])*(triangle[1][2]-triangle[1][1])-(triangle[0][2]-triangle[0][1])*(triangle[1][0]-triangle[1][1])<0) {
			temp=new float[5];
			temp[0]=triangle[0][2];
			temp[1]=triangle[1][2];
			temp[2]=triangle[2][2];
			temp[3]=triangle[3][2];
			temp[4]=triangle[4][2];
			triangle[0][2]=triangle[0][0];
			triangle[1][2]=triangle[1][0];
			triangle[2][2]=triangle[2][0];
			triangle[3][2]=triangle[3][0];
			triangle[4][2]=triangle[4][0];
			triangle[0][0]=temp[0];
			triangle[1][0]=temp[1];
			triangle[2][0]=temp[2];
			triangle[3][0]=temp[3];
			triangle[4][0]=temp[4];
		}
		int m=0;
		for (int row=0; row<3; row++) {
			for (int col=0; col<5; col++)
				vertexData[row][col]=(int)(triangle[col][row]*65536.0);
		}
		firstVertex=m;
		int topVertex=m;
		int bottomVertex=m;
		int lowestY=vertexData[m][1];  // vertex with the lowest Y value (top)
		int highestY=vertexData[m][1]; // vertex with the highest Y value (bottom)
		++m;
		// Finds the top vertex (lowest y) and the bottom vertex (highest y). Both edge walks start
		// at the top and stop when either reaches the bottom.
		for (int c=1; c<3; c++, ++m) {
			if (vertexData[m][1]<lowestY) {
				lowestY=vertexData[m][1];
				topVertex=m;
			} else if (vertexData[m][1]>highestY) {
				highestY=vertexData[m][1];
				bottomVertex=m;
			}
		}
		rightVertex=topVertex;
		leftVertex=topVertex;
		lastVertex=m-1;
		// Skips edges that cross no pixel row. A triangle whose edges all do so returns without
		// drawing.
		do {
			if (leftVertex==bottomVertex)
				return;
			stepLeftEdge();
		} while (leftSteps<=0);
		do {
			if (rightVertex==bottomVertex)
				return;
			stepRightEdge();
		} while (rightSteps<=0);
		int lowestPixel=Renderer.ceilFixed(lowestY);
		int rowOffset=lowestPixel*buffer.width;
		int rightPixel;

		srcAlphaOffset=(mesh.opacity<<8);
		dstAlphaOffset=((255-mesh.opacity)<<8);
		int[] blendTable=buffer.productTable;
		while (true) {
			rightPixel=Renderer.ceilFixed(rightX);
			// A span is drawn only when span is negative, that is, when the right-walked edge lies
			// left of the other on screen. Example: rightPixel=10 and ceil(leftX)=14 give span=-4
			// and fill pixels 10 to 13.
			int span=rightPixel-Renderer.ceilFixed(leftX);
			if (span<0) {
				// Sub-pixel prestep from rightX to the first pixel centre, applied to depth, u and
				// v.
				int offset=(rightPixel<<16)-rightX;
				int texelDepth=rightZ+Renderer.multiplyFixed(offset, stepDelta[0]);
				int uTexelValue=rightU+Renderer.multiplyFixed(offset, stepDelta[1]);
				int vTexelValue=rightV+Renderer.multiplyFixed(offset, stepDelta[2]);
				int spanStart=rowOffset+rightPixel-span;
				if (mesh.opacity==255) {
					do {
						pixelIndex=spanStart+span;
						// A larger stored value loses: the pixel is written only when the new
						// depth exceeds it. Only this opaque path also writes the depth.
						if (buffer.depthBuffer[pixelIndex]<texelDepth) {
							// The integer parts of u and v index the row-major texture.
							buffer.colorBuffer[pixelIndex]=mesh.textureMap[(uTexelValue>>16)+(vTexelValue>>16)*mesh.textureWidth];
							buffer.depthBuffer[pixelIndex]=texelDepth;
						}
						span++;
						if (span>=0)
							break;
						texelDepth+=stepDelta[0];
						uTexelValue+=stepDelta[1];
						vTexelValue+=stepDelta[2];
					} while (true);
				} else {
					do {
						pixelIndex=spanStart+span;
						if (buffer.depthBuffer[pixelIndex]<texelDepth) {
							texel=mesh.textureMap[(uTexelValue>>16)+(vTexelValue>>16)*mesh.textureWidth];
							destPixel=buffer.colorBuffer[pixelIndex];
							srcRed=(texel>>>16)&255;
							srcGreen=(texel>>>8)&255;
							srcBlue=texel&255;
							destRed=(destPixel>>>16)&255;
							destGreen=(destPixel>>>8)&255;
							destBlue=destPixel&255;
							// Each channel is the sum of two productTable lookups. The offset
							// (opacity<<8) or ((255-opacity)<<8) selects the row, and the channel
							// value selects the entry. The result is packed without alpha bits.
							destRed=blendTable[dstAlphaOffset+destRed]+blendTable[srcAlphaOffset+srcRed];
							destGreen=blendTable[dstAlphaOffset+destGreen]+blendTable[srcAlphaOffset+srcGreen];
							destBlue=blendTable[dstAlphaOffset+destBlue]+blendTable[srcAlphaOffset+srcBlue];
							buffer.colorBuffer[pixelIndex]=(destRed<<16)|(destGreen<<8)|destBlue;
						}
						span++;
						if (span>=0)
							break;
						texelDepth+=stepDelta[0];
						uTexelValue+=stepDelta[1];
						vTexelValue+=stepDelta[2];
					} while (true);
				}
			}
			// When an edge runs out of rows, the walk moves to the next non-empty edge. Reaching
			// the bottom vertex ends the triangle; otherwise x, plus depth, u and v on the right
			// edge, advance one row.
			if (--leftSteps<=0) {
				do {
					if (leftVertex==bottomVertex)
						return;
					stepLeftEdge();
				} while (leftSteps<=0);
			} else
				leftX+=leftXStep;
			if (--rightSteps<=0) {
				do {
					if (rightVertex==bottomVertex)
						return;
					stepRightEdge();
				} while (rightSteps<=0);
			} else {
				rightX+=rightXStep;
				rightZ+=rightZStep;
				rightU+=rightUStep;
				rightV+=rightVStep;
			}
			rowOffset+=buffer.width;
		}
	}
}
