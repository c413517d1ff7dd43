public class SceneConfig {
   AnimationData scriptName = null;
   String randomMode = "middle";
   int count = 0;
   int frameCount = 0;
   boolean useOwnLayout = false;
   GameScreen owner;

   public SceneConfig(GameScreen owner) {
      this.owner = owner;
   }

   void releaseScript() {
      if(this.scriptName != null) {
         AnimationData.unload(this.scriptName);
      }

   }

   void parseConfig(String config) {
      int nameStart = config.indexOf("@name:", 0);
      nameStart = config.indexOf(":", nameStart);
      int nameEnd = config.indexOf("\r\n", nameStart);
      String name = config.substring(nameStart + 1, nameEnd);
      this.scriptName = new AnimationData(name);
      // Later checks win, so "@randomall" overrides every other mode present.
      if(config.indexOf("@middle", 0) != -1) {
         this.randomMode = "middle";
      }

      if(config.indexOf("@randomtop!", 0) != -1) {
         this.randomMode = "randomTop";
      }

      if(config.indexOf("@randombottom!", 0) != -1) {
         this.randomMode = "randomBottom";
      }

      if(config.indexOf("@randommiddle!", 0) != -1) {
         this.randomMode = "randomMiddle";
      }

      if(config.indexOf("@randomtopleft!", 0) != -1) {
         this.randomMode = "randomTopLeft";
      }

      if(config.indexOf("@randomall", 0) != -1) {
         this.randomMode = "randomall";
      }

      if(config.indexOf("@myOwn", 0) != -1) {
         this.useOwnLayout = true;
      }

      int valueStart = config.indexOf("@count", 0);
      valueStart = config.indexOf(":", valueStart);
      int valueEnd = config.indexOf("\r\n", valueStart);
      this.count = Integer.parseInt(config.substring(valueStart + 1, valueEnd));
      valueStart = config.indexOf("@frame", 0);
      valueStart = config.indexOf(":", valueStart);
      valueEnd = config.indexOf("\r\n", valueStart);
      this.frameCount = Integer.parseInt(config.substring(valueStart + 1, valueEnd));
   }

   public void loadFromResource(String path) {
      String text = GameScreen.canvas.readTextResource(path);
      // An empty or missing resource leaves the current settings unchanged.
      if(text != null && !text.equals("")) {
         int initStart = text.indexOf("<init>", 0);
         String section = text.substring(initStart + 1, text.indexOf("</init>", initStart));
         this.parseConfig(section);
      }

   }
}
