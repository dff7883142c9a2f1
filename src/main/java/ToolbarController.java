/*
 * Turns mouse, arrow-key and focus events into edits of a 3D scene: it picks the mesh under the
 * pointer, selects a transform node, and moves or rotates that node as the pointer drags. It also
 * runs a toolbar of sprite buttons loaded from a zip whose first entry must be layout.txt, plus a
 * separate badge sprite that is hit-tested before the toolbar. The load runs on the caller's
 * thread or on a background thread through run. A drag begins in onMouseDown, which records
 * lastPoint and calls syncTargetState to copy the node's start position and rotations. onMouseDrag
 * measures deltas from lastPoint and passes them to dragTransform, which applies them to that
 * copy. Changes are reported through owner.eventHandler.SendEvent with numeric ids, and listeners
 * may veto a selection change.
 */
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

	Mesh selectedShape;

	/**
	 * Drag mode chosen by toolbar buttons: values 0 and 3 rotate and 0 and 1 work in the view
	 * plane; shift and ctrl invert these two choices.
	 */
	int mouseAction = 0;
	int mouseX;
	int mouseY;

	boolean toolbarEnabled;

	/**
	 * Receives the message of the last toolbar load that failed.
	 */
	String errorMessage = "";
	String statusText;
	Mesh shapeUnderPointer;

	Applet applet;
	Renderer owner;
	Scene config;

    /**
     * Badge sprite, drawn and hit-tested before any toolbar button; its tag is used as the base of
     * the link it opens.
     */
    TexturePalette licenseChecker;

	Sprite[] buttons;

	/**
	 * Non-null while a toolbar load is in progress; startLoad ignores new requests until
	 * loadToolbar clears it.
	 */
	String pendingUrl = null;

	// Methods

	public float[] toLocalVector(SceneNode node, float[] v) {
		return Renderer.transformDirection(v, getInverseMatrix(node.parent));
	}

	/**
	 * Clears keyPending only when the released key is the one onKeyDown stored, so releasing some
	 * other key does not stop key movement.
	 */
	public int handleKeyRelease(int code) {
		if(disabled)
			return -1;

		if(keyCode == code)
			keyPending = false;
		return 2;
	}

	/**
	 * Drops every selection, target and mode back to its default, leaving no transform for drags
	 * to act on.
	 */
	public void clearTargets() {
		userAxisTransform = null;
		defaultMouseAction = 0;
		cameraControllerType = 0;
		mouseAction = 0;
		mouseDisable = 0;
		defaultTransform = null;
		selectedTransform = null;
		defaultShape = null;
		selectedShape = null;
	}

	/**
	 * With no user axis this is just the inverse of the node's local matrix; otherwise the camera
	 * rotation, or the user axis when it is set, is multiplied in front of it.
	 */
	public float[][] getWorldMatrix(SceneNode node) {
		// Relative to the user axis transform, or to the camera when there is none.
		if (config.userDefinedAxisEnabled && config.camera != null) {
			if (userAxisTransform == null)
				return Renderer.multiplyMatrices(config.camera.rotationMatrix, Renderer.invertMatrix(node.localMatrix));
			else
				return Renderer.multiplyMatrices(userAxisTransform.localMatrix, Renderer.invertMatrix(node.localMatrix));
		} else {
			return Renderer.invertMatrix(node.localMatrix);
		}
	}

	/**
	 * Mirrors getWorldMatrix: the local matrix, multiplied by the inverse of the axis rotation
	 * when a user axis is enabled.
	 */
	public float[][] getInverseMatrix(SceneNode node) {
		// Relative to the user axis transform, or to the camera when there is none.
		if (config.userDefinedAxisEnabled && config.camera != null) {
			if (userAxisTransform == null)
				return Renderer.multiplyMatrices(node.localMatrix, Renderer.invertMatrix(config.camera.rotationMatrix));
			else
				return Renderer.multiplyMatrices(node.localMatrix, Renderer.invertMatrix(userAxisTransform.localMatrix));
		} else {
			return node.localMatrix;
		}
	}

	/**
	 * Transforms a direction vector by the inverse matrix of the node's parent.
	 * 
	 * @param lr the node whose parent defines the space
	 * @param v the vector to transform
	 * @return the transformed vector
	 */
	public float[] toWorldVector(SceneNode node, float[] v) {
		return Renderer.transformDirection(v, getInverseMatrix(node.parent));
	}

	/**
	 * Reads the toolbar zip named by pendingUrl and replaces buttons only once every entry has
	 * been read. Any failure is logged and stored in errorMessage instead of being thrown.
	 * pendingUrl is then cleared, and only an async load triggers a redraw and event 5.
	 */
	private void loadToolbar(boolean async) {
        Sprite[] newButtons;
        long time = System.currentTimeMillis();
		URL url;

		newButtons = null;
        url = null;

        try {
            // pendingUrl may be relative; it is resolved against the owner's document base.
            url = new URL(owner.documentBase, pendingUrl);
            ZipInputStream stream = null;

            try {
                ZipEntry entry;
                String line;
                int index;
                char c;

                stream = new ZipInputStream(new BufferedInputStream(url.openStream()));
                entry = stream.getNextEntry();
                String entryName = entry.getName();

                index = -1;
                // The layout must come first, because the image entries after it are matched by
                // name against the picture names the layout sets.
                if(entryName.compareTo("layout.txt") != 0) {
                    throw new Exception("\"layout.txt\" is not the first entry in the toolbar file");
                }

                line = "";
                // Reads the layout one character at a time, building lines that keep their
                // newline, until a trimmed line equals EndOfFile.
                while(line.trim().compareTo("EndOfFile") != 0) {
                    line = "";

                    do {
                        // read returns -1 at the end of the entry; cast to char this becomes
                        // (char) -1, which is how truncation is detected.
                        c = (char) stream.read();
                        if (c == (char) -1)
                            throw new Exception("\"layout.txt\" ends before \"EndOfFile\"");
                        line = line + c;
                    } while(c != '\n');
                    
                    // NumOfButtons must come before any Button line, since Button lines store into
                    // this array.
                    if(line.startsWith("NumOfButtons = ")) {
                        newButtons = new Sprite[intValueAfter(line, "NumOfButtons = ")];
                    } else if(line.startsWith("Button = ")) {
                        // Each Button line advances index, so the property lines after it apply to
                        // the most recently declared button.
                        ++index;
                        newButtons[index] = new Sprite(null, null, null, null, null, owner, valueAfter(line, "Button = "), -1);
                    } else if(line.startsWith("Action = ")) {
                        newButtons[index].action = intValueAfter(line, "Action = ");
                    } else if(line.startsWith("Link = ")) {
                        // An error while reading a Link value is ignored and the button keeps no
                        // tag.
                        try {
                            newButtons[index].tag = valueAfter(line, "Link = ");
                        } catch(Exception e1) {
                        }
                    } else if(line.startsWith("XPos = ")) {
                        newButtons[index].xExpr = valueAfter(line, "XPos = ");
                    } else if(line.startsWith("YPos = ")) {
                        newButtons[index].yExpr = valueAfter(line, "YPos = ");
                    } else if(line.startsWith("OffSize = ")) {
                        newButtons[index].size = parsePoint(line, "OffSize = ");
                    } else if(line.startsWith("OnSize = ")) {
                        newButtons[index].altSize = parsePoint(line, "OnSize = ");
                    } else if(line.startsWith("OffPic = ")) {
                        newButtons[index].offPicture = valueAfter(line, "OffPic = ");
                    } else if(line.startsWith("OnPic = ")) {
                        newButtons[index].onPicture = valueAfter(line, "OnPic = ");
                    } else if(line.startsWith("IsTransparent = ")) {
                        newButtons[index].transparent = intValueAfter(line, "IsTransparent = ") == 1;
                    } else if(line.startsWith("TransparentColor = ")) {
                        newButtons[index].transparentColor = intValueAfter(line, "TransparentColor = ");
                    }
                }

                // Each remaining entry is compared with every button's off and on picture names
                // and read as a serialized int array for each match.
                entry = stream.getNextEntry();
                while(entry != null) {
                    entryName = entry.getName();
                    for(int j = 0; j < newButtons.length; j++) {
                        Sprite button = newButtons[j];
                        if(entryName.compareTo(button.offPicture) == 0) {
                            button.pixels = readIntArray(stream);
                        }
                        if(entryName.compareTo(button.onPicture) == 0) {
                            button.altPixels = readIntArray(stream);
                        }
                    }
                    stream.closeEntry();
                    entry = stream.getNextEntry();
                }

                stream.closeEntry();
                stream.close();

                // Buttons are swapped in only after the whole file is parsed, so a failed load
                // leaves the old toolbar in place.
                buttons = newButtons;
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
            
            // Some exceptions carry no message, so the class name is used instead.
            if(msg == null)
                msg = exception.getClass().getName();
            
            owner.log("Exception in toolbar reader: " + msg);
            errorMessage = msg;
        }

        // Cleared whether the load succeeded or failed, so startLoad accepts the next request.
        pendingUrl = null;

        try
        {
            // A blocking load returns here; only the background load redraws and sends event 5
            // with the URL text, or an empty string when the URL could not be built.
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

	public float[] toScreenVector(SceneNode node, float[] v) {
		return Renderer.transformDirection(v, getWorldMatrix(node.parent));
	}

	/**
	 * Badge and toolbar clicks are checked first and consumed even while disabled. Otherwise this
	 * picks the mesh and transform by click when the scene allows it, lets listeners veto the
	 * change, and starts a drag.
	 */
	public int onMouseDown(int x, int y, boolean shift, boolean ctrl, boolean meta) {

		if(handleButtonClick(x, y))
			return 2;
		if(disabled)
			return -1;
		shiftHeld = shift;
		controlHeld = ctrl;
		if(config != null && (config.selectShapeByClick || config.selectTransformByClick)) {
			Mesh oldShape = selectedShape;
			SceneNode oldTransform = selectedTransform;

			Mesh shape = findShapeAt(x, y);
			if(config.selectShapeByClick)
				selectedShape = shape;

			if(config.selectTransformByClick) {
				if(shape != null) {
					selectedTransform = shape.parent;
					// Walks up from the mesh's parent to the nearest selectable ancestor; the
					// scene root itself is never kept as the selection.
					while(selectedTransform != null && !selectedTransform.selectable)
						selectedTransform = selectedTransform.parent;

					if(selectedTransform == config)
						selectedTransform = null;
				} else {
					selectedTransform = null;
				}
			}

			Object answer;
			if(oldShape != selectedShape) {
				answer = owner.eventHandler.SendEvent(1, selectedShape, oldShape, null);

				// A listener answering Boolean true cancels the change and restores the previous
				// selection.
				if(answer instanceof Boolean && ((Boolean) answer).booleanValue())
					selectedShape = oldShape;
			}
			if(oldTransform != selectedTransform) {
				answer = owner.eventHandler.SendEvent(2, selectedTransform, oldTransform, null);

				if(answer instanceof Boolean && ((Boolean) answer).booleanValue())
					selectedTransform = oldTransform;
			}
		}
		// In rotate mode, after the shift inversion, a self-rotating node gets a fresh all-zero
		// selfRotation array before the drag starts.
		if(selectedTransform != null && selectedTransform.selfRotate) {
			boolean turning = (mouseAction == 0) | (mouseAction == 3);
			if(shift)
				turning = !turning;
			if(turning)
				selectedTransform.selfRotation = new float[4];
		}
		// Records the press point and a snapshot of the node, and clears the axis lock so the
		// first drag event picks a new one.
		mousePressed = true;
		lastPoint.move(x, y);
		syncTargetState();
		axisLock = 0;
		return 1;
	}

	public int onMouseDrag(int x, int y, boolean shift, boolean ctrl, boolean meta) {
		boolean turning;
		boolean viewPlane;
		
		if(disabled)
			return -1;
		if(!mousePressed)
			return -1;
		if(selectedTransform == null)
			return -1;
		
		// A modifier change restarts the drag from the current point and state, so switching mode
		// mid-drag does not jump.
		if(shift != shiftHeld || ctrl != controlHeld) {
			shiftHeld = shift;
			controlHeld = ctrl;
			lastPoint.move(x, y);
			syncTargetState();
		}

		int deltaX = x - lastPoint.x;
		int deltaY = y - lastPoint.y;

		// With meta held, the first drag event locks to its larger component: dx=5, dy=-2 gives
		// axisLock 1 and every later deltaY becomes 0.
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
			// Without meta, mouseDisable 2 drops horizontal motion and 1 drops vertical motion.
			if (mouseDisable == 2) {
				deltaX = 0;
			}
			if (mouseDisable == 1) {
				deltaY = 0;
			}
		}
		
		turning = (mouseAction == 0) | (mouseAction == 3);
		if(shift)
			turning = !turning;
		viewPlane = (mouseAction == 0) | (mouseAction == 1);
		if(ctrl)
			viewPlane = !viewPlane;
		// For a camera with controller type 0, the snapshot is retaken and lastPoint advanced on
		// each event, so each delta is applied on top of the current state.
		if(movingCamera && cameraControllerType == 0) {
			syncTargetState();
			if(!viewPlane)
				dragTransform(deltaY, 0, deltaX, true, selectedTransform.selfRotate, false);
			else if(!turning)
				dragTransform(-deltaX, deltaY, 0, false, selectedTransform.selfRotate, false);
			else {
				dragTransform(0, 0, -deltaY, false, selectedTransform.selfRotate, false);
				dragTransform(0, deltaX, 0, true, selectedTransform.selfRotate, false);
			}
			lastPoint.move(x, y);
		} else {
			// Camera controller type 1 inverts translation deltas and type 2 inverts rotation
			// deltas.
			if(movingCamera && (cameraControllerType == 1 && !turning || cameraControllerType == 2 && turning)) {
				deltaX = -deltaX;
				deltaY = -deltaY;
			}
			// Rotation here starts from the snapshot taken at press and leaves lastPoint alone, so
			// the deltas are totals since the press. The one exception is the balanced
			// self-rotating case, which advances lastPoint.
			if(turning) {
				if(config.balancedObjectController) {
					if(selectedTransform.selfRotate) {
						dragTransform(0, deltaX, 0, true, true, true);
						syncTargetState();
						dragTransform(deltaY, 0, 0, true, false, false);
						lastPoint.move(x, y);
					} else if(viewPlane)
						dragTransform(deltaY, deltaX, 0, true, false, true);
					else
						dragTransform(deltaY, 0, deltaX, true, false, true);
				} else if(viewPlane)
					dragTransform(deltaY, deltaX, 0, true, selectedTransform.selfRotate, false);
				else
					dragTransform(deltaY, 0, deltaX, true, selectedTransform.selfRotate, false);
			} else {
				// Translation resyncs and advances lastPoint, so each event adds only the motion
				// since the previous event.
				syncTargetState();
				if(viewPlane)
					dragTransform(deltaX, -deltaY, 0, false, selectedTransform.selfRotate, false);
				else
					dragTransform(deltaX, 0, deltaY, false, selectedTransform.selfRotate, false);
				lastPoint.move(x, y);
			}
		}
		return 2;
	}

	/**
	 * Skipped while a button is held; sends event 6 with the new and old hovered mesh only when
	 * the hovered mesh changes.
	 */
	public void updateHover(int x, int y) {
		if(mousePressed)
			return;
		Mesh shape = findShapeAt(x, y);
		if(shape != shapeUnderPointer) {
			owner.eventHandler.SendEvent(6, shape, shapeUnderPointer, null);
			shapeUnderPointer = shape;
		}
	}

	public float[] toViewVector(SceneNode node, float[] v) {
		return Renderer.transformDirection(v, getWorldMatrix(node.parent));
	}

	/**
	 * Maps the unit x, y and z axes through mat and normalizes them. fx turns about the mapped x
	 * axis, fy about the mapped y axis and fz about the mapped z axis, and the three turns are
	 * combined with composeRotations.
	 */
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
		float[] quatP = Renderer.composeRotations(Renderer.axisAngle(worldUpper[0], worldUpper[1], worldUpper[2], fx), Renderer.axisAngle(
				worldView[0], worldView[1], worldView[2], fy));
		float[] quatB = Renderer.composeRotations(Renderer.axisAngle(quatH[0], quatH[1], quatH[2], fz), quatP);
		return quatB;
	}

	/**
	 * Fakes a 10-pixel drag: lastPoint is set to the origin and the arrow key moves x or y by ±10.
	 * The snapshot is taken first, so each call moves relative to the node's current state.
	 */
	public void applyKeyMove() {
		if(!keyPending)
			return;
		int x = 0;
		int y = 0;
		
		syncTargetState();
		lastPoint.move(x, y);

		switch(keyCode) {
		case Event.UP:
			y -= 10;
			break;
		case Event.DOWN:
			y += 10;
			break;
		case Event.LEFT:
			x -= 10;
			break;
		case Event.RIGHT:
			x += 10;
			break;
		}
		if(movingCamera && cameraControllerType == 0) {
        	boolean turning = (mouseAction == 0) | (mouseAction == 3);
        	
        	if(shiftHeld)
                turning = !turning;
        	
            boolean viewPlane = (mouseAction == 0) | (mouseAction == 1);
            if(controlHeld)
                viewPlane = !viewPlane;
            
            if(!viewPlane)
                dragTransform(y, 0, -x, true, selectedTransform.selfRotate, false);
            else if(!turning)
                dragTransform(x, -y, 0, false, selectedTransform.selfRotate, false);
            else {
                dragTransform(0, 0, y, false, selectedTransform.selfRotate, false);
                dragTransform(0, -x, 0, true, selectedTransform.selfRotate, false);
            }
		} else {
			// onMouseDrag rejects input unless mousePressed is set, so the flag is raised only for
			// this call.
			mousePressed = true;
			
			onMouseDrag(x, y, shiftHeld, controlHeld, metaHeld);
			
			mousePressed = false;
		}
	}

	public boolean handleButtonClick(int x, int y) {
		String s;
		URL url;

		// The badge is active unless sideIndex is 1 with shadows disabled, and it is checked
		// before the toolbar.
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
					// Writes each character as two base-36 digits, padding single digits with 0:
					// 'h' (104) becomes "2w" and '=' (61) becomes "1p".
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

			// The click is consumed even if opening the page failed or was skipped.
			return true;
		}
		if(toolbarEnabled && buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				if(!buttons[i].hitTest(x, y))
					continue;
				// A button with an action becomes the only highlighted one and sets the drag mode;
				// a button with action -1 opens its tag as a link instead.
				if(buttons[i].action != -1) {
					for(int k = 0; k < buttons.length; k++)
						buttons[k].useAlternate = false;

					buttons[i].useAlternate = true;
					mouseAction = buttons[i].action;
				} else if(applet != null && buttons[i].tag != null)
					try {
						url = new URL(buttons[i].tag);
						applet.getAppletContext().showDocument(url, "_blank");
					} catch(Exception exception1) {
					}
				// Every toolbar hit sends event 3 with the button index and label, whatever the
				// button did.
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
		// Hover events are only computed when a scene exists and mouse-over events are turned on.
		if(config != null && mouseOverEventEnabled)
			updateHover(x, y);
		return -1;
	}

	/**
	 * Translation divides the pixel delta by the focal length and scales it by the depth: dx=10,
	 * focalX=500 and zoomDistance=-100 give an offset of 2. That offset is mapped through the
	 * parent's matrix and added to startPosition. Self-rotation divides deltas by 1500 and
	 * ordinary rotation by 70, both composed onto the start rotation.
	 */
	private void dragTransform(int dx, int dy, int dz, boolean rotate, boolean selfRotate, boolean balanced) {
		if(!rotate) {
			float[] offset = new float[3];
			offset[0] = ((float) dx / owner.focalX) * -zoomDistance;
			offset[1] = ((float) dy / owner.focalY) * -zoomDistance;
			offset[2] = ((float) dz / owner.focalY) * -zoomDistance;
			selectedTransform.position = Renderer.addVectors(startPosition, toScreenVector(selectedTransform, offset));
		} else if(selfRotate) {
			if(!balanced) {
				float[] rotation = buildRotation((float) dx / 1500F, (float) dy / 1500F, (float) dz / 1500F, transform);
				selectedTransform.selfRotation = Renderer.composeRotations(startSelfRotation, rotation);
			} else {
				float[] rotation = buildRotation((float) dx / 1500F, (float) dy / 1500F, (float) dz / 1500F, altTransform);
				selectedTransform.selfRotation = Renderer.composeRotations(startSelfRotation, rotation);
			}
		} else if(!balanced)
			selectedTransform.rotation = Renderer.composeRotations(startRotation, buildRotation((float) dx / 70F,
					(float) dy / 70F, (float) dz / 70F, transform));
		else {
			// Balanced rotation applies the x turn through transform first, then the y and z turns
			// through altTransform.
			selectedTransform.rotation = Renderer.composeRotations(startRotation, buildRotation((float) dx / 70F, 0.0F, 0.0F,
					transform));
			selectedTransform.rotation = Renderer.composeRotations(selectedTransform.rotation, buildRotation(0.0F,
					(float) dy / 70F, (float) dz / 70F, altTransform));
		}
	}

	public void startLoad(String url, boolean async) {
		// A second request while one is pending is dropped, not queued.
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
		// statusText is reset on every move and stays null when the pointer is over neither the
		// badge nor a button.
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
			// When licenseKey returns more than 1, the badge text is emptied and only the licence
			// suffix is shown.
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
					if(buttons[i].action == -1 && applet != null) {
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
		// The default cursor is restored only if this class set the hand cursor earlier.
		if(cursorIsHand) {
			try {
				applet.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				cursorIsHand = false;
			} catch(Exception exception) {
			}
		}
	}

	/**
	 * Pointer position that drag deltas are measured from.
	 */
	Point lastPoint = new Point(0, 0);
	Thread loaderThread;
	SceneNode userAxisTransform;
	boolean mousePressed;
	boolean keyPending;
	Mesh defaultShape;
	SceneNode selectedTransform;
	boolean controlHeld;
	boolean shiftHeld;
	SceneNode defaultTransform;
	boolean cursorIsHand = false;
	boolean hasFocus;
	boolean disabled;
	/**
	 * Negative depth used to scale translation, kept at -30 or below by syncTargetState.
	 */
	float zoomDistance;
	boolean movingCamera;
	boolean metaHeld;
	int mouseDisable = 0;
	int keyCode;
	int defaultMouseAction = 0;
	int cameraControllerType = 0;
	/**
	 * Rotation frames passed to buildRotation, set by syncTargetState.
	 */
	float[][] altTransform;
	float[][] transform;
	/**
	 * Snapshot of the node taken by syncTargetState; drags compose their deltas onto these arrays.
	 */
	float[] startPosition = new float[3];
	float[] startRotation = new float[4];
	float[] startSelfRotation = new float[4];
	boolean mouseOverEventEnabled = false;
	/**
	 * 0 means no axis chosen yet, 1 keeps horizontal motion and 2 keeps vertical motion.
	 */
	int axisLock = 0;

	public void run() {
		// This gets spawned when doing the smart load.
		loadToolbar(true);
	}

	/**
	 * Dispatches AWT 1.0 event ids to the handlers; unlisted ids return -1.
	 */
	public int handleEvent(Event evt) {
		switch(evt.id) {
		case Event.KEY_ACTION:
			return onKeyDown(evt.key, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case Event.KEY_ACTION_RELEASE:
			return handleKeyRelease(evt.key);

		case Event.MOUSE_DOWN:
			return onMouseDown(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case Event.MOUSE_MOVE:
			return onMouseMove(evt.x, evt.y);

		case Event.MOUSE_DRAG:
			return onMouseDrag(evt.x, evt.y, evt.shiftDown(), evt.controlDown(), evt.metaDown());

		case Event.MOUSE_UP:
			return onMouseUp(evt.x, evt.y);

		case Event.GOT_FOCUS:
			hasFocus = true;
			return 1;

		case Event.LOST_FOCUS:
			hasFocus = false;
			return 1;
		}
		return -1;
	}

	/**
	 * resolveClass rejects any class descriptor other than int[], so readObject either yields an
	 * int array or throws InvalidClassException.
	 */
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

	/**
	 * Starts at the key's trailing space and trims it along with the line's newline: "XPos = 10\n"
	 * with key "XPos = " gives "10".
	 */
	private String valueAfter(String line, String key) {
		return line.substring(key.length() - 1).trim();
	}

	/**
	 * Splits the value at the first comma: "12,34" becomes Point(12, 34); a value with no comma
	 * throws and fails the load.
	 */
	private Point parsePoint(String line, String key) {
		String value = valueAfter(line, key);
		int comma = value.indexOf(',');
		int x = new Integer(value.substring(0, comma));
		int y = new Integer(value.substring(comma + 1));
		return new Point(x, y);
	}

	/**
	 * Throws NumberFormatException on non-numeric text, which fails the whole load.
	 */
	private int intValueAfter(String line, String key) {
		return new Integer(valueAfter(line, key));
	}

	/**
	 * Ends the drag, then reruns the move logic so cursor, status text and hover reflect the
	 * release point.
	 */
	public int onMouseUp(int x, int y) {
		mousePressed = false;
		onMouseMove(x, y);
		return 2;
	}

	public void drawButtons() {
		if(toolbarEnabled && buttons != null) {
			for(int i = 0; i < buttons.length; i++) {
				buttons[i].draw();
			}

		}
		if(config == null || config.sideIndex != 1 || config.shadowsEnabled) {
			// The badge shows its alternate image when there is no scene or sideIndex is -1.
			licenseChecker.useAlternate = config == null || config.sideIndex == -1;
			licenseChecker.draw();
		}
	}

	public ToolbarController(Renderer callbackObj, Applet app) {
		applet = app;
		owner = callbackObj;
		licenseChecker = new TexturePalette(owner, "http://www.toolbar-vendor.example/");
	}

	/**
	 * Highlights every button whose action matches the current mouseAction; link buttons, with
	 * action -1, are never highlighted.
	 */
	public void updateSelection() {
		if(buttons != null) {
			for(int i = 0; i < buttons.length; i++)
				buttons[i].useAlternate = false;

			for(int i = 0; i < buttons.length; i++)
				if(buttons[i].action != -1 && buttons[i].action == mouseAction)
					buttons[i].useAlternate = true;

		}
	}

	/**
	 * Returns the visible mesh whose front-facing triangle under the pointer is nearest to the
	 * viewer, or null if there is none.
	 */
	private Mesh findShapeAt(int x, int y) {
		// Scales the pointer from buffer coordinates into render coordinates using the ratio of
		// the two sizes.
		int canvasX = x * (owner.renderWidth / owner.bufferWidth);
		int canvasY = y * (owner.renderHeight / owner.bufferHeight);
		Mesh bestMesh = null;
		// Starts at the most negative int value, so any hit with negative depth replaces it.
		float earliestIntersection = 0x80000000;
		float[][] triVerts = new float[3][3];
		for(int m = 0; m < config.meshes.size(); m++) {

			if (!((Mesh) config.meshes.elementAt(m)).visible)
				continue;

			Mesh mesh = (Mesh) config.meshes.elementAt(m);
			for(int i = 0; i < mesh.faces.length; i++) {
				float[] normal = Renderer.transformDirection(mesh.faceNormals[i], mesh.parent.localMatrix);
				if(mesh.hiddenFaceRemoval) {
					// Dots the sum of the three vertices, which is three times the centroid, with
					// the normal; a positive result means the face points away.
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
				// Flips the normal so its z is not negative, keeping the depth formula's sign
				// consistent.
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
				// Solves n·p + d = 0 along the ray (pX·z, pY·z, z) through the pixel, giving z =
				// -d / (nz + nx·pX + ny·pY).
				float pZ = -pOffset / (normal[2] + normal[0] * pX + normal[1] * pY);
				// Only hits in front of the viewer (z < 0) count, and the largest such z is the
				// closest one.
				if(pZ > earliestIntersection && pZ < 0.0F) {
					earliestIntersection = pZ;
					bestMesh = mesh;
				}
			}

		}

		return bestMesh;
	}

	public int onKeyDown(int code, boolean shift, boolean ctrl, boolean meta) {
		if(disabled)
			return -1;
		// Only arrow keys start key movement; while one is held, further presses are accepted but
		// change nothing.
		if(code != Event.LEFT && code != Event.UP && code != Event.DOWN && code != Event.RIGHT)
			return -1;
		if(keyPending)
			return 1;
		keyPending = true;
		keyCode = code;
		shiftHeld = shift;
		controlHeld = ctrl;
		metaHeld = meta;
		
		return 1;
	}

	/**
	 * Copies the node's position and rotations into the start arrays and sets the depth and
	 * rotation frames that dragTransform uses.
	 */
	private void syncTargetState() {
		if(selectedTransform != null) {
			System.arraycopy(selectedTransform.position, 0, startPosition, 0, 3);
			System.arraycopy(selectedTransform.rotation, 0, startRotation, 0, 4);
			System.arraycopy(selectedTransform.selfRotation, 0, startSelfRotation, 0, 4);
			// Depth comes from the z translation, with a magnitude of at least 30, stored
			// negative: a z of 12 gives -30.
			zoomDistance = Math.abs(selectedTransform.worldMatrix[3][2]);
			if(zoomDistance < 30.0F)
				zoomDistance = 30.0F;
			zoomDistance = -zoomDistance;
			// The node counts as moving the camera when the camera is in its subtree; the depth
			// then goes to at least cameraDistance, so 50 gives -50.
			movingCamera = config.camera != null && selectedTransform.flatten().indexOf(config.camera) != -1;
			if(movingCamera && zoomDistance > -config.cameraDistance)
				zoomDistance = -config.cameraDistance;
			// In balanced mode the frames are derived from the node's own local matrix, and the
			// early return skips the world matrix.
			if(config.balancedObjectController) {
				transform = Renderer.invertMatrix(selectedTransform.localMatrix);
				altTransform = Renderer.multiplyMatrices(selectedTransform.localMatrix, Renderer.invertMatrix(selectedTransform.localMatrix));
				return;
			}
			transform = getWorldMatrix(selectedTransform);
		}
	}
}
