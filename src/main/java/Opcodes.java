/**
 * Named byte constants, each equal to the number in its name: 0 to 7 and 9 to 14. Classes that
 * implement the interface can use them unqualified.
 */
public interface Opcodes
{

    final static byte typeZero = (byte) 0    ;

    final static byte typeOne = (byte) 1;
    final static byte typeTwo = (byte) 2;
    final static byte typeThree = (byte) 3;
    final static byte typeFive = (byte) 5;
    final static byte typeSix = (byte) 6;
    final static byte typeEleven = (byte) 11;
    final static byte typeTwelve = (byte) 12;
    final static byte typeThirteen = (byte) 13;
    final static byte typeFourteen = (byte) 14;
    final static byte typeFour = (byte) 4;
    final static byte typeSeven = (byte) 7;
    final static byte typeNine = (byte) 9;
    final static byte typeTen = (byte) 10;

}
