/*
 * Hosts a 3D viewer in an applet. init reads applet parameters into the Renderer and
 * ToolbarController, and start launches an update thread. On that thread, run spawns a load thread
 * that builds the Scene while the update thread animates a time-based progress bar; after loading,
 * it polls every 50 ms and redraws while anything moves. Input events go through the controller
 * and may ask RedrawAfterAct for a single frame. Frames are serialized by the drawing flag: a
 * request arriving mid-frame sets redrawPending, and drawFrame repeats once it finishes.
 * beginUpdate/endUpdate bracket scene replacement, and SendEvent forwards numbered events to a
 * page JavaScript function through reflection.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.StringTokenizer;

public class Applet3da extends ViewerApplet implements Runnable, EventHandler {
  /**
   * Read from the Debug parameter in init; changing it through the setter forces a redraw.
   */
  boolean debugMode;

  /**
   * When true, isAnimating reports false while the controller lacks focus, so the update loop
   * stops redrawing an unfocused applet.
   */
  boolean activeOnlyOnFocus;

  /**
   * @return true if  Scene is loaded
   */
  public boolean isSceneLoaded() {
    return sceneLoaded;
  }

  /**
   * enable / disable debug mode
   * @param b
   */
  public void setDebugMode(boolean b) {
    debugMode = b;

    // Redraw so the change shows at once; RedrawAfterAct does nothing until a scene is loaded.
    RedrawAfterAct();
  }

  /**
   * @return debug mode status
   */
  public boolean getDebugMode() {
    return debugMode;
  }

  /**
   * load new  Toolbar file
   * @param path : URL of file
   */
  public void loadToolbar(String path) {
    controller.startLoad(path, true);
    // RedrawAfterAct does nothing while no scene is loaded.
    RedrawAfterAct();
  }

  /**
   * Requests one refresh-and-draw after a state change. It does nothing while redraws are off,
   * updates are suspended or no scene is loaded. If a frame is in progress, it only sets
   * redrawPending so drawFrame runs once more afterwards. While animating, the update thread's
   * loop already draws every cycle, so drawing here is skipped.
   */
  public void RedrawAfterAct() {
    if (noRedraw || suspended || !sceneLoaded) {
      return;
    }

    if (drawing) {
      redrawPending = true;

      return;
    }

    if (!isAnimating()) {
      refreshScene();
      drawFrame();
    }
  }

  /**
   * Sets suspended so drawFrame and RedrawAfterAct return early, then polls in 1 ms sleeps until
   * any frame in progress finishes. Must be paired with endUpdate, or nothing is drawn again. With
   * no scene it returns without suspending.
   */
  void beginUpdate() {
    if (scene == null) {
      return;
    }

    suspended = true;

    while (drawing) {
      try {
        Thread.sleep(1);
      } catch (Exception e) {
      }
    }
  }

  //	
  // --- stop,start and other app states -------------------------------------------------------------------
  //
  boolean suspended;
  /**
   * True while drawFrame renders; set under synchronized(this) so only one thread draws at a time.
   */
  boolean drawing;
  /**
   * Cleared by DisableProgressBar=true in init.
   */
  boolean showProgressBar = true;
  /**
   * Cleared by DisableLoadingLogo=true in init.
   */
  boolean showLogo = true;

  /**
   * switch off/on all redraws
   * @param b
   */
  public void setNoRedraw(boolean b) {
    noRedraw = b;

    // Re-enabling catches up with changes made while redraws were off.
    if (!noRedraw) {
      RedrawAfterAct();
    }
  }

  /**
   * check the noRedraw status
   * @return true if no redraws are performed
   */
  public boolean getNoRedraw() {
    return noRedraw;
  }


  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Two threads run this method, told apart by identity: the update thread created in start, and
    // the load thread created just below.
    if (Thread.currentThread() == updateThread) {
      // Only one load thread exists at a time; the field is nulled when loading ends. Because stop
      // drops the scene, a later start loads it again here.
      if (loadThread == null) {
        loadThread = new Thread(this);
        loadThread.start();

        // A nonzero loadStartTime marks loading in progress; prepareScene resets it to 0,
        // switching this loop to animation mode.
        loadStartTime = System.currentTimeMillis();
      }

      while (true) {
        if (loadStartTime != 0) {
          long elapsed = System.currentTimeMillis() - loadStartTime;

          // Progress follows elapsed time, not actual work: 0 to 200 in the first 3 s, 200 to 350
          // over the next 6 s, and 350 to 500 over 30 s more, then it holds. Example: 6000 ms
          // gives 200 + 150/6000 × 3000 = 275 of the 1000 that drawProgress uses as full.
          if (elapsed < 3000) {
            progressValue = (int) ((200 / 3000f) * elapsed);
          } else if (elapsed < 9000) {
            progressValue = 200 + (int) ((150 / 6000f) * (elapsed - 3000));
          } else if (elapsed < 39000) {
            progressValue = 350 + (int) ((150 / 30000f) * (elapsed - 9000));
          }

          drawFrame();
        } else {
          // Static scenes are not redrawn here; they redraw only through RedrawAfterAct from
          // events and setters.
          if (isAnimating() && !noRedraw && isVisible()) {
            controller.applyKeyMove();
            refreshScene();
            drawFrame();
          }
        }

        try {
          // Caps the loop at about 20 cycles per second plus render time.
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
      }
    } else {
      // Load-thread branch: builds the scene, then frees the slot so a later start can load again.
      loadInitialScene();
      loadThread = null;
    }
  }

  /**
   * Drawn at the top-left over every frame when non-empty; holds load errors and is set to null
   * after a successful load.
   */
  String statusMessage = "";

  Thread updateThread;

  Thread loadThread;

  boolean sceneLoaded;

  /**
   * Halts the update thread and waits for it, then drops the scene so memory can be reclaimed; a
   * later start reloads from scratch.
   */
  public void stop()
   {
    if (updateThread != null) {
      updateThread.stop();
      try {
        updateThread.join();
      } catch (InterruptedException e) {
      }
      updateThread = null;
    }
    // The stopped thread may have died mid-frame; without this reset every later drawFrame would
    // only set redrawPending.
    drawing = false;

    super.stop();

    engine.log("releasing Scene memory");

    sceneLoaded = false;
    scene = null;
    System.gc();
  }
  
  /**
   * Creates the update thread only if none is running; its run in turn starts the load thread.
   */
  public void start() {
    if (updateThread == null) {
      updateThread = new Thread(this);
      updateThread.start();
    }

    super.start();
  }
  
  /**
   * Builds engine and controller and applies page parameters. Numeric parameters go through
   * Float.valueOf, so a malformed value throws NumberFormatException and aborts init.
   */
  public void init() {
    showStatus("3DAnywhere Initializing...");

    long startTime = System.currentTimeMillis();

    drawing = false;

    engine = new Renderer(this, getCodeBase(), getDocumentBase());

    controller = new ToolbarController(engine, this);

    // For boolean parameters, only "true" in any case gives true, any other present value gives
    // false, and an absent one keeps the current default.
    debugMode = readBooleanParam("Debug", debugMode);
    controller.disabled = readBooleanParam("NoUI", controller.disabled);
    activeOnlyOnFocus = readBooleanParam("ActiveOnlyOnFocus", activeOnlyOnFocus);
    controller.mouseOverEventEnabled = readBooleanParam("MouseOverEventEnabled", controller.mouseOverEventEnabled);

    String s = getParameter("AspectRatio");

    if (s != null) {
      // Supplying AspectRatio at all switches aspect-ratio handling on.
      engine.useAspectRatio = true;
      engine.aspectRatio = Float.valueOf(s).floatValue();
    }

    s = getParameter("CamX");

    if (s != null) {
      engine.camX = Float.valueOf(s).floatValue();
    }

    s = getParameter("CamY");

    if (s != null) {
      engine.camY = Float.valueOf(s).floatValue();
    }

    eventsFunction = getParameter("EventsFunction");

    s = getParameter("BGColor");

    if (s != null) {
      engine.backgroundColor = Renderer.parseColor(s);
    }

    s = getParameter("Background");

    if (s != null) {
      engine.backgroundText = s;
    }

    engine.smartLoadBackground = readBooleanParam("SmartLoadBackground", engine.smartLoadBackground);

    // Double negation keeps the default true when the parameter is absent; DisableProgressBar=true
    // gives false.
    showProgressBar = !readBooleanParam("DisableProgressBar", !showProgressBar);
    showLogo = !readBooleanParam("DisableLoadingLogo", !showLogo);

    // Sizes the engine buffers and progress bar before any frame is drawn; the event argument is
    // unused.
    layoutProgress(null);

    engine.log("Applet Init took: " + Long.toString(System.currentTimeMillis() - startTime) + "ms");
    sceneLoaded = false;
  }

  boolean redrawPending = false;
  
  /**
   * Before the scene is loaded, events get the default Applet handling. The controller's result
   * codes: 0 means not handled, 1 means handled with no redraw, 2 means handled and redraw; any
   * other value falls back to the default. The status bar mirrors controller.statusText and is
   * cleared when that is null.
   */
  public boolean handleEvent(Event event) {
    if (!sceneLoaded) {
      return super.handleEvent(event);
    }

    int result = controller.handleEvent(event);

    if (controller.statusText == null) {
      showStatus("");
    } else {
      showStatus(controller.statusText);
    }

    if (result == 0) {
      return false;
    }

    if (result == 1) {
      return true;
    }

    if (result == 2) {
      RedrawAfterAct();

      return true;
    }

    return super.handleEvent(event);
  }

  private boolean readBooleanParam(String name, boolean defValue) {
    String s = getParameter(name);

    if (s != null) {
      if (s.equalsIgnoreCase("true")) {
        return true;
      } else {
        return false;
      }
    }

    return defValue;
  }

  /**
   * Runs on the load thread. A toolbar error is kept in statusMessage only until prepareScene
   * replaces it with null or the scene's own error.
   */
  private void loadInitialScene() {
    try {
      engine.log("Loading Scene...");
      sceneLoaded = false;

      long startTime = System.currentTimeMillis();
      String s = getParameter("Toolbar");

      if (s != null) {
        showStatus("3DAnywhere Loading Toolbar...");

        controller.startLoad(s, true);

        if (controller.errorMessage.length() != 0) {
          statusMessage = controller.errorMessage;
        }

        controller.toolbarEnabled = true;
      }

      // Absent HideToolbar keeps the current value; for example, with Toolbar given the result is
      // !readBooleanParam(..., false) = true.
      controller.toolbarEnabled = !readBooleanParam("HideToolbar", !controller.toolbarEnabled);

      showStatus("3DAnywhere Loading Scene...");

      loadScene(getParameter("Source"));

      engine.log("Applet Initial took: " + Long.toString(System.currentTimeMillis() - startTime) + "ms");
    } catch (Throwable o) {
      // On any failure it marks the load as finished with no scene. The update loop then stops the
      // progress bar, and drawFrame paints the plain buffer with statusMessage on top.
      o.printStackTrace();
      statusMessage = o.toString();
      showStatus(statusMessage);
      scene = null;
      controller.selectedShape = null;
      controller.selectedTransform = null;
      controller.config = null;
      loadStartTime = 0;
      sceneLoaded = true;
    }
  }

  /**
   * Actually load the  Scene from a file or URL
   * @params source - url to  Scene file
   */
  public void loadScene(String source) {
    // Runs synchronously on the caller's thread. After the first redraw, every animation whose
    // running flag is set is started by its index.
    prepareScene(source);
    RedrawAfterAct();

    // if scene declared as running we start all animations
    if (scene == null) {
      return;
    }

    for (int  i = 0; i < scene.animations.size(); i++)
     {
      if (((Transition) scene.animations.elementAt(i)).running) {
        playAnimation(i);
      }
    }
  }

  /**
   * Order matters. Scene and sceneLoaded are cleared while suspended, so no frame sees a
   * half-replaced scene. endUpdate then lets drawFrame show the logo and progress branch during
   * the slow Scene construction, and a nonzero loadStartTime animates the bar during reloads too.
   */
  private void prepareScene(String source) {
    beginUpdate();

    sceneLoaded = false;
    scene = null;
    loadStartTime = System.currentTimeMillis();
    endUpdate();

    controller.clearTargets();

    // create scene
    scene = new Scene(engine, controller, source);

    // Textures resolve against the scene's source URL by default; a TexturesBase resolved against
    // the code base overrides it, and a malformed one is silently ignored.
    engine.texturesBase = scene.sourceUrl;

    String texturesBase = getParameter("TexturesBase");

    if (texturesBase != null) {
      try {
        engine.texturesBase = new URL(engine.codeBase, texturesBase);
      } catch (Throwable e) {
      }
    }

    String s = getParameter("SmartLoadAllTextures");
    if (s != null) {
      // Integer parameters throw NumberFormatException on malformed text; during the initial load,
      // loadInitialScene's handler catches it.
      scene.smartLoadAllTextures = Integer.valueOf(s).intValue();
    }

    scene.computeSceneSize();

    // Parameters that need a loaded scene, such as default camera, selections and modes, are
    // applied only on success.
    if (scene.loaded) {
      controller.config = scene;

      System.gc();

      s = getParameter("DefaultMouseAction");
      if (s != null) {
        // Sets both the current and the default mouse action.
        controller.mouseAction = controller.defaultMouseAction = Integer.valueOf(s).intValue();
      }
      
      s = getParameter("MouseDisable");
      if (s != null) {
        controller.mouseDisable = Integer.valueOf(s).intValue();
      }

      s = getParameter("OnDragMode");
      if (s != null) {
        scene.onDragMode = Integer.valueOf(s).intValue();
      }
      
      scene.userDefinedAxisEnabled = readBooleanParam("UserDefinedAxisEnabled", scene.userDefinedAxisEnabled);
      scene.balancedObjectController = readBooleanParam("BalancedObjectController", scene.balancedObjectController);
      
      s = getParameter("DefaultCamera");
      if (s != null) {
        setSelectedCameraByName(s);
      }

      s = getParameter("DefaultSelectedObject");
      if (s != null) {
        setSelectedObjectByName(s);
      }

      s = getParameter("DefaultSelectedTransform");
      if (s != null) {
        setSelectedTransformByName(s);
      }

      s = getParameter("DefaultSelectedShape");
      if (s != null) {
        setSelectedShapeByName(s);
      }

      s = getParameter("UserAxisTransform");
      if (s != null) {
        setUserAxisTransformByName(s);
      }

      s = getParameter("AntiAliasMode");
      if (s != null) {
        scene.antiAliasMode = Integer.valueOf(s).intValue();
      }

      s = getParameter("CameraControllerType");
      if (s != null) {
        controller.cameraControllerType = Integer.valueOf(s).intValue();
      }

      // Anti-aliasing tables are set up lazily, once, and only when a mode above 0 is requested.
      if (scene.antiAliasMode > 0) {
        if (!engine.antiAliasReady) {
          engine.initAntiAliasing();
        }
      }

      scene.selectTransformByClick = readBooleanParam("SelectTransformByClick", scene.selectTransformByClick);
      scene.selectShapeByClick = readBooleanParam("SelectShapeByClick", scene.selectShapeByClick);

      controller.updateSelection();

      showStatus("3DAnywhere Running.");
      statusMessage = null;

      // Event 4 is sent after a successful load; it does nothing without EventsFunction.
      SendEvent(4, null, null, null);
    } else {
      showStatus(scene.errorMessage);
      statusMessage = scene.errorMessage;

      // dispose scene..
      scene = null;

      controller.selectedShape = null;
      controller.selectedTransform = null;
      controller.config = scene;
    }

    refreshScene();

    // sceneLoaded is set last, so drawFrame switches to full rendering only after the progress
    // state is reset.
    loadStartTime = 0;
    peakPendingLoads = 0;
    sceneLoaded = true;
  }

  /**
   * Time-driven value on a 1000 scale; it stops growing near 500.
   */
  int progressValue;

  boolean noRedraw;

  /**
   * Enable or disable UI to user. If enabled flag is true user can rotate and control camera. 
   * @param enabled - control system state.
   */
  public void enableUI(boolean enabled) {
    controller.disabled = !enabled;
  }

  /**
   * Return enabled flag system status.
   * @return boolean enabled status.
   */
  public boolean getUIEnabled() {
    return !controller.disabled;
  }

  /**
   * Enable or disable smart-loading (prefetching) of the background.
   * @param enabled - smart load state.
   */
  public void setSmartLoadBackground(boolean enabled) {
    engine.smartLoadBackground = enabled;
  }

  /**
   * Name of the page JavaScript function from EventsFunction; null disables SendEvent.
   */
  String eventsFunction;

  /**
   * Guards against re-entry: an event raised while a JavaScript call is running is dropped, not
   * queued.
   */
  boolean eventInProgress = false;

  
  /**
   * True only when a scene exists, the focus rule allows it, and at least one of these holds:
   * self-rotation, a pending key move or a playing animation.
   */
  boolean isAnimating() {
    if (scene == null) {
      return false;
    }

    if (activeOnlyOnFocus && !controller.hasFocus) {
      return false;
    }

    if ((!scene.hasSelfRotation()) && (!controller.keyPending) && scene.playingAnimations.isEmpty()) {
      return false;
    }

    return true;
  }

  /**
   * Uses bounds, falling back to the width/height parameters when both are non-positive (applet
   * not laid out yet); a parse failure leaves zero. Work is done only on a size change, so the
   * progress colours and ProgressLocation are reread only then. The default bar sits 5 px from the
   * left and 10 px above the bottom, and leaves 108 px; a 400 px buffer gives it a width of 292.
   */
  void layoutProgress(ComponentEvent e) {
    Rectangle r = this.bounds();

    if (r.width <= 0 && r.height <= 0) {
      try {
        r.width = new Integer(getParameter("width")).intValue();
        r.height = new Integer(getParameter("height")).intValue();
      } catch (Throwable t) {
      }
    }

    if (engine.canvasWidth != r.width || engine.canvasHeight != r.height) {
      engine.canvasWidth = r.width;
      engine.canvasHeight = r.height;

      engine.relayout();

      engine.progressX = 5;
      engine.progressY = engine.bufferHeight - 10;
      engine.progressWidth = engine.bufferWidth - 10 - 98;
      engine.progressHeight = 5;

      controller.refreshButtons();

      try {
        String s = getParameter("ProgressForeCol");

        if (s != null) {
          engine.progressForeColor = Renderer.parseColor(s);
        }

        s = getParameter("ProgressBackCol");
        if (s != null) {
          engine.progressBackColor = Renderer.parseColor(s);
        }

        s = getParameter("ProgressLocation");

        if (s == null) {
          return;
        }

        // Tokens split on commas or semicolons; the third and fourth are right and bottom edges,
        // turned into width and height by subtracting x and y.
        StringTokenizer st = new StringTokenizer(s, ",;");

        if (st.hasMoreTokens()) {
          engine.progressX = engine.parseCoordinate(st.nextToken());
        }

        if (st.hasMoreTokens()) {
          engine.progressY = engine.parseCoordinate(st.nextToken());
        }

        if (st.hasMoreTokens()) {
          engine.progressWidth = engine.parseCoordinate(st.nextToken()) - engine.progressX;
        }

        if (st.hasMoreTokens()) {
          engine.progressHeight = engine.parseCoordinate(st.nextToken()) - engine.progressY;
        }
      } catch (Throwable o) {
        engine.log("Errot Parsing ProgressLocation Param");
      }
    }
  }

  /**
   * The check-and-set of drawing is synchronized so concurrent callers cannot both render; losers
   * set redrawPending instead. Frames are pushed directly through getGraphics rather than through
   * AWT repaint.
   */
  void drawFrame() {
    if (engine == null) {
      return;
    }

    if (suspended) {
      return;
    }

    synchronized (this) {
      if (drawing) {
        redrawPending = true;

        return;
      }

      drawing = true;
      redrawPending = false;
    }

    if (scene == null || !sceneLoaded) {
      Graphics appletGraphics = getGraphics();
      engine.prepareBuffer();

      if ((!sceneLoaded) && (showProgressBar || showLogo)) {
        if (showLogo) {
          // copy the logo into the center of the frame buffer, skipping transparent pixels
          int logoStart = (engine.bufferWidth - TexturePalette.startX) / 2 + (engine.bufferHeight - TexturePalette.startY) / 2 * engine.bufferWidth;
          int rowOffset = 0;
          int logoOffset = 0;

          for (int y = 0; y < TexturePalette.startY; y++) {
            for (int x = 0; x < TexturePalette.startX; x++) {
              int pixel = TexturePalette.palette[logoOffset + x];

              // Pixels equal to defaultColor are treated as transparent.
              if (pixel != TexturePalette.defaultColor) {
                engine.colorBuffer[logoStart + rowOffset + x] = pixel;
              }
            }

            rowOffset += engine.bufferWidth;
            logoOffset += TexturePalette.startX;
          }
        }

        if (showProgressBar) {
          engine.drawProgress(progressValue, 1000);
        }

        engine.paintTo(appletGraphics);
      } else {
        engine.paintTo(appletGraphics);
      }
      if (appletGraphics != null) {
        appletGraphics.dispose();
      }
    } else {
      try {
        boolean idleRender;
        Graphics appletGraphics = getGraphics();
        // Idle means nothing moves: no playing animation, pending key, mouse press or
        // self-rotation.
        idleRender = (scene != null) && (scene.playingAnimations.isEmpty()) && (!controller.keyPending) && (!controller.mousePressed)
              && (scene == null ? true : !scene.hasSelfRotation());

        // Mode 1 anti-aliases only idle frames, mode 2 every frame, and any other value none.
        if (scene.antiAliasMode == 1) {
          engine.antiAliasFrame = idleRender;
        } else {
          if (scene.antiAliasMode == 2) {
            engine.antiAliasFrame = true;
          } else {
            engine.antiAliasFrame = false;
          }
        }

        engine.prepareBuffer();

        int draftLevel = 0;
        
        // Moving frames render at the OnDragMode draft level; idle frames render at full quality,
        // level 0.
        if (!idleRender) {
          draftLevel = scene.onDragMode;
        }

        long startRender = System.currentTimeMillis();

        // Render exceptions are swallowed so the drawing flag below is still cleared and later
        // frames can run.
        try {
          scene.render(draftLevel);

          engine.flushFrame();

          controller.drawButtons();

          if (showProgressBar) {
            if (loadStartTime != 0) {
              engine.drawProgress(progressValue, 1000);
            } else {
              // After loading, the bar tracks outstanding loads, counting the controller's pending
              // URL as one. It is drawn as (2×peak − pending)/(2×peak), so it starts half full and
              // fills as loads finish. Example: peak 4, pending 1 gives 7/8.
              int pendingLoads = engine.pendingLoads;
              
              if (controller.pendingUrl != null)
                pendingLoads += 1;
              
              if (pendingLoads > peakPendingLoads) {
                peakPendingLoads = pendingLoads;
              }

              if (pendingLoads != 0) {
                engine.drawProgress(peakPendingLoads * 2 - pendingLoads, peakPendingLoads * 2);
              }

              if (pendingLoads == 0) {
                peakPendingLoads = 0;
              }
            }
          }

          engine.paintTo(appletGraphics);
        } catch (Exception e) {
        }

        // Drawn twice, black then white shifted by 2 px, for an outlined look; cleared afterwards
        // so it shows on one frame only.
        if (scene.message != null && scene.message.length() != 0) {
          appletGraphics.setColor(Color.black);
          appletGraphics.drawString(scene.message, 5, engine.bufferHeight - 7);
          appletGraphics.setColor(Color.white);
          appletGraphics.drawString(scene.message, 7, engine.bufferHeight - 5);
          scene.message = null;
        }
        if (appletGraphics != null) {
          appletGraphics.dispose();
        }
      } catch (Exception t) {
      }
    }

    if (statusMessage != null && statusMessage.length() != 0) {
      Graphics appletGraphics = getGraphics();
      appletGraphics.setColor(Color.black);
      appletGraphics.drawString(statusMessage, 10, 12);
      appletGraphics.setColor(Color.white);
      appletGraphics.drawString(statusMessage, 12, 10);
      appletGraphics.dispose();
    }

    // Each request that arrived mid-frame costs exactly one extra frame, drawn by this recursive
    // call.
    drawing = false;

    if (redrawPending) {
      refreshScene();
      drawFrame();
    }
  }

  /**
   * Repaints the last finished buffer without rendering a new frame.
   */
  public void paint(Graphics g) {
    if (engine != null) {
      engine.paintTo(g);
    }
  }

  /**
   * Left empty instead of the default clear-then-paint, so repaint requests draw nothing; visible
   * frames come from drawFrame.
   */
  public void update(Graphics g) {
  }

  /**
   * With engine null, drawFrame returns immediately afterwards.
   */
  public void destroy() {
    engine.log("releasing applet memory");

    // dereference objects to force GC
    engine = null;
    controller = null;

    System.gc();
  }

  void endUpdate() {
    suspended = false;
  }

  /**
   * Update errors are printed, not propagated, so a frame can still be drawn. Hover is recomputed
   * at the last mouse position because the scene may have moved under the pointer.
   */
  private void refreshScene() {
    if (scene == null) {
      return;
    }

    
    try {
      scene.update();
    } catch (Exception t) {
      t.printStackTrace();
    }

    if (controller.mouseOverEventEnabled) {
      controller.updateHover(controller.mouseX, controller.mouseY);
    }
  }

  public void setMouseOverEventEnabled(boolean b) {
    controller.mouseOverEventEnabled = b;
  }

  public boolean getMouseOverEventEnabled() {
    return controller.mouseOverEventEnabled;
  }

  /**
   * Object arguments are turned into indices before the call; indexOf gives -1 for unknown
   * objects. Event 1 passes the selected shape and a mesh index, event 2 the selected transform
   * and a group index, and event 6 two mesh indices. Event 5 passes -1 for the engine, -2 for the
   * controller or a mesh index, with the pending-load count in p3. Other ids pass unchanged.
   */
  public Object SendEvent(int id, Object p1, Object p2, Object p3) {
    if (eventsFunction == null || this.eventInProgress) {
      return null;
    }

    this.eventInProgress = true;

    Object o = null;

    try {
      switch (id) {
      case 1:
        p2 = new Integer(p2 == null ? -1 : scene.meshes.indexOf(p2));
        p1 = new Integer(getSelectedShape());
        break;

      case 2:
        p2 = new Integer(p2 == null ? -1 : scene.groups.indexOf(p2));
        p1 = new Integer(getSelectedTransform());
        break;
      case 6:
        p2 = new Integer(p2 == null ? -1 : scene.meshes.indexOf(p2));
        p1 = new Integer(p1 == null ? -1 : scene.meshes.indexOf(p1));
        break;
      case 5:
        p1 = new Integer(p1 == engine ? -1 : (p1 == controller ? -2 : scene.meshes.indexOf(p1)));
        p3 = new Integer(engine.pendingLoads);
        break;
      }

      // call the page's JavaScript event function through LiveConnect via reflection
      Class jso = Class.forName("netscape.javascript.JSObject");
      Method gw = jso.getMethod("getWindow", new Class[] { Applet.class });
      Object win = gw.invoke(null, new Object[] { this });

      Object[] callArgs = new Object[] { eventsFunction,
          new Object[] { new Integer(id), p1, p2, p3 } };
      
      Method call = win.getClass().getMethod("call",
          new Class[] { String.class, callArgs.getClass() });
      o = call.invoke(win, callArgs);
    } catch (Throwable t0) {
      Throwable t = t0;
      try {
        // Unwraps the exception thrown inside the JavaScript call so the log shows its real cause.
        if (t instanceof InvocationTargetException) {
          t = ((InvocationTargetException) t0).getTargetException();
        }
        engine.log(t.getClass().getName()+": "+t.getMessage());
      } catch (Throwable t1) {
      }
    }
    
    
    // Reached after both success and failure, since the catch swallows everything.
    this.eventInProgress = false;

    return o;
  }

  // setters and getter
  
  public boolean getToolbarVisible() {
    return controller.toolbarEnabled;
  }

  public void setToolbarVisible(boolean b) {
    // Ignored when no toolbar buttons have been loaded.
    if (controller.buttons == null) {
      return;
    }
    
    controller.toolbarEnabled = b;
    RedrawAfterAct();
  }

  /**
   * Method allow set background image for  scene.
   * @param path - URL  of new background image.
   */
  public void loadBackground(String path) {
    engine.setBackground(path);
    // Shown on the next redraw, which is skipped if no scene is loaded.
    RedrawAfterAct();
  }
}
