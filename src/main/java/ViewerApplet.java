import java.applet.Applet;
import java.util.Vector;

abstract public class ViewerApplet extends Applet 
{
    int        insertStage;
    long       insertStartTime;
    
    Renderer          engine;
    Scene             scene;
    ToolbarController controller;

    abstract public Object SendEvent(int value, Object data1, Object data2, Object data3);
    void RedrawAfterAct()
    {
    }

    void beginUpdate()
    {
    }
    
    void endUpdate()
    {
    }
    
  // -- Scene Events --

    public void insertObject(String fileName, String objectName)
    {
        if (scene == null) return;
        try
        {
            insertStartTime = System.currentTimeMillis();
            boolean quietLoad=engine.quietLoad;
            engine.quietLoad=true;
            Scene loaded = new Scene(engine, new ToolbarController(engine, null), fileName);
            engine.quietLoad=quietLoad;
            if (!loaded.loaded) throw new Exception(loaded.errorMessage);
            SceneNode parent = controller.target;
            if (parent == null)
                parent = scene;
            Object obj = null;

            for (int i = 0; i < loaded.groups.size(); i++)
                if (loaded.groups.elementAt(i).toString().equals(objectName))
                {
                    obj = loaded.groups.elementAt(i);
                    break;
                }
            if (obj == null)
            {
                for (int i = 0; i < loaded.cameras.size(); i++)
                    if (loaded.cameras.elementAt(i).toString().equals(objectName))
                    {
                        obj = loaded.cameras.elementAt(i);
                        break;
                    }
            }
            if (obj == null)
            {
                for (int i = 0; i < loaded.meshes.size(); i++)
                    if (loaded.meshes.elementAt(i).toString().equals(objectName))
                    {
                        obj = loaded.meshes.elementAt(i);
                        break;
                    }
            }
            if (obj == null)
            {
                for (int i = 0; i < loaded.lights.size(); i++)
                    if (loaded.lights.elementAt(i).toString().equals(objectName))
                    {
                        obj = loaded.lights.elementAt(i);
                        break;
                    }
            }
            if (obj == null)
                throw new Exception("Can't find object: "+objectName);
            beginUpdate();
            parent.addChild(obj, true);
            obj = null;
            scene.ensureLight();
            System.gc();
            SendEvent(4, null, null, null);
        } catch (Throwable e)
        {
            e.printStackTrace();
            showStatus(e.getMessage());
        }
        insertStage = 0;
        insertStartTime = 0;
        endUpdate();
        RedrawAfterAct();
    }

    // --------------------Shape Methods-----------------------
    public void setSelectedShape(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.meshes.size() > index)
            controller.hoverFace = (Mesh)scene.meshes.elementAt(index);
        else
            controller.hoverFace = null;
    }
    
    public int getSelectedShape()
    {
        if (scene == null || controller.hoverFace == null) return -1;
        return scene.meshes.indexOf(controller.hoverFace);
    }

    public void setSelectedShapeByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.meshes.size(); i++)
        {
            if (((Mesh)scene.meshes.elementAt(i)).name.compareTo(name) == 0)
            {
                setSelectedShape(i);
                return;
            }
        }
        setSelectedShape(-1);
    }
    
    public void addPos(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] v = new float[3];
        v[0] = x;
        v[1] = (-y); // Y is inverted
        v[2] = z;
        v = controller.toScreenVector(controller.target, v);
        controller.target.position = Renderer.addVectors(controller.target.position, v);
        RedrawAfterAct();
    }
    
    public void addRotAng(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToQuaternion(rot);
        quat = controller.toViewVector(controller.target, quat);
        controller.target.rotation = Renderer.multiplyQuaternions(quat, controller.target.rotation);
        RedrawAfterAct();
    }
    
    public void setPos(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] v = new float[3];
        v[0] = x;
        v[1] = (-y); // Y is inverted
        v[2] = z;
        controller.target.position = controller.toScreenVector(controller.target, v);
        RedrawAfterAct();
    }

    public void setRotAng(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToQuaternion(rot);
        quat = controller.toViewVector(controller.target, quat);
        controller.target.rotation = quat;
        RedrawAfterAct();
    }
        
    public float getPos(int axis)
    {
        if (controller.target == null) return 0F;
        float[] v = controller.toWorldVector(controller.target, controller.target.position);
        float x=v[axis];
        if(axis==1) x=-x; // Y is inverted
        return x;
    }

    public float getRotAng(int axis)
    {
        if (controller.target == null) return 0F;
        float[] m = Renderer.quaternionToMatrix(controller.toLocalVector(controller.target, controller.target.rotation));
        float[] r = Renderer.matrixToEuler(m);
        return r[axis];
    }

    public void addSelfRotAng(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToQuaternion(rot);
        quat = controller.toViewVector(controller.target, quat);
        controller.target.selfRotation = Renderer.multiplyQuaternions(quat, controller.target.selfRotation);
        RedrawAfterAct();
    }

    public void setSelfRotAng(float x, float y, float z)
    {
        if (controller.target == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToQuaternion(rot);
        quat = controller.toViewVector(controller.target, quat);
        controller.target.selfRotation = quat;
        RedrawAfterAct();
    }

    public float getSelfRotAng(int axis)
    {
        if (controller.target == null) return 0F;
        float[] m = Renderer.quaternionToMatrix(controller.toLocalVector(controller.target, controller.target.selfRotation));
        float[] r = Renderer.matrixToEuler(m);
        return r[axis];
    }

    public void setScale(float x, float y, float z)
    {
        if (controller.target == null) return;
        controller.target.scale[0] = x;
        controller.target.scale[1] = y;
        controller.target.scale[2] = z;
        RedrawAfterAct();
    }
    
    public float getScale(int axis)
    {
        if (controller.target == null || axis < 0 || axis > 2) return -1;
        return controller.target.scale[axis];
    }

    public boolean getRotateType()
    {
        if (controller.target != null) return controller.target.selfRotate;
        return false;
    }

    public void setRotateType(boolean localRot)
    {
        if (controller.target == null) return;
        controller.target.selfRotate = localRot;
        RedrawAfterAct();
    }

    public void setTextureNameForNextShader(String path)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.nextTexturePath = path;
    }

    public void setTextureEnvBlendType(int blendType)
    {
        if (controller == null || controller.hoverFace == null) return;
        controller.hoverFace.textureEnvBlendType = blendType;
        RedrawAfterAct();
    }

    public int getTextureEnvBlendType()
    {
        if (controller == null || controller.hoverFace == null) return 0;
        return controller.hoverFace.textureEnvBlendType;
    }

    public void setSecondTextureNameForNextShader(String path)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.nextSecondTexturePath = path;
    }

    public void setFSD(boolean dirty)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.flatSurfaceDetermination = dirty;
        RedrawAfterAct();
    }
    
    public boolean getFSD()
    {
        if (controller.hoverFace != null) return controller.hoverFace.flatSurfaceDetermination;
        return false;
    }
    
    public void setHFR(boolean disable)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.hiddenFaceRemoval = disable;
        RedrawAfterAct();
    }
    
    public boolean getHFR()
    {
        if (controller.hoverFace != null) return controller.hoverFace.hiddenFaceRemoval;
        return false;
    }
    
    public void setDoubleSided(boolean flipNormals)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.doubleSided = flipNormals;
        RedrawAfterAct();
    }
    
    public boolean getDoubleSided()
    {
        if (controller.hoverFace != null) return controller.hoverFace.doubleSided;
        return false;
    }
    
    public void setMouseDisable(int mode)
    {
        controller.dragAxis = mode;
    }

    public int getMouseDisable()
    {
        return controller.dragAxis;
    }

    public void setTransparency(int visibility)
    {
        if (controller.hoverFace == null) return;
        if (visibility > 100) visibility = 100;
        else if (visibility < 0) visibility = 0;
        controller.hoverFace.opacity = 255 - (int)(visibility * 255 / 100F);
        RedrawAfterAct();
    }
    
    public int getTransparency()
    {
        if (controller.hoverFace != null) return 100 - (int)(controller.hoverFace.opacity * 100F / 255F);
        return 0;
    }
    
    public void setVisible(boolean visible)
    {
        if (controller == null || controller.hoverFace == null) return;
        controller.hoverFace.visible = visible;
        RedrawAfterAct();
    }
    
    public boolean getVisible()
    {
        if (controller != null && controller.hoverFace != null) return controller.hoverFace.visible;
        return false;
    }

  // -- Scene Methods --
    
    public void setSmartLoadAllTextures(int level)
    {
        if (scene == null) return;
        scene.smartLoadAllTextures = level;
    }
    
    public int getSmartLoadAllTextures()
    {
        if (scene == null) return -1;
        return scene.smartLoadAllTextures;
    }
    
    public void setSelectShapeByClick(boolean click)
    {
        if (scene == null) return;
        scene.selectShapeByClick = click;
    }
    
    public boolean getSelectShapeByClick()
    {
        if (scene == null) return false;
        return scene.selectShapeByClick;
    }
    
    public void setSelectTransformByClick(boolean click)
    {
        if (scene == null) return;
        scene.selectTransformByClick = click;
    }

    public boolean getSelectTransformByClick()
    {
        if (scene == null) return false;
        return scene.selectTransformByClick;
    }
    
    public boolean getBalancedObjectController()
    {
        if (scene == null) return false;
        return (boolean)scene.balancedObjectController;
    }
    
    public void setBalancedObjectController(boolean b)
    {
        if (scene == null) return;
        scene.balancedObjectController = b;
    }
    
    public int getOnDragMode()
    {
        if (scene == null) return 0;
        return scene.onDragMode;
    }
    
    public void setOnDragMode(int d)
    {
        if (scene == null) return;
        scene.onDragMode = d;
    }
    
    public void setAntiAliasMode(int num)
    {
        if (scene == null) return;
        scene.antiAliasMode = num;
        if (scene.antiAliasMode > 0 && !engine.rendererReady)
        {
            beginUpdate();
            engine.initRenderer();
            endUpdate();
        }
        RedrawAfterAct();
    }
    
    public int getAntiAliasMode()
    {
        if (scene == null) return 0;
        return scene.antiAliasMode;
    }
    
    // -- Camera methods --

    public int getCameraControllerType()
    {
        return controller.dragPhase;
    }

    public void setCameraControllerType(int type)
    {
        controller.dragPhase = type;
    }

    public int getNumberOfCameras()
    {
        if (scene == null) return 0;
        return scene.cameras.size();
    }

    public void setSelectedCamera(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.cameras.size() > index) scene.camera = ((SceneObject)scene.cameras.elementAt(index));
        else scene.camera = null;
        RedrawAfterAct();
    }

    public void setSelectedCameraByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.cameras.size(); i++)
        {
            if (((SceneObject)scene.cameras.elementAt(i)).name.compareTo(name) == 0)
            {
                setSelectedCamera(i);
                return;
            }
        }
        setSelectedCamera(-1);
    }
    
    public int getSelectedCamera()
    {
        if (scene == null) return -1;
        return (int)scene.cameras.indexOf(controller.config.camera);
    }

    public String getCameraName(int index)
    {
        if (scene == null || scene.cameras.size() <= index || index < 0) return "None";
        return ((SceneObject)scene.cameras.elementAt(index)).name;
    }

  // -- Animation methods --
    
    public String getAnimationName(int index)
    {
        if (scene == null) return null;
        if (scene.animations.size() <= index || index < 0) return null;
        return ((Transition)scene.animations.elementAt(index)).label;
    }

    public int getNumberOfAnimations()
    {
        if (scene == null) return -1;
        return scene.animations.size();
    }

    public void stopAnimation(int index)
    {
        if (scene == null) return;
        if (scene.animations.size() <= index || index < 0) return;
        for (int i = 0; i < scene.playingAnimations.size(); i++)
        {
            if (((Transition)scene.playingAnimations.elementAt(i)).index == index)
                scene.playingAnimations.removeElementAt(i--);
        }
        if (scene.playingAnimations.isEmpty()) RedrawAfterAct();
    }

    public void stopAnimationByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.animations.size(); i++)
        {
            if (((Transition)scene.animations.elementAt(i)).label.compareTo(name) == 0)
            {
                stopAnimation(i);
                return;
            }
        }
    }

    public void stopAllAnimations()
    {
        if (scene != null) scene.playingAnimations.removeAllElements();
        RedrawAfterAct();
    }

    public void playAnimation(int index)
    {
        if (scene == null || index >= scene.animations.size() || index < 0) return;
        if (isAnimationPlaying(index)) return;
        Transition track = (Transition)scene.animations.elementAt(index);
        Transition clone = new Transition(scene);
        clone.start(track.interpolators, track.slideTime, track.startValue, track.endValue, scene.defaultDuration, track.runTime);
        clone.loop = track.loop;
        clone.index = index;
        scene.playingAnimations.insertElementAt(clone, 0);
    }
    
    public void playAnimationByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.animations.size(); i++)
        {
            if (((Transition)scene.animations.elementAt(i)).label.compareTo(name) == 0)
            {
                playAnimation(i);
                return;
            }
        }
    }
    
    public boolean isAnimationPlaying(int index)
    {
        if (scene == null) return false;
        for (int i = 0; i < scene.playingAnimations.size(); i++)
            if (((Transition)scene.playingAnimations.elementAt(i)).index == index) return true;
        return false;
    }

    public boolean isAnimationPlayingByName(String name)
    {
        if (scene == null) return false;
        for (int i = 0; i < scene.animations.size(); i++)
        {
            if (((Transition)scene.animations.elementAt(i)).label.compareTo(name) == 0)
            {
                return isAnimationPlaying(i);
            }
        }
        return false;
    }

  // -- Object methods --  
    
    public String getObjectName(int mesh)
    {
        if (scene == null || scene.meshes.size() <= mesh || mesh < 0) return null;
        return ((Mesh)scene.meshes.elementAt(mesh)).name;
    }
    
    // find object by name
    public void setSelectedObjectByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.meshes.size(); i++)
        {
            if (((Mesh)scene.meshes.elementAt(i)).name.compareTo(name) == 0)
            {
                setSelectedObject(i);
                return;
            }
        }
        setSelectedObject(-1);
    }
    
    public int getNumberOfObjects()
    {
        if (scene == null) return 0;
        return scene.meshes.size();
    }

    public void setSelectedObject(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.meshes.size() > index)
        {
            controller.hoverFace = (Mesh)scene.meshes.elementAt(index);
            controller.target = controller.hoverFace.parent;
            if (controller.target == scene) controller.target = null;
        } else {
            controller.hoverFace = null;
            controller.target = null;
        }
    }

    public int getSelectedObject()
    {
        if (scene == null || controller.hoverFace == null) return -1;
        if (controller.hoverFace.parent == controller.target || (controller.hoverFace.parent == scene && controller.target == null))
            return (int)scene.meshes.indexOf(controller.hoverFace);
        return -1;
    }

  // -- Transform methods --    

    public int getNumberOfTransforms()
    {
        if (scene == null) return 0;
        return scene.groups.size();
    }

    public void restoreAllTransformsState()
    {
        if (scene == null) return;
        scene.restoreAllStates();
        RedrawAfterAct();
    }

    public void setAllTransformsState()
    {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++)
            ((SceneNode)scene.groups.elementAt(i)).saveState();
    }

    public void restoreOriginalTransformState()
    {
        if (controller.target == null) return;
        controller.target.restoreState();
        RedrawAfterAct();
    }

    public void setOriginalTransformState()
    {
        if (controller.target == null) return;
        controller.target.saveState();
    }
    
    public String getTransformName(int index)
    {
        if (scene == null) return null;
        if (scene.groups.size() <= index || index < 0) return null;
        return ((SceneNode)scene.groups.elementAt(index)).name;
    }

    public void setSelectedTransform(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.groups.size() > index)
        {
            controller.target = (SceneNode)scene.groups.elementAt(index);
        } else {
            controller.target = null;
        }
    }

    public void setSelectedTransformByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++)
        {
            if (((SceneNode)scene.groups.elementAt(i)).name.compareTo(name) == 0)
            {
                setSelectedTransform(i);
                return;
            }
        }
        setSelectedTransform(-1);
    }
    
    public int getSelectedTransform()
    {
        if (scene == null || controller.target == null) return -1;
        return (int)scene.groups.indexOf(controller.target);
    }

    public void setUserAxisTransform(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.groups.size() > index)
        {
            controller.anchorObject = (SceneNode)scene.groups.elementAt(index);
        } else {
            controller.anchorObject = null;
        }
    }

    public void setUserAxisTransformByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++)
        {
            if (((SceneNode)scene.groups.elementAt(i)).name.compareTo(name) == 0)
            {
                setUserAxisTransform(i);
                return;
            }
        }
        setUserAxisTransform(-1);
    }

    public int getUserAxisTransform()
    {
        if (scene == null) return -1;
        if (controller.anchorObject == null) return -1;
        return (int)scene.groups.indexOf(controller.anchorObject);
    }

    public void setUserDefinedAxisEnabled(boolean cullFaces)
    {
        if (scene == null) return;
        scene.userDefinedAxisEnabled = cullFaces;
    }

    public boolean getUserDefinedAxisEnabled()
    {
        if (scene == null) return false;
        return (boolean)scene.userDefinedAxisEnabled;
    }
    
    public void setMouseAction(int mode)
    {
        controller.viewMode = mode;
    }
    
    public int getMouseAction()
    {
        return controller.viewMode;
    }
    
    public void deleteTransform()
    {
        if (controller.target == null) return;
        scene.removeObject(controller.target, true);
        controller.target = null;
        scene.ensureLight();
        RedrawAfterAct();
    }
    
    public void deleteShape()
    {
        if (controller.hoverFace == null) return;
        scene.removeObject(controller.hoverFace, true);
        controller.hoverFace = null;
        RedrawAfterAct();
    }

    public void setShadeType(int type)
    {
        if (controller.hoverFace == null) return;
        String shader = null;
        switch(type)
        {
            case(0): shader="CGouraud"; break;
            case(1): shader="CEnvironment"; break;
            case(2):
                if (!controller.hoverFace.textureMapped) return;
                shader="CTextureMap"; break;
            case(3): shader="TriangleRasterizer"; break;
            case(4): shader="Rasterizer"; break;
            case(5):
                if (!controller.hoverFace.textureMapped) return;
                shader="CTextureGur"; break;
            case(6):
                if (!controller.hoverFace.textureMapped) return;
                shader="CTextureEnv"; break;
            default: return;
        }
        beginUpdate();
        controller.hoverFace.loadShader(shader);
        System.gc();
        endUpdate();
        RedrawAfterAct();
    }

    public int getShadeType()
    {
        if (controller.hoverFace == null) return -1;
        return (int)(((Renderer2)controller.hoverFace.shader).drawMode);
    }
    
    public int getDiffuseColor(int index)
    {
        if (controller.hoverFace == null) return 0;
        int c=(int)(controller.hoverFace.color[index]*255F);
        return c;
    }
    
    public float getDiffuseColorFloat(int index)
    {
        if (controller.hoverFace == null) return 0;
        float c=controller.hoverFace.color[index];
        return c;
    }
    
    public void setDiffuseColor(int r, int g, int b)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.color[0] = ((float)r)/255F;
        controller.hoverFace.color[1] = ((float)g)/255F;
        controller.hoverFace.color[2] = ((float)b)/255F;
        RedrawAfterAct();
    }
    
    public void setDiffuseColorFloat(float r, float g, float b)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.color[0] = r;
        controller.hoverFace.color[1] = g;
        controller.hoverFace.color[2] = b;
        RedrawAfterAct();
    }
    
    public String getTexture()
    {
        if (controller.hoverFace != null && controller.hoverFace.texturePath != null) return controller.hoverFace.texturePath;
        return "";
    }

    public void replaceTexture(String path)
    {
        if (controller.hoverFace == null) return;
        try
        {
            beginUpdate();
            controller.hoverFace.setMapPath(path, 0);
            System.gc();
        } catch (Exception e) { }
        endUpdate();
        RedrawAfterAct();
    }

    public String getSecondTexture()
    {
        if (controller.hoverFace != null && controller.hoverFace.secondTexturePath != null) return controller.hoverFace.secondTexturePath;
        return "";
    }

    public void replaceSecondTexture(String path)
    {
        if (controller.hoverFace == null) return;
        try
        {
            beginUpdate();
            controller.hoverFace.setMapPath(path, 1);
            System.gc();
        } catch (Exception e) { }
        endUpdate();
        RedrawAfterAct();
    }

    public void setSmartLoadTexture(int level)
    {
        if (controller.hoverFace == null) return;
        controller.hoverFace.smartLoadTexture = level;
    }

    public int getSmartLoadTexture()
    {
        if (controller.hoverFace == null) return -1;
        return controller.hoverFace.smartLoadTexture;
    }
    
    public boolean getSelectable()
    {
        if (controller.target != null) return controller.target.selectable;
        return false;
    }
    
    public void setSelectable(boolean visible)
    {
        if (controller.target == null) return;
        controller.target.selectable = visible;
    }

    public int getNumberOfShapes()
    {
        if (scene == null) return 0;
        return this.scene.meshes.size();
    }
    
    public String getShapeName(int index)
    {
        if (scene == null || scene.meshes.size() <= index || index < 0) return null;
        return ((Mesh)this.scene.meshes.elementAt(index)).name;
    }    

    public void goToState(String inStateName,long inTime)
    {
        if (scene == null) return;
        Vector animators=new Vector();
        // find all tracks named state
        for (int i = 0; i < scene.groups.size(); i++)
        {
            Vector items = ((SceneNode)scene.groups.elementAt(i)).interpolators;
            for (int j = 0; j < items.size(); j++)
            {
                Object item = items.elementAt(j);
                Interpolator inter = (Interpolator)item;
                if (inter.keyTimes.length == 1 && inter.name.equals(inStateName))
                {
                    animators.addElement(item);
                }
            }
        }
        // create animator
        if(animators.size()>0) {
            Transition anim=new Transition(scene);
            anim.start(animators, inTime, 0, 0, scene.defaultDuration, -1L);
            scene.playingAnimations.insertElementAt(anim, 0);
        }
    }
    
    public String getDebugOut()
    {
        return(this.engine.debugOut);
    }
    
    public void delDebugOut()
    {
        this.engine.debugOut="";
    }
}
