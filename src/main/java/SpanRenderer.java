public interface SpanRenderer
{

  int[] resolveMap(int hashValue, int cacheHint, ImageLoader loader, int index);

  void setMapData(int pixelsPerSpan, int span, int mlpTextureHeight,
                  int spacing, int[] map, int sampleInterval,
                  int headroomBytes, int sampleCount);
}
