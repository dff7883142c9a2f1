/*
 * Loads a 3D scene from a zipped, big-endian binary stream at a URL into flat lists of meshes,
 * cameras, groups, lights, interpolators and transitions, then drives it frame by frame. The
 * constructor may call load, but computeSceneSize must then run on a successful load to build the
 * rasterizer and set ready; update and render return at once until it has. Each frame, update
 * composes the camera or default view into the matrices and passes them to lights and children,
 * and render draws opaque meshes at once while collecting translucent triangles into shared arrays
 * that quickSort orders by depth. addObject and removeObject keep the type-specific lists and the
 * flat interpolator list in step, and findById turns the short ids the file uses for links into
 * objects.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * The scene is its own root node: host is set to itself, and a group record with id 0 in the file
 * configures this object instead of creating a new group.
 */
public class Scene extends SceneNode {
	// Scene settings
	boolean userDefinedAxisEnabled = false;
	boolean balancedObjectController = false;
	/** Default run time of the interpolators, in ms. */
	long defaultDuration;
	String message;
	/** Scene overall size computed from mesh vertices */
	float sceneSize;
	/**
	 * Scene-level texture path from settings chunk 0x0F; computeSceneSize looks up a texture only
	 * when this is non-empty and a source URL is set.
	 */
	String texturePath = new String();
	/**
	 * Set from chunk 0x05 through host, which is this same object.
	 */
	int onDragMode = 0;
	/**
	 * Stays -1 unless chunk 0x0B supplies a value.
	 */
	int smartLoadAllTextures = -1;
	/**
	 * Stays -1 when no texture is found; otherwise holds the index returned by findTexture reduced
	 * modulo 2.
	 */
	int sideIndex = -1;
	boolean shadowsEnabled = true;
	boolean lightingEnabled = true;
	boolean selectShapeByClick = false;
	boolean selectTransformByClick = false;
	int antiAliasMode = 1;
	/** Current view camera, or null for the default view. */
	SceneObject camera;
	/** Z offset of the default view when there is no camera. */
	int cameraDistance = -1600;
	/**
	 * Read as signed bytes right after the signature; the mesh reader flips texture coordinates
	 * for major version 1 with minor version below 51.
	 */
	int fileMajorVersion, fileMinorVersion;
	String authorName = "";
	String comment = "";
	// Scene structure
	String title = "";
	/**
	 * Flat list of every mesh whatever its place in the hierarchy; render walks this list, not the
	 * children.
	 */
	Vector meshes;
	Vector cameras;
	/**
	 * Every SceneNode except the scene itself, which is why restoreAllStates handles the scene
	 * separately and findById never returns it.
	 */
	Vector groups;
	/** Scene lights. */
	Vector lights;
	/** File loaded successfully. */
	boolean loaded;
	/** Scene prepared for updating and rendering. */
	boolean ready = false;
	/**
	 * Message of the exception that made load fail; it can be null when that exception had no
	 * message.
	 */
	String errorMessage;
	// Renderer
	Renderer renderer;
	/**
	 * load writes mouse settings and the default shape and transform selections into this
	 * controller.
	 */
	ToolbarController controller;
	/**
	 * Created only in computeSceneSize; render hands meshes to it for pass 2 and for meshes whose
	 * shader is this object.
	 */
	TriangleRasterizer rasterizer = null;
	// Animation
	Vector playingAnimations = new Vector();
	/**
	 * Transitions read from the file plus those made for group keyframe names, matched to each
	 * other by label.
	 */
	Vector animations = new Vector();
	/** All interpolators of the scene. */
	Vector interpolators = new Vector();
	/**
	 * filename resolved against renderer.documentBase; used again for the texture lookup in
	 * computeSceneSize.
	 */
	URL sourceUrl;
	/**
	 * Parallel arrays of face index, owning mesh and depth key for translucent faces. They grow
	 * only when too small and are never shrunk, so in each render only the first zCount entries
	 * count.
	 */
	int[] sortIndices;
	Mesh[] sortedMeshes;
	float[] sortKeys;
	/**
	 * Holds the camera's transform array when there is a camera; otherwise update builds a new
	 * identity matrix with translation (0, 0, cameraDistance) each call.
	 */
	public float[][] worldTransform;
	public float[][] worldTransformInverse;
	/**
	 * Drops finished transitions, rebuilds this node's matrices, composes in the camera or the
	 * default view, then applies frozen lights and updates children in list order.
	 */
	public void update() {
		if (!ready) return;
		int i;
		// Drop transitions that are no longer active
		for (i = (playingAnimations.size ()) - 1; 0 <= i; i--)
		{
			// Walking from the end means removeElement only shifts entries already visited, so no
			// transition is skipped.
			Transition t = (Transition) playingAnimations.elementAt(i);
			if (!t.isActive())
			playingAnimations.removeElement(t);
		}
		// computeMatrix comes from SceneNode and must run first, since the camera or default view
		// is multiplied onto the matrices it produces.
		computeMatrix();
		// Update camera
		if (camera != null) {
			camera.updateTransform();
			// The world matrix takes the camera transform and the local matrix only its rotation;
			// worldTransform and worldTransformInverse then refer to the camera's own arrays.
			super.worldMatrix = Renderer.multiplyMatrices(this.worldMatrix, camera.transform);
			super.localMatrix = Renderer.multiplyMatrices(this.localMatrix, camera.rotationMatrix);
			this.worldTransform = camera.transform;
			this.worldTransformInverse = camera.rotationMatrix;
		}
		else {
			// With the default cameraDistance of -1600, the bottom row becomes (0, 0, -1600, 1),
			// so the translation sits in row 3 of this matrix.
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
			// Frozen lights are applied before any child is updated, so they affect this frame's
			// children; other lights are applied here only if they appear among the children.
			Object obj = lights.elementAt(i);
			if (((Attachment) obj).frozen)
				((Attachment) obj).apply(this);
		}
		// Then the children of the scene
		for (i = 0; i < children.size(); i++) {
			// Nodes recurse, attachments apply themselves to the scene and meshes transform their
			// vertices; children of any other type are skipped.
			Object obj = children.elementAt(i);
			if (obj instanceof SceneNode) ((SceneNode) obj).update();
			else if (obj instanceof Attachment) ((Attachment) obj).apply(this);
			else if (obj instanceof Mesh) ((Mesh) obj).transformVertices();
		}
	}
	/**
	 * pass 1 disables the translucent path, so every visible mesh is drawn whole; pass 2 sends
	 * every mesh through the shared rasterizer. Meshes get render(-1) for a whole opaque draw,
	 * render(-2) before their faces are queued, and render(faceIndex) for each queued face in
	 * sorted order.
	 */
	public void render(int pass) {
		if (!ready) return;
	// Run through entire list and draw non-Zbuffered polys, and any polys which are at 100% opacity
	// Sift opaque from non-opaque polygons, and sort non-opaque ones
		int i, j, zCount = 0;
	// Set renderer focus center, if there is an active camera
		if (camera != null) {
			// The camera's focal values are refreshed and copied to the renderer; without a camera
			// the renderer resets its own.
			camera.updateFocal();
			renderer.focalX = camera.focalX;
			renderer.focalY = camera.focalY;
		}
		else renderer.resetFocal();
		// First count: two visible meshes at opacity 128 with 10 and 20 faces, each with a
		// non-null shader that is not a Rasterizer, give zCount 30 outside pass 1.
		for (i = 0; i < meshes.size(); i++) {
			Mesh m = ((Mesh) meshes.elementAt(i));
			if (m.visible)
				if (m.opacity < 255 && !((m.getShader() instanceof Rasterizer)) && m.getShader() != null && pass != 1)
					zCount += m.faces.length;
		}
		// Allocate Z-sort arrays
		if (zCount > 0)
			if (sortIndices == null || sortIndices.length < zCount) {
				// Reallocation happens only when the existing arrays are shorter than the count,
				// so a frame with fewer translucent faces reuses them.
				this.renderer.log("Allocating Z-sort arrays for " + Integer.toString(zCount) + " Transparent polys");
				sortIndices = new int[zCount];
				sortedMeshes = new Mesh[zCount];
				sortKeys = new float[zCount];
			}
		// zCount becomes the fill cursor; the second loop uses the same test as the count, so it
		// writes no more entries than the arrays were sized for.
		zCount = 0;
		for (i = 0; i < meshes.size(); i++) {
			Mesh m = ((Mesh) meshes.elementAt(i));
			if (m.visible) {
				if (m.opacity < 255 && !((m.getShader() instanceof Rasterizer)) && m.getShader() != null && pass != 1) {
					if (m.getShader() == rasterizer || pass == 2) {
						rasterizer.mesh = m;
						rasterizer.render(-2);
					}
					else m.getShader().render(-2);
					for (j = 0; j < m.faces.length; j++) {
						sortIndices[zCount] = j;
						sortedMeshes[zCount] = m;
						// The key is the mean z of the three transformed vertices, so z values 10,
						// 20 and 60 give 30.
						sortKeys[zCount] = (m.transformedVertices[m.faces[j][0]][2] + m.transformedVertices[m.faces[j][1]][2] + m.transformedVertices[m.faces[j][2]][2]) / 3;
						zCount++;
					}
				}
				else {
					if (m.getShader() == rasterizer || pass == 2) {
						rasterizer.mesh = m;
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
			// Keys end up in ascending order, and faces are drawn from the smallest key to the
			// largest.
			this.quickSort(0, zCount - 1);
			// The depth buffer is created lazily, only once there are translucent faces to draw.
			if (renderer.depthBuffer == null)
				renderer.initZBuffer();
			for (i = 0; i < zCount; i++) {
				Mesh m = sortedMeshes[i];
				if (m.getShader() == rasterizer || pass == 2) {
					rasterizer.mesh = m;
					rasterizer.render(sortIndices[i]);
				}
				else m.getShader().render(sortIndices[i]);
			}
		}
	}
	/**
	 * The mesh, camera, group and light lists exist before load runs, so load can fill them.
	 * passCount is reset to 0 and raised to 1 only when both z-sorting and alpha blending are
	 * enabled.
	 */
	public Scene(Renderer ren, ToolbarController controller, String fileName) {
		super(null);
		this.controller = controller;
		host = this;
		this.renderer = ren;
		meshes = new Vector();
		cameras = new Vector();
		groups = new Vector();
		lights = new Vector();
		ren.passCount = 0;
		if (ren.zSortEnabled && ren.alphaBlendEnabled)
			ren.passCount++;
		// A null name leaves an empty scene; computeSceneSize is not called here.
		if (fileName != null) load(fileName);
	}
	/**
	 * Returns at once, leaving ready false, unless load succeeded. It locates the texture, sizes
	 * the scene from all mesh vertices, ensures a light, resets the node, builds the rasterizer
	 * and prepares interpolators before setting ready.
	 */
	public void computeSceneSize() {   // find reasonable scene size in Float
		if (!this.loaded) return;
		int i = 0;
		int j = 0;
		if (sourceUrl != null)
		if (texturePath.length() != 0)
			{
				// Any exception from the texture lookup is caught and ignored, so the scene still
				// becomes ready.
				try {
				sideIndex = renderer.findTexture(sourceUrl, texturePath);
				// The lookup by path alone is tried only for file URLs, and only after the
				// URL-based lookup returns -1.
				if (sideIndex == -1 && sourceUrl.getProtocol().equalsIgnoreCase("file"))
					sideIndex = this.renderer.findTexture(this.host.texturePath);
				if (sideIndex != -1) sideIndex = sideIndex % 2;
				} catch (Exception e) {}
		}
	// Scene size is the longest axis of the bounding box
		float[] maxp = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		float[] minp = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		// With no vertices, max stays at -MAX_VALUE and min at MAX_VALUE, so each extent is
		// negative infinity and the size check below replaces it with 1.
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
		// Largest box extent: x from 0 to 10, y from -2 to 3 and z from 0 to 4 give 10, 5 and 4,
		// so sceneSize is 10.
		this.sceneSize = maxp[0] - minp[0];
		if (this.sceneSize < maxp[1] - minp[1])
			this.sceneSize = maxp[1] - minp[1];
		if (this.sceneSize < maxp[2] - minp[2])
			this.sceneSize = maxp[2] - minp[2];
		this.renderer.log("Scene Size is: " + Float.toString(this.sceneSize) + ".");
		if (this.sceneSize <= 0)  // Singular point scene, or no vertices
			this.sceneSize = 1;
		// ensureLight may add or remove a light before reset, and the rasterizer must exist before
		// ready is set, because render uses it.
		this.ensureLight();
		this.reset();
		rasterizer = new TriangleRasterizer();
		rasterizer.setBuffer(renderer);
		// Interpolators read from the file get their normals here using the defaultDuration from
		// chunk 0x18.
		for (i = 0; i < interpolators.size(); i++) {
			Interpolator t = (Interpolator) interpolators.elementAt(i);
			t.computeNormals(this.defaultDuration);
		}
		this.ready = true;
	}
	/**
	 * True when some group has selfRotate set and a selfRotation with any nonzero component; the
	 * scene itself is not checked because it is not in groups.
	 */
	public boolean hasSelfRotation() {
		int i;
		for (i = 0; i < groups.size(); i++)
			if (((SceneNode) groups.elementAt(i)).selfRotate) {
				float[] r = ((SceneNode) groups.elementAt(i)).selfRotation;
				if (! (r[0] == 0 && r[1] == 0 && r[2] == 0 && r[3] == 0))
						return true;
			}
		return false;
	}
	/**
	 * Sorts the range [min, max] of sortKeys in ascending order around the middle key. Each swap
	 * moves the same slot in all three parallel arrays, so a key stays with its face index and
	 * mesh. Keys [5, 1, 3] become [1, 3, 5] after partitioning on 1 and then on 5 in the range 1
	 * to 2.
	 */
	void quickSort(int min, int max) {
		int i = min, j = max;
		int v;
		float key;
		float tmp;
		Mesh obj;
		// Ranges of zero or one element are already sorted, which also ends the recursion.
		if (max <= min) return;
		key = sortKeys[(min + max) / 2];
		while (i <= j) {
			while (i < max && sortKeys[i] < key) i++;
			while (j > min && sortKeys[j] > key) j--;
			// After a swap both cursors step past the swapped pair, so the loop ends once they
			// cross and the two recursive ranges never overlap.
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
	/**
	 * Puts an object into the list for its type through host, which is this scene, checking Mesh,
	 * Attachment, SceneObject, SceneNode and Interpolator in that order, so the first match wins.
	 * Every interpolator reached gets its normals computed and is appended to the flat list.
	 */
	public void addObject(Object obj, boolean applyParameters) {
		int i;
		if (obj instanceof Mesh)
		{
			((Mesh)obj).engine = renderer;
			for (i = 0; i < ((Mesh)obj).interpolators.size(); i++) {
					Interpolator t = (Interpolator) ((Mesh)obj).interpolators.elementAt(i);
					// Add the interpolator
					t.computeNormals(this.defaultDuration);
					this.interpolators.addElement(t);
				}
			// initialize runs only when the caller asks; recursive calls for a node's children
			// always pass false.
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
			// A node gets the renderer and this scene as host before its children are added, so
			// they join the same scene.
			node.screen = renderer;
			node.host = this;
			host.groups.addElement(obj);
			for (i = 0; i < node.interpolators.size(); i++) {
				Interpolator t = (Interpolator) node.interpolators.elementAt(i);
				// Add the interpolator
				t.computeNormals(this.defaultDuration);
				this.interpolators.addElement(t);
			}
			// Children are added recursively without applying parameters; reset runs once on the
			// top node afterwards.
			for (i = 0; i < node.children.size(); i++)
				// Add child nodes
				this.addObject(node.children.elementAt(i), false);
			if (applyParameters) node.reset();
		}
		else if (obj instanceof Interpolator) {
			Interpolator t = (Interpolator) obj;
			// Add the interpolator
			t.computeNormals(this.defaultDuration);
			this.interpolators.addElement(t);
		}
	}
	// Load a 3DA file at specified URL
	// Read contents of URL decoding to objects and appending to current scene contents
	public void load(String filename) {
		// Layout: a fixed signature, two version bytes, settings chunks of type byte, int length
		// and payload ending at a zero type, then object records of type byte and short id, each
		// followed by fields (type byte, int length, payload) that end at a zero type. The object
		// list ends at a zero type.
		long startTime = System.currentTimeMillis();
		try {
			// A relative filename is resolved against the renderer's document base.
			this.sourceUrl = new URL(this.renderer.documentBase, filename);
			ZipInputStream zipStream = null;
			try {
				// Only the first zip entry is read, and its name becomes this scene's name.
				zipStream = new ZipInputStream(new BufferedInputStream(this.sourceUrl.openStream()));
				this.name = zipStream.getNextEntry().getName();
				// Big-endian binary stream is in DataInputStream
				DataInputStream input = new DataInputStream(zipStream);
				// The four signature bytes and the short must all match these fixed values, or the
				// load fails before any setting is read.
				if (!(121 == input.readByte() && 111 == input.readByte() && 101 == input.readByte() && 51 == input.readByte() && 25155 == input.readShort()))
					throw new Exception("3da file header error");
				this.fileMajorVersion = input.readByte();
				this.fileMinorVersion = input.readByte();
				// Scene settings chunks
				byte chunkType;
				while ((chunkType = input.readByte()) != 0) {
					// The length is always read, but known chunks read a fixed number of bytes
					// except the string chunks, which use it.
					int chunkLength = input.readInt();
					switch (chunkType) {
					case 0x01:
						this.title = this.readString(input, chunkLength);
						continue;
					case 0x02:
						this.authorName = this.readString(input, chunkLength);
						continue;
					case 0x03:
						this.comment = this.readString(input, chunkLength);
						continue;
					case 0x04:
						// Only the id is kept here; the real camera object is looked up once all
						// records are read.
						this.camera = new SceneObject(this.renderer, null);
						this.camera.id = input.readShort();
						continue;
					case 0x05:
						this.host.onDragMode = input.readInt();
						continue;
					case 0x06:
						this.controller.mouseDisable = input.readInt();
						continue;
					case 0x07:
						// Sets both the default and the current mouse action to the same value.
						this.controller.defaultMouseAction = this.controller.mouseAction = input.readInt();
						continue;
					case 0x08:
						this.host.userDefinedAxisEnabled = input.readByte() != 0;
						continue;
					case 0x0B:
						this.host.smartLoadAllTextures = input.readInt();
						continue;
					case 0x0D:
						this.controller.defaultTransform = new SceneNode(null);
						this.controller.defaultTransform.id = input.readShort();
						continue;
					case 0x0E:
						this.controller.defaultShape = new Mesh(this.renderer, null);
						this.controller.defaultShape.id = input.readShort();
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
						this.selectShapeByClick = input.readByte() != 0;
						continue;
					case 0x13:
						this.selectTransformByClick = input.readByte() != 0;
						continue;
					case 0x14:
						this.controller.userAxisTransform = new SceneNode(null);
						this.controller.userAxisTransform.id = input.readShort();
						continue;
					case 0x15:
						this.antiAliasMode = input.readInt();
						continue;
					case 0x16:
						this.controller.cameraControllerType = input.readInt();
						continue;
					case 0x17:
						this.balancedObjectController = input.readByte() != 0;
						continue;
					case 0x18:
						this.defaultDuration = input.readLong();
						continue;
					default:
						while (chunkLength-- > 0) input.skipBytes(1);
						continue;
					}
				}
				// Scene object chunks, each made of typed fields
				byte elementType;
				while ((elementType = input.readByte()) != 0) {
					// Every record carries an id, including lights and interpolators, which store
					// it only after their fields are read.
					short id = input.readShort();
					byte fieldType;
					switch (elementType) {
					case 0x01: {
						// Mesh
						Mesh mesh = new Mesh(this.renderer, null);
						mesh.id = id;
						// The mesh joins the list before its fields are read, so a failure partway
						// leaves it in the list with partial data.
						this.meshes.addElement(mesh);
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							int k;
							switch (fieldType) {
							case 0x01:
								// Each vertex takes 12 bytes, so a 36-byte field yields 3
								// vertices.
								mesh.vertices = new float[fieldLength / 3 / 4][3];
								for (k = 0; k < fieldLength / 3 / 4; k++) {
									mesh.vertices[k][0] = input.readFloat();
									mesh.vertices[k][1] = input.readFloat();
									mesh.vertices[k][2] = input.readFloat();
								}
								break;
							case 0x02:
								// Each face holds three int indices into vertices, read as 12
								// bytes per face.
								mesh.faces = new int[fieldLength / 3 / 4][3];
								for (k = 0; k < fieldLength / 3 / 4; k++) {
									mesh.faces[k][0] = input.readInt();
									mesh.faces[k][1] = input.readInt();
									mesh.faces[k][2] = input.readInt();
								}
								break;
							case 0x05:
								mesh.name = this.readString(input, fieldLength);
								break;
							case 0x06:
								mesh.hiddenFaceRemoval = input.readByte() != 0;
								break;
							case 0x07:
								mesh.flatSurfaceDetermination = input.readByte() != 0;
								break;
							case 0x08:
								mesh.doubleSided = input.readByte() != 0;
								break;
							case 0x09:
								mesh.visible = input.readByte() != 0;
								break;
							case 0x0A:
								mesh.color = new float[3];
								mesh.color[0] = input.readFloat();
								mesh.color[1] = input.readFloat();
								mesh.color[2] = input.readFloat();
								break;
							case 0x0B:
								mesh.textureMapped = input.readByte() != 0;
								break;
							case 0x0E:
								// Each coordinate pair takes 8 bytes, so a 16-byte field yields 2
								// pairs.
								mesh.texCoords = new float[fieldLength / 2 / 4][2];
								for (k = 0; k < fieldLength / 2 / 4; k++) {
									mesh.texCoords[k][0] = input.readFloat();
									mesh.texCoords[k][1] = input.readFloat();
									// Older files store the second texture coordinate flipped
									if (this.fileMajorVersion == 1 && this.fileMinorVersion < 51)
										mesh.texCoords[k][1] = 1 - mesh.texCoords[k][1];
								}
								break;
							case 0x0F:
								mesh.texFaces = new int[fieldLength / 3 / 4][3];
								for (k = 0; k < fieldLength / 3 / 4; k++) {
									mesh.texFaces[k][0] = input.readInt();
									mesh.texFaces[k][1] = input.readInt();
									mesh.texFaces[k][2] = input.readInt();
								}
								break;
							case 0x10:
								mesh.texturePath = this.readString(input, fieldLength);
								break;
							case 0x11:
								mesh.colors = new float[fieldLength / 3 / 4][3];
								for (k = 0; k < fieldLength / 3 / 4; k++) {
									mesh.colors[k][0] = input.readFloat();
									mesh.colors[k][1] = input.readFloat();
									mesh.colors[k][2] = input.readFloat();
								}
								break;
							case 0x12:
								// One 4-byte index per entry, so the count is the field length
								// divided by 4.
								mesh.colorIndices = new int[fieldLength / 4];
								for (k = 0; k < fieldLength / 4; k++)
									mesh.colorIndices[k] = input.readInt();
								break;
							case 0x13:
								mesh.colorFaces = new int[fieldLength / 3 / 4][3];
								for (k = 0; k < fieldLength / 3 / 4; k++) {
									mesh.colorFaces[k][0] = input.readInt();
									mesh.colorFaces[k][1] = input.readInt();
									mesh.colorFaces[k][2] = input.readInt();
								}
								break;
							case 0x14:
								mesh.textureEnvBlendType = input.readInt();
								break;
							case 0x15:
								mesh.shadeType = input.readInt();
								break;
							case 0x16:
								// render treats any value below 255 as translucent and queues the
								// mesh's faces for depth sorting.
								mesh.opacity = input.readInt();
								break;
							case 0x17:
								mesh.secondTexturePath = this.readString(input, fieldLength);
								break;
							case 0x18:
								mesh.smartLoadTexture = input.readInt();
								break;
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
								break;
							}
						}
						break;
					}
					case 0x02: {
						// Camera
						SceneObject cam = new SceneObject(this.renderer, null);
						cam.id = id;
						this.cameras.addElement(cam);
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							switch (fieldType) {
							case 0x01:
								cam.fieldOfView = input.readFloat();
								break;
							case 0x02:
								cam.rotation = new float[4];
								cam.rotation[0] = input.readFloat();
								cam.rotation[1] = input.readFloat();
								cam.rotation[2] = input.readFloat();
								cam.rotation[3] = input.readFloat();
								break;
							case 0x03:
								cam.position = new float[3];
								cam.position[0] = input.readFloat();
								cam.position[1] = input.readFloat();
								cam.position[2] = input.readFloat();
								break;
							case 0x04:
								cam.label = this.readString(input, fieldLength);
								break;
							case 0x05:
								cam.name = this.readString(input, fieldLength);
								break;
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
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
						// Id 0 configures the scene itself, which is never added to groups.
						if (id == 0) {
							group = this;
							group.id = id;
						}
						else {
							group = new SceneNode(this);
							group.id = id;
							this.groups.addElement(group);
						}
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							switch (fieldType) {
							case 0x02:
								// Child ids, resolved after loading
								for (int k = 0; k < fieldLength / 2; k++)
									group.children.addElement(new Element(input.readShort()));
								break;
							case 0x03:
								group.name = this.readString(input, fieldLength);
								break;
							case 0x04:
								group.pivot = new float[3];
								group.pivot[0] = input.readFloat();
								group.pivot[1] = input.readFloat();
								group.pivot[2] = input.readFloat();
								break;
							case 0x05:
								group.rotation = new float[4];
								group.rotation[0] = input.readFloat();
								group.rotation[1] = input.readFloat();
								group.rotation[2] = input.readFloat();
								group.rotation[3] = input.readFloat();
								break;
							case 0x06:
								group.position = new float[3];
								group.position[0] = input.readFloat();
								group.position[1] = input.readFloat();
								group.position[2] = input.readFloat();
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
								group.selfRotate = input.readByte() != 0;
								break;
							case 0x0a:
								group.selfRotation = new float[4];
								group.selfRotation[0] = input.readFloat();
								group.selfRotation[1] = input.readFloat();
								group.selfRotation[2] = input.readFloat();
								group.selfRotation[3] = input.readFloat();
								break;
							case 0x0b:
								group.selectable = input.readByte() != 0;
								break;
							case 0x0c:
								// Keyframe names are kept in reading order and decide how many
								// rotation and position values become interpolators.
								keyframes.addElement(this.readString(input, fieldLength));
								break;
							case 0x0d: {
								float[] r = new float[4];
								r[0] = input.readFloat();
								r[1] = input.readFloat();
								r[2] = input.readFloat();
								r[3] = input.readFloat();
								// A value becomes a single-key interpolator of type -1 only while
								// an unused name remains; any extra values are read and dropped.
								if (keyframes.size() > rotationKeys) {
									Interpolator key = new Interpolator();
									key.name = (String) keyframes.elementAt(rotationKeys);
									key.keyValues = new float[1][];
									key.keyValues[0] = r;
									key.keyTimes = new float[1];
									// The target is set directly to the group, unlike interpolator
									// records, whose target id is looked up later.
									key.target = group;
									key.type = -1;
									group.interpolators.addElement(key);
									this.interpolators.addElement(key);
									rotationKeys++;
								}
								break;
							}
							case 0x0e: {
								float[] vector = new float[3];
								vector[0] = input.readFloat();
								vector[1] = input.readFloat();
								vector[2] = input.readFloat();
								// Same pairing as for rotations, producing type -2 interpolators
								// from position values.
								if (keyframes.size() > positionKeys) {
									Interpolator key = new Interpolator();
									key.name = (String) keyframes.elementAt(positionKeys);
									key.keyValues = new float[1][];
									key.keyValues[0] = vector;
									key.keyTimes = new float[1];
									key.target = group;
									key.type = -2;
									group.interpolators.addElement(key);
									this.interpolators.addElement(key);
									positionKeys++;
								}
								break;
							}
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
								break;
							}
						}
						// Attach the keyframes to the transitions of the same name
						for (int k = 0; k < keyframes.size(); k++) {
							// The pairing below relies on group.interpolators holding count
							// rotation keys followed by count position keys: with names A and B it
							// gives A entries 0 and 2 and gives B entries 1 and 3.
							String keyName = (String) keyframes.elementAt(k);
							Transition animation = null;
							// The search stops at the first transition with that label and covers
							// transitions read from earlier records as well as those created here.
							for (int index = 0; index < this.animations.size() && animation == null; index++) {
								if (((Transition) this.animations.elementAt(index)).label.equals(keyName))
									animation = (Transition) this.animations.elementAt(index);
							}
							if (animation == null) {
								animation = new Transition(this);
								animation.label = keyName;
								this.animations.addElement(animation);
							}
							int count = keyframes.size();
							animation.interpolators.addElement(group.interpolators.elementAt(k));
							animation.interpolators.addElement(group.interpolators.elementAt(k + count));
						}
						break;
					}
					case 0x04: {
						// Light
						Attachment light = new Attachment(0);
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							switch (fieldType) {
							case 0x01:
								light.enabled = input.readByte() != 0;
								break;
							case 0x02:
								light.color = new float[3];
								light.color[0] = input.readFloat();
								light.color[1] = input.readFloat();
								light.color[2] = input.readFloat();
								break;
							case 0x03:
								light.source = new float[3];
								light.source[0] = input.readFloat();
								light.source[1] = input.readFloat();
								light.source[2] = input.readFloat();
								break;
							case 0x04:
								light.name = this.readString(input, fieldLength);
								break;
							case 0x05:
								light.mode = input.readInt();
								break;
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
								break;
							}
						}
						// The id is assigned after the fields, and the light is appended to lights
						// rather than to any children list.
						light.id = id;
						this.lights.addElement(light);
						break;
					}
					case 0x05: {
						// Interpolator; type -3 marks it as unusable
						Interpolator interp = new Interpolator();
						interp.type = -3;
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							switch (fieldType) {
							case 0x01:
								interp.name = this.readString(input, fieldLength);
								break;
							case 0x02:
								interp.type = input.readInt();
								break;
							case 0x03:
								interp.target = new Element(input.readShort());
								break;
							case 0x04:
								interp.keyTimes = new float[fieldLength / 4];
								for (int k = 0; k < interp.keyTimes.length; k++)
									interp.keyTimes[k] = input.readFloat();
								break;
							case 0x05:
								// Values are read only if a type from -2 to 3 and the key times
								// came first in the record; otherwise the bytes are skipped and
								// the interpolator is marked unusable.
								if (interp.type <= 3 && interp.type >= -2 && interp.keyTimes != null) {
									// Bytes per key come from the field length split over the key
									// count: 3 keys and 48 bytes give 16 bytes, so 4 floats per
									// key. A key-times field of zero length makes this division
									// throw, and the whole load fails.
									int bytesPerKey = fieldLength / interp.keyTimes.length;
									if (interp.type != 0) {
										interp.keyValues = new float[interp.keyTimes.length][bytesPerKey / 4];
										for (int k = 0; k < interp.keyValues.length; k++) {
											for (int n = 0; n < interp.keyValues[k].length; n++)
												interp.keyValues[k][n] = input.readFloat();
										}
									}
									else {
										// Type 0 stores vertex frames instead: 3 keys and 72 bytes
										// give 24 bytes per key, so 2 vertices of 3 floats each.
										// Only slot 0 of keyFrameData is filled.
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
									while (fieldLength-- > 0) input.skipBytes(1);
									interp.type = -3;
								}
								break;
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
								break;
							}
						}
						if (interp.type != -3) {
							interp.id = id;
							// findById searches only the lists built so far, so a target that has
							// not yet been read resolves to null and the interpolator is marked
							// unusable.
							interp.target = this.findById(((Element) interp.target).id);
							if (interp.target instanceof SceneNode)
								((SceneNode) interp.target).interpolators.addElement(interp);
							else if (interp.target instanceof Mesh)
								((Mesh) interp.target).interpolators.addElement(interp);
							else interp.type = -3;
						}
						// Only interpolators with a resolved node or mesh target join the flat
						// list; the others are dropped.
						if (interp.type != -3)
							this.interpolators.addElement(interp);
						break;
					}
					case 0x06: {
						// Transition
						Transition animation = new Transition(this);
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							switch (fieldType) {
							case 0x01:
								animation.label = this.readString(input, fieldLength);
								break;
							case 0x02:
								for (int k = 0; k < fieldLength / 2; k++) {
									// Ids are resolved at once, so ids of unknown objects or of
									// objects not yet read are not added.
									Element item = this.findById(input.readShort());
									if (item != null)
										animation.interpolators.addElement(item);
								}
								break;
							case 0x03:
								animation.slideTime = input.readLong();
								break;
							case 0x04:
								animation.startValue = input.readFloat();
								break;
							case 0x05:
								animation.endValue = input.readFloat();
								break;
							case 0x06:
								animation.running = input.readByte() != 0;
								break;
							case 0x07:
								animation.loop = input.readByte() != 0;
								break;
							case 0x08:
								animation.runTime = input.readLong();
								break;
							default:
								while (fieldLength-- > 0) input.skipBytes(1);
								break;
							}
						}
						animation.id = id;
						this.animations.addElement(animation);
						break;
					}
					default:
						// Records of unknown type are skipped field by field until their
						// terminating zero.
						while ((fieldType = input.readByte()) != 0) {
							int fieldLength = input.readInt();
							while (fieldLength-- > 0) input.skipBytes(1);
						}
						break;
					}
				}
				// Replace the placeholders read from the header by the loaded objects
				if (this.camera != null) {
					for (int index = 0; index < this.cameras.size(); index++) {
						if (((Element) this.cameras.elementAt(index)).id == this.camera.id) {
							this.camera = (SceneObject) this.cameras.elementAt(index);
							break;
						}
					}
				}
				if (this.controller.defaultTransform != null) {
					for (int index = 0; index < this.groups.size(); index++) {
						if (((Element) this.groups.elementAt(index)).id == this.controller.defaultTransform.id) {
							// The loaded group becomes both the default and the selected
							// transform.
							this.controller.selectedTransform = this.controller.defaultTransform = (SceneNode) this.groups.elementAt(index);
							break;
						}
					}
				}
				if (this.controller.userAxisTransform != null) {
					for (int index = 0; index < this.groups.size(); index++) {
						if (((Element) this.groups.elementAt(index)).id == this.controller.userAxisTransform.id) {
							this.controller.userAxisTransform = (SceneNode) this.groups.elementAt(index);
							break;
						}
					}
				}
				if (this.controller.defaultShape != null) {
					for (int index = 0; index < this.meshes.size(); index++) {
						if (((Element) this.meshes.elementAt(index)).id == this.controller.defaultShape.id) {
							// The loaded mesh becomes both the default and the selected shape.
							this.controller.selectedShape = this.controller.defaultShape = (Mesh) this.meshes.elementAt(index);
							break;
						}
					}
				}
				// Resolve child ids of the scene and of every group
				for (int index = -1; index < this.groups.size(); index++)
				{
					// Index -1 stands for the scene itself, then each group in turn. Every id
					// placeholder in children is replaced by findById's result, which is null for
					// an unknown id.
					SceneNode parent;
					if (index == -1)
						parent = this;
					else parent = (SceneNode) this.groups.elementAt(index);
					for (int childIndex = 0; childIndex < parent.children.size(); childIndex++)
					{
						Element child = this.findById(((Element) parent.children.elementAt(childIndex)).id);
						parent.children.setElementAt(child, childIndex);
						if (child instanceof Mesh) ((Mesh) child).parent = parent;
						else if (child instanceof SceneNode) ((SceneNode) child).parent = parent;
						else if (child instanceof SceneObject) ((SceneObject) child).parent = parent;
					}
				}
				// The stream is closed on success here and on failure in the catch below.
				zipStream.close();
			}
			catch (Exception ex) {
				// Failures are rewrapped with a readable message and rethrown to the outer catch,
				// which logs them and leaves loaded false; loaded becomes true only after the
				// whole file is read.
				if (zipStream != null)
					zipStream.close();
				if (ex instanceof FileNotFoundException)
					throw new Exception("File not Found: " + ex.getMessage());
				else if (ex.getMessage() != null)
					throw new Exception("Can't load file: " + ex.getMessage());
				else throw new Exception("Can't load file: " + ex.getClass().getName() + " " + ex.getMessage());
			}
			this.renderer.log("3da file loaded: " + Long.toString(System.currentTimeMillis() - startTime) + "ms - \"" + filename + "\"");
			this.loaded = true;
		}
		catch (Exception e) {
			String errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = e.getClass().getName();
			this.renderer.log("Exception in 3da reader: " + errMsg);
			// The stored message can be null even though the log line falls back to the
			// exception's class name.
			this.errorMessage = e.getMessage();
			this.loaded = false;
		}
	}
	/**
	 * Restores the scene's own state first, then each group's; meshes are not touched.
	 */
	public void restoreAllStates() {
		int i = 0;
		super.restoreState();
		while (i < groups.size()) {
			((SceneNode) groups.elementAt(i)).restoreState();
			i++;
		}
	}
	/**
	 * Walks from the end because removeObject with unlink also removes each child from this same
	 * list, which shifts the later entries.
	 */
	public void removeChildren(SceneNode obj, boolean unlink) {
		int i = obj.children.size() - 1;
		while (i >= 0) {
			this.removeObject(obj.children.elementAt(i), unlink);
			i--;
		}
	}
	/**
	 * Removes an object from its type's list, first removing a mesh's or node's interpolators and
	 * a node's children. With unlink, interpolators also leave every transition and their target,
	 * and objects leave their parent's children list.
	 */
	public void removeObject(Object obj, boolean unlink) {
		SceneNode parent;
		int i;
		parent = null;
		if (obj instanceof Mesh)
		{
			this.removeObject(((Mesh)obj).interpolators, unlink);
			meshes.removeElement(obj);
			parent = ((Mesh)obj).parent;
		}
		else if (obj instanceof SceneNode)
		{
			this.removeChildren((SceneNode)obj, unlink);
			this.removeObject(((SceneNode)obj).interpolators, unlink);
			groups.removeElement(obj);
			parent = ((SceneNode)obj).parent;
		}
		else if (obj instanceof Attachment)
		{
			lights.removeElement(obj);
			parent = ((Attachment)obj).parent;
		}
		else if (obj instanceof SceneObject)
		{
			cameras.removeElement(obj);
			parent = ((SceneObject)obj).parent;
		}
		else if (obj instanceof Vector) {
			// Going backwards matters when the vector is a target's interpolator list, because
			// unlinking an interpolator removes it from that same vector.
			for (i = ((Vector)obj).size() - 1; i >= 0; i--)
				this.removeObject(((Vector)obj).elementAt(i), unlink);
		}
		else if (obj instanceof Interpolator) {
			interpolators.removeElement (obj);
			// Remove from other containers
			if (unlink) {
				for (i = 0; i < animations.size(); i++)
					((Transition) animations.elementAt(i)).interpolators.removeElement(obj);
				if (((Interpolator)obj).target instanceof SceneNode)
					((SceneNode)((Interpolator)obj).target).interpolators.removeElement((Interpolator)obj);
				if (((Interpolator)obj).target instanceof Mesh)
					((Mesh)((Interpolator)obj).target).interpolators.removeElement((Interpolator)obj);
			}
		}
		// Without unlink the object stays in its parent's children and stays in the hierarchy,
		// though it is gone from the flat lists.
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
		// The loop leaves l at the first frozen light or, if none is frozen, at the last light.
		// With lights [A, B] where only B is frozen, B is removed; a single frozen light is kept.
		for (i = 0; i < host.lights.size(); i++)
		{
			l = (Attachment)host.lights.elementAt(i);
			if (l.frozen)
				break;
		}
		if (host.lights.size() > 1 && l.frozen)
			host.lights.removeElement(l);
		else if (host.lights.size() == 0) {
			// The default light is a frozen point light with color 255 on each channel and its
			// source at the origin.
			l = new Attachment(Attachment.POINT);
			l.frozen = true;
			l.color = new float[] { 255, 255, 255, };
			l.source = new float[3];
			host.lights.addElement(l);
		}
	}
	/**
	 * Reads exactly byteSize bytes and maps each to the char with the same unsigned value, so the
	 * string has byteSize characters; a size of zero or less gives an empty string.
	 */
	private String readString(DataInputStream aStream, int byteSize)
		throws IOException {
		String retVal = "";
		int i = 0;
		while (i < byteSize) {
			byte aByte = aStream.readByte();
			retVal = retVal + (char) (aByte & 0xFF);
			i++;
		}
		return retVal;
	}
	/**
	 * Searches groups, meshes, lights, cameras and then interpolators, and the first match wins:
	 * an id shared by a group and an interpolator returns the group. Returns null when nothing
	 * matches; the scene itself and the transitions are never searched.
	 */
	Element findById(int id) {
		int i;
		for (i = 0; i < this.groups.size(); i++)
			if (id == ((Element) this.groups.elementAt(i)).id)
				return (Element) this.groups.elementAt(i);
		for (i = 0; i < this.meshes.size(); i++)
			if (id == ((Element) this.meshes.elementAt(i)).id)
				return (Element) this.meshes.elementAt(i);
		for (i = 0; i < this.lights.size(); i++)
			if (id == ((Element) this.lights.elementAt(i)).id)
				return (Element) this.lights.elementAt(i);
		for (i = 0; i < this.cameras.size(); i++)
			if (id == ((Element) this.cameras.elementAt(i)).id)
				return (Element) this.cameras.elementAt(i);
		for (i = 0; i < this.cameras.size(); i++)
			if (id == ((Element) this.cameras.elementAt(i)).id)
				return (Element) this.cameras.elementAt(i);
		for (i = 0; i < this.interpolators.size(); i++)
			if (id == ((Element) this.interpolators.elementAt(i)).id)
				return (Element) this.interpolators.elementAt(i);
		return null;
	}
}
