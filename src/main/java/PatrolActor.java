/*
 * Steps a scripted or patrolling map actor one tick at a time. The start methods save the state to
 * return to in prevState, set a target, pause length or listener, and then switch state.
 * updateState runs each tick: it advances the animation step and dispatches to the handler for the
 * current state. When a push, pause or script wait ends, the actor goes back to prevState and
 * releases any listener entity by clearing it from the owner and advancing the owner's page. In
 * this class, position changes only in moveStep, which asks the owner about blocking and
 * walkability, and in the snapping in updateWaypointWalk.
 */
import java.util.Vector;

/**
 * Actor driven by a state number: 1 patrols back and forth, 2 walks to a target, 3 does a push
 * move, 4 pauses, 10 waits on a script animation and 11 turns in place. Direction 0 is up, 1
 * right, -1 left and 2 down, as moveStep applies them to originX and originY.
 */
public class PatrolActor extends RecordTable
{
    static final int FRAME_UP;
    static final int FRAME_SIDE = 1;
    static final int FRAME_DOWN = 3;
    static final int FRAME_UP_WALK = 4;
    static final int FRAME_DOWN_WALK = 5;
    static final int FRAME_SIDE_WALK = 7;
    
    /**
     * Tick count for the patrol state; it wraps from 1000 back to 0.
     */
    int tickCounter;
    /**
     * Pixel coordinates that the walk and push states head toward.
     */
    int targetY;
    int targetX;
    Vector queuedSteps;
    /**
     * Pixels per moveStep in the walk and push states; startWalk sets 2 and startPushMove sets 4.
     */
    int moveSpeed;
    /**
     * When true, each successful moveStep also scrolls the owner's view by the same distance;
     * updateWaypointWalk clears it on arrival.
     */
    boolean pushing;
    /**
     * A value of -1 turns off wait counting in updateState; setWaitLimit sets a limit and zeroes
     * waitCounter.
     */
    int waitLimit;
    /**
     * Counts up each tick while waitLimit is at least 0. Past 1000 it drops back to 4, so it stays
     * bounded and, once above 3, never falls to 3 or below.
     */
    int waitCounter;
    /**
     * Ticks left in the pause state.
     */
    int pauseFrames;
    /**
     * Length in ticks of each stand phase and walk phase of the patrol. It must be positive while
     * state is 1, because the patrol divides by it and takes a remainder by it.
     */
    int animSpeed;
    int frameCounter;
    /**
     * Pending waypoints as "x&y" strings in tile units, taken from index 0 by updateWaypointWalk;
     * null until loadWaypoints first receives an array.
     */
    Vector waypoints;
    
    static {
        FRAME_UP = 0;
    }
    
    public PatrolActor(final GameScreen gScreen, final int x, final int y, final int state, final int speed, final int kind, final int imageId, final int extra) {
        super(gScreen, x, y, kind, imageId, null, extra);
        this.queuedSteps = new Vector();
        this.moveSpeed = 2;
        this.pushing = false;
        this.waitLimit = -1;
        this.waitCounter = 0;
        this.pauseFrames = 0;
        this.animSpeed = 0;
        this.frameCounter = 0;
        this.waypoints = null;
        this.moveSpeed = speed;
        this.state = state;
        this.direction = 0;
        this.pushing = false;
    }
    
    /**
     * Ends the script wait. The actor returns to prevState, the owner's hudLeft animation is
     * unloaded and dropped, and any listener is released by clearing it from the owner and
     * advancing the owner's page.
     */
    static void restoreState(final PatrolActor patrolActor) {
        patrolActor.state = patrolActor.prevState;
        if (patrolActor.owner.hudLeft != null) {
            AnimationData.unload(patrolActor.owner.hudLeft);
        }
        patrolActor.owner.hudLeft = null;
        if (patrolActor.listener != null) {
            patrolActor.owner.clearCurrent(patrolActor.listener);
            patrolActor.listener = null;
            patrolActor.owner.advancePage();
        }
    }
    
    static void setWaitLimit(final PatrolActor patrolActor, final int waitLimit) {
        patrolActor.waitLimit = waitLimit;
        patrolActor.waitCounter = 0;
    }
    
    static void setTarget(final PatrolActor patrolActor, final int targetX, final int targetY) {
        patrolActor.targetX = targetX;
        patrolActor.targetY = targetY;
    }
    
    /**
     * prevState is saved only when the actor is not already walking or pushing, so chained moves
     * still return to the state before the first one. E.g. a patrolling actor (1) given startWalk
     * has state 2 and prevState 1; a following startPushMove gives state 3 with prevState still 1.
     */
    static void startPushMove(final PatrolActor patrolActor, final int x, final int y, final Entity listener, final boolean pushing) {
        if (patrolActor.state != 3 && patrolActor.state != 2) {
            patrolActor.prevState = patrolActor.state;
        }
        patrolActor.pushing = pushing;
        setTarget(patrolActor, x, y);
        patrolActor.state = 3;
        patrolActor.moveSpeed = 4;
        patrolActor.listener = listener;
    }
    
    /**
     * Re-entering the pause keeps the saved prevState and only resets the count. A null listener
     * leaves any existing listener in place.
     */
    static void startPause(final PatrolActor patrolActor, final int pauseFrames, final Entity listener) {
        if (patrolActor.state != 4) {
            patrolActor.prevState = patrolActor.state;
        }
        patrolActor.pauseFrames = pauseFrames;
        patrolActor.state = 4;
        if (listener != null) {
            patrolActor.listener = listener;
        }
    }
    
    /**
     * cursor starts at -1 so that the first increment in state 10 lands on frame 0; prevState is
     * always overwritten here.
     */
    static void startScriptWait(final PatrolActor patrolActor, final Entity listener) {
        patrolActor.cursor = -1;
        patrolActor.prevState = patrolActor.state;
        patrolActor.state = 10;
        if (listener != null) {
            patrolActor.listener = listener;
        }
    }
    
    /**
     * Rows are added from last to first, and updateWaypointWalk takes index 0 first, so rows are
     * visited in reverse order; e.g. {{1,2},{3,4}} yields "3&4" and then "1&2". A null array
     * leaves any existing waypoints untouched.
     */
    public static void loadWaypoints(final PatrolActor patrolActor, final int[][] array) {
        if (array != null) {
            if (patrolActor.waypoints == null) {
                patrolActor.waypoints = new Vector();
            }
            else {
                patrolActor.waypoints.removeAllElements();
            }
            for (int i = array.length - 1; i >= 0; --i) {
                patrolActor.waypoints.addElement(String.valueOf(new StringBuffer(String.valueOf(array[i][0])).append("&").append(array[i][1])));
            }
        }
    }
    
    static void startTurn(final PatrolActor patrolActor) {
        patrolActor.prevState = patrolActor.state;
        patrolActor.state = 11;
    }
    
    /**
     * Uses the same prevState rule as startPushMove; walking runs at speed 2 and leaves pushing as
     * it is.
     */
    static void startWalk(final PatrolActor patrolActor, final int targetX, final int targetY) {
        if (patrolActor.state != 3 && patrolActor.state != 2) {
            patrolActor.prevState = patrolActor.state;
        }
        setTarget(patrolActor, targetX, targetY);
        patrolActor.moveSpeed = 2;
        patrolActor.state = 2;
    }
    
    /**
     * Returns false only when the owner reports the move blocked or the destination not walkable.
     * It returns true when the actor moved or its direction is none of the four handled. It also
     * returns true when the actor is the owner's current dialog, in which case it shows the idle
     * frame and stays put. E.g. with direction 1, distance 2 and originX 40, the owner is asked
     * about x 42, and on success originX becomes 42.
     */
    static boolean moveStep(final PatrolActor patrolActor, final int distance) {
        final boolean stepped = true;
        boolean result = false;
        if (patrolActor.owner.currentDialog == patrolActor) {
            updateIdleFrame(patrolActor);
            result = stepped;
        }
        else {
            updateWalkFrame(patrolActor);
            switch (patrolActor.direction) {
                case 1: {
                    if (patrolActor.owner.isBlockedMove(1, distance, patrolActor.originX, patrolActor.originY, patrolActor) == 0 && patrolActor.owner.isWalkable(patrolActor.originX + distance, patrolActor.originY)) {
                        patrolActor.originX += distance;
                        if (patrolActor.pushing) {
                            patrolActor.owner.scrollRight(distance);
                            result = stepped;
                        }
                        else {
                            result = stepped;
                        }
                        break;
                    }
                    break;
                }
                case 0: {
                    if (patrolActor.owner.isBlockedMove(0, distance, patrolActor.originX, patrolActor.originY, patrolActor) == 0 && patrolActor.owner.isWalkable(patrolActor.originX, patrolActor.originY - distance)) {
                        patrolActor.originY -= distance;
                        if (patrolActor.pushing) {
                            patrolActor.owner.scrollUp(distance);
                            result = stepped;
                        }
                        else {
                            result = stepped;
                        }
                        break;
                    }
                    break;
                }
                case -1: {
                    if (patrolActor.owner.isBlockedMove(-1, distance, patrolActor.originX, patrolActor.originY, patrolActor) == 0 && patrolActor.owner.isWalkable(patrolActor.originX - distance, patrolActor.originY)) {
                        patrolActor.originX -= distance;
                        if (patrolActor.pushing) {
                            patrolActor.owner.scrollLeft(distance);
                            result = stepped;
                        }
                        else {
                            result = stepped;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (patrolActor.owner.isBlockedMove(2, distance, patrolActor.originX, patrolActor.originY, patrolActor) == 0 && patrolActor.owner.isWalkable(patrolActor.originX, patrolActor.originY + distance)) {
                        patrolActor.originY += distance;
                        if (patrolActor.pushing) {
                            patrolActor.owner.scrollDown(distance);
                            result = stepped;
                        }
                        else {
                            result = stepped;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    result = stepped;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Chooses the walk frame: 7 for either side, 4 for up and 5 for down. Frames come from
     * BattleMonster.loadSprite when padding is 3, and from the owner's tile for this actor
     * otherwise; any other direction leaves the frame unchanged.
     */
    static void updateWalkFrame(final PatrolActor patrolActor) {
        if (patrolActor.padding == 3) {
            switch (patrolActor.direction) {
                case 1:
                case -1: {
                    patrolActor.setFrame(7, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
                case 0: {
                    patrolActor.setFrame(4, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
                case 2: {
                    patrolActor.setFrame(5, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
            }
        }
        else {
            switch (patrolActor.direction) {
                case 1:
                case -1: {
                    patrolActor.setFrame(7, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
                case 0: {
                    patrolActor.setFrame(4, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
                case 2: {
                    patrolActor.setFrame(5, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
            }
        }
    }
    
    /**
     * Uses the same source rule as updateWalkFrame, with standing frames 3 for either side, 0 for
     * up and 1 for down.
     */
    static void updateIdleFrame(final PatrolActor patrolActor) {
        if (patrolActor.padding == 3) {
            switch (patrolActor.direction) {
                case 1:
                case -1: {
                    patrolActor.setFrame(3, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
                case 0: {
                    patrolActor.setFrame(0, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
                case 2: {
                    patrolActor.setFrame(1, BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner));
                    break;
                }
            }
        }
        else {
            switch (patrolActor.direction) {
                case 1:
                case -1: {
                    patrolActor.setFrame(3, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
                case 0: {
                    patrolActor.setFrame(0, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
                case 2: {
                    patrolActor.setFrame(1, patrolActor.owner.getTileOf(patrolActor));
                    break;
                }
            }
        }
    }
    
    /**
     * Keeps currentIndex inside the sequence table, falling back to 4 for the padding-3 sprite and
     * to 0 otherwise. The step comes from the global tick, so the frame advances every 4 ticks;
     * e.g. globalTick 10 over a 3-frame sequence gives 10 / 4 = 2, then 2 % 3 = 2.
     */
    static void advanceFrame(final PatrolActor patrolActor) {
        if (patrolActor.padding == 3) {
            if (patrolActor.currentIndex >= BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner).sequenceFrames.length) {
                patrolActor.currentIndex = 4;
                patrolActor.step = 0;
            }
            else {
                patrolActor.step = GameScreen.globalTick / 4 % BattleMonster.loadSprite(patrolActor.bufferSize, patrolActor.owner).sequenceFrames[patrolActor.currentIndex].length;
            }
        }
        else if (patrolActor.currentIndex >= patrolActor.owner.getTileOf(patrolActor).sequenceFrames.length) {
            patrolActor.currentIndex = 0;
            patrolActor.step = 0;
        }
        else {
            patrolActor.step = GameScreen.globalTick / 4 % patrolActor.owner.getTileOf(patrolActor).sequenceFrames[patrolActor.currentIndex].length;
        }
    }
    
    /**
     * Advances the animation step, counts the wait, then runs the handler for the current state;
     * states other than 1, 2, 3, 4, 10 and 11 do nothing further.
     */
    static void updateState(final PatrolActor patrolActor) {
        advanceFrame(patrolActor);
        if (patrolActor.waitLimit >= 0) {
            ++patrolActor.waitCounter;
            if (patrolActor.waitCounter > 3 && patrolActor.waitCounter > 1000) {
                patrolActor.waitCounter = 4;
            }
        }
        switch (patrolActor.state) {
            case 11: {
                // Every 5 ticks the actor turns a quarter clockwise (up, right, down, left) and
                // shows the standing frame.
                if (GameScreen.globalTick % 5 == 0) {
                    switch (patrolActor.direction) {
                        case 0: {
                            patrolActor.direction = 1;
                            updateIdleFrame(patrolActor);
                            break;
                        }
                        case 1: {
                            patrolActor.direction = 2;
                            updateIdleFrame(patrolActor);
                            break;
                        }
                        case 2: {
                            patrolActor.direction = -1;
                            updateIdleFrame(patrolActor);
                            break;
                        }
                        case -1: {
                            patrolActor.direction = 0;
                            updateIdleFrame(patrolActor);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                // Every second tick moves cursor on; once it passes the frame count of sequence 0
                // of the owner's shine animation, restoreState ends the wait. With 6 frames,
                // cursor runs from -1 to 7, which is 8 increments or about 16 ticks.
                if (GameScreen.globalTick % 2 == 0) {
                    ++patrolActor.cursor;
                    final AnimationData shineAnim = patrolActor.owner.getShineAnim();
                    if (patrolActor.cursor > AnimationData.getFrameCount(shineAnim, 0)) {
                        restoreState(patrolActor);
                    }
                    break;
                }
                break;
            }
            case 4: {
                updatePause(patrolActor);
                break;
            }
            case 2:
            case 3: {
                updateWaypointWalk(patrolActor);
                break;
            }
            case 1: {
                // The patrol freezes while the screen state is 3 or 12.
                if (GameScreen.screenState == 3 || GameScreen.screenState == 12) {
                    break;
                }
                ++patrolActor.tickCounter;
                if (patrolActor.tickCounter == 1000) {
                    patrolActor.tickCounter = 0;
                }
                // Even phases of tickCounter / animSpeed stand still. With animSpeed 20, ticks 0
                // to 19 stand; at tick 20 the direction flips and ticks 20 to 39 walk one pixel
                // each; ticks 40 to 59 stand, and tick 60 flips again.
                if ((patrolActor.tickCounter / patrolActor.animSpeed + 0) % 2 == 0) {
                    updateIdleFrame(patrolActor);
                    break;
                }
                if ((patrolActor.tickCounter + 0) % patrolActor.animSpeed == 0) {
                    if (patrolActor.direction == -1) {
                        patrolActor.direction = 1;
                    }
                    else if (patrolActor.direction == 1) {
                        patrolActor.direction = -1;
                    }
                    else if (patrolActor.direction == 0) {
                        patrolActor.direction = 2;
                    }
                    else if (patrolActor.direction == 2) {
                        patrolActor.direction = 0;
                    }
                }
                updateWalkFrame(patrolActor);
                if (!moveStep(patrolActor, 1)) {}
                break;
            }
        }
    }
    
    /**
     * Counts pauseFrames down by one per tick. On the tick after it reaches zero, the actor
     * returns to prevState and releases any listener, so a pause of n lasts n + 1 ticks.
     */
    static void updatePause(final PatrolActor patrolActor) {
        if (patrolActor.pauseFrames > 0) {
            --patrolActor.pauseFrames;
        }
        else {
            patrolActor.state = patrolActor.prevState;
            if (patrolActor.listener != null) {
                patrolActor.owner.clearCurrent(patrolActor.listener);
                patrolActor.listener = null;
                patrolActor.owner.advancePage();
            }
        }
    }
    
    /**
     * On reaching the target, the next waypoint becomes the target, converted from tiles to pixels
     * by TileMap's tile size. With none left, pushing is cleared, the actor stands and returns to
     * prevState, and the listener is released only in the push state 3.
     */
    static void updateWaypointWalk(final PatrolActor patrolActor) {
        if (patrolActor.originX == patrolActor.targetX && patrolActor.originY == patrolActor.targetY) {
            if (patrolActor.waypoints != null && patrolActor.waypoints.size() > 0) {
                final String s = (String)patrolActor.waypoints.elementAt(0);
                patrolActor.waypoints.removeElementAt(0);
                final int index = s.indexOf("&");
                setTarget(patrolActor, Integer.parseInt(s.substring(0, index)) * TileMap.tileWidth, Integer.parseInt(s.substring(index + 1, s.length())) * TileMap.tileHeight);
            }
            else {
                patrolActor.pushing = false;
                updateIdleFrame(patrolActor);
                if (patrolActor.state == 3) {
                    patrolActor.state = patrolActor.prevState;
                    patrolActor.owner.clearCurrent(patrolActor.listener);
                    patrolActor.listener = null;
                    patrolActor.owner.advancePage();
                }
                else {
                    patrolActor.state = patrolActor.prevState;
                }
            }
        }
        else {
            // The x gap is closed first, and y only once x matches, so the actor moves in one
            // direction per tick.
            if (patrolActor.originX < patrolActor.targetX) {
                patrolActor.direction = 1;
            }
            else if (patrolActor.originX > patrolActor.targetX) {
                patrolActor.direction = -1;
            }
            else if (patrolActor.originY < patrolActor.targetY) {
                patrolActor.direction = 2;
            }
            else if (patrolActor.originY > patrolActor.targetY) {
                patrolActor.direction = 0;
            }
            moveStep(patrolActor, patrolActor.moveSpeed);
            // Any gap smaller than moveSpeed is snapped closed, even when moveStep was blocked.
            // E.g. with speed 4, originX 37 and target 40, the step reaches 41, and |40 - 41| = 1
            // < 4 snaps it to 40.
            if (Math.abs(patrolActor.targetX - patrolActor.originX) < patrolActor.moveSpeed) {
                patrolActor.originX = patrolActor.targetX;
            }
            if (Math.abs(patrolActor.targetY - patrolActor.originY) < patrolActor.moveSpeed) {
                patrolActor.originY = patrolActor.targetY;
            }
        }
    }
}
