/*
 * Provides an abstract applet whose public methods let a host page script a 3D scene: they read
 * and write fields of the current scene, of the mesh and node held by the controller as the
 * current selection, and of the scene's animation lists. Selection methods resolve an index or
 * name against scene.meshes, scene.groups or scene.cameras and store the result in
 * controller.selectedShape, controller.selectedTransform or scene.camera. Most editing methods
 * then act only on that stored selection. Most setters end with RedrawAfterAct, and heavier work
 * is wrapped in beginUpdate/endUpdate; all three are empty hooks here for subclasses to fill. A
 * subclass must implement SendEvent and assign engine, scene and controller, and many methods
 * dereference controller without a null check.
 */
import java.applet.Applet;
import java.util.Vector;

abstract public class ViewerApplet extends Applet 
{
    /**
     * Only insertObject writes this, resetting it to zero when it finishes, whether or not the
     * load succeeded.
     */
    int        peakPendingLoads;
    /**
     * Set to the current time in milliseconds when insertObject starts and set back to 0 when it
     * ends, so in this class it is non-zero only while an insert is running.
     */
    long       loadStartTime;
    
    Renderer          engine;
    /**
     * Most methods take a null scene to mean that nothing is loaded, and return early or return a
     * default value.
     */
    Scene             scene;
    /**
     * Holds the current selection (selectedShape, selectedTransform, userAxisTransform) and the
     * mouse and camera settings that the methods below read and write.
     */
    ToolbarController controller;

    /**
     * insertObject calls this with id 4 and null arguments after an object has been added;
     * subclasses decide what each id does.
     */
    abstract public Object SendEvent(int id, Object p1, Object p2, Object p3);
    /**
     * Empty hook that mutators call after changing something visible; a subclass overrides it to
     * repaint.
     */
    void RedrawAfterAct()
    {
    }

    /**
     * Empty hook opened before bulk work such as loading files, shaders or textures, and closed by
     * endUpdate.
     */
    void beginUpdate()
    {
    }
    
    /**
     * insertObject calls this even when it failed before reaching beginUpdate, so an override must
     * tolerate an endUpdate with no matching begin.
     */
    void endUpdate()
    {
    }
    
  // -- Scene Events --

    public void insertObject(String fileName, String objectName)
    {
        // Loads fileName as a separate temporary Scene, then looks for objectName among its
        // groups, cameras, meshes and lights, in that order, taking the first match by toString.
        // For example, if a group and a mesh are both called "Door", the group is inserted. The
        // object is attached under the selected node, or under the scene root when nothing is
        // selected.
        if (scene == null) return;
        try
        {
            loadStartTime = System.currentTimeMillis();
            // The engine's quietLoad flag is saved and forced to true only while the temporary
            // scene is built, and then put back to its previous value.
            boolean quietLoad=engine.quietLoad;
            engine.quietLoad=true;
            Scene loaded = new Scene(engine, new ToolbarController(engine, null), fileName);
            engine.quietLoad=quietLoad;
            // A failed load becomes an exception so that the catch block below reports the scene's
            // error message on the status line.
            if (!loaded.loaded) throw new Exception(loaded.errorMessage);
            SceneNode parent = controller.selectedTransform;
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
            // No list held a match, so nothing is added and the name is reported instead.
            if (obj == null)
                throw new Exception("Can't find object: "+objectName);
            beginUpdate();
            parent.addChild(obj, true);
            scene.ensureLight();
            // Requests a collection so that the rest of the temporary scene can be reclaimed once
            // only the chosen object is kept.
            System.gc();
            SendEvent(4, null, null, null);
        } catch (Throwable e)
        {
            e.printStackTrace();
            showStatus(e.getMessage());
        }
        // This cleanup runs on both the success path and the failure path.
        peakPendingLoads = 0;
        loadStartTime = 0;
        endUpdate();
        RedrawAfterAct();
    }

    // --------------------Shape Methods-----------------------
    public void setSelectedShape(int index)
    {
        // Any index outside 0..size-1, including -1, clears the mesh selection. Unlike
        // setSelectedObject, the selected node is left as it was.
        if (scene == null) return;
        if (index >= 0 && scene.meshes.size() > index)
            controller.selectedShape = (Mesh)scene.meshes.elementAt(index);
        else
            controller.selectedShape = null;
    }
    
    public int getSelectedShape()
    {
        if (scene == null || controller.selectedShape == null) return -1;
        // Also gives -1 when the selected mesh is not in scene.meshes, because indexOf returns -1.
        return scene.meshes.indexOf(controller.selectedShape);
    }

    public void setSelectedShapeByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.meshes.size(); i++)
        {
            // compareTo equal to 0 means an exact string match, so the first mesh with that name
            // wins, and name must not be null. If no mesh matches, the selection is cleared
            // through index -1.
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
        // Moves the selected node by an offset. Y is negated, the offset is converted through the
        // controller relative to that node, and the result is added to the current position. For
        // example, addPos(1, 2, 0) starts as (1, -2, 0) before conversion.
        if (controller.selectedTransform == null) return;
        float[] v = new float[3];
        v[0] = x;
        v[1] = (-y); // Y is inverted
        v[2] = z;
        v = controller.toScreenVector(controller.selectedTransform, v);
        controller.selectedTransform.position = Renderer.addVectors(controller.selectedTransform.position, v);
        RedrawAfterAct();
    }
    
    /**
     * Turns Euler angles into an axis-angle form, converts that through the controller for the
     * selected node, and composes it with the node's existing rotation. The new rotation is passed
     * as the first argument; swapping the arguments would change the result, because rotations do
     * not commute.
     */
    public void addRotAng(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToAxisAngle(rot);
        quat = controller.toViewVector(controller.selectedTransform, quat);
        controller.selectedTransform.rotation = Renderer.composeRotations(quat, controller.selectedTransform.rotation);
        RedrawAfterAct();
    }
    
    /**
     * Same Y flip and conversion as addPos, but the converted vector replaces the position instead
     * of being added to it.
     */
    public void setPos(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        float[] v = new float[3];
        v[0] = x;
        v[1] = (-y); // Y is inverted
        v[2] = z;
        controller.selectedTransform.position = controller.toScreenVector(controller.selectedTransform, v);
        RedrawAfterAct();
    }

    /**
     * Same conversion as addRotAng, but the result replaces the rotation instead of being composed
     * with it.
     */
    public void setRotAng(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToAxisAngle(rot);
        quat = controller.toViewVector(controller.selectedTransform, quat);
        controller.selectedTransform.rotation = quat;
        RedrawAfterAct();
    }
        
    /**
     * Reverses the setters: it converts the stored position with toWorldVector and negates Y
     * again, so callers see the sign convention used by setPos. Unlike getScale, axis is not
     * range-checked.
     */
    public float getPos(int axis)
    {
        if (controller.selectedTransform == null) return 0F;
        float[] v = controller.toWorldVector(controller.selectedTransform, controller.selectedTransform.position);
        float x=v[axis];
        if(axis==1) x=-x; // Y is inverted
        return x;
    }

    public float getRotAng(int axis)
    {
        if (controller.selectedTransform == null) return 0F;
        // The stored rotation is converted back through toLocalVector, expanded to matrix rows,
        // and decomposed into Euler angles, of which one component is returned.
        float[] m = Renderer.axisAngleToRows(controller.toLocalVector(controller.selectedTransform, controller.selectedTransform.rotation));
        float[] r = Renderer.matrixToEuler(m);
        return r[axis];
    }

    /**
     * Same as addRotAng but acts on selfRotation, a separate field from rotation.
     */
    public void addSelfRotAng(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToAxisAngle(rot);
        quat = controller.toViewVector(controller.selectedTransform, quat);
        controller.selectedTransform.selfRotation = Renderer.composeRotations(quat, controller.selectedTransform.selfRotation);
        RedrawAfterAct();
    }

    /**
     * Replaces selfRotation with the converted angles instead of composing them.
     */
    public void setSelfRotAng(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        float[] rot = Renderer.vector3(x, y, z);
        float[] quat = Renderer.eulerToAxisAngle(rot);
        quat = controller.toViewVector(controller.selectedTransform, quat);
        controller.selectedTransform.selfRotation = quat;
        RedrawAfterAct();
    }

    /**
     * Mirrors getRotAng but reads selfRotation.
     */
    public float getSelfRotAng(int axis)
    {
        if (controller.selectedTransform == null) return 0F;
        float[] m = Renderer.axisAngleToRows(controller.toLocalVector(controller.selectedTransform, controller.selectedTransform.selfRotation));
        float[] r = Renderer.matrixToEuler(m);
        return r[axis];
    }

    /**
     * Writes the three components into the node's existing scale array, with no conversion and no
     * Y flip, unlike position.
     */
    public void setScale(float x, float y, float z)
    {
        if (controller.selectedTransform == null) return;
        controller.selectedTransform.scale[0] = x;
        controller.selectedTransform.scale[1] = y;
        controller.selectedTransform.scale[2] = z;
        RedrawAfterAct();
    }
    
    public float getScale(int axis)
    {
        // -1 is the answer both for "no selection" and for an axis outside 0..2, so a real scale
        // of -1 cannot be told apart from them.
        if (controller.selectedTransform == null || axis < 0 || axis > 2) return -1;
        return controller.selectedTransform.scale[axis];
    }

    public boolean getRotateType()
    {
        // With no selected node this returns false, the same value as a node whose selfRotate flag
        // is off.
        if (controller.selectedTransform != null) return controller.selectedTransform.selfRotate;
        return false;
    }

    public void setRotateType(boolean localRot)
    {
        if (controller.selectedTransform == null) return;
        controller.selectedTransform.selfRotate = localRot;
        RedrawAfterAct();
    }

    public void setTextureNameForNextShader(String path)
    {
        if (controller.selectedShape == null) return;
        // Only stores the path on the mesh; no redraw is requested.
        controller.selectedShape.nextTexturePath = path;
    }

    public void setTextureEnvBlendType(int blendType)
    {
        // Unlike most setters here, this one also checks controller for null.
        if (controller == null || controller.selectedShape == null) return;
        controller.selectedShape.textureEnvBlendType = blendType;
        RedrawAfterAct();
    }

    public int getTextureEnvBlendType()
    {
        if (controller == null || controller.selectedShape == null) return 0;
        return controller.selectedShape.textureEnvBlendType;
    }

    public void setSecondTextureNameForNextShader(String path)
    {
        if (controller.selectedShape == null) return;
        // Stores the second path only, with no redraw, the same as the first-texture setter.
        controller.selectedShape.nextSecondTexturePath = path;
    }

    public void setFSD(boolean enabled)
    {
        if (controller.selectedShape == null) return;
        // Sets the mesh's flag and redraws; getFSD returns false when no mesh is selected.
        controller.selectedShape.flatSurfaceDetermination = enabled;
        RedrawAfterAct();
    }
    
    public boolean getFSD()
    {
        if (controller.selectedShape != null) return controller.selectedShape.flatSurfaceDetermination;
        return false;
    }
    
    public void setHFR(boolean enabled)
    {
        if (controller.selectedShape == null) return;
        // Sets the mesh's flag and redraws; getHFR returns false when no mesh is selected.
        controller.selectedShape.hiddenFaceRemoval = enabled;
        RedrawAfterAct();
    }
    
    public boolean getHFR()
    {
        if (controller.selectedShape != null) return controller.selectedShape.hiddenFaceRemoval;
        return false;
    }
    
    public void setDoubleSided(boolean doubleSided)
    {
        if (controller.selectedShape == null) return;
        // Sets the mesh's doubleSided flag and redraws.
        controller.selectedShape.doubleSided = doubleSided;
        RedrawAfterAct();
    }
    
    public boolean getDoubleSided()
    {
        if (controller.selectedShape != null) return controller.selectedShape.doubleSided;
        return false;
    }
    
    public void setMouseDisable(int mode)
    {
        // Stored on the controller without a null check or a redraw.
        controller.mouseDisable = mode;
    }

    public int getMouseDisable()
    {
        return controller.mouseDisable;
    }

    public void setTransparency(int transparency)
    {
        if (controller.selectedShape == null) return;
        // Transparency is clamped to 0..100 and mapped inversely onto opacity 255..0. For example,
        // 40 gives 255 - (int)(10200/100F) = 255 - 102 = 153.
        if (transparency > 100) transparency = 100;
        else if (transparency < 0) transparency = 0;
        controller.selectedShape.opacity = 255 - (int)(transparency * 255 / 100F);
        RedrawAfterAct();
    }
    
    public int getTransparency()
    {
        // Reverses the mapping with truncation. For opacity 153, 153*100/255 = 60.0, which gives
        // 100 - 60 = 40, the same value that was set.
        if (controller.selectedShape != null) return 100 - (int)(controller.selectedShape.opacity * 100F / 255F);
        return 0;
    }
    
    public void setVisible(boolean visible)
    {
        // Checks controller for null as well as the selection.
        if (controller == null || controller.selectedShape == null) return;
        controller.selectedShape.visible = visible;
        RedrawAfterAct();
    }
    
    public boolean getVisible()
    {
        if (controller != null && controller.selectedShape != null) return controller.selectedShape.visible;
        return false;
    }

  // -- Scene Methods --
    
    public void setSmartLoadAllTextures(int level)
    {
        if (scene == null) return;
        // Stored on the scene only; no reload or redraw happens here.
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
        // Stores the click-selection flags on the scene; the getters report false when no scene is
        // loaded.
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
        return scene.balancedObjectController;
    }
    
    public void setBalancedObjectController(boolean b)
    {
        if (scene == null) return;
        scene.balancedObjectController = b;
    }
    
    public int getOnDragMode()
    {
        if (scene == null) return 0;
        // A missing scene reports mode 0.
        return scene.onDragMode;
    }
    
    public void setOnDragMode(int mode)
    {
        if (scene == null) return;
        scene.onDragMode = mode;
    }
    
    public void setAntiAliasMode(int mode)
    {
        if (scene == null) return;
        scene.antiAliasMode = mode;
        // Any mode above 0 makes the engine build its anti-aliasing support once, inside an update
        // bracket, if it is not already ready. A mode of 0 or less does not undo that setup.
        if (scene.antiAliasMode > 0 && !engine.antiAliasReady)
        {
            beginUpdate();
            engine.initAntiAliasing();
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
        // The camera-controller type lives on the controller and is read and written without null
        // checks.
        return controller.cameraControllerType;
    }

    public void setCameraControllerType(int type)
    {
        controller.cameraControllerType = type;
    }

    public int getNumberOfCameras()
    {
        if (scene == null) return 0;
        return scene.cameras.size();
    }

    public void setSelectedCamera(int index)
    {
        if (scene == null) return;
        // An index out of range sets scene.camera to null instead of keeping the previous camera.
        if (index >= 0 && scene.cameras.size() > index) scene.camera = ((SceneObject)scene.cameras.elementAt(index));
        else scene.camera = null;
        RedrawAfterAct();
    }

    public void setSelectedCameraByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.cameras.size(); i++)
        {
            // Matches names exactly, so name must not be null. If no camera matches, the camera is
            // cleared through index -1.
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
        // Looks up controller.config.camera, which is a different field from the scene.camera
        // written by setSelectedCamera. The result is -1 when that camera is not in scene.cameras.
        return scene.cameras.indexOf(controller.config.camera);
    }

    public String getCameraName(int index)
    {
        // Returns the literal "None", not null, for a missing scene or an index out of range.
        if (scene == null || scene.cameras.size() <= index || index < 0) return "None";
        return ((SceneObject)scene.cameras.elementAt(index)).name;
    }

  // -- Animation methods --
    
    public String getAnimationName(int index)
    {
        if (scene == null) return null;
        // Returns null for an index out of range, unlike getCameraName.
        if (scene.animations.size() <= index || index < 0) return null;
        return ((Transition)scene.animations.elementAt(index)).label;
    }

    public int getNumberOfAnimations()
    {
        // Returns -1 when no scene is loaded, while getNumberOfCameras returns 0 in the same case.
        if (scene == null) return -1;
        return scene.animations.size();
    }

    public void stopAnimation(int index)
    {
        if (scene == null) return;
        if (scene.animations.size() <= index || index < 0) return;
        // Removes every playing copy whose index field matches, so several copies started from the
        // same template all stop.
        for (int i = 0; i < scene.playingAnimations.size(); i++)
        {
            if (((Transition)scene.playingAnimations.elementAt(i)).index == index)
                scene.playingAnimations.removeElementAt(i--);
        }
        // A redraw is requested only when nothing is left playing.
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
        // The redraw happens even when there is no scene.
        if (scene != null) scene.playingAnimations.removeAllElements();
        RedrawAfterAct();
    }

    public void playAnimation(int index)
    {
        if (scene == null || index >= scene.animations.size() || index < 0) return;
        // Does nothing if a copy of this template is already playing, so the same animation never
        // runs twice at once.
        if (isAnimationPlaying(index)) return;
        Transition animation = (Transition)scene.animations.elementAt(index);
        // Plays a fresh Transition built from the template's interpolators, times and loop flag,
        // using the scene's default duration. The index is stored so that stopAnimation and
        // isAnimationPlaying can find it. It is inserted at the front of the playing list.
        Transition clone = new Transition(scene);
        clone.start(animation.interpolators, animation.slideTime, animation.startValue, animation.endValue, scene.defaultDuration, animation.runTime);
        clone.loop = animation.loop;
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
                // Only the first template with that label is considered.
                return isAnimationPlaying(i);
            }
        }
        return false;
    }

  // -- Object methods --  
    
    public String getObjectName(int index)
    {
        // Gives the same result as getShapeName, since both read scene.meshes.
        if (scene == null || scene.meshes.size() <= index || index < 0) return null;
        return ((Mesh)scene.meshes.elementAt(index)).name;
    }
    
    // find object by name
    public void setSelectedObjectByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.meshes.size(); i++)
        {
            // Matches the first mesh by exact name; no match clears both the mesh and the node
            // selection through index -1.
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
            // Selects the mesh and also its parent node. A parent that is the scene root is stored
            // as null, so the node-editing methods do nothing for meshes attached directly to the
            // root.
            controller.selectedShape = (Mesh)scene.meshes.elementAt(index);
            controller.selectedTransform = controller.selectedShape.parent;
            if (controller.selectedTransform == scene) controller.selectedTransform = null;
        } else {
            controller.selectedShape = null;
            controller.selectedTransform = null;
        }
    }

    public int getSelectedObject()
    {
        if (scene == null || controller.selectedShape == null) return -1;
        // Returns the index only while the node selection is still consistent with the mesh's
        // parent, with the root counted as null. For example, after setSelectedObject(2) followed
        // by setSelectedTransform of an unrelated group, this returns -1 while getSelectedShape
        // still returns 2.
        if (controller.selectedShape.parent == controller.selectedTransform || (controller.selectedShape.parent == scene && controller.selectedTransform == null))
            return scene.meshes.indexOf(controller.selectedShape);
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
        // The scene restores every saved state, and a redraw follows.
        scene.restoreAllStates();
        RedrawAfterAct();
    }

    public void setAllTransformsState()
    {
        if (scene == null) return;
        // Snapshots each group through saveState; no redraw is needed because nothing visible
        // changes.
        for (int i = 0; i < scene.groups.size(); i++)
            ((SceneNode)scene.groups.elementAt(i)).saveState();
    }

    public void restoreOriginalTransformState()
    {
        if (controller.selectedTransform == null) return;
        // Restores only the selected node's last saved state.
        controller.selectedTransform.restoreState();
        RedrawAfterAct();
    }

    public void setOriginalTransformState()
    {
        if (controller.selectedTransform == null) return;
        controller.selectedTransform.saveState();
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
            // Changes only the node selection; selectedShape is left alone.
            controller.selectedTransform = (SceneNode)scene.groups.elementAt(index);
        } else {
            controller.selectedTransform = null;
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
        if (scene == null || controller.selectedTransform == null) return -1;
        return scene.groups.indexOf(controller.selectedTransform);
    }

    public void setUserAxisTransform(int index)
    {
        if (scene == null) return;
        if (index >= 0 && scene.groups.size() > index)
        {
            // Sets a separate node reference, userAxisTransform, which is independent of
            // selectedTransform.
            controller.userAxisTransform = (SceneNode)scene.groups.elementAt(index);
        } else {
            controller.userAxisTransform = null;
        }
    }

    public void setUserAxisTransformByName(String name)
    {
        if (scene == null) return;
        for (int i = 0; i < scene.groups.size(); i++)
        {
            // Matches the first group by exact name; no match clears the reference.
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
        if (controller.userAxisTransform == null) return -1;
        return scene.groups.indexOf(controller.userAxisTransform);
    }

    public void setUserDefinedAxisEnabled(boolean enabled)
    {
        if (scene == null) return;
        // Stored on the scene only; no redraw is requested.
        scene.userDefinedAxisEnabled = enabled;
    }

    public boolean getUserDefinedAxisEnabled()
    {
        if (scene == null) return false;
        return scene.userDefinedAxisEnabled;
    }
    
    public void setMouseAction(int mode)
    {
        // The mouse-action mode is held on the controller, and there is no null check.
        controller.mouseAction = mode;
    }
    
    public int getMouseAction()
    {
        return controller.mouseAction;
    }
    
    public void deleteTransform()
    {
        if (controller.selectedTransform == null) return;
        // There is no scene null check; a non-null selection is taken to imply that a scene
        // exists. The selection is cleared after removal, so it never refers to a removed node.
        scene.removeObject(controller.selectedTransform, true);
        controller.selectedTransform = null;
        scene.ensureLight();
        RedrawAfterAct();
    }
    
    public void deleteShape()
    {
        if (controller.selectedShape == null) return;
        // Removes the selected mesh and clears the mesh selection; the node selection is left
        // unchanged.
        scene.removeObject(controller.selectedShape, true);
        controller.selectedShape = null;
        RedrawAfterAct();
    }

    public void setShadeType(int type)
    {
        if (controller.selectedShape == null) return;
        String shader = null;
        // Maps type numbers 0..6 to shader names. Types 2, 5 and 6 need a texture-mapped mesh and
        // return silently otherwise. For example, setShadeType(5) on an untextured mesh changes
        // nothing, and any other number is ignored.
        switch(type)
        {
            case(0): shader="CGouraud"; break;
            case(1): shader="CEnvironment"; break;
            case(2):
                if (!controller.selectedShape.textureMapped) return;
                shader="CTextureMap"; break;
            case(3): shader="TriangleRasterizer"; break;
            case(4): shader="Rasterizer"; break;
            case(5):
                if (!controller.selectedShape.textureMapped) return;
                shader="CTextureGur"; break;
            case(6):
                if (!controller.selectedShape.textureMapped) return;
                shader="CTextureEnv"; break;
            default: return;
        }
        beginUpdate();
        // The shader is loaded inside an update bracket and followed by a collection request.
        controller.selectedShape.loadShader(shader);
        System.gc();
        endUpdate();
        RedrawAfterAct();
    }

    public int getShadeType()
    {
        if (controller.selectedShape == null) return -1;
        // Reads the shadeType field of the loaded shader.
        return controller.selectedShape.shader.shadeType;
    }
    
    public int getDiffuseColor(int index)
    {
        if (controller.selectedShape == null) return 0;
        // Scales the float channel to 0..255 and truncates it, so 0.5 gives 127. The index is not
        // range-checked.
        return (int)(controller.selectedShape.color[index]*255F);
    }
    
    public float getDiffuseColorFloat(int index)
    {
        if (controller.selectedShape == null) return 0;
        return controller.selectedShape.color[index];
    }
    
    public void setDiffuseColor(int r, int g, int b)
    {
        if (controller.selectedShape == null) return;
        // Divides by 255, so 128 becomes about 0.502; values outside 0..255 are not clamped.
        controller.selectedShape.color[0] = ((float)r)/255F;
        controller.selectedShape.color[1] = ((float)g)/255F;
        controller.selectedShape.color[2] = ((float)b)/255F;
        RedrawAfterAct();
    }
    
    public void setDiffuseColorFloat(float r, float g, float b)
    {
        if (controller.selectedShape == null) return;
        controller.selectedShape.color[0] = r;
        controller.selectedShape.color[1] = g;
        controller.selectedShape.color[2] = b;
        RedrawAfterAct();
    }
    
    public String getTexture()
    {
        // Returns an empty string, not null, when there is no mesh or no texture path.
        if (controller.selectedShape != null && controller.selectedShape.texturePath != null) return controller.selectedShape.texturePath;
        return "";
    }

    public void replaceTexture(String path)
    {
        if (controller.selectedShape == null) return;
        try
        {
            beginUpdate();
            // Slot 0 is the first texture. Any exception is swallowed, and endUpdate and the
            // redraw still run afterwards.
            controller.selectedShape.setMapPath(path, 0);
            System.gc();
        } catch (Exception e) { }
        endUpdate();
        RedrawAfterAct();
    }

    public String getSecondTexture()
    {
        if (controller.selectedShape != null && controller.selectedShape.secondTexturePath != null) return controller.selectedShape.secondTexturePath;
        return "";
    }

    public void replaceSecondTexture(String path)
    {
        if (controller.selectedShape == null) return;
        try
        {
            beginUpdate();
            // Slot 1 is the second texture; failures are ignored in the same way as in
            // replaceTexture.
            controller.selectedShape.setMapPath(path, 1);
            System.gc();
        } catch (Exception e) { }
        endUpdate();
        RedrawAfterAct();
    }

    public void setSmartLoadTexture(int level)
    {
        if (controller.selectedShape == null) return;
        // Stored on the selected mesh; getSmartLoadTexture returns -1 when no mesh is selected.
        controller.selectedShape.smartLoadTexture = level;
    }

    public int getSmartLoadTexture()
    {
        if (controller.selectedShape == null) return -1;
        return controller.selectedShape.smartLoadTexture;
    }
    
    public boolean getSelectable()
    {
        // Returns false both when no node is selected and when the node is not selectable.
        if (controller.selectedTransform != null) return controller.selectedTransform.selectable;
        return false;
    }
    
    public void setSelectable(boolean selectable)
    {
        if (controller.selectedTransform == null) return;
        // Changes the selectable flag of the selected node without requesting a redraw.
        controller.selectedTransform.selectable = selectable;
    }

    public int getNumberOfShapes()
    {
        if (scene == null) return 0;
        // Reads the same list as getNumberOfObjects.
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
        Vector interpolators=new Vector();
        // find the key states of that name in every transform
        for (int i = 0; i < scene.groups.size(); i++)
        {
            Vector groupInterpolators = ((SceneNode)scene.groups.elementAt(i)).interpolators;
            for (int j = 0; j < groupInterpolators.size(); j++)
            {
                Object item = groupInterpolators.elementAt(j);
                Interpolator interpolator = (Interpolator)item;
                // Collects, from every group, the interpolators that have exactly one key time and
                // carry the requested name.
                if (interpolator.keyTimes.length == 1 && interpolator.name.equals(inStateName))
                {
                    interpolators.addElement(item);
                }
            }
        }
        // play them as one animation
        if(interpolators.size()>0) {
            Transition animation=new Transition(scene);
            // All the matches play together as one Transition, with inTime in the same argument
            // position that playAnimation fills with the template's slideTime. The start and end
            // values are 0 and the last argument is -1. No index is assigned and nothing is
            // checked against animations already playing.
            animation.start(interpolators, inTime, 0, 0, scene.defaultDuration, -1L);
            scene.playingAnimations.insertElementAt(animation, 0);
        }
    }
    
    public String getDebugOut()
    {
        // Returns the engine's debug text buffer as it currently stands.
        return(this.engine.debugOut);
    }
    
    public void delDebugOut()
    {
        // Clearing sets the buffer to an empty string rather than null.
        this.engine.debugOut="";
    }
}
