import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ToolbarController implements Runnable {

	// Member Data

	Mesh hoverFace;

	int viewMode = 0;
	int mouseX;
	int mouseY;

	boolean toolbarEnabled;

	String errorMessage = new String();
	String statusText;
	Mesh lastHitFace;

	Applet applet;
	Renderer owner;
	Scene config;

    TexturePalette licenseChecker;

	Sprite[] buttons;

	String pendingUrl = null;

	// Methods

	public float[] toLocalVector(SceneNode lr, float[] r) {
		return Renderer.transformDirection(r, getInverseMatrix(lr.parent));
	}

	public int handleKeyRelease(int code) {
		if(disabled)
			return -1;

		if(keyCode == code)
			keyPending = false;
		return 2;
	}

	public void clearTargets() {
		anchorObject = null;
		dragState = 0;
		dragPhase = 0;
		viewMode = 0;
		dragAxis = 0;
		hoverTarget = null;
		target = null;
		lastFace = null;
		hoverFace = null;
	}

	public float[][] getWorldMatrix(SceneNode lr) {
		// Relative to the anchor object, or to the camera when there is no anchor.
		if (config.userDefinedAxisEnabled && config.camera != null) {
			if (anchorObject == null)
				return Renderer.multiplyMatrices(config.camera.rotationMatrix, Renderer.invertMatrix(lr.localMatrix));
			else
				return Renderer.multiplyMatrices(anchorObject.localMatrix, Renderer.invertMatrix(lr.localMatrix));
		} else {
			return Renderer.invertMatrix(lr.localMatrix);
		}
	}

	public float[][] getInverseMatrix(SceneNode lr) {
		// Relative to the anchor object, or to the camera when there is no anchor.
		if (config.userDefinedAxisEnabled && config.camera != null) {
			if (anchorObject == null)
				return Renderer.multiplyMatrices(lr.localMatrix, Renderer.invertMatrix(config.camera.rotationMatrix));
			else
				return Renderer.multiplyMatrices(lr.localMatrix, Renderer.invertMatrix(anchorObject.localMatrix));
		} else {
			return lr.localMatrix;
		}
	}

	/**
	 * Transforms a direction vector by the inverse matrix of the node's parent.
	 * 
	 * @param lr the node whose parent defines the space
	 * @param v the vector to transform
	 * @return the transformed vector
	 */
	public float[] toWorldVector(SceneNode lr, float[] v) {
		return Renderer.transformDirection(v, getInverseMatrix(lr.parent));
	}

	private void loadToolbar(boolean async) {
        Sprite[] tempDrawState;
        long time = System.currentTimeMillis();
		URL url;

		tempDrawState = null;
        url = null;

        try {
            url = new URL(owner.documentBase, pendingUrl);
            ZipInputStream stream = null;

            try {
                ZipEntry entry;
                String line;
                int index;
                char cur;

                stream = new ZipInputStream(new BufferedInputStream(url.openStream()));
                entry = stream.getNextEntry();
                String entryName = entry.getName();

                index = -1;
                if(entryName.compareTo("layout.txt") != 0) {
                    throw new Exception("\"layout.txt\" is not the first entry in the toolbar file");
                }

                line = new String();
                while(line.trim().compareTo("EndOfFile") != 0) {
                    line = "";

                    do {
                        cur = (char) stream.read();
                        if (cur == (char) -1)
                            throw new Exception("\"layout.txt\" ends before \"EndOfFile\"");
                        line = line + cur;
                    } while(cur != '\n');
                    
                    if(line.startsWith("NumOfButtons = ")) {
                        tempDrawState = new Sprite[intValueAfter(line, "NumOfButtons = ")];
                    } else if(line.startsWith("Button = ")) {
                        ++index;
                        tempDrawState[index] = new Sprite(null, null, null, null, null, owner, valueAfter(line, "Button = "), -1);
                    } else if(line.startsWith("Action = ")) {
                        tempDrawState[index].zOrder = intValueAfter(line, "Action = ");
                    } else if(line.startsWith("Link = ")) {
                        try {
                            tempDrawState[index].tag = valueAfter(line, "Link = ");
                        } catch(Exception e1) {
                        }
                    } else if(line.startsWith("XPos = ")) {
                        tempDrawState[index].xExpr = valueAfter(line, "XPos = ");
                    } else if(line.startsWith("YPos = ")) {
                        tempDrawState[index].yExpr = valueAfter(line, "YPos = ");
                    } else if(line.startsWith("OffSize = ")) {
                        tempDrawState[index].size = parsePoint(line, "OffSize = ");
                    } else if(line.startsWith("OnSize = ")) {
                        tempDrawState[index].altSize = parsePoint(line, "OnSize = ");
                    } else if(line.startsWith("OffPic = ")) {
                        tempDrawState[index].hotspotX = valueAfter(line, "OffPic = ");
                    } else if(line.startsWith("OnPic = ")) {
                        tempDrawState[index].hotspotY = valueAfter(line, "OnPic = ");
                    } else if(line.startsWith("IsTransparent = ")) {
                        tempDrawState[index].transparent = intValueAfter(line, "IsTransparent = ") == 1;
                    } else if(line.startsWith("TransparentColor = ")) {
                        tempDrawState[index].transparentColor = intValueAfter(line, "TransparentColor = ");
                    }
                }

                entry = stream.getNextEntry();
                while(entry != null) {
                    entryName = entry.getName();
                    for(int j = 0; j < tempDrawState.length; j++) {
                        Sprite button = tempDrawState[j];
                        if(entryName.compareTo(button.hotspotX) == 0) {
                            button.pixels = readIntArray(stream);
                        }
                        if(entryName.compareTo(button.hotspotY) == 0) {
                            button.altPixels = readIntArray(stream);
                        }
                    }
                    stream.closeEntry();
                    entry = stream.getNextEntry();
                }

                stream.closeEntry();
                stream.close();

                buttons = tempDrawState;
                refreshButtons();
                updateSelection();

            } catch(Exception e) {
                if (stream != null)
                    stream.close();
                throw new Exception("Can't load toolbar: " + e.getMessage());
            }

            owner.log(
                    "Toolbar file loaded (" +
                    (async ? "Smart" : "Blockiing") +
                    "): " +
                    Long.toString(System.currentTimeMillis() - time) +
                    "ms - \"" +
                    pendingUrl +
                    "\""
            );

        } catch(Exception exception) {
            String msg = exception.getMessage();
            
            if(msg == null)
                msg = exception.getClass().getName();
            
            owner.log("Exception in toolbar reader: " + msg);
            errorMessage = msg;
        }

        pendingUrl = null;

        try
        {
            if(!async)
                return;
            
            owner.eventHandler.RedrawAfterAct();
            owner.eventHandler.SendEvent(5, this, url != null ? url.toExternalForm() : "", null);
        }
        catch(Throwable _ex)
        {
            _ex.printStackTrace();
        }
	}

	public float[] toScreenVector(SceneNode lr, float[] r) {
		return Renderer.transformDirection(r, getWorldMatrix(lr.parent));
	}

	public int onMouseDown(int x, int y, boolean shift, boolean ctrl, boolean meta) {

		if(handleButtonClick(x, y))
			return 2;
		if(disabled)
			return -1;
		shiftHeld = shift;
		controlHeld = ctrl;
		if(config != null && (config.selectShapeByClick || config.selectTransformByClick)) {
			Mesh oldHoverFace = hoverFace;
			SceneNode oldHoverTarget = target;

			Mesh tempHoverFace = findFaceAt(x, y);
			if(config.selectShapeByClick)
				hoverFace = tempHoverFace;

			if(config.selectTransformByClick) {
				if(tempHoverFace != null) {
					target = tempHoverFace.parent;
					while(target != null && !target.selectable)
						target = target.parent;

					if(target == config)
						target = null;
				} else {
					target = null;
				}
			}

			Object answer;
			if(oldHoverFace != hoverFace) {
				answer = owner.eventHandler.SendEvent(1, hoverFace, oldHoverFace, null);

				if(answer instanceof Boolean && ((Boolean) answer).booleanValue())
					hoverFace = oldHoverFace;
			}
			if(oldHoverTarget != target) {
				answer = owner.eventHandler.SendEvent(2, target, oldHoverTarget, null);

				if(answer instanceof Boolean && ((Boolean) answer).booleanValue())
					target = oldHoverTarget;
			}
		}
		if(target != null && target.selfRotate) {
			boolean flag2 = (viewMode == 0) | (viewMode == 3);
			if(shift)
				flag2 = !flag2;
			if(flag2)
				target.selfRotation = new float[4];
		}
		hasPointer = true;
		lastPoint.move(x, y);
		syncTargetState();
		axisLock = 0;
		return 1;
	}

	public int onMouseDrag(int x, int y, boolean shift, boolean ctrl, boolean meta) {
		boolean orig1;
		boolean orig2;
		
		if(disabled)
			return -1;
		if(!hasPointer)
			return -1;
		if(target == null)
			return -1;
		
		if(shift != shiftHeld || ctrl != controlHeld) {
			shiftHeld = shift;
			controlHeld = ctrl;
			lastPoint.move(x, y);
			syncTargetState();
		}

		int deltaX = x - lastPoint.x;
		int deltaY = y - lastPoint.y;

		if (meta) {
			if ( axisLock == 0) {
				int tmpX = x - lastPoint.x;
				int tmpY = y - lastPoint.y;
				
				if(tmpX < 0)
					tmpX = -tmpX;
				if(tmpY < 0)
					tmpY = -tmpY;
				axisLock = tmpX > tmpY ? 1 : 2;
			}

			if (axisLock == 2) {
				deltaX = 0;
			} else {
				deltaY = 0;
			}
		} else {
			if (dragAxis == 2) {
				deltaX = 0;
			}
			if (dragAxis == 1) {
				deltaY = 0;
			}
		}
		
		orig1 = (viewMode == 0) | (viewMode == 3);
		if(shift)
			orig1 = !orig1;
		orig2 = (viewMode == 0) | (viewMode == 1);
		if(ctrl)
			orig2 = !orig2;
		if(rotating && dragPhase == 0) {
			syncTargetState();
			if(!orig2)
				dragRotate(deltaY, 0, deltaX, true, target.selfRotate, false);
			else if(!orig1)
				dragRotate(-deltaX, deltaY, 0, false, target.selfRotate, false);
			else {
				dragRotate(0, 0, -deltaY, false, target.selfRotate, false);
				dragRotate(0, deltaX, 0, true, target.selfRotate, false);
			}
			lastPoint.move(x, y);
		} else {
			if(rotating && (dragPhase == 1 && !orig1 || dragPhase == 2 && orig1)) {
				deltaX = -deltaX;
				deltaY = -deltaY;
			}
			if(orig1) {
				if(config.balancedObjectController) {
					if(target.selfRotate) {
						dragRotate(0, deltaX, 0, true, true, true);
						syncTargetState();
						dragRotate(deltaY, 0, 0, true, false, false);
						lastPoint.move(x, y);
					} else if(orig2)
						dragRotate(deltaY, deltaX, 0, true, false, true);
					else
						dragRotate(deltaY, 0, deltaX, true, false, true);
				} else if(orig2)
					dragRotate(deltaY, deltaX, 0, true, target.selfRotate, false);
				else
					dragRotate(deltaY, 0, deltaX, true, target.selfRotate, false);
			} else {
				syncTargetState();
				if(orig2)
					dragRotate(deltaX, -deltaY, 0, false, target.selfRotate, false);
				else
					dragRotate(deltaX, 0, deltaY, false, target.selfRotate, false);
				lastPoint.move(x, y);
			}
		}
		return 2;
	}

	public void updateHover(int x, int y) {
		if(hasPointer)
			return;
		Mesh tempHoverFace = findFaceAt(x, y);
		if(tempHoverFace != lastHitFace) {
			owner.eventHandler.SendEvent(6, tempHoverFace, lastHitFace, null);
			lastHitFace = tempHoverFace;
		}
	}

	public float[] toViewVector(SceneNode lr, float[] r) {
		return Renderer.transformDirection(r, getWorldMatrix(lr.parent));
	}

	public static float[] buildRotation(float fx, float fy, float fz, float[][] mat) {
		float[] tmpView = new float[3];
		float[] tmpUpper = new float[3];
		float[] tmpSide = new float[3];

		tmpUpper[0] = 1;
		tmpView[1] = 1;
		tmpSide[2] = 1;

		float[] worldView = Renderer.transformDirection(tmpView, mat);
		float[] worldUpper = Renderer.transformDirection(tmpUpper, mat);
		float[] worldSide = Renderer.transformDirection(tmpSide, mat);

		Renderer.normalize(worldView);
		Renderer.normalize(worldUpper);
		Renderer.normalize(worldSide);

		float[] quatH = worldSide;
		float[] quatP = Renderer.multiplyQuaternions(Renderer.axisAngleQuaternion(worldUpper[0], worldUpper[1], worldUpper[2], fx), Renderer.axisAngleQuaternion(
				worldView[0], worldView[1], worldView[2], fy));
		float[] quatB = Renderer.multiplyQuaternions(Renderer.axisAngleQuaternion(quatH[0], quatH[1], quatH[2], fz), quatP);
		return quatB;
	}

	public void applyKeyMove() {
		if(!keyPending)
			return;
		int x = 0;
		int y = 0;
		
		syncTargetState();
		lastPoint.move(x, y);

		switch(keyCode) {
		case 1004:
			y -= 10;
			break;
		case 1005:
			y += 10;
			break;
		case 1006:
			x -= 10;
			break;
		case 1007:
			x += 10;
			break;
		}
		if(rotating && dragPhase == 0) {
        	boolean orig1 = (viewMode == 0) | (viewMode == 3);
        	
        	if(shiftHeld)
                orig1 = !orig1;
        	
            boolean orig2 = (viewMode == 0) | (viewMode == 1);
            if(controlHeld)
                orig2 = !orig2;
            
            if(!orig2)
                dragRotate(y, 0, -x, true, target.selfRotate, false);
            else if(!orig1)
                dragRotate(x, -y, 0, false, target.selfRotate, false);
            else {
                dragRotate(0, 0, y, false, target.selfRotate, false);
                dragRotate(0, -x, 0, true, target.selfRotate, false);
            }
		} else {
			hasPointer = true;
			
			onMouseDrag(x, y, shiftHeld, controlHeld, metaHeld);
			
			hasPointer = false;
		}
	}

	public boolean handleButtonClick(int x, int y) {
		String s;
		URL url;

		if((config == null || config.sideIndex != 1 || config.shadowsEnabled) && licenseChecker.hitTest(x, y)) {
			if(applet != null && (config == null || config.sideIndex != 1 || config.lightingEnabled)) {
				try {
					s = "html=" + owner.documentBase.toExternalForm();
					if(config != null && config.sourceUrl != null)
						s = s + "&3da=" + config.sourceUrl.toExternalForm();
					if(config != null)
						s = s + "&lic=" + Integer.toString(config.sideIndex);
					if(config != null)
						s = s + "&ver=" + Renderer.version;
					String s1 = new String();
					for(int j = 0; j < s.length(); j++) {
						String s2 = Integer.toString(s.charAt(j), 36);
						if(s2.length() == 1)
							s1 = s1 + '0';
						s1 = s1 + s2;
					}

					url = new URL(licenseChecker.tag + "cgi-bin/log.plx?peg=" + owner.licenseKey(config.texturePath) + "&refer="
							+ s1);
					applet.getAppletContext().showDocument(url, "_blank");
				} catch(Exception exception) {
				}
			}

			return true;
		}
		if(toolbarEnabled && buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				if(!buttons[i].hitTest(x, y))
					continue;
				if(buttons[i].zOrder != -1) {
					for(int k = 0; k < buttons.length; k++)
						buttons[k].useAlternate = false;

					buttons[i].useAlternate = true;
					viewMode = buttons[i].zOrder;
				} else if(applet != null && buttons[i].tag != null)
					try {
						url = new URL(buttons[i].tag);
						applet.getAppletContext().showDocument(url, "_blank");
					} catch(Exception exception1) {
					}
				owner.eventHandler.SendEvent(3, new Integer(i), buttons[i].label, null);
				return true;
			}

		}
		return false;
	}

	public void refreshButtons() {
		licenseChecker.resolveOrigin();
		if(buttons != null) {
			for(int i = 0; i < buttons.length; i++)
				buttons[i].resolveOrigin();

		}
	}

	public int onMouseMove(int x, int y) {
		mouseX = x;
		mouseY = y;
		updateCursor(x, y);
		if(config != null && followPointer)
			updateHover(x, y);
		return -1;
	}

	private void dragRotate(int fx, int fy, int fz, boolean flag, boolean flag1, boolean flag2) {
		if(!flag) {
			float[] afloat = new float[3];
			afloat[0] = ((float) fx / owner.focalX) * -zoomDistance;
			afloat[1] = ((float) fy / owner.focalY) * -zoomDistance;
			afloat[2] = ((float) fz / owner.focalY) * -zoomDistance;
			((SceneNode) target).position = Renderer.addVectors(baseRotation, toScreenVector(target, afloat));
		} else if(flag1) {
			if(!flag2) {
				float[] afloat1 = buildRotation((float) fx / 1500F, (float) fy / 1500F, (float) fz / 1500F, transform);
				target.selfRotation = Renderer.multiplyQuaternions(startQuaternion, afloat1);
			} else {
				float[] afloat2 = buildRotation((float) fx / 1500F, (float) fy / 1500F, (float) fz / 1500F, altTransform);
				target.selfRotation = Renderer.multiplyQuaternions(startQuaternion, afloat2);
			}
		} else if(!flag2)
			((SceneNode) target).rotation = Renderer.multiplyQuaternions(baseQuaternion, buildRotation((float) fx / 70F,
					(float) fy / 70F, (float) fz / 70F, transform));
		else {
			((SceneNode) target).rotation = Renderer.multiplyQuaternions(baseQuaternion, buildRotation((float) fx / 70F, 0.0F, 0.0F,
					transform));
			((SceneNode) target).rotation = Renderer.multiplyQuaternions(((SceneNode) target).rotation, buildRotation((float) 0.0F,
					(float) fy / 70F, (float) fz / 70F, altTransform));
		}
	}

	public void startLoad(String url, boolean async) {
		if(pendingUrl != null)
			return;
		if(async) {
			pendingUrl = url;
			loaderThread = new Thread(this);
			loaderThread.start();
		} else {
			pendingUrl = url;
			loadToolbar(false);
		}
	}

	public void updateCursor(int x, int y) {
		statusText = null;
		if((config == null || config.sideIndex != 1 || config.shadowsEnabled) && licenseChecker.hitTest(x, y)) {
			if(applet != null && (config == null || config.sideIndex != 1 || config.lightingEnabled)) {
				try {
					applet.setCursor(new Cursor(Cursor.HAND_CURSOR));
					cursorIsHand = true;
				} catch(Exception exception) {
				}
			}
			statusText = licenseChecker.tag;
			if(config != null && owner.licenseKey(config.texturePath) > 1)
				statusText = "";
			if(config != null && config.sideIndex != -1)
				statusText = statusText + " (Licensed)";
			else
				statusText = statusText + " (Unlicensed)";
			return;
		}
		if(toolbarEnabled && buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				if(buttons[i].hitTest(x, y)) {
					if(buttons[i].zOrder == -1 && applet != null) {
						try {
							applet.setCursor(new Cursor(Cursor.HAND_CURSOR));
							cursorIsHand = true;
						} catch(Exception exception) {
						}
					}
					statusText = buttons[i].label;
					return;
				}
			}
		}
		if(cursorIsHand) {
			try {
				applet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				cursorIsHand = false;
			} catch(Exception exception) {
			}
		}
	}

	Point lastPoint = new Point(0, 0);
	Thread loaderThread;
	SceneNode anchorObject;
	boolean hasPointer;
	boolean keyPending;
	Mesh lastFace;
	SceneNode target;
	boolean controlHeld;
	boolean shiftHeld;
	SceneNode hoverTarget;
	boolean cursorIsHand = false;
	boolean paused;
	boolean disabled;
	float zoomDistance;
	boolean rotating;
	boolean metaHeld;
	int dragAxis = 0;
	int keyCode;
	int dragState = 0;
	int dragPhase = 0;
	float[][] altTransform;
	float[][] transform;
	float[] baseRotation = new float[3];
	float[] baseQuaternion = new float[4];
	float[] startQuaternion = new float[4];
	boolean followPointer = false;
	int axisLock = 0;

	public void run() {
		// This gets spawned when doing the smart load.
		loadToolbar(true);
	}

	public int handleEvent(Event evt) {
		switch(evt.id) {
		case 403: // '\u0193'
			return onKeyDown(evt.key, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case 404: // '\u0194'
			return handleKeyRelease(evt.key);

		case 501: // '\u01F5'
			return onMouseDown(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case 503: // '\u01F7'
			return onMouseMove(evt.x, evt.y);

		case 506: // '\u01FA'
			return onMouseDrag(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case 502: // '\u01F6'
			return onMouseUp(evt.x, evt.y);

		case 1004: // '\u03EC'
			paused = true;
			return 1;

		case 1005: // '\u03ED'
			paused = false;
			return 1;
		}
		return -1;
	}

	private static int[] readIntArray(InputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if(!int[].class.getName().equals(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in toolbar image");
				return super.resolveClass(desc);
			}
		};
		return (int []) ois.readObject();
	}

	private String valueAfter(String s, String s1) {
		return s.substring(new String(s1).length() - 1).trim();
	}

	private Point parsePoint(String s, String s1) {
		String s2 = valueAfter(s, s1);
		int i = s2.indexOf(',');
		int j = new Integer(s2.substring(0, i));
		int k = new Integer(s2.substring(i + 1));
		return new Point(j, k);
	}

	private int intValueAfter(String s, String s1) {
		return new Integer(valueAfter(s, s1));
	}

	public int onMouseUp(int x, int y) {
		hasPointer = false;
		onMouseMove(x, y);
		return 2;
	}

	public void updateButtonStates() {
		if(toolbarEnabled && buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				buttons[i].draw();
			}

		}
		if(config == null || config.sideIndex != 1 || config.shadowsEnabled) {
			licenseChecker.useAlternate = config == null || config.sideIndex == -1;
			licenseChecker.draw();
		}
	}

	public ToolbarController(Renderer callbackObj, Applet app) {
		applet = app;
		owner = callbackObj;
		licenseChecker = new TexturePalette(owner, "http://www.toolbar-vendor.example/");
	}

	public void updateSelection() {
		if(buttons != null) {
			for(int i = 0; i < buttons.length; i++)
				buttons[i].useAlternate = false;

			for(int i = 0; i < buttons.length; i++)
				if(buttons[i].zOrder != -1 && buttons[i].zOrder == viewMode)
					buttons[i].useAlternate = true;

		}
	}

	private Mesh findFaceAt(int x, int y) {
		int canvasX = x * (owner.renderWidth / owner.bufferWidth);
		int canvasY = y * (owner.renderHeight / owner.bufferHeight);
		Mesh bestMesh = null;
		float earliestIntersection = 0x80000000;
		float[][] triVerts = new float[3][3];
		for(int m = 0; m < config.meshes.size(); m++) {

			if (!((Mesh) config.meshes.elementAt(m)).visible)
				continue;

			Mesh mesh = (Mesh) config.meshes.elementAt(m);
			for(int i = 0; i < mesh.faces.length; i++) {
				float[] normal = Renderer.transformDirection(mesh.faceNormals[i], mesh.parent.localMatrix);
				if(mesh.hiddenFaceRemoval) {
					float dot = (mesh.transformedVertices[mesh.faces[i][0]][0]
							+ mesh.transformedVertices[mesh.faces[i][1]][0] + mesh.transformedVertices[mesh.faces[i][2]][0])
							* normal[0]
							+ (mesh.transformedVertices[mesh.faces[i][0]][1]
									+ mesh.transformedVertices[mesh.faces[i][1]][1] + mesh.transformedVertices[mesh.faces[i][2]][1])
							* normal[1]
							+ (mesh.transformedVertices[mesh.faces[i][0]][2]
									+ mesh.transformedVertices[mesh.faces[i][1]][2] + mesh.transformedVertices[mesh.faces[i][2]][2])
							* normal[2];

					// Skip faces turned away from the viewer
					if(dot > 0.0F)
						continue;
				}

				System.arraycopy(mesh.transformedVertices[mesh.faces[i][0]], 0, triVerts[0], 0, 3);
				System.arraycopy(mesh.transformedVertices[mesh.faces[i][1]], 0, triVerts[1], 0, 3);
				System.arraycopy(mesh.transformedVertices[mesh.faces[i][2]], 0, triVerts[2], 0, 3);
				owner.projectTriangle(triVerts);
				if(!Renderer.triangleContains(triVerts, canvasX, canvasY))
					continue;
				if(normal[2] < 0.0F) {
					normal[0] *= -1F;
					normal[1] *= -1F;
					normal[2] *= -1F;
				}
				float pOffset = -(mesh.transformedVertices[mesh.faces[i][0]][0] * normal[0]
						+ mesh.transformedVertices[mesh.faces[i][0]][1] * normal[1] + mesh.transformedVertices[mesh.faces[i][0]][2]
						* normal[2]);
				float pX = -(canvasX - owner.renderWidth / 2) / owner.focalX;
				float pY = (canvasY - owner.renderHeight / 2) / owner.focalY;
				float pZ = -pOffset / (normal[2] + normal[0] * pX + normal[1] * pY);
				if(pZ > earliestIntersection && pZ < 0.0F) {
					earliestIntersection = pZ;
					bestMesh = mesh;
				}
			}

		}

		return bestMesh;
	}

	public int onKeyDown(int code, boolean flag, boolean flag1, boolean flag2) {
		if(disabled)
			return -1;
		if(code != 1006 && code != 1004 && code != 1005 && code != 1007)
			return -1;
		if(keyPending)
			return 1;
		keyPending = true;
		keyCode = code;
		shiftHeld = flag;
		controlHeld = flag1;
		metaHeld = flag2;
		
		return 1;
	}

	private void syncTargetState() {
		if(target != null) {
			System.arraycopy(((SceneNode) target).position, 0, baseRotation, 0, 3);
			System.arraycopy(((SceneNode) target).rotation, 0, baseQuaternion, 0, 4);
			System.arraycopy(target.selfRotation, 0, startQuaternion, 0, 4);
			zoomDistance = Math.abs(target.worldMatrix[3][2]);
			if(zoomDistance < 30.0F)
				zoomDistance = 30.0F;
			zoomDistance = -zoomDistance;
			rotating = config.camera != null && target.flatten().indexOf(config.camera) != -1;
			if(rotating && zoomDistance > -config.cameraDistance)
				zoomDistance = -config.cameraDistance;
			if(config.balancedObjectController) {
				transform = Renderer.invertMatrix(target.localMatrix);
				altTransform = Renderer.multiplyMatrices(target.localMatrix, Renderer.invertMatrix(target.localMatrix));
				return;
			}
			transform = getWorldMatrix(target);
		}
	}
}
