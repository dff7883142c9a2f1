/*
 * Runs a group of interpolators as one transition. start copies each step template twice: first as
 * a slide from fromValue over slideTime, then, if fromValue differs from toValue, as timed steps
 * from fromValue to toValue that begin when the slide ends. isActive is polled. Once no
 * interpolator is running it restarts with the stored arguments if loop is set, and sends an event
 * carrying index to the scene renderer's handler. A negative totalTime asks for a smart slide
 * time: its magnitude scaled by the largest interpolateError among the slides.
 */
import java.util.Vector;

class Transition extends Element {
  boolean running;
  boolean loop;
  float fromValue;
  float toValue;
  long slideTime;
  float startValue;
  long runTime;
  Vector steps;
  long totalTime;
  long stepTime;
  int index;
  long timeLimit;
  Vector interpolators;
  float endValue;
  String label;
  private Scene scene;

  public String toString() {
    return label;
  }

  public Transition(Scene scene) {
    interpolators = new Vector();
    slideTime = -1000L;
    startValue = 0.0f;
    endValue = 1.0f;
    runTime = -1L;
    this.scene = scene;
  }

  public boolean isActive() {
    boolean active = false;
    for (int i = 0; i < interpolators.size(); i++) {
      if (((Interpolator) interpolators.elementAt(i)).isRunning()) {
        active = true;
      }
    }
    if (!active) {
      if (loop) {
        active = true;
        // Restarts with the stored arguments; stepTime is stored before the timeLimit adjustment,
        // so it is derived again from timeLimit.
        start(steps, totalTime, fromValue, toValue, stepTime, timeLimit);
      }
      if (scene != null) {
        // Sent each time a poll finds nothing running, looping or not.
        scene.renderer.eventHandler.SendEvent(7, new Integer(index), null, null);
      }
    }
    return active;
  }

  void start(Vector steps, long totalTime, float fromValue, float toValue, long stepTime, long timeLimit) {
    this.steps = steps;
    this.totalTime = totalTime;
    this.fromValue = fromValue;
    this.toValue = toValue;
    this.stepTime = stepTime;
    this.timeLimit = timeLimit;
    if (timeLimit != -1L) {
      // timeLimit sets the duration per unit of change: 2000 ms from 0 to 0.5 gives a 4000 ms step
      // time.
      stepTime = (long)(timeLimit / Math.abs(toValue - fromValue));
    }
    final long currentTimeMillis = System.currentTimeMillis();
    long slideTime = totalTime;
    float maxError = 0.0f;
    if (slideTime < 0L) {
      slideTime = -slideTime;
    }
    interpolators.removeAllElements();
    if (slideTime != 0L) {
      for (int i = 0; i < steps.size(); i++) {
        final Interpolator interpolator = Interpolator.copyWithTimeAndLength((Interpolator) steps.elementAt(i), slideTime, fromValue);
        interpolators.addElement(interpolator);
        // a negative total time lets the slide time be chosen from the steps
        if (this.totalTime < 0L) {
          final float error = interpolator.interpolateError(scene);
          if (error > maxError) {
            maxError = error;
          }
        }
      }
      if (this.totalTime < 0L) {
        // E.g. totalTime -1000 with maxError 0.3 gives 300 ms. A result of 0 drops the slide
        // interpolators, and a maxError of exactly 1 leaves the copied durations, which already
        // equal slideTime.
        slideTime = (long) (slideTime * maxError);
        scene.renderer.log("Smart Slide Time chosen: " + Long.toString(slideTime) + "ms.");
        if (slideTime == 0L) {
          interpolators.removeAllElements();
        }
        else if (maxError != 1.0f) {
          for (int j = 0; j < interpolators.size(); j++) {
            ((Interpolator) interpolators.elementAt(j)).duration = slideTime;
          }
        }
      }
    }
    // Steps start once the slide ends, e.g. 300 ms from now; with no slide they start at once.
    final long startTime = currentTimeMillis + slideTime;
    if (fromValue != toValue) {
      for (int k = 0; k < steps.size(); k++) {
        final Interpolator interpolator = Interpolator.copyWithTime((Interpolator) steps.elementAt(k), stepTime);
        interpolator.startFrac = fromValue;
        interpolator.endFrac = toValue;
        interpolator.startTime = startTime;
        interpolators.addElement(interpolator);
      }
    }
  }
}
