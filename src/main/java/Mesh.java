/*
 * Holds one triangle mesh of a scene node and prepares it for drawing. initialize fills defaults,
 * sizes the transformed-vertex buffer and picks a span renderer by shadeType. transformVertices
 * moves vertices into world space each frame, building face normals and the vertex-to-face index
 * on first use. Vertex and smooth normals are derived from those face normals. Texture images are
 * requested through setMapPath and arrive later in setMapData, and getShader falls back while a
 * required map is still missing.
 */
import java.util.Stack;

public class Mesh
    extends Element
    implements SpanRenderer
{

    /**
     * Sets only defaults: geometry arrays are expected to be filled in before initialize runs, and
     * shadeType -1 matches no case in initialize, so no shader is loaded unless it is changed
     * first.
     */
    public Mesh(Renderer renderer, SceneNode sceneNode)
    {
        smartLoadTexture = 2;
        shadeType = -1;
        hiddenFaceRemoval = true;
        flatSurfaceDetermination = false;
        doubleSided = true;
        visible = true;
        textureEnvBlendType = 0;
        textureMapped = false;
        interpolators = new Stack();
        opacity = 255;
        pendingLoads = 0;
        parent = sceneNode;
        engine = renderer;
    }

    public void initialize()
    {
        // A mesh with no colour gets a light grey of 0.8 in all three channels.
        if(color == null)
        {
            color = new float[3];
            color[0] = 0.8F;
            color[1] = 0.8F;
            color[2] = 0.8F;
        }
        if(textureMapped)
        {
            // Texture mapping is switched off when there is no image path, and its coordinates are
            // dropped with it; otherwise texFaces falls back to the geometry faces, sharing the
            // same array.
            if(texturePath == null)
            {
                textureMapped = false;
                texCoords = null;
                texFaces = null;
            } else
            if(texFaces == null)
                texFaces = faces;
        }
        // transformVertices loops over this buffer's length, so initialize must run before the
        // first transform, and changing vertices later needs a new buffer.
        transformedVertices = new float[vertices.length][3];
        if(name == null)
            name = "";
        // These start equal to the configured paths so a texture named before any shader exists is
        // kept as pending.
        nextTexturePath = texturePath;
        nextSecondTexturePath = secondTexturePath;
        // Values 0 to 6 each name a renderer class; any other value leaves shader unchanged.
        switch(shadeType)
        {
        case 1:
            loadShader("CEnvironment");
            break;

        case 0:
            loadShader("CGouraud");
            break;

        case 2:
            loadShader("CTextureMap");
            break;

        case 3:
            loadShader("TriangleRasterizer");
            break;

        case 4:
            loadShader("Rasterizer");
            break;

        case 5:
            loadShader("CTextureGur");
            break;

        case 6:
            loadShader("CTextureEnv");
            break;
        }
    }

    public void transformVertices()
    {
        if(!visible)
            return;
        // Face normals and the vertex-to-face index are built lazily on the first visible
        // transform.
        if(faceNormals == null)
            prepareNormals();
        float source[][];
        // When sourceVertices is set it replaces the base vertices as input; it needs at least as
        // many rows as transformedVertices.
        if(sourceVertices != null)
            source = sourceVertices;
        else
            source = vertices;
        for(int i = 0; i < transformedVertices.length; i++)
        {
            transformedVertices[i] = Renderer.transformVector(source[i], parent.worldMatrix);
        }

    }

    /**
     * Corners are taken from frameVertices when the index fits inside it and from the base
     * vertices otherwise, so a shorter frame array only overrides its leading vertices. Each
     * normal is the cross product (v2 - v1) x (v3 - v1) of world-space corners, so its direction
     * follows the winding order of the face.
     */
    public float[][] computeFaceNormals(float frameVertices[][])
    {
        float normals[][] = new float[faces.length][3];
        for(int i = 0; i < faces.length; i++)
        {
            int j = faces[i][0];
            int k = faces[i][1];
            int l = faces[i][2];
            float v1[];
            if(j < frameVertices.length)
                v1 = Renderer.transformVector(frameVertices[j], parent.worldMatrix);
            else
                v1 = Renderer.transformVector(vertices[j], parent.worldMatrix);
            float v2[];
            if(k < frameVertices.length)
                v2 = Renderer.transformVector(frameVertices[k], parent.worldMatrix);
            else
                v2 = Renderer.transformVector(vertices[k], parent.worldMatrix);
            float v3[];
            if(l < frameVertices.length)
                v3 = Renderer.transformVector(frameVertices[l], parent.worldMatrix);
            else
                v3 = Renderer.transformVector(vertices[l], parent.worldMatrix);
            normals[i][0] = (v2[1] - v1[1]) * (v3[2] - v1[2]) - (v2[2] - v1[2]) * (v3[1] - v1[1]);
            normals[i][1] = (v2[2] - v1[2]) * (v3[0] - v1[0]) - (v2[0] - v1[0]) * (v3[2] - v1[2]);
            normals[i][2] = (v2[0] - v1[0]) * (v3[1] - v1[1]) - (v2[1] - v1[1]) * (v3[0] - v1[0]);
        }

        for(int j = 0; j < faces.length; j++)
        {
            float length = (float)Math.sqrt(normals[j][0] * normals[j][0] + normals[j][1] * normals[j][1] + normals[j][2] * normals[j][2]);
            // A degenerate face whose corners are collinear gives length 0 and keeps its zero
            // normal instead of dividing by zero.
            if(length != 0.0F)
            {
                normals[j][0] /= length;
                normals[j][1] /= length;
                normals[j][2] /= length;
            }
        }

        // The unit normals are finally mapped through the inverse of the node's local matrix, so
        // the returned vectors are not guaranteed to stay unit length.
        float inverse[][] = Renderer.invertMatrix(parent.localMatrix);
        for(int k = 0; k < faces.length; k++)
        {
            normals[k] = Renderer.transformVector(normals[k], inverse);
        }

        return normals;
    }

    /**
     * Plain mean of the normals of every face touching each vertex, taken from vertexFaces, so
     * prepareNormals must have run. The mean is not renormalised; a vertex in no face has count 0
     * and gets NaN components from 0/0.
     */
    public float[][] averageFaceNormals(float frameFaceNormals[][])
    {
        float normals[][] = new float[vertices.length][3];
        for(int i = 0; i < vertices.length; i++)
        {
            float x = 0.0F;
            float y = 0.0F;
            float z = 0.0F;
            int count = 0;
            int k = 0;
            while(k < vertexFaces[i].length) 
            {
                int l = vertexFaces[i][k];
                x += frameFaceNormals[l][0];
                y += frameFaceNormals[l][1];
                z += frameFaceNormals[l][2];
                count++;
                k++;
            }
            normals[i][0] = x / (float)count;
            normals[i][1] = y / (float)count;
            normals[i][2] = z / (float)count;
        }

        return normals;
    }

    /**
     * Produces one normal per face corner, stored at face * 3 + corner. Face i always compares
     * with itself, so for a unit normal count is at least 1.
     */
    public float[][] computeSmoothNormals(float frameFaceNormals[][])
    {
        float normals[][] = new float[faces.length * 3][3];
        for(int i = 0; i < faces.length; i++)
        {
            for(int l = 0; l < 3; l++)
            {
                int vertex = faces[i][l];
                float x = 0.0F;
                float y = 0.0F;
                float z = 0.0F;
                int count = 0;
                // Average only the adjacent face normals within 45 degrees of this face
                for(int k1 = 0; k1 < vertexFaces[vertex].length; k1++)
                {
                    int face = vertexFaces[vertex][k1];
                    float dot = frameFaceNormals[i][0] * frameFaceNormals[face][0] + frameFaceNormals[i][1] * frameFaceNormals[face][1] + frameFaceNormals[i][2] * frameFaceNormals[face][2];
                    if(dot > 0.7071067811865476D)
                    {
                        x += frameFaceNormals[face][0];
                        y += frameFaceNormals[face][1];
                        z += frameFaceNormals[face][2];
                        count++;
                    }
                }

                normals[i * 3 + l][0] = x / (float)count;
                normals[i * 3 + l][1] = y / (float)count;
                normals[i * 3 + l][2] = z / (float)count;
            }

        }

        return normals;
    }

    /**
     * Builds faceNormals, then for each vertex the list of faces that use it, scanning every face
     * per vertex (vertices x faces steps).
     */
    public void prepareNormals()
    {
        long time = System.currentTimeMillis();
        faceNormals = computeFaceNormals(vertices);
        engine.log("  Polygon normals: " + Long.toString(System.currentTimeMillis() - time) + "ms for object \"" + name + "\"");
        time = System.currentTimeMillis();
        vertexFaces = new int[vertices.length][];
        // Scratch list sized for the worst case where one vertex belongs to every face; each
        // vertex's list is copied out at its exact length.
        int faceList[] = new int[faces.length];
        int bytes = 0;
        for(int i = 0; i < vertices.length; i++)
        {
            int k = 0;
            for(int face = 0; face < faces.length; face++)
            {
                // A face naming the same vertex twice still appears once, since each face is
                // tested once per vertex.
                if(faces[face][0] != i && faces[face][1] != i && faces[face][2] != i)
                    continue;
                faceList[k++] = face;
            }

            // Size estimate at 4 bytes per int index, used only in the log line.
            bytes += k * 4;
            vertexFaces[i] = new int[k];
            System.arraycopy(faceList, 0, vertexFaces[i], 0, k);
        }

        engine.log("  coordinate poly indexes took: " + Long.toString(System.currentTimeMillis() - time) + "ms, " + Long.toString(bytes) + " bytes for object \"" + name + "\"");
    }

    /**
     * Does nothing until prepareNormals has run. vertexNormalBuffer is only allocated here, as a
     * zero-filled array one row per vertex.
     */
    public void updateVertexNormals()
    {
        if(faceNormals == null)
            return;
        long time = System.currentTimeMillis();
        vertexNormalBuffer = new float[vertices.length][3];
        vertexNormals = averageFaceNormals(faceNormals);
        engine.log("  Coordinate normals: " + Long.toString(System.currentTimeMillis() - time) + "ms for object \"" + name + "\"");
    }

    public void updateSmoothNormals()
    {
        if(faceNormals == null)
        {
            return;
        } else
        {
            long time = System.currentTimeMillis();
            smoothNormals = computeSmoothNormals(faceNormals);
            engine.log("  Polygon coordinate normals (flat surface determination): " + Long.toString(System.currentTimeMillis() - time) + "ms for object \"" + name + "\"");
            return;
        }
    }

    public int[] resolveMap(int width, int height, ImageLoader loader, int requestId)
    {
        return null;
    }

    /**
     * Loads the renderer class by name through reflection. On failure the current shader is kept
     * if there is one; only a mesh with no shader yet tries TriangleRasterizer instead. Whichever
     * instance is chosen is given the engine and this mesh before use.
     */
    public void loadShader(String className)
    {
        Renderer2 newShader = null;
        try
        {
            newShader = (Renderer2)Class.forName(className).newInstance();
            if(newShader == null)
                throw new Exception();
        }
        catch(Exception exception)
        {
            engine.log("Error, Can't load shader class file " + className + ".class for object \"" + name + "\".");
            if(shader == null)
                try
                {
                    newShader = (Renderer2)Class.forName("TriangleRasterizer").newInstance();
                    if(newShader == null)
                        throw new Exception();
                }
                catch(Exception exception1)
                {
                    engine.log("Failed.");
                }
        }
        if(newShader != null)
            try
            {
                shader = newShader;
                shader.setBuffer(engine);
                shader.attachMesh(this);
            }
            catch(Exception exception2)
            {
                engine.log("Error initializing Shader.");
            }
    }

    /**
     * Slot 0 is the first texture and slot 1 the second. The host's smartLoadAllTextures overrides
     * the mesh setting unless it is -1. Reads shader.getTextureCount(), so a shader must already
     * be attached.
     */
    public void setMapPath(String path, int index)
    {
        int smartLoad = smartLoadTexture;
        if(parent.host.smartLoadAllTextures != -1)
            smartLoad = parent.host.smartLoadAllTextures;
        if(index == 0)
        {
            texturePath = path;
            // An empty path clears the loaded map and starts no load.
            if(path.length() == 0)
            {
                textureMap = null;
                return;
            }
            // If the current shader takes no texture for this slot, the path is parked in
            // nextTexturePath and nothing is loaded.
            if(shader.getTextureCount() == 0)
            {
                nextTexturePath = texturePath;
                return;
            }
            nextTexturePath = null;
        } else
        if(index == 1)
        {
            secondTexturePath = path;
            if(path.length() == 0)
            {
                secondTextureMap = null;
                return;
            }
            if(shader.getTextureCount() < 2)
            {
                nextSecondTexturePath = secondTexturePath;
                return;
            }
            nextSecondTexturePath = null;
        }
        if(engine.stopped)
            return;
        // Smart loads are counted on both the mesh and the engine; setMapData undoes both counts
        // when the image arrives. Non-smart loads leave the counters alone.
        if(smartLoad != 0)
        {
            pendingLoads++;
            engine.pendingLoads++;
            engine.eventHandler.RedrawAfterAct();
            new ImageLoader(path, this, "Object \"" + name + "\"", true, engine, index);
        } else
        {
            new ImageLoader(path, this, "Object \"" + name + "\"", false, engine, index);
        }
    }

    /**
     * Returns the attached shader only when every texture it needs is present. Example: a
     * two-texture shader with textureMap loaded but secondTextureMap null takes the fallback path.
     * The missing-texture message is set only when no load is still pending; smart-load mode 1
     * then yields null, other modes the host's rasterizer.
     */
    public Renderer2 getShader()
    {
        if(shader.getTextureCount() >= 1 && textureMap == null || shader.getTextureCount() >= 2 && secondTextureMap == null)
        {
            if(pendingLoads == 0)
                parent.host.message = "Shape " + name + " has no texture.";
            int smartLoad = smartLoadTexture;
            if(parent.host.smartLoadAllTextures != -1)
                smartLoad = parent.host.smartLoadAllTextures;
            if(smartLoad == 1)
                return null;
            else
                return parent.host.rasterizer;
        } else
        {
            return shader;
        }
    }

    public String toString()
    {
        return name;
    }

    /**
     * requestId 0 and 1 select the same slots as setMapPath's index; offsets, scanOffset and
     * stride are ignored and the pixel array is kept as given.
     */
    public void setMapData(int offsetX, int offsetY, int width, int height, int pixels[], int scanOffset, 
            int stride, int requestId)
    {
        if(requestId == 0)
        {
            textureMap = pixels;
            textureWidth = width;
            textureHeight = height;
        } else
        if(requestId == 1)
        {
            secondTextureMap = pixels;
            secondTextureWidth = width;
            secondTextureHeight = height;
        }
        // Counts are lowered only while this mesh has loads outstanding, so a non-smart delivery
        // cannot push them below zero.
        if(pendingLoads > 0)
        {
            engine.pendingLoads--;
            pendingLoads--;
        }
        engine.eventHandler.RedrawAfterAct();
    }

    /**
     * Default 2; a host-wide smartLoadAllTextures other than -1 replaces it.
     */
    int smartLoadTexture;
    int shadeType;
    SceneNode parent;
    boolean hiddenFaceRemoval;
    boolean flatSurfaceDetermination;
    String name;
    boolean doubleSided;
    boolean visible;
    float color[];
    float vertices[][];
    float sourceVertices[][];
    int faces[][];
    float vertexNormals[][];
    float vertexNormalBuffer[][];
    /**
     * Null until prepareNormals runs, which transformVertices and the normal updates check for.
     */
    float faceNormals[][];
    /**
     * Three rows per face, one per corner, indexed face * 3 + corner.
     */
    float smoothNormals[][];
    /**
     * For each vertex, the indices of the faces that use it.
     */
    int vertexFaces[][];
    int textureEnvBlendType;
    boolean textureMapped;
    float texCoords[][];
    int texFaces[][];
    Stack interpolators;
    String texturePath;
    /**
     * Path kept for a slot the current shader cannot use yet; null once a load has been started
     * for it.
     */
    String nextTexturePath;
    int textureMap[];
    int textureWidth;
    int textureHeight;
    String secondTexturePath;
    String nextSecondTexturePath;
    int secondTextureMap[];
    int secondTextureWidth;
    int secondTextureHeight;
    float colors[][];
    int colorIndices[];
    int colorFaces[][];
    int opacity;
    Renderer2 shader;
    Renderer engine;
    float transformedVertices[][];
    /**
     * Smart-load image requests started by this mesh and not yet delivered.
     */
    int pendingLoads;
}
