/**
 * Methods for transforming or animating objects.
 */
public class Interpolator extends Element
{

  String                name;
  /**
   * As getValues reads it: 0 is a mesh vertex morph using keyFrameData, while 1, 2 and 3 are a
   * scene node's position, rotation and scale; copy raises negative values by 3.
   */
  int                   type;
  Object                target;
  float[]               keyTimes;
  float[][]             keyValues;
  /**
   * Indexed [kind][key][vertex][xyz]; kind 0 is vertices, 1 face normals, 2 vertex normals and 3
   * smooth normals, as computeNormals and copyWithTimeAndLength fill them.
   */
  float[][][][]         keyFrameData;
  long                  startTime,
                        duration;
  /**
   * The fraction range isRunning plays; an endFrac below startFrac plays backwards.
   */
  float                 endFrac,
                        startFrac;
  /**
   * Output arrays reused by interpolateNormals, so each call overwrites what the previous one
   * returned.
   */
  float[][][]           normalCache;

  /**
   * Estimate how large the change between the first two key values is,
   * from 0 to 1.
   */
  float interpolateError(Scene scene)
  {
    float error = 0;

    // Mesh morph: the largest screen shift of any vertex between the first two frames, over (width
    // + height) / 10 with integer division; at 640 by 480 that divisor is 112, so a 56-pixel shift
    // gives 0.5.
    if (this.type == 0)
    {
      for (int a = 0; a < keyFrameData[0][0].length; a++)
      {
        float[] fa = Renderer.transformVector(keyFrameData[0][0][a],
                                              ((Mesh) this.target).parent.
                                              worldMatrix),
                fb = Renderer.transformVector(keyFrameData[0][1][a],
                                              ((Mesh) this.target).parent.
                                              worldMatrix),
                fc = scene.renderer.project(fa[0], fa[1], fa[2]),
                fd = scene.renderer.project(fb[0], fb[1], fb[2]);

        float ec = Math.abs(fc[0] - fd[0]);

        if (ec > error) error = ec;

        ec = Math.abs(fc[1] - fd[1]);

        if (ec > error) error = ec;
      }

      error /= (float) ((scene.renderer.renderWidth + scene.renderer.
                         renderHeight) / 10);
    }
    else
    if (this.type == 1)
    {
      // Position: screen shift of the node between the two keys, over (width + height) / 2, which
      // is 560 at 640 by 480.
      float[] fa = Renderer.transformVector(keyValues[0],
                                            ((SceneNode) this.target).
                                            worldMatrix),
              fb = Renderer.transformVector(keyValues[1],
                                            ((SceneNode) this.target).
                                            worldMatrix),
              fc = scene.renderer.project(fa[0], fa[1], fa[2]),
              fd = scene.renderer.project(fb[0], fb[1], fb[2]);

      error = Math.abs(fc[0] - fd[0]);

      float ec = Math.abs(fc[1] - fd[1]);

      if (ec > error) error = ec;

      error /= (float) ((scene.renderer.renderWidth + scene.renderer.
                         renderHeight) / 2);
    }
    else
    if (this.type == 2)
    {
      float[] ea = Renderer.copyVector(keyValues[0]),
              eb = Renderer.copyVector(keyValues[1]);

      // Negates the fourth component of the second key before composing it with the first, and
      // scores the result from its quaternion length and fourth component.
      eb[3] = -eb[3];

      float[] ec = Renderer.toQuaternion(Renderer.composeRotations(ea, eb));

      error = 1.0f - (float) Math.sqrt(ec[0] * ec[0] + ec[1] * ec[1] + ec[2] *
                                       ec[2] + ec[3] * ec[3]) * Math.abs(ec[3]);
    }
    else
    if (this.type == 3)
    {
      int offset = 0;

      // Seven values hold four rotation values before the scale, so the scale factors start at
      // offset 4.
      if (keyValues[0].length > 3) offset = 4;

      // Takes the largest change ratio over x, y and z, folded to be at least 1; scaling from 1 to
      // 2 gives a ratio of 2 and an error of 0.5.
      float ea = Math.abs(keyValues[1][offset] / keyValues[0][offset]);

      if (ea < 1) ea = 1 / ea;

      float eb = Math.abs(keyValues[1][1 + offset] / keyValues[0][1 + offset]);

      if (eb < 1) eb = 1 / eb;
      if (eb > ea) ea = eb;
      eb = Math.abs(keyValues[1][2 + offset] / keyValues[0][2 + offset]);
      if (eb < 1) eb = 1 / eb;
      if (eb > ea) ea = eb;
      error = 1.0f - (1 / ea);
    }

    // Only the upper bound is clamped.
    if (error > 1.0f) error = 1;

    return error;
  }

  public String toString()
  {
    return name;
  }

  public Interpolator()
  {
    // Defaults to two keys at times 0 and 1 and plays the full range 0 to 1.
    this.keyTimes = new float[2];
    this.keyTimes[1] = 1;
    this.endFrac = 1.0f;
    this.startFrac = 0.0f;
  }

  /**
   * Create a deep copy of a matrix; null stays null.
   */
  static float[][] copyMatrix(float[][] matrix)
  {
    if (matrix == null) return null;

    // Every row is assumed to be as long as row 0.
    float[][] ret = new float[matrix.length][matrix[0].length];

    for (int a = 0; a < matrix.length; a++)
      System.arraycopy(matrix[a], 0, ret[a], 0, ret[a].length);

    return ret;
  }

  /**
   * Calculate the normals for the interpolation frames.
   */
  void computeNormals(long duration)
  {
    // The duration is stored even when the target is not a mesh.
    this.duration = duration;

    if (!(this.target instanceof Mesh)) return;

    Mesh mesh = (Mesh) this.target;

    if (this.type == 0)
    {
      // Only missing normal frames are filled, and only for kinds of normals the mesh itself has.
      if ((this.keyFrameData[1] == null) && (mesh.faceNormals != null))
      {
        long time = System.currentTimeMillis();
        float[][] me = null;

        // When frames hold fewer vertices than the mesh, a scratch array is prefilled with the
        // mesh's remaining vertices, and each frame then overwrites its head so normals cover the
        // whole mesh.
        if (this.keyFrameData[0][0].length < mesh.vertices.length)
        {
          me = new float[mesh.vertices.length][3];

          for (int a = this.keyFrameData[0][0].length; a < me.length; a++)
            System.arraycopy(mesh.vertices[a], 0, me[a], 0, 3);
        }

        this.keyFrameData[1] = new float[this.keyFrameData[0].length][][];

        for (int a = 0; a < this.keyFrameData[0].length; a++)
        {
          if (this.keyFrameData[0][a].length < mesh.vertices.length)
          {
            for (int b = 0; b < this.keyFrameData[0][a].length; b++)
              System.arraycopy(this.keyFrameData[0][a][b], 0, me[b], 0, 3);
          }
          else
          {
            me = this.keyFrameData[0][a];
          }

          this.keyFrameData[1][a] = mesh.computeFaceNormals(me);
        }

        mesh.engine.log("  Calculation of Polygon normals: " +
                    Long.toString(System.currentTimeMillis() - time) +
                    "ms for Interpolator \"" + this.name + '\"');
      }

      // Vertex normals and smooth normals are derived from each frame's face normals, so the
      // face-normal step above must run first.
      if ((this.keyFrameData[2] == null) && (mesh.vertexNormals != null))
      {
        long time = System.currentTimeMillis();

        this.keyFrameData[2] = new float[this.keyFrameData[0].length][][];

        for (int a = 0; a < this.keyFrameData[0].length; a++)
          this.keyFrameData[2][a] = mesh.averageFaceNormals(this.
              keyFrameData[1][a]);

        mesh.engine.log("  Calculation of Coordinate normals: " +
                    Long.toString(System.currentTimeMillis() - time) +
                    "ms for Interpolator \"" + this.name + '\"');
      }

      if ((this.keyFrameData[3] == null) && (mesh.smoothNormals != null))
      {
        long time = System.currentTimeMillis();

        this.keyFrameData[3] = new float[this.keyFrameData[0].length][][];

        for (int a = 0; a < this.keyFrameData[0].length; a++)
          this.keyFrameData[3][a] = mesh.computeSmoothNormals(this.
              keyFrameData[1][a]);

        mesh.engine.log("  Calculation of poly-coord normals: " +
                    Long.toString(System.currentTimeMillis() - time) +
                    "ms for Interpolator \"" + this.name + '\"');
      }
    }
  }

  /**
   * Copy the template so that it starts now and runs for the given time.
   */
  public static Interpolator copyWithTime(Interpolator template, long duration)
  {
    // The copy shares the template's key arrays and gets a fresh start time.
    Interpolator ip = template.copy();

    ip.duration = duration;
    ip.startTime = System.currentTimeMillis();

    return ip;
  }

  public static Interpolator copyWithTimeAndLength(Interpolator template,
                                                   long duration, float targetFraction)
  {
    Interpolator ip = template.copy();

    if (ip.target instanceof Mesh)
    {
      Mesh mesh = (Mesh) ip.target;
      float[][][][] frames = new float[4][2][][];

      if (mesh.sourceVertices != null)
        frames[0][0] = copyMatrix(mesh.sourceVertices);
      else
        frames[0][0] = copyMatrix(mesh.vertices);

      frames[1][0] = copyMatrix(mesh.faceNormals);
      frames[2][0] = copyMatrix(mesh.vertexNormals);
      frames[3][0] = copyMatrix(mesh.smoothNormals);

      // Evaluated on the template's key data before it is replaced, giving a two-key morph from
      // the mesh's present state to the state at targetFraction.
      float[][][] state = ip.interpolateNormals(targetFraction);

      // Copied because interpolateNormals returns its reused cache arrays.
      frames[0][1] = copyMatrix(state[0]);
      frames[1][1] = copyMatrix(state[1]);
      frames[2][1] = copyMatrix(state[2]);
      frames[3][1] = copyMatrix(state[3]);
      ip.keyFrameData = frames;
    }
    else
    {
      // Non-mesh targets get two keys: the live current values and the values at targetFraction.
      float[] sample = ip.getValues(),
              targetVal = ip.interpolateValues(targetFraction);

      ip.keyValues = new float[2][sample.length];
      System.arraycopy(sample, 0, ip.keyValues[0], 0, sample.length);
      System.arraycopy(targetVal, 0, ip.keyValues[1], 0, targetVal.length);
    }

    ip.keyTimes = new float[2];
    ip.keyTimes[1] = 1;
    ip.duration = duration;
    ip.startTime = System.currentTimeMillis();

    return ip;
  }

  /**
   * Update the object to the interpolation value that it has
   * reached for the current time; returns whether it is still running.
   */
  public boolean isRunning()
  {
    long now = System.currentTimeMillis();

    if (now >= this.startTime)
    {
      // Elapsed time over duration, offset by startFrac: with 2000 ms duration and 500 ms elapsed
      // this is 0.25, or 0.75 when playing backwards from 1.
      float time = (float) (now - this.startTime) / this.duration;

      if (this.endFrac < this.startFrac)
        time = this.startFrac - time;
      else
        time += this.startFrac;

      if (time > 1.0f) time = 1.0f;

      if (time < 0.0f) time = 0.0f;

      if (this.target instanceof SceneNode)
      {
        float[] values = this.interpolateValues(time);

        // Seven values go to preRotation and scale separately, since getValues builds a new array
        // for that case and writing into it would have no effect; other lengths go into the node's
        // live array.
        if (this.keyValues[0].length == 7)
        {
          System.arraycopy(values, 0, ((SceneNode) this.target).preRotation, 0,
                           4);
          System.arraycopy(values, 4, ((SceneNode) this.target).scale, 0, 3);
        }
        else
        {
          System.arraycopy(values, 0, this.getValues(), 0, values.length);
        }
      }
      else
      if ((this.target instanceof Mesh) && (this.type == 0))
      {
        Mesh mesh = (Mesh) this.target;

        if (mesh.visible)
        {
          float[][][] state = this.interpolateNormals(time);

          // sourceVertices is created on first use, and vertices beyond those in the frames are
          // copied from the mesh once.
          if (mesh.sourceVertices == null)
          {
            mesh.sourceVertices = new float[mesh.vertices.length][3];

            for (int a = state[0].length; a < mesh.vertices.length; a++)
              System.arraycopy(mesh.vertices[a], 0, mesh.sourceVertices[a], 0,
                               3);
          }

          for (int a = 0; a < state[0].length; a++)
            System.arraycopy(state[0][a], 0, mesh.sourceVertices[a], 0, 3);

          // Normals are written only where both the interpolated and the mesh's own arrays exist.
          if ((state[1] != null) && (mesh.faceNormals != null))
            copyInto(state[1], mesh.faceNormals);

          if ((state[2] != null) && (mesh.vertexNormals != null))
            copyInto(state[2], mesh.vertexNormals);

          if ((state[3] != null) && (mesh.smoothNormals != null))
            copyInto(state[3], mesh.smoothNormals);
        }
      }

      // Stops at 1, or once time passes endFrac in the direction of play.
      if (time == 1.0f) return false;

      if (this.endFrac > this.startFrac)
        if (time >= this.endFrac) return false;

      if (this.endFrac < this.startFrac)
        if (time <= this.endFrac) return false;

      return true;
    }

    // A start time still in the future leaves the target untouched and counts as running.
    return true;
  }

  float[] interpolateValues(float time)
  {
    /*
     * Find the first key time at or after the given time
     */
    int index = 0,
        pd = 0;

    while (index < this.keyTimes.length)
    {
      if (this.keyTimes[index] >= time) break;

      index++;
    }

    // Times past the last key clamp to the last key.
    if (index == this.keyTimes.length) index--;

    // An exact or clamped key returns the stored key array itself, not a copy.
    if (this.keyTimes[index] <= time) return this.keyValues[index];

    float[] ret = new float[this.keyValues[index].length];

    /*
     * Interpolate between the key values before and at that time.
     *
     * With four or seven values the first four are a rotation and are
     * interpolated spherically; the other values are interpolated linearly.
     */
    float delta = this.keyTimes[index] - this.keyTimes[index - 1],
          fta = (time - this.keyTimes[index - 1]);

    if ((this.keyValues[index].length == 4) ||
        (this.keyValues[index].length == 7))
    {
      float[] ret1 = Renderer.normalize(
          Renderer.slerp(Renderer.copyVector(this.keyValues[index - 1]),
                         Renderer.copyVector(this.keyValues[index]),
                         fta / delta));

      ret[0] = ret1[0];
      ret[1] = ret1[1];
      ret[2] = ret1[2];
      ret[3] = ret1[3];
      pd += 4;
    }

    if ((this.keyValues[index].length == 3) ||
        (this.keyValues[index].length == 7))
      for (; pd < this.keyValues[index].length; pd++)
        ret[pd] = this.keyValues[index - 1][pd] + (this.keyValues[index][pd] -
                    this.keyValues[index - 1][pd]) * (fta / delta);

    return ret;
  }

  /**
   * Create a new instance of this interpolator.
   */
  Interpolator copy()
  {
    // Normal frames are computed before sharing so every copy sees them; passing 0 also sets this
    // interpolator's duration to 0.
    this.computeNormals(0);

    Interpolator in = new Interpolator();

    in.name = this.name;
    in.type = this.type;
    in.target = this.target;
    // Key arrays are shared, not copied; the new instance starts with an empty normal cache.
    in.keyTimes = this.keyTimes;
    in.keyValues = this.keyValues;
    in.keyFrameData = this.keyFrameData;

    if (in.type < 0) in.type += 3;

    return in;
  }

  /**
   * Return current data for this type of transform
   */
  float[] getValues()
  {
    if (this.type == 0)
    {
      return null;
    }
    else
    if (this.type == 1)
    {
      // Returns the node's live arrays, so writing into them moves, turns or scales the node.
      return ((SceneNode) this.target).position;
    }
    else
    if (this.type == 2)
    {
      return ((SceneNode) this.target).rotation;
    }
    else
    if (this.type == 3)
    {
      if (this.keyValues[0].length == 7)
      {
        float[] tuple = new float[7];

        System.arraycopy(((SceneNode) this.target).preRotation, 0, tuple, 0, 4);
        System.arraycopy(((SceneNode) this.target).scale, 0, tuple, 4, 3);

        return tuple;
      }

      return ((SceneNode) this.target).scale;
    }

    return null;
  }

  /**
   * Copy array data from one matrix to another
   */
  static void copyInto(float[][] src, float[][] dst)
  {
    // Copies as much of each row as dst holds; src must have at least as many values per row, and
    // dst at least as many rows.
    for (int a = 0; a < src.length; a++)
      System.arraycopy(src[a], 0, dst[a], 0, dst[a].length);
  }

  float[][][] interpolateNormals(float time)
  {
    // Only mesh morphs have vertex and normal frames; other types get null.
    if (this.type != 0) return null;

    Mesh mesh = (Mesh) this.target;
    int index = 0;

    while (index < this.keyTimes.length)
    {
      if (this.keyTimes[index] >= time) break;

      index++;
    }

    if (index == this.keyTimes.length) index--;

    float[][][] ret = new float[this.keyFrameData.length][][];

    if (this.normalCache == null)
      this.normalCache = new float[this.keyFrameData.length][][];

    // Which kinds of normals are kept depends on the normals the shader uses
    for (int a = 0; a < ret.length; a++)
      if (((mesh.shader.getNormalsLevel() >= 2) || (a <= 1)) &&
          ((mesh.shader.getNormalsLevel() < 2) || !mesh.flatSurfaceDetermination || (a != 2)) &&
          ((mesh.shader.getNormalsLevel() < 2) || mesh.flatSurfaceDetermination || (a != 3)) &&
          (this.keyFrameData[a] != null) && (this.keyFrameData[a][0] != null))
      {
        // Cache sizes come from the first frame of each kind and are set once.
        if (this.normalCache[a] == null)
          this.normalCache[a] = new float[this.keyFrameData[a][0].length][3];

        ret[a] = this.normalCache[a];
      }

    // An exact or clamped key copies that frame's values into the cache.
    if (this.keyTimes[index] <= time)
    {
      for (int a = 0; a < ret.length; a++)
      {
        if ((ret[a] != null) && (this.keyFrameData[a] != null) &&
            (this.keyFrameData[a][index] != null))
          for (int b = 0; b < ret[a].length; b++)
          {
            float[] retv = ret[a][b],
                    keyv = this.keyFrameData[a][index][b];

            retv[0] = keyv[0];
            retv[1] = keyv[1];
            retv[2] = keyv[2];
          }
      }

      return ret;
    }

    // Between keys each x, y and z is interpolated linearly; index is at least 1 here because
    // times before the first key were handled above.
    float delta = this.keyTimes[index] - this.keyTimes[index - 1],
          fta = (time - this.keyTimes[index - 1]);

    for (int a = 0; a < ret.length; a++)
    {
      if ((ret[a] != null) && (this.keyFrameData[a] != null) &&
          (this.keyFrameData[a][index] != null))
        for (int b = 0; b < ret[a].length; b++)
        {
          float[] retv = ret[a][b],
                  keyv = this.keyFrameData[a][index][b],
                  prevv = this.keyFrameData[a][index - 1][b];

          retv[0] = prevv[0] + (keyv[0] - prevv[0]) * (fta / delta);
          retv[1] = prevv[1] + (keyv[1] - prevv[1]) * (fta / delta);
          retv[2] = prevv[2] + (keyv[2] - prevv[2]) * (fta / delta);
        }
    }

    return ret;
  }
}
