/*
 * Fetches an image from a URL and copies its pixels into an array, which the listener may supply.
 * The URL is resolved against the renderer's texture base for a Mesh listener and its document
 * base otherwise. Loading runs on the caller's thread or on this thread. After a load attempt the
 * listener gets setMapData, with null pixels on failure, and then the handler gets event 5.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.net.URL;

public class ImageLoader extends Thread
{

  URL imageUrl;
  String label;
  int requestId;
  Renderer engine;
  int width;
  int height;
  /**
   * Row length of the pixel array; loadImage sets it to width, so rows are packed with no gaps.
   */
  int stride;
  /**
   * offsetX, offsetY and scanOffset stay 0, so the whole image lands at the start of the array.
   */
  int offsetX;
  int offsetY;
  int scanOffset;
  private SpanRenderer listener;
  boolean asyncLoad;

  ImageLoader(String path, SpanRenderer renderer, String name, boolean async, Renderer app, int id)
  {
    width = -1;
    height = -1;
    stride = -1;
    offsetX = 0;
    offsetY = 0;
    scanOffset = 0;
    requestId = id;
    listener = renderer;
    label = name;
    engine = app;
    try
    {
      URL base = app.documentBase;
      if ((renderer instanceof Mesh))
        base = app.texturesBase;
      imageUrl = new URL(base, path);
    }
    catch (Exception _ex)
    {
      // An unparsable URL is reported as an empty map with null pixels; no load is tried and no
      // event is sent.
      listener.setMapData(0, 0, 0, 0, null, 0, 0, requestId);
      return;
    }
    asyncLoad = async;
    // In async mode run calls loadImage on the new thread; otherwise the constructor blocks until
    // loading finishes.
    if (async)
      start();
    else
      loadImage();
  }

  private void loadImage()
  {
    int pixels[] = null;
    // The mode text only labels log messages.
    String mode = "Blocking";
    if (asyncLoad)
      mode = "Smart";
    long startTime = System.currentTimeMillis();
    try
    {
      Image image = Toolkit.getDefaultToolkit().getImage(imageUrl);
      width = image.getWidth(null);
      height = image.getHeight(null);
      // Width and height are -1 while the image is unknown; grabbing a single pixel waits until
      // the data starts arriving or fails.
      if (width < 0 || height < 0)
      {
        int dummy[] = new int[1];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, 1, 1, dummy, 0, 1);
        if (!grabber.grabPixels())
          throw new Exception("Can't load image(" + mode + ") \"" + imageUrl.toExternalForm() + "\" for " + label);
      }
      long t = System.currentTimeMillis();
      // Polls every 10 ms for up to 30 s for both dimensions to become known.
      do
      {
        width = image.getWidth(null);
        height = image.getHeight(null);
        if (width < 0 || height < 0)
          Thread.sleep(10L);
      } while ((width < 0 || height < 0) && System.currentTimeMillis() - t < 30000L);
      if (width == -1 || height == -1)
      {
        throw new Exception("Can't load image (timeout)");
      } else
      {
        stride = width;
        // The listener may return its own array to fill, sized for width × height at this stride;
        // on null a new array is allocated.
        pixels = listener.resolveMap(width, height, this, requestId);
        if (pixels == null)
          pixels = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(image, offsetX, offsetY, width, height, pixels, scanOffset, stride);
        if (!grabber.grabPixels())
          throw new Exception("Can't load image(" + mode + ") \"" + imageUrl.toExternalForm() + "\" for " + label);
      }
    }
    catch (Exception exc)
    {
      // Any failure is logged and leaves pixels null, but the listener is still notified below so
      // it learns of the failure.
      engine.log(exc.getClass().getName() + " " + exc.getMessage());
      pixels = null;
    }
    if (pixels != null)
      engine.log("Loaded image(" + mode + "): " + Long.toString(System.currentTimeMillis() - startTime) + "ms \"" + imageUrl.toExternalForm() + "\" for " + label);
    listener.setMapData(offsetX, offsetY, width, height, pixels, scanOffset, stride, requestId);
    // Event 5 carries the listener and the image URL text after each load attempt, whether it
    // succeeded or not.
    engine.eventHandler.SendEvent(5, listener, imageUrl.toExternalForm(), null);
  }

  public void run()
  {
    loadImage();
  }
}
