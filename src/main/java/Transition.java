import java.util.Vector;

class Transition extends Element {
  boolean running;
  boolean started;
  float fromValue;
  float toValue;
  long timeOffset;
  float phase;
  long lastUpdate;
  Vector steps;
  long totalTime;
  long stepTime;
  int eventId;
  long timeLimit;
  Vector items;
  float speed;
  String label;
  private Scene host;

  public String toString() {
    return label;
  }

  public Transition(Scene host) {
    items = new Vector();
    timeOffset = -1000L;
    phase = 0.0f;
    speed = 1.0f;
    lastUpdate = -1L;
    this.host = host;
  }

  public boolean isActive() {
    boolean active = false;
    for (int i = 0; i < items.size(); i++) {
      if (((Interpolator) items.elementAt(i)).isRunning()) {
        active = true;
      }
    }
    if (!active) {
      if (started) {
        active = true;
        start(steps, totalTime, fromValue, toValue, stepTime, timeLimit);
      }
      if (host != null) {
        host.renderer.eventHandler.SendEvent(7, new Integer(eventId), null, null);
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
      stepTime = (long)(timeLimit / Math.abs(toValue - fromValue));
    }
    final long currentTimeMillis = System.currentTimeMillis();
    long slideTime = totalTime;
    float maxError = 0.0f;
    if (slideTime < 0L) {
      slideTime = -slideTime;
    }
    items.removeAllElements();
    if (slideTime != 0L) {
      for (int i = 0; i < steps.size(); i++) {
        final Interpolator interpolator = Interpolator.copyWithTimeAndLength((Interpolator) steps.elementAt(i), slideTime, fromValue);
        items.addElement(interpolator);
        // a negative total time lets the slide time be chosen from the steps
        if (this.totalTime < 0L) {
          final float error = interpolator.interpolateError(host);
          if (error > maxError) {
            maxError = error;
          }
        }
      }
      if (this.totalTime < 0L) {
        slideTime = (long) (slideTime * maxError);
        host.renderer.log("Smart Slide Time chosen: " + Long.toString(slideTime) + "ms.");
        if (slideTime == 0L) {
          items.removeAllElements();
        }
        else if (maxError != 1.0f) {
          for (int j = 0; j < items.size(); j++) {
            ((Interpolator) items.elementAt(j)).duration = slideTime;
          }
        }
      }
    }
    final long startTime = currentTimeMillis + slideTime;
    if (fromValue != toValue) {
      for (int k = 0; k < steps.size(); k++) {
        final Interpolator interpolator = Interpolator.copyWithTime((Interpolator) steps.elementAt(k), stepTime);
        interpolator.endFrac = fromValue;
        interpolator.startFrac = toValue;
        interpolator.startTime = startTime;
        items.addElement(interpolator);
      }
    }
  }
}
