/**
 * Callbacks for resolving a map and receiving its pixel blocks per request.
 */
public interface SpanRenderer
{

  int[] resolveMap(int width, int height, ImageLoader loader, int requestId);

  void setMapData(int offsetX, int offsetY, int width,
                  int height, int[] pixels, int scanOffset,
                  int stride, int requestId);
}
