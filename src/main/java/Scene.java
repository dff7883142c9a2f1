import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class Scene extends SceneNode {
	// Scene settings
	boolean cullFaces = false;
	boolean autoRotate = false;
	/** Scene time stamp, passed on to the interpolators. */
	long timeStamp;
	String sceneName;
	/** Scene overall size computed from mesh vertices */
	float sceneSize;
	String texturePath = new String();
	int baseIndex = 0;
	int shadowIndex = -1;
	int sideIndex = -1;
	boolean shadowsEnabled = true;
	boolean lightingEnabled = true;
	boolean doubleSided = false;
	boolean smoothShading = false;
	int subdivisionLevel = 1;
	/** Current view camera, or null for the default view. */
	SceneObject camera;
	/** Z offset of the default view when there is no camera. */
	int cameraDistance = -1600;
	int fileMajorVersion, fileMinorVersion;
	String authorName = new String();
	String comment = new String();
	// Scene structure
	String name2 = new String();
	Vector meshes;
	Vector cameras;
	Vector groups;
	/** Scene lights. */
	Vector lights;
	/** File loaded successfully. */
	boolean loaded;
	/** Scene prepared for updating and rendering. */
	boolean ready = false;
	String errorMessage;
	// Renderer
	Renderer renderer;
	ToolbarController header;
	TriangleRasterizer rasterizer = null;
	// Animation
	Vector animators = new Vector();
	Vector tracksByName = new Vector();
	/** All interpolators of the scene. */
	Vector controllers = new Vector();
	URL sourceUrl;
	int[] sortIndices;
	Mesh[] sortedMeshes;
	float[] sortKeys;
	public float[][] worldTransform;
	public float[][] worldTransformInverse;
	public void update() {
		if (!ready) return;
		int i;
		// Drop transitions that are no longer active
		for (i = (animators.size ()) - 1; 0 <= i; i--)
		{
			Transition t = (Transition) animators.elementAt(i);
			if (!t.isActive())
			animators.removeElement(t);
		}
		computeMatrix();
		// Update camera
		if (camera != null) {
			camera.updateTransform();
			super.worldMatrix = Renderer.multiplyMatrices(this.worldMatrix, camera.transform);
			super.localMatrix = Renderer.multiplyMatrices(this.localMatrix, camera.rotationMatrix);
			this.worldTransform = camera.transform;
			this.worldTransformInverse = camera.rotationMatrix;
		}
		else {
			this.worldTransform = new float[4][4];
			worldTransform[0][0] = 1;
			worldTransform[1][1] = 1;
			worldTransform[2][2] = 1;
			worldTransform[3][3] = 1;
			worldTransform[3][0] = 0;
			worldTransform[3][1] = 0;
			worldTransform[3][2] = this.cameraDistance;
			super.worldMatrix = Renderer.multiplyMatrices(this.worldMatrix, this.worldTransform);
		}
		// First call light attachments
		for (i = 0; i < lights.size(); i++) {
			Object obj = lights.elementAt(i);
			if (((Attachment) obj).frozen)
				((Attachment) obj).apply(this);
		}
		// Then the children of the scene
		for (i = 0; i < children.size(); i++) {
			Object obj = children.elementAt(i);
			if (obj instanceof SceneNode) ((SceneNode) obj).update();
			else if (obj instanceof Attachment) ((Attachment) obj).apply(this);
			else if (obj instanceof Mesh) ((Mesh) obj).transformVertices();
		}
	}
	public void render(int pass) {
		if (!ready) return;
	// Run through entire list and draw non-Zbuffered polys, and any polys which are at 100% opacity
	// Sift opaque from non-opaque polygons, and sort non-opaque ones
		int i, j, zCount = 0;
	// Set renderer focus center, if there is an active camera
		if (camera != null) {
			camera.updateFocal();
			renderer.focalX = camera.focalX;
			renderer.focalY = camera.focalY;
		}
		else renderer.reset();
		for (i = 0; i < meshes.size(); i++) {
			Mesh m = ((Mesh) meshes.elementAt(i));
			if (m.normalsEnabled)
				if (m.opacity < 255 && !((m.getShader() instanceof Rasterizer)) && m.getShader() != null && pass != 1)
					zCount += m.faces.length;
		}
		// Allocate Z-sort arrays
		if (zCount > 0)
			if (sortIndices == null || sortIndices.length < zCount) {
				this.renderer.log(new StringBuffer().append("Allocating Z-sort arrays for ").append(Integer.toString(zCount)).append(" Transparent polys").toString());
				sortIndices = new int[zCount];
				sortedMeshes = new Mesh[zCount];
				sortKeys = new float[zCount];
			}
		zCount = 0;
		for (i = 0; i < meshes.size(); i++) {
			Mesh m = ((Mesh) meshes.elementAt(i));
			if (m.normalsEnabled) {
				if (m.opacity < 255 && !((m.getShader() instanceof Rasterizer)) && m.getShader() != null && pass != 1) {
					if (m.getShader() == rasterizer || pass == 2) {
						rasterizer.scene = m;
						rasterizer.render(-2);
					}
					else m.getShader().render(-2);
					for (j = 0; j < m.faces.length; j++) {
						sortIndices[zCount] = j;
						sortedMeshes[zCount] = m;
						sortKeys[zCount] = (m.transformedVertices[m.faces[j][0]][2] + m.transformedVertices[m.faces[j][1]][2] + m.transformedVertices[m.faces[j][2]][2]) / 3;
						zCount++;
					}
				}
				else {
					if (m.getShader() == rasterizer || pass == 2) {
						rasterizer.scene = m;
						rasterizer.render(-1);
					}
					else if (m.getShader() == null || pass == 1)
						Rasterizer.renderMesh(m);
					else m.getShader().render(-1);
				}
			}
		}
		// Z-Sort the transparent polys, then draw them in order
		if (zCount > 0) {
			this.quickSort(0, zCount - 1);
			if (renderer.depthBuffer == null)
				renderer.initZBuffer();
			for (i = 0; i < zCount; i++) {
				Mesh m = sortedMeshes[i];
				if (m.getShader() == rasterizer || pass == 2) {
					rasterizer.scene = m;
					rasterizer.render(sortIndices[i]);
				}
				else m.getShader().render(sortIndices[i]);
			}
		}
	}
	public Scene(Renderer ren, ToolbarController h2, String loadFilename) {
		super(null);
		this.header = h2;
		host = this;
		this.renderer = ren;
		meshes = new Vector();
		cameras = new Vector();
		groups = new Vector();
		lights = new Vector();
		ren.passCount = 0;
		if (ren.zSortEnabled && ren.alphaBlendEnabled)
			ren.passCount++;
		if (loadFilename != null) load(loadFilename);
	}
	public void computeSceneSize() {   // find reasonable scene size in Float
		if (!this.loaded) return;
		int i = 0;
		int j = 0;
		if (sourceUrl != null)
		if (texturePath.length() != 0)
			{
				try {
				sideIndex = renderer.findTexture(sourceUrl, texturePath);
				if (sideIndex == -1 && sourceUrl.getProtocol().equalsIgnoreCase("file"))
					sideIndex = this.renderer.findTexture(this.host.texturePath);
				if (sideIndex != -1) sideIndex = sideIndex % 2;
				} catch (Exception e) {}
		}
	// Scene size is the longest axis of the bounding box
		float[] maxp = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		float[] minp = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		for (i = 0; i < host.meshes.size(); i++) {
			Mesh m = ((Mesh) host.meshes.elementAt(i));
			for (j = 0; j < m.vertices.length; j++) {
				int k = 0;
				do
				{
					if (maxp[k] < m.vertices[j][k])
						maxp[k] = m.vertices[j][k];
					if (minp[k] > m.vertices[j][k])
						minp[k] = m.vertices[j][k];
				}
				while (++k < 3);
			}
		}
		this.sceneSize = maxp[0] - minp[0];
		if (this.sceneSize < maxp[1] - minp[1])
			this.sceneSize = maxp[1] - minp[1];
		if (this.sceneSize < maxp[2] - minp[2])
			this.sceneSize = maxp[2] - minp[2];
		this.renderer.log(new StringBuffer().append("Scene Size is: ").append(Float.toString(this.sceneSize)).append(".").toString());
		if (this.sceneSize <= 0)  // Singular point scene, or no vertices
			this.sceneSize = 1;
		this.ensureLight();
		this.reset();
		rasterizer = new TriangleRasterizer();
		rasterizer.setBuffer(renderer);
		for (i = 0; i < controllers.size(); i++) {
			Interpolator t = (Interpolator) controllers.elementAt(i);
			t.computeNormals(this.timeStamp);
		}
		this.ready = true;
	}
	public boolean hasAlpha() {
		int i;
		for (i = 0; i < groups.size(); i++)
			if (((SceneNode) groups.elementAt(i)).useOffset) {
				float[] r = ((SceneNode) groups.elementAt(i)).offsetRotation;
				if (! (r[0] == 0 && r[1] == 0 && r[2] == 0 && r[3] == 0))
						return true;
			}
		return false;
	}
	void quickSort(int min, int max) {
		int i = min, j = max;
		int v;
		float key;
		float tmp;
		Mesh obj;
		if (max <= min) return;
		key = sortKeys[(min + max) / 2];
		while (i <= j) {
			while (i < max && sortKeys[i] < key) i++;
			while (j > min && sortKeys[j] > key) j--;
			if (i <= j) {
				tmp = sortKeys[i];
				sortKeys[i] = sortKeys[j];
				sortKeys[j] = tmp;
				v = sortIndices[i];
				sortIndices[i] = sortIndices[j];
				sortIndices[j] = v;
				obj = sortedMeshes[i];
				sortedMeshes[i] = sortedMeshes[j];
				sortedMeshes[j] = obj;
				i++;
				j--;
			}
		}
		if (min < j)
			quickSort(min, j);
		if (i < max)
			quickSort(i, max);
	}
	public void addObject(Object obj, boolean applyParameters) {
		int i;
		if (obj instanceof Mesh)
		{
			((Mesh)obj).engine = renderer;
			for (i = 0; i < ((Mesh)obj).history.size(); i++) {
					Interpolator t = (Interpolator) ((Mesh)obj).history.elementAt(i);
					// Add history animation object
					t.computeNormals(this.timeStamp);
					this.controllers.addElement(t);
				}
			if (applyParameters) 
				((Mesh)obj).initialize();
			host.meshes.addElement(obj);
		}
		else if (obj instanceof Attachment)
			host.lights.addElement(obj);
		else if (obj instanceof SceneObject) {
			((SceneObject)obj).viewport = this.renderer;
			host.cameras.addElement(obj);
		}
		else if (obj instanceof SceneNode) {
			SceneNode node = (SceneNode) obj;
			node.screen = renderer;
			node.host = this;
			host.groups.addElement(obj);
			for (i = 0; i < node.listeners.size(); i++) {
				Interpolator t = (Interpolator) node.listeners.elementAt(i);
				// Add history animation object
				t.computeNormals(this.timeStamp);
				this.controllers.addElement(t);
			}
			for (i = 0; i < node.children.size(); i++)
				// Add child nodes
				this.addObject(node.children.elementAt(i), false);
			if (applyParameters) node.reset();
		}
		else if (obj instanceof Interpolator) {
			Interpolator t = (Interpolator) obj;
			// Add history animation object
			t.computeNormals(this.timeStamp);
			this.controllers.addElement(t);
		}
	}
	// Load a 3DA file at specified URL
	// Read contents of URL decoding to objects and appending to current scene contents
	public void load(String filename) {
		long mark = System.currentTimeMillis();
		try {
			this.sourceUrl = new URL(this.renderer.documentBase, filename);
			ZipInputStream zipStream = null;
			try {
				zipStream = new ZipInputStream(new BufferedInputStream(this.sourceUrl.openStream()));
				this.name = zipStream.getNextEntry().getName();
				// Big-endian binary stream is in DataInputStream
				DataInputStream input = new DataInputStream(zipStream);
				if (!(121 == input.readByte() && 111 == input.readByte() && 101 == input.readByte() && 51 == input.readByte() && 25155 == input.readShort()))
					throw new Exception("3da file header error");
				this.fileMajorVersion = input.readByte();
				this.fileMinorVersion = input.readByte();
				// Scene settings chunks
				byte chunkType;
				while ((chunkType = input.readByte()) != 0) {
					int chunkLength = input.readInt();
					switch (chunkType) {
					case 0x01:
						this.name2 = this.readString(input, chunkLength);
						continue;
					case 0x02:
						this.authorName = this.readString(input, chunkLength);
						continue;
					case 0x03:
						this.comment = this.readString(input, chunkLength);
						continue;
					case 0x04:
						this.camera = new SceneObject(this.renderer, null);
						this.camera.kind = input.readShort();
						continue;
					case 0x05:
						this.host.baseIndex = input.readInt();
						continue;
					case 0x06:
						this.header.dragAxis = input.readInt();
						continue;
					case 0x07:
						this.header.dragState = this.header.viewMode = input.readInt();
						continue;
					case 0x08:
						this.host.cullFaces = input.readByte() != 0;
						continue;
					case 0x0B:
						this.host.shadowIndex = input.readInt();
						continue;
					case 0x0D:
						this.header.hoverTarget = new SceneNode(null);
						this.header.hoverTarget.kind = input.readShort();
						continue;
					case 0x0E:
						this.header.lastFace = new Mesh(this.renderer, null);
						this.header.lastFace.kind = input.readShort();
						continue;
					case 0x0F:
						this.texturePath = this.readString(input, chunkLength);
						continue;
					case 0x10:
						this.shadowsEnabled = input.readByte() != 0;
						continue;
					case 0x11:
						this.lightingEnabled = input.readByte() != 0;
						continue;
					case 0x12:
						this.doubleSided = input.readByte() != 0;
						continue;
					case 0x13:
						this.smoothShading = input.readByte() != 0;
						continue;
					case 0x14:
						this.header.anchorObject = new SceneNode(null);
						this.header.anchorObject.kind = input.readShort();
						continue;
					case 0x15:
						this.subdivisionLevel = input.readInt();
						continue;
					case 0x16:
						this.header.dragPhase = input.readInt();
						continue;
					case 0x17:
						this.autoRotate = input.readByte() != 0;
						continue;
					case 0x18:
						this.timeStamp = input.readLong();
						continue;
					default:
						while (chunkLength-- > 0) input.skipBytes(1);
						continue;
					}
				}
				// Scene object chunks, each made of typed fields
				byte elementType;
				while ((elementType = input.readByte()) != 0) {
					short id = input.readShort();
					byte fieldType;
					switch (elementType) {
					case 0x01: {
						// Mesh
						Mesh mesh = new Mesh(this.renderer, null);
						mesh.kind = id;
						this.meshes.addElement(mesh);
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							int k;
							switch (fieldType) {
							case 0x01:
								mesh.vertices = new float[argCounter / 3 / 4][3];
								for (k = 0; k < argCounter / 3 / 4; k++) {
									mesh.vertices[k][0] = input.readFloat();
									mesh.vertices[k][1] = input.readFloat();
									mesh.vertices[k][2] = input.readFloat();
								}
								break;
							case 0x02:
								mesh.faces = new int[argCounter / 3 / 4][3];
								for (k = 0; k < argCounter / 3 / 4; k++) {
									mesh.faces[k][0] = input.readInt();
									mesh.faces[k][1] = input.readInt();
									mesh.faces[k][2] = input.readInt();
								}
								break;
							case 0x05:
								mesh.name = this.readString(input, argCounter);
								break;
							case 0x06:
								mesh.enabled = input.readByte() != 0;
								break;
							case 0x07:
								mesh.dirty = input.readByte() != 0;
								break;
							case 0x08:
								mesh.smooth = input.readByte() != 0;
								break;
							case 0x09:
								mesh.normalsEnabled = input.readByte() != 0;
								break;
							case 0x0A:
								mesh.color = new float[3];
								mesh.color[0] = input.readFloat();
								mesh.color[1] = input.readFloat();
								mesh.color[2] = input.readFloat();
								break;
							case 0x0B:
								mesh.useCustomFaces = input.readByte() != 0;
								break;
							case 0x0E:
								mesh.texCoords = new float[argCounter / 2 / 4][2];
								for (k = 0; k < argCounter / 2 / 4; k++) {
									mesh.texCoords[k][0] = input.readFloat();
									mesh.texCoords[k][1] = input.readFloat();
									// Older files store the second texture coordinate flipped
									if (this.fileMajorVersion == 1 && this.fileMinorVersion < 51)
										mesh.texCoords[k][1] = 1 - mesh.texCoords[k][1];
								}
								break;
							case 0x0F:
								mesh.texFaces = new int[argCounter / 3 / 4][3];
								for (k = 0; k < argCounter / 3 / 4; k++) {
									mesh.texFaces[k][0] = input.readInt();
									mesh.texFaces[k][1] = input.readInt();
									mesh.texFaces[k][2] = input.readInt();
								}
								break;
							case 0x10:
								mesh.texturePath = this.readString(input, argCounter);
								break;
							case 0x11:
								mesh.scratchVertices = new float[argCounter / 3 / 4][3];
								for (k = 0; k < argCounter / 3 / 4; k++) {
									mesh.scratchVertices[k][0] = input.readFloat();
									mesh.scratchVertices[k][1] = input.readFloat();
									mesh.scratchVertices[k][2] = input.readFloat();
								}
								break;
							case 0x12:
								mesh.tempIndices = new int[argCounter / 4];
								for (k = 0; k < argCounter / 4; k++)
									mesh.tempIndices[k] = input.readInt();
								break;
							case 0x13:
								mesh.tempFaces = new int[argCounter / 3 / 4][3];
								for (k = 0; k < argCounter / 3 / 4; k++) {
									mesh.tempFaces[k][0] = input.readInt();
									mesh.tempFaces[k][1] = input.readInt();
									mesh.tempFaces[k][2] = input.readInt();
								}
								break;
							case 0x14:
								mesh.index = input.readInt();
								break;
							case 0x15:
								mesh.shaderIndex = input.readInt();
								break;
							case 0x16:
								mesh.opacity = input.readInt();
								break;
							case 0x17:
								mesh.bumpPath = this.readString(input, argCounter);
								break;
							case 0x18:
								mesh.shadingMode = input.readInt();
								break;
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						break;
					}
					case 0x02: {
						// Camera
						SceneObject cam = new SceneObject(this.renderer, null);
						cam.kind = id;
						this.cameras.addElement(cam);
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							switch (fieldType) {
							case 0x01:
								cam.fieldOfView = input.readFloat();
								break;
							case 0x02:
								cam.position = new float[4];
								cam.position[0] = input.readFloat();
								cam.position[1] = input.readFloat();
								cam.position[2] = input.readFloat();
								cam.position[3] = input.readFloat();
								break;
							case 0x03:
								cam.rotation = new float[3];
								cam.rotation[0] = input.readFloat();
								cam.rotation[1] = input.readFloat();
								cam.rotation[2] = input.readFloat();
								break;
							case 0x04:
								cam.label = this.readString(input, argCounter);
								break;
							case 0x05:
								cam.name = this.readString(input, argCounter);
								break;
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						break;
					}
					case 0x03: {
						// Group; id 0 is the scene itself
						int rotationKeys = 0;
						int positionKeys = 0;
						Vector keyframes = new Vector();
						SceneNode group;
						if (id == 0) {
							group = this;
							group.kind = id;
						}
						else {
							group = new SceneNode(this);
							group.kind = id;
							this.groups.addElement(group);
						}
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							switch (fieldType) {
							case 0x02:
								// Child ids, resolved after loading
								for (int k = 0; k < argCounter / 2; k++)
									group.children.addElement(new Element(input.readShort()));
								break;
							case 0x03:
								group.name = this.readString(input, argCounter);
								break;
							case 0x04:
								group.position = new float[3];
								group.position[0] = input.readFloat();
								group.position[1] = input.readFloat();
								group.position[2] = input.readFloat();
								break;
							case 0x05:
								group.rotation = new float[4];
								group.rotation[0] = input.readFloat();
								group.rotation[1] = input.readFloat();
								group.rotation[2] = input.readFloat();
								group.rotation[3] = input.readFloat();
								break;
							case 0x06:
								group.pivot = new float[3];
								group.pivot[0] = input.readFloat();
								group.pivot[1] = input.readFloat();
								group.pivot[2] = input.readFloat();
								break;
							case 0x07:
								group.scale = new float[3];
								group.scale[0] = input.readFloat();
								group.scale[1] = input.readFloat();
								group.scale[2] = input.readFloat();
								break;
							case 0x08:
								group.preRotation = new float[4];
								group.preRotation[0] = input.readFloat();
								group.preRotation[1] = input.readFloat();
								group.preRotation[2] = input.readFloat();
								group.preRotation[3] = input.readFloat();
								break;
							case 0x09:
								group.useOffset = input.readByte() != 0;
								break;
							case 0x0a:
								group.offsetRotation = new float[4];
								group.offsetRotation[0] = input.readFloat();
								group.offsetRotation[1] = input.readFloat();
								group.offsetRotation[2] = input.readFloat();
								group.offsetRotation[3] = input.readFloat();
								break;
							case 0x0b:
								group.visible = input.readByte() != 0;
								break;
							case 0x0c:
								keyframes.addElement(this.readString(input, argCounter));
								break;
							case 0x0d: {
								float[] r = new float[4];
								r[0] = input.readFloat();
								r[1] = input.readFloat();
								r[2] = input.readFloat();
								r[3] = input.readFloat();
								if (keyframes.size() > rotationKeys) {
									Interpolator psi = new Interpolator();
									psi.name = (String) keyframes.elementAt(rotationKeys);
									psi.keyValues = new float[1][];
									psi.keyValues[0] = r;
									psi.keyTimes = new float[1];
									psi.target = group;
									psi.type = -1;
									group.listeners.addElement(psi);
									this.controllers.addElement(psi);
									rotationKeys++;
								}
								break;
							}
							case 0x0e: {
								float[] vector = new float[3];
								vector[0] = input.readFloat();
								vector[1] = input.readFloat();
								vector[2] = input.readFloat();
								if (keyframes.size() > positionKeys) {
									Interpolator psi = new Interpolator();
									psi.name = (String) keyframes.elementAt(positionKeys);
									psi.keyValues = new float[1][];
									psi.keyValues[0] = vector;
									psi.keyTimes = new float[1];
									psi.target = group;
									psi.type = -2;
									group.listeners.addElement(psi);
									this.controllers.addElement(psi);
									positionKeys++;
								}
								break;
							}
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						// Attach the keyframes to the transitions of the same name
						for (int k = 0; k < keyframes.size(); k++) {
							String lbl = (String) keyframes.elementAt(k);
							Transition q = null;
							for (int argIndex = 0; argIndex < this.tracksByName.size() && q == null; argIndex++) {
								if (((Transition) this.tracksByName.elementAt(argIndex)).label.equals(lbl))
									q = (Transition) this.tracksByName.elementAt(argIndex);
							}
							if (q == null) {
								q = new Transition(this);
								q.label = lbl;
								this.tracksByName.addElement(q);
							}
							int count = keyframes.size();
							q.items.addElement(group.listeners.elementAt(k));
							q.items.addElement(group.listeners.elementAt(k + count));
						}
						break;
					}
					case 0x04: {
						// Light
						Attachment lit = new Attachment(0);
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							switch (fieldType) {
							case 0x01:
								lit.enabled = input.readByte() != 0;
								break;
							case 0x02:
								lit.offset = new float[3];
								lit.offset[0] = input.readFloat();
								lit.offset[1] = input.readFloat();
								lit.offset[2] = input.readFloat();
								break;
							case 0x03:
								lit.source = new float[3];
								lit.source[0] = input.readFloat();
								lit.source[1] = input.readFloat();
								lit.source[2] = input.readFloat();
								break;
							case 0x04:
								lit.name = this.readString(input, argCounter);
								break;
							case 0x05:
								lit.mode = input.readInt();
								break;
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						lit.kind = id;
						this.lights.addElement(lit);
						break;
					}
					case 0x05: {
						// Interpolator; type -3 marks it as unusable
						Interpolator interp = new Interpolator();
						interp.type = -3;
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							switch (fieldType) {
							case 0x01:
								interp.name = this.readString(input, argCounter);
								break;
							case 0x02:
								interp.type = input.readInt();
								break;
							case 0x03:
								interp.target = new Element(input.readShort());
								break;
							case 0x04:
								interp.keyTimes = new float[argCounter / 4];
								for (int k = 0; k < interp.keyTimes.length; k++)
									interp.keyTimes[k] = input.readFloat();
								break;
							case 0x05:
								if (interp.type <= 3 && interp.type >= -2 && interp.keyTimes != null) {
									int bytesPerKey = argCounter / interp.keyTimes.length;
									if (interp.type != 0) {
										interp.keyValues = new float[interp.keyTimes.length][bytesPerKey / 4];
										for (int k = 0; k < interp.keyValues.length; k++) {
											for (int n = 0; n < interp.keyValues[k].length; n++)
												interp.keyValues[k][n] = input.readFloat();
										}
									}
									else {
										interp.keyFrameData = new float[4][][][];
										interp.keyFrameData[0] = new float[interp.keyTimes.length][bytesPerKey / 3 / 4][3];
										for (int k = 0; k < interp.keyFrameData[0].length; k++) {
											float[][] m = interp.keyFrameData[0][k];
											for (int n = 0; n < interp.keyFrameData[0][k].length; n++) {
												float[] v = m[n];
												v[0] = input.readFloat();
												v[1] = input.readFloat();
												v[2] = input.readFloat();
											}
										}
									}
								}
								else {
									while (argCounter-- > 0) input.skipBytes(1);
									interp.type = -3;
								}
								break;
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						if (interp.type != -3) {
							interp.kind = id;
							interp.target = this.findById(((Element) interp.target).kind);
							if (interp.target instanceof SceneNode)
								((SceneNode) interp.target).listeners.addElement(interp);
							else if (interp.target instanceof Mesh)
								((Mesh) interp.target).history.addElement(interp);
							else interp.type = -3;
						}
						if (interp.type != -3)
							this.controllers.addElement(interp);
						break;
					}
					case 0x06: {
						// Transition
						Transition q = new Transition(this);
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							switch (fieldType) {
							case 0x01:
								q.label = this.readString(input, argCounter);
								break;
							case 0x02:
								for (int k = 0; k < argCounter / 2; k++) {
									Element item = this.findById(input.readShort());
									if (item != null)
										q.items.addElement(item);
								}
								break;
							case 0x03:
								q.timeOffset = input.readLong();
								break;
							case 0x04:
								q.phase = input.readFloat();
								break;
							case 0x05:
								q.speed = input.readFloat();
								break;
							case 0x06:
								q.running = input.readByte() != 0;
								break;
							case 0x07:
								q.started = input.readByte() != 0;
								break;
							case 0x08:
								q.lastUpdate = input.readLong();
								break;
							default:
								while (argCounter-- > 0) input.skipBytes(1);
								break;
							}
						}
						q.kind = id;
						this.tracksByName.addElement(q);
						break;
					}
					default:
						while ((fieldType = input.readByte()) != 0) {
							int argCounter = input.readInt();
							while (argCounter-- > 0) input.skipBytes(1);
						}
						break;
					}
				}
				// Replace the placeholders read from the header by the loaded objects
				if (this.camera != null) {
					for (int argIndex = 0; argIndex < this.cameras.size(); argIndex++) {
						if (((Element) this.cameras.elementAt(argIndex)).kind == this.camera.kind) {
							this.camera = (SceneObject) this.cameras.elementAt(argIndex);
							break;
						}
					}
				}
				if (this.header.hoverTarget != null) {
					for (int argIndex = 0; argIndex < this.groups.size(); argIndex++) {
						if (((Element) this.groups.elementAt(argIndex)).kind == this.header.hoverTarget.kind) {
							this.header.target = this.header.hoverTarget = (SceneNode) this.groups.elementAt(argIndex);
							break;
						}
					}
				}
				if (this.header.anchorObject != null) {
					for (int argIndex = 0; argIndex < this.groups.size(); argIndex++) {
						if (((Element) this.groups.elementAt(argIndex)).kind == this.header.anchorObject.kind) {
							this.header.anchorObject = (SceneNode) this.groups.elementAt(argIndex);
							break;
						}
					}
				}
				if (this.header.lastFace != null) {
					for (int argIndex = 0; argIndex < this.meshes.size(); argIndex++) {
						if (((Element) this.meshes.elementAt(argIndex)).kind == this.header.lastFace.kind) {
							this.header.hoverFace = this.header.lastFace = (Mesh) this.meshes.elementAt(argIndex);
							break;
						}
					}
				}
				// Resolve child ids of the scene and of every group
				for (int argIndex = -1; argIndex < this.groups.size(); argIndex++)
				{
					SceneNode parent;
					if (argIndex == -1)
						parent = this;
					else parent = (SceneNode) this.groups.elementAt(argIndex);
					for (int childIndex = 0; childIndex < parent.children.size(); childIndex++)
					{
						Element child = this.findById(((Element) parent.children.elementAt(childIndex)).kind);
						parent.children.setElementAt(child, childIndex);
						if (child instanceof Mesh) ((Mesh) child).scene = parent;
						else if (child instanceof SceneNode) ((SceneNode) child).parent = parent;
						else if (child instanceof SceneObject) ((SceneObject) child).camera = parent;
					}
				}
				zipStream.close();
			}
			catch (Exception ex) {
				if (zipStream != null)
					zipStream.close();
				if (ex instanceof FileNotFoundException)
					throw new Exception(new StringBuffer().append("File not Found: ").append(ex.getMessage()).toString());
				else if (ex.getMessage() != null)
					throw new Exception(new StringBuffer().append("Can't load file: ").append(ex.getMessage()).toString());
				else throw new Exception(new StringBuffer().append("Can't load file: ").append(ex.getClass().getName()).append(" ").append(ex.getMessage()).toString());
			}
			this.renderer.log(new StringBuffer().append("3da file loaded: ").append(Long.toString(System.currentTimeMillis() - mark)).append("ms - \"").append(filename).append("\"").toString());
			this.loaded = true;
		}
		catch (Exception e) {
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = e.getClass().getName();
			this.renderer.log(new StringBuffer().append("Exception in 3da reader: ").append(errMsg).toString());
			this.errorMessage = e.getMessage();
			this.loaded = false;
		}
	}
	public void release() {
		int i = 0;
		super.restoreState();
		while (i < groups.size()) {
			((SceneNode) groups.elementAt(i)).restoreState();
			i++;
		}
	}
	public void removeChildren(SceneNode obj, boolean unlink) {
		int i = obj.children.size() - 1;
		while (i >= 0) {
			this.removeObject(obj.children.elementAt(i), unlink);
			i--;
		}
	}
	public void removeObject(Object obj, boolean unlink) {
		SceneNode parent;
		int i;
		parent = null;
		if (obj instanceof Mesh)
		{
			this.removeObject(((Mesh)obj).history, unlink);
			meshes.removeElement(obj);
			parent = ((Mesh)obj).scene;
		}
		else if (obj instanceof SceneNode)
		{
			this.removeChildren((SceneNode)obj, unlink);
			this.removeObject(((SceneNode)obj).listeners, unlink);
			groups.removeElement(obj);
			parent = ((SceneNode)obj).parent;
		}
		else if (obj instanceof Attachment)
		{
			lights.removeElement(obj);
			parent = ((Attachment)obj).owner;
		}
		else if (obj instanceof SceneObject)
		{
			cameras.removeElement(obj);
			parent = ((SceneObject)obj).camera;
		}
		else if (obj instanceof Vector) {
			for (i = ((Vector)obj).size() - 1; i >= 0; i--)
				this.removeObject(((Vector)obj).elementAt(i), unlink);
		}
		else if (obj instanceof Interpolator) {
			controllers.removeElement (obj);
			// Remove from other containers
			if (unlink) {
				for (i = 0; i < tracksByName.size(); i++)
					((Transition) tracksByName.elementAt(i)).items.removeElement(obj);
				if (((Interpolator)obj).target instanceof SceneNode)
					((SceneNode)((Interpolator)obj).target).listeners.removeElement((Interpolator)obj);
				if (((Interpolator)obj).target instanceof Mesh)
					((Mesh)((Interpolator)obj).target).history.removeElement((Interpolator)obj);
			}
		}
		if (parent != null)
			if (unlink)
				parent.children.removeElement(obj);
	}
	/*
	 * Add a default white light if none is defined in scene.
	 * With more than one light, the first frozen light found is removed.
	 */
	public void ensureLight() {
		Attachment l = null;
		int i;
		for (i = 0; i < host.lights.size(); i++)
		{
			l = (Attachment)host.lights.elementAt(i);
			if (l.frozen)
				break;
		}
		if (host.lights.size() > 1 && l.frozen)
			host.lights.removeElement(l);
		else if (host.lights.size() == 0) {
			l = new Attachment(Attachment.MODE_RELATIVE);
			l.frozen = true;
			l.offset = new float[] { 255, 255, 255, };
			l.source = new float[3];
			host.lights.addElement(l);
		}
	}
	private String readString(DataInputStream aStream, int byteSize)
		throws IOException {
		String retVal = new String();
		int i = 0;
		while (i < byteSize) {
			byte aByte = aStream.readByte();
			retVal = new StringBuffer().append(retVal).append((char) (aByte & 0xFF)).toString();
			i++;
		}
		return retVal;
	}
	Element findById(int kind) {
		int i;
		for (i = 0; i < this.groups.size(); i++)
			if (kind == ((Element) this.groups.elementAt(i)).kind)
				return (Element) this.groups.elementAt(i);
		for (i = 0; i < this.meshes.size(); i++)
			if (kind == ((Element) this.meshes.elementAt(i)).kind)
				return (Element) this.meshes.elementAt(i);
		for (i = 0; i < this.lights.size(); i++)
			if (kind == ((Element) this.lights.elementAt(i)).kind)
				return (Element) this.lights.elementAt(i);
		for (i = 0; i < this.cameras.size(); i++)
			if (kind == ((Element) this.cameras.elementAt(i)).kind)
				return (Element) this.cameras.elementAt(i);
		for (i = 0; i < this.cameras.size(); i++)
			if (kind == ((Element) this.cameras.elementAt(i)).kind)
				return (Element) this.cameras.elementAt(i);
		for (i = 0; i < this.controllers.size(); i++)
			if (kind == ((Element) this.controllers.elementAt(i)).kind)
				return (Element) this.controllers.elementAt(i);
		return null;
	}
}
