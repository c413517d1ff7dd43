/**
 * Per-actor display state: target unit, screen position, timer, phase and state counters, and dead
 * and hidden flags, all starting cleared.
 */
public class ActorState {
   BattleMonster targetUnit;
   int screenX;
   int screenY;
   int timer = 0;
   boolean dead = false;
   boolean hidden = false;
   int phase;
   int state;

   public ActorState() {
      this.timer = 0;
      this.phase = 0;
      this.state = 0;
      this.dead = false;
      this.hidden = false;
   }
}
