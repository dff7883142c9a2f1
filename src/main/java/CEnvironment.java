// Environment-mapped shader: texture coordinates come from the view-space vertex normals.
public class CEnvironment extends Renderer2 {
	Mesh       mesh;
	static int defaultMode=1;

	public void render(int startIndex) {
		int tIndex;
		float vec[];
		int halfWidth;
		int halfHeight;
		float vertices[][];
		if (startIndex<0) {
			for (int i=0; i<mesh.vertices.length; i++) {
				if (!mesh.flatSurfaceDetermination) {
					if (mesh.vertexNormals==null)
						mesh.updateVertexNormals();
					mesh.vertexNormalBuffer[i]=Renderer.transformVector(mesh.vertexNormals[i], mesh.parent.localMatrix);
				}
			}
		}
		if (startIndex==-2)
			return;
		for (int t=(startIndex>=0?startIndex:0); t<(startIndex>=0?startIndex+1:mesh.faces.length); t++) {
			vec=Renderer.transformVector(mesh.faceNormals[t], mesh.parent.localMatrix);
			tIndex=0;
			if ((mesh.hiddenFaceRemoval) || (mesh.doubleSided)) {
				if ((mesh.transformedVertices[mesh.faces[t][0]][0]+mesh.transformedVertices[mesh.faces[t][1]][0]+mesh.transformedVertices[mesh.faces[t][2]][0])*vec[0]+(mesh.transformedVertices[mesh.faces[t][0]][1]+mesh.transformedVertices[mesh.faces[t][1]][1]+mesh.transformedVertices[mesh.faces[t][2]][1])*vec[1]+(mesh.transformedVertices[mesh.faces[t][0]][2]+mesh.transformedVertices[mesh.faces[t][1]][2]+mesh.transformedVertices[mesh.faces[t][2]][2])*vec[2]>0)
					if (mesh.hiddenFaceRemoval)
						continue;
					else
						tIndex=1;
			}
			vertices=new float[5][3];
			vertices[0][0]=mesh.transformedVertices[mesh.faces[t][0]][0];
			vertices[0][1]=mesh.transformedVertices[mesh.faces[t][1]][0];
			vertices[0][2]=mesh.transformedVertices[mesh.faces[t][2]][0];
			vertices[1][0]=mesh.transformedVertices[mesh.faces[t][0]][1];
			vertices[1][1]=mesh.transformedVertices[mesh.faces[t][1]][1];
			vertices[1][2]=mesh.transformedVertices[mesh.faces[t][2]][1];
			vertices[2][0]=mesh.transformedVertices[mesh.faces[t][0]][2];
			vertices[2][1]=mesh.transformedVertices[mesh.faces[t][1]][2];
			vertices[2][2]=mesh.transformedVertices[mesh.faces[t][2]][2];
			if (mesh.flatSurfaceDetermination) {
				if (mesh.smoothNormals==null)
					mesh.updateSmoothNormals();
				triangleVertexValues[0]=Renderer.transformVector(mesh.smoothNormals[t*3], mesh.parent.localMatrix);
				triangleVertexValues[1]=Renderer.transformVector(mesh.smoothNormals[t*3+1], mesh.parent.localMatrix);
				triangleVertexValues[2]=Renderer.transformVector(mesh.smoothNormals[t*3+2], mesh.parent.localMatrix);
			} else {
				triangleVertexValues[0]=mesh.vertexNormalBuffer[mesh.faces[t][0]];
				triangleVertexValues[1]=mesh.vertexNormalBuffer[mesh.faces[t][1]];
				triangleVertexValues[2]=mesh.vertexNormalBuffer[mesh.faces[t][2]];
			}
			if ((mesh.doubleSided) && (tIndex!=0)) {
				halfWidth=mesh.textureWidth>>1;
				halfHeight=mesh.textureHeight>>1;
				vertices[3][0]=-triangleVertexValues[0][0]*(halfWidth-1)+halfWidth;
				vertices[3][1]=-triangleVertexValues[1][0]*(halfWidth-1)+halfWidth;
				vertices[3][2]=-triangleVertexValues[2][0]*(halfWidth-1)+halfWidth;
				vertices[4][0]=-triangleVertexValues[0][1]*(halfHeight-1)+halfHeight;
				vertices[4][1]=-triangleVertexValues[1][1]*(halfHeight-1)+halfHeight;
				vertices[4][2]=-triangleVertexValues[2][1]*(halfHeight-1)+halfHeight;
			} else {
				halfWidth=mesh.textureWidth>>1;
				halfHeight=mesh.textureHeight>>1;
				vertices[3][0]=triangleVertexValues[0][0]*(halfWidth-1)+halfWidth;
				vertices[3][1]=triangleVertexValues[1][0]*(halfWidth-1)+halfWidth;
				vertices[3][2]=triangleVertexValues[2][0]*(halfWidth-1)+halfWidth;
				vertices[4][0]=triangleVertexValues[0][1]*(halfHeight-1)+halfHeight;
				vertices[4][1]=triangleVertexValues[1][1]*(halfHeight-1)+halfHeight;
				vertices[4][2]=triangleVertexValues[2][1]*(halfHeight-1)+halfHeight;
			}
			new TriangleClipper(this, vertices, false);
		}
	}

	int             destRed, srcRed, destGreen, srcGreen, destBlue, srcBlue;
	float           triangleVertexValues[][]=new float[3][];
	int             texel, destPixel, srcOffset, dstOffset;
	int             firstVertex, leftVertex, lastVertex, rightVertex, leftSteps, rightSteps, leftX, leftXStep, rightX, rightXStep ;
	int             rightZ, rightZStep, rightU, rightUStep, rightV, rightVStep;
	int             vertexData[][]=new int[3][5];
	int             pixelIndex;

	public CEnvironment() {
		super();
		drawMode=defaultMode;
		stepDelta=new int[3];
	}

	public int getStyle() {
		return 1;
	}

	public int getSortOrder() {
		return 3;
	}

	void stepLeftEdge() {
		int         ad[];
		int         ae[];
		int         tmp;
		if (leftVertex>firstVertex) {
			ad=vertexData[leftVertex];
			ae=vertexData[leftVertex-1];
			leftVertex--;
		} else {
			ad=vertexData[leftVertex];
			ae=vertexData[lastVertex];
			leftVertex=lastVertex;
		}
		leftSteps=Renderer.ceilFixed(ae[1])-Renderer.ceilFixed(ad[1]);
		if (leftSteps<=0)
			return;
		if (leftSteps>1) {
			tmp=ae[1]-ad[1];
			leftXStep=Renderer.divideFixed(ae[0]-ad[0], tmp);
		} else {
			tmp=0x40000000/(ae[1]-ad[1]);
			leftXStep=Renderer.fixedMulByReciprocal(ae[0]-ad[0], tmp);
		}
		tmp=(Renderer.ceilFixed(ad[1])<<16)-ad[1];
		leftX=ad[0]+Renderer.multiplyFixed(tmp, leftXStep);
	}

	void stepRightEdge() {
		int         ad[];
		int         ae[];
		int         tmp;
		if (rightVertex<lastVertex) {
			ad=vertexData[rightVertex];
			ae=vertexData[rightVertex+1];
			rightVertex++;
		} else {
			ad=vertexData[rightVertex];
			ae=vertexData[firstVertex];
			rightVertex=firstVertex;
		}
		rightSteps=Renderer.ceilFixed(ae[1])-Renderer.ceilFixed(ad[1]);
		if (rightSteps<=0)
			return;
		if (rightSteps>1) {
			tmp=ae[1]-ad[1];
			rightXStep=Renderer.divideFixed(ae[0]-ad[0], tmp);
			rightZStep=Renderer.divideFixed(ae[2]-ad[2], tmp);
			rightUStep=Renderer.divideFixed(ae[3]-ad[3], tmp);
			rightVStep=Renderer.divideFixed(ae[4]-ad[4], tmp);
		} else {
			tmp=0x40000000/(ae[1]-ad[1]);
			rightXStep=Renderer.fixedMulByReciprocal(ae[0]-ad[0], tmp);
			rightZStep=Renderer.fixedMulByReciprocal(ae[2]-ad[2], tmp);
			rightUStep=Renderer.fixedMulByReciprocal(ae[3]-ad[3], tmp);
			rightVStep=Renderer.fixedMulByReciprocal(ae[4]-ad[4], tmp);
		}
		tmp=(Renderer.ceilFixed(ad[1])<<16)-ad[1];
		rightX=ad[0]+Renderer.multiplyFixed(tmp, rightXStep);
		rightZ=ad[2]+Renderer.multiplyFixed(tmp, rightZStep);
		rightU=ad[3]+Renderer.multiplyFixed(tmp, rightUStep);
		rightV=ad[4]+Renderer.multiplyFixed(tmp, rightVStep);
	}

	public void attachScene(Mesh mesh) {
		this.mesh=mesh;
		this.mesh.shader=this;
		this.mesh.shadeType=defaultMode;
		applyActivePath();
	}

	public void setBuffer(Renderer r) {
		buffer=r;
	}

	private void applyActivePath() {
		if (mesh.nextTexturePath!=null)
			mesh.setMapPath(mesh.nextTexturePath, 0);
	}

	public void setTriangle(float vertices[][]) {
		float arr[];
		if ((vertices[0][0]-vertices[0][1])*(vertices[1][2]-vertices[1][1])-(vertices[0][2]-vertices[0][1])*(vertices[1][0]-vertices[1][1])<0) {
			arr=new float[5];
			arr[0]=vertices[0][2];
			arr[1]=vertices[1][2];
			arr[2]=vertices[2][2];
			arr[3]=vertices[3][2];
			arr[4]=vertices[4][2];
			vertices[0][2]=vertices[0][0];
			vertices[1][2]=vertices[1][0];
			vertices[2][2]=vertices[2][0];
			vertices[3][2]=vertices[3][0];
			vertices[4][2]=vertices[4][0];
			vertices[0][0]=arr[0];
			vertices[1][0]=arr[1];
			vertices[2][0]=arr[2];
			vertices[3][0]=arr[3];
			vertices[4][0]=arr[4];
		}
		int m=0;
		for (int row=0; row<3; row++) {
			for (int col=0; col<5; col++)
				vertexData[row][col]=(int)(vertices[col][row]*65536.0);
		}
		firstVertex=m;
		int topVertex=m;
		int bottomVertex=m;
		int lowestY=vertexData[m][1];  // vertex with the lowest Y value (top)
		int highestY=vertexData[m][1]; // vertex with the highest Y value (bottom)
		++m;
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

		srcOffset=(mesh.opacity<<8);
		dstOffset=((255-mesh.opacity)<<8);
		int[] blendTable=buffer.baseTable;
		while (true) {
			rightPixel=Renderer.ceilFixed(rightX);
			int span=rightPixel-Renderer.ceilFixed(leftX);
			if (span<0) {
				int offset=(rightPixel<<16)-rightX;
				int texelDepth=rightZ+Renderer.multiplyFixed(offset, stepDelta[0]);
				int uTexelValue=rightU+Renderer.multiplyFixed(offset, stepDelta[1]);
				int vTexelValue=rightV+Renderer.multiplyFixed(offset, stepDelta[2]);
				int pixelIndex2=rowOffset+rightPixel-span;
				if (mesh.opacity==255) {
					do {
						pixelIndex=pixelIndex2+span;
						if (buffer.depthBuffer[pixelIndex]<texelDepth) {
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
						pixelIndex=pixelIndex2+span;
						if (buffer.depthBuffer[pixelIndex]<texelDepth) {
							texel=mesh.textureMap[(uTexelValue>>16)+(vTexelValue>>16)*mesh.textureWidth];
							destPixel=buffer.colorBuffer[pixelIndex];
							srcRed=(texel>>>16)&255;
							srcGreen=(texel>>>8)&255;
							srcBlue=texel&255;
							destRed=(destPixel>>>16)&255;
							destGreen=(destPixel>>>8)&255;
							destBlue=destPixel&255;
							destRed=blendTable[dstOffset+destRed]+blendTable[srcOffset+srcRed];
							destGreen=blendTable[dstOffset+destGreen]+blendTable[srcOffset+srcGreen];
							destBlue=blendTable[dstOffset+destBlue]+blendTable[srcOffset+srcBlue];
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
