/**
 * Frame record: an int pixel array with its width, height, duration and frame index.
 */
public class Frame {
   int[] pixels;
   int width;
   int height;
   int duration;
   int frameIndex;
}
