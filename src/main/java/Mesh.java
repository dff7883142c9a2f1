import java.util.Stack;

public class Mesh
    extends Element
    implements SpanRenderer
{

    public Mesh(Renderer screen, SceneNode sceneNode)
    {
        shadingMode = 2;
        shaderIndex = -1;
        enabled = true;
        dirty = false;
        smooth = true;
        normalsEnabled = true;
        index = 0;
        useCustomFaces = false;
        history = new Stack();
        opacity = 255;
        pendingCount = 0;
        scene = sceneNode;
        engine = screen;
    }

    public void initialize()
    {
        if(color == null)
        {
            color = new float[3];
            color[0] = 0.8F;
            color[1] = 0.8F;
            color[2] = 0.8F;
        }
        if(useCustomFaces)
        {
            if(texturePath == null)
            {
                useCustomFaces = false;
                texCoords = null;
                texFaces = null;
            } else
            if(texFaces == null)
                texFaces = faces;
        }
        transformedVertices = new float[vertices.length][3];
        if(name == null)
            name = new String();
        activePath = texturePath;
        activeBumpPath = bumpPath;
        switch(shaderIndex)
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
        if(!normalsEnabled)
            return;
        if(faceNormals == null)
            prepareNormals();
        float avec[][];
        if(sourceVertices != null)
            avec = sourceVertices;
        else
            avec = vertices;
        for(int i = 0; i < transformedVertices.length; i++)
        {
            transformedVertices[i] = Renderer.transformVector(avec[i], scene.worldMatrix);
        }

    }

    public float[][] computeFaceNormals(float afloat[][])
    {
        float af[][] = new float[faces.length][3];
        for(int i = 0; i < faces.length; i++)
        {
            int j = faces[i][0];
            int k = faces[i][1];
            int l = faces[i][2];
            float af1[];
            if(j < afloat.length)
                af1 = Renderer.transformVector(afloat[j], scene.worldMatrix);
            else
                af1 = Renderer.transformVector(vertices[j], scene.worldMatrix);
            float af2[];
            if(k < afloat.length)
                af2 = Renderer.transformVector(afloat[k], scene.worldMatrix);
            else
                af2 = Renderer.transformVector(vertices[k], scene.worldMatrix);
            float af3[];
            if(l < afloat.length)
                af3 = Renderer.transformVector(afloat[l], scene.worldMatrix);
            else
                af3 = Renderer.transformVector(vertices[l], scene.worldMatrix);
            af[i][0] = (af2[1] - af1[1]) * (af3[2] - af1[2]) - (af2[2] - af1[2]) * (af3[1] - af1[1]);
            af[i][1] = (af2[2] - af1[2]) * (af3[0] - af1[0]) - (af2[0] - af1[0]) * (af3[2] - af1[2]);
            af[i][2] = (af2[0] - af1[0]) * (af3[1] - af1[1]) - (af2[1] - af1[1]) * (af3[0] - af1[0]);
        }

        for(int j = 0; j < faces.length; j++)
        {
            float f = (float)Math.sqrt(af[j][0] * af[j][0] + af[j][1] * af[j][1] + af[j][2] * af[j][2]);
            if(f != 0.0F)
            {
                af[j][0] /= f;
                af[j][1] /= f;
                af[j][2] /= f;
            }
        }

        float af4[][] = Renderer.invertMatrix(scene.localMatrix);
        for(int k = 0; k < faces.length; k++)
        {
            af[k] = Renderer.transformVector(af[k], af4);
        }

        return af;
    }

    public float[][] averageFaceNormals(float afloat[][])
    {
        float af[][] = new float[vertices.length][3];
        for(int i = 0; i < vertices.length; i++)
        {
            float f = 0.0F;
            float f1 = 0.0F;
            float f2 = 0.0F;
            int j = 0;
            int k = 0;
            while(k < vertexFaces[i].length) 
            {
                int l = vertexFaces[i][k];
                f += afloat[l][0];
                f1 += afloat[l][1];
                f2 += afloat[l][2];
                j++;
                k++;
            }
            af[i][0] = f / (float)j;
            af[i][1] = f1 / (float)j;
            af[i][2] = f2 / (float)j;
        }

        return af;
    }

    public float[][] computeSmoothNormals(float afloat[][])
    {
        float af[][] = new float[faces.length * 3][3];
        for(int i = 0; i < faces.length; i++)
        {
            for(int l = 0; l < 3; l++)
            {
                int i1 = faces[i][l];
                float f3 = 0.0F;
                float f4 = 0.0F;
                float f5 = 0.0F;
                int j1 = 0;
                // Average only the adjacent face normals within 45 degrees of this face
                for(int k1 = 0; k1 < vertexFaces[i1].length; k1++)
                {
                    int l1 = vertexFaces[i1][k1];
                    float f = afloat[i][0] * afloat[l1][0] + afloat[i][1] * afloat[l1][1] + afloat[i][2] * afloat[l1][2];
                    if(f > 0.7071067811865476D)
                    {
                        f3 += afloat[l1][0];
                        f4 += afloat[l1][1];
                        f5 += afloat[l1][2];
                        j1++;
                    }
                }

                af[i * 3 + l][0] = f3 / (float)j1;
                af[i * 3 + l][1] = f4 / (float)j1;
                af[i * 3 + l][2] = f5 / (float)j1;
            }

        }

        return af;
    }

    public void prepareNormals()
    {
        long l = System.currentTimeMillis();
        faceNormals = computeFaceNormals(vertices);
        engine.log((new StringBuffer()).append("  Polygon normals: ").append(Long.toString(System.currentTimeMillis() - l)).append("ms for object \"").append(name).append("\"").toString());
        l = System.currentTimeMillis();
        vertexFaces = new int[vertices.length][];
        int ai[] = new int[faces.length];
        int j = 0;
        for(int i = 0; i < vertices.length; i++)
        {
            int k = 0;
            for(int i1 = 0; i1 < faces.length; i1++)
            {
                if(faces[i1][0] != i && faces[i1][1] != i && faces[i1][2] != i)
                    continue;
                ai[k++] = i1;
            }

            j += k * 4;
            vertexFaces[i] = new int[k];
            System.arraycopy(ai, 0, vertexFaces[i], 0, k);
        }

        engine.log((new StringBuffer()).append("  coordinate poly indexes took: ").append(Long.toString(System.currentTimeMillis() - l)).append("ms, ").append(Long.toString(j)).append(" bytes for object \"").append(name).append("\"").toString());
    }

    public void updateVertexNormals()
    {
        if(faceNormals == null)
            return;
        long l = System.currentTimeMillis();
        vertexNormalBuffer = new float[vertices.length][3];
        vertexNormals = averageFaceNormals(faceNormals);
        engine.log((new StringBuffer()).append("  Coordinate normals: ").append(Long.toString(System.currentTimeMillis() - l)).append("ms for object \"").append(name).append("\"").toString());
    }

    public void updateSmoothNormals()
    {
        if(faceNormals == null)
        {
            return;
        } else
        {
            long l = System.currentTimeMillis();
            smoothNormals = computeSmoothNormals(faceNormals);
            engine.log((new StringBuffer()).append("  Polygon coordinate normals (flat surface determination): ").append(Long.toString(System.currentTimeMillis() - l)).append("ms for object \"").append(name).append("\"").toString());
            return;
        }
    }

    public int[] resolveMap(int i, int j, ImageLoader imageloader, int k)
    {
        return null;
    }

    public void loadShader(String s)
    {
        Renderer2 renderer2 = null;
        try
        {
            renderer2 = (Renderer2)Class.forName(s).newInstance();
            if(renderer2 == null)
                throw new Exception();
        }
        catch(Exception exception)
        {
            engine.log((new StringBuffer()).append("Error, Can't load shader class file ").append(s).append(".class for object \"").append(name).append("\".").toString());
            if(shader == null)
                try
                {
                    renderer2 = (Renderer2)Class.forName("TriangleRasterizer").newInstance();
                    if(renderer2 == null)
                        throw new Exception();
                }
                catch(Exception exception1)
                {
                    engine.log("Failed.");
                }
        }
        if(renderer2 != null)
            try
            {
                shader = renderer2;
                shader.setBuffer(engine);
                shader.attachScene(this);
            }
            catch(Exception exception2)
            {
                engine.log("Error initializing Shader.");
            }
    }

    public void setMapPath(String s, int i)
    {
        int j = shadingMode;
        if(scene.host.shadowIndex != -1)
            j = scene.host.shadowIndex;
        if(i == 0)
        {
            texturePath = s;
            if(s.length() == 0)
            {
                textureMap = null;
                return;
            }
            if(shader.getStyle() == 0)
            {
                activePath = texturePath;
                return;
            }
            activePath = null;
        } else
        if(i == 1)
        {
            bumpPath = s;
            if(s.length() == 0)
            {
                bumpMap = null;
                return;
            }
            if(shader.getStyle() < 2)
            {
                activeBumpPath = bumpPath;
                return;
            }
            activeBumpPath = null;
        }
        if(engine.stopped)
            return;
        if(j != 0)
        {
            pendingCount++;
            engine.pendingActions++;
            engine.eventHandler.RedrawAfterAct();
            new ImageLoader(s, this, (new StringBuffer()).append("Object \"").append(name).append("\"").toString(), true, engine, i);
        } else
        {
            new ImageLoader(s, this, (new StringBuffer()).append("Object \"").append(name).append("\"").toString(), false, engine, i);
        }
    }

    public Renderer2 getShader()
    {
        if(shader.getStyle() >= 1 && textureMap == null || shader.getStyle() >= 2 && bumpMap == null)
        {
            if(pendingCount == 0)
                scene.host.sceneName = (new StringBuffer()).append("Shape ").append(name).append(" has no texture.").toString();
            int i = shadingMode;
            if(scene.host.shadowIndex != -1)
                i = scene.host.shadowIndex;
            if(i == 1)
                return null;
            else
                return scene.host.rasterizer;
        } else
        {
            return shader;
        }
    }

    public String toString()
    {
        return name;
    }

    public void setMapData(int i, int j, int k, int l, int ai[], int i1, 
            int j1, int k1)
    {
        if(k1 == 0)
        {
            textureMap = ai;
            textureWidth = k;
            textureHeight = l;
        } else
        if(k1 == 1)
        {
            bumpMap = ai;
            bumpWidth = k;
            bumpHeight = l;
        }
        if(pendingCount > 0)
        {
            engine.pendingActions--;
            pendingCount--;
        }
        engine.eventHandler.RedrawAfterAct();
    }

    int shadingMode;
    int shaderIndex;
    SceneNode scene;
    boolean enabled;
    boolean dirty;
    String name;
    boolean smooth;
    boolean normalsEnabled;
    float color[];
    float vertices[][];
    float sourceVertices[][];
    int faces[][];
    float vertexNormals[][];
    float vertexNormalBuffer[][];
    float faceNormals[][];
    float smoothNormals[][];
    int vertexFaces[][];
    int index;
    boolean useCustomFaces;
    float texCoords[][];
    int texFaces[][];
    Stack history;
    String texturePath;
    String activePath;
    int textureMap[];
    int textureWidth;
    int textureHeight;
    String bumpPath;
    String activeBumpPath;
    int bumpMap[];
    int bumpWidth;
    int bumpHeight;
    float scratchVertices[][];
    int tempIndices[];
    int tempFaces[][];
    int opacity;
    Renderer2 shader;
    Renderer engine;
    float transformedVertices[][];
    int pendingCount;
}
