/**
 * Text with its speaker, tied to a start and an end frame.
 */
public class Message {
   int startFrame;
   int endFrame;
   String text = "";
   String speaker = "";
}
