/**
 * Key code constants: negative values for fire, arrows, back, menu and soft keys, and digit keys
 * as their character codes.
 */
public class KeyCodes {

    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;

    public static final int KEY_BACK = -10; 

    public static final int KEY_MENU = -11; 

    public static final int KEY_LEFT_SOFT = -6; 

    public static final int KEY_RIGHT_SOFT = -7; 

    /**
     * Each digit constant equals its character code, so DIGIT_5 is 53.
     */
    static final int DIGIT_5 = '5';
    static final int DIGIT_0 = '0';
    static final int DIGIT_1 = '1';
    static final int DIGIT_2 = '2';
    static final int DIGIT_3 = '3';
    static final int DIGIT_4 = '4';
    static final int DIGIT_6 = '6';
    static final int DIGIT_7 = '7';
    static final int DIGIT_8 = '8';
    static final int DIGIT_9 = '9';

    /**
     * Same value as DIGIT_0.
     */
    static final int DIGIT_0_ALIAS =  '0';
}
