/**
 * Translates device key codes through one row of keyTable, chosen by keyGroup. mapKey tests the
 * row's eight entries in order and returns the code in the same column of row 0, so the first
 * match wins and unmatched codes pass through. reset ignores its argument and selects row 0, the
 * only row ever selected, so mapKey returns every code unchanged.
 */
public final class KeyMap {
    private static int[][] keyTable = new int[][]{{-1, -2, -3, -4, -6, -7, -5, -8}, {-1, -6, -2, -5, -21, -22, -20, 100}, {1, 6, 2, 5, 22, 21, 20, 100}, {-1, -2, -3, -4, -21, -22, -5, 100}, {-1, -2, -3, -4, -6, -7, -5, -8}, {-1, -2, -3, -4, -7, -5, -5, -8}, {-1, -2, -3, -4, -6, -20, -5, -8}, {-1, -2, -3, -4, -202, -203, -5, -8}};
    private static int keyGroup = 0;

    public static void reset(int nowDeviceType) {
        keyGroup = 0;
    }

    // Translates a device key code into the common key codes of the first row
    public static int mapKey(int keyCode) {
        if (keyCode == keyTable[keyGroup][0]) {
            return -1;
        } else if (keyCode == keyTable[keyGroup][1]) {
            return -2;
        } else if (keyCode == keyTable[keyGroup][2]) {
            return -3;
        } else if (keyCode == keyTable[keyGroup][3]) {
            return -4;
        } else if (keyCode == keyTable[keyGroup][4]) {
            return -6;
        } else if (keyCode == keyTable[keyGroup][5]) {
            return -7;
        } else if (keyCode == keyTable[keyGroup][6]) {
            return -5;
        } else if (keyCode == keyTable[keyGroup][7]) {
            return -8;
        }
        return keyCode;
    }
}
