/**
 * Holds a game screen reference, a state and a previous state, a mode, an ItemTable layer and a
 * position, all set from the constructor's arguments.
 */
public class Sprite
{
    int posX;
    int posY;
    GameScreen game;
    int state;
    int prevState;
    int mode;
    ItemTable layer;
    
    Sprite(final GameScreen game, final int state, final int prevState, final int mode, final ItemTable layer, final int posX, final int posY) {
        this.posX = -1;
        this.posY = -1;
        this.game = game;
        this.state = state;
        this.prevState = prevState;
        this.mode = mode;
        this.layer = layer;
        this.posX = posX;
        this.posY = posY;
    }
}
