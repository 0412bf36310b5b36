package game.state;

import KGame.Graphics2;
import KGame.Guard;
import KGame.IniFile;

import app.script.MessageStream;
import app.script.Screen;

/**
 * Holds the tables that scripts read and write by name through handleCommand. Their sizes come from
 * /config.ini.
 */
public final class GameConfig
implements Screen {
    private static String[] stringTable;
    private static int[] intTable;
    private static String[] roleNames;
    private static int[] colors;
    private static int mainEventNum;
    public static int[] mainLabels;
    public static boolean[] boxLabels;

    static {
        String[] stringArray = new String[]{"/config.ini"};
        byte[][] byArray = new byte[][]{new byte[0]};
        // With no resource, IniFile gets empty bytes and every size falls back to its default: 10
        // strings, 100 ints, 20 role names, 200 main labels and 1000 box labels.
        byte[][] byArray2 = Guard.loadFiles(stringArray);
        if (byArray2 != null) {
            byArray = byArray2;
        }
        IniFile iniFile = new IniFile(stringArray[0], byArray[0]);
        stringTable = new String[iniFile.getInt("STRING_SIZE", 10)];
        intTable = new int[iniFile.getInt("INT_SIZE", 100)];
        roleNames = new String[iniFile.getInt("ROLE_SIZE", 20)];
        roleNames[0] = "\u536b\u9053";
        mainLabels = new int[iniFile.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[iniFile.getInt("BOX_LABEL_SIZE", 1000)];
        colors = new int[8];
        GameConfig.colors[0] = Graphics2.PALETTE_0;
        GameConfig.colors[1] = Graphics2.PALETTE_1;
        GameConfig.colors[2] = Graphics2.PALETTE_2;
        GameConfig.colors[3] = Graphics2.PALETTE_3;
        GameConfig.colors[4] = Graphics2.PALETTE_4;
        GameConfig.colors[5] = -9291243;
        GameConfig.colors[6] = Graphics2.PALETTE_6;
        GameConfig.colors[7] = Graphics2.PALETTE_7;
        // Only set here; reloadConfig leaves the main event number as it is.
        mainEventNum = 0;
    }

    /**
     * Setters pop the value first and the index second, so the caller pushes the index and then
     * the value. Indices are not range-checked, and an out-of-range one throws.
     */
    public final void handleCommand(MessageStream messageStream, String string) {
        if (string.equals("getMainEventNum")) {
            messageStream.writeInt(GameConfig.getMainEventNum());
        } else if (string.equals("setMainEventNum")) {
            GameConfig.setMainEventNum(messageStream.popInt());
        } else if (string.equals("getMainLabel")) {
            int n = messageStream.popInt();
            messageStream.writeInt(mainLabels[n]);
        } else if (string.equals("setMainLabel")) {
            int n = messageStream.popInt();
            int n2 = messageStream.popInt();
            mainLabels[n2] = n;
        } else if (string.equals("getMainLabel")) {
            int n = messageStream.popInt();
            messageStream.writeInt(mainLabels[n]);
        } else if (string.equals("getBoxLabel")) {
            int n = messageStream.popInt();
            messageStream.writeBoolean(boxLabels[n]);
        } else if (string.equals("setBoxLabel")) {
            boolean bl = messageStream.popBoolean();
            int n = messageStream.popInt();
            boxLabels[n] = bl;
        } else if (string.equals("getIntInformation")) {
            int n = messageStream.popInt();
            messageStream.writeInt(intTable[n]);
        } else if (string.equals("setIntInformation")) {
            int n = messageStream.popInt();
            int n3 = messageStream.popInt();
            intTable[n3] = n;
        }
    }

    /**
     * n must be 0 to 7.
     */
    public static int getColor(int n) {
        return colors[n];
    }

    public static int getIntInfo(int n) {
        return intTable[n];
    }

    public static int getMainEventNum() {
        return mainEventNum;
    }

    public static String getRoleName(int n) {
        return roleNames[n];
    }

    public static String getString(int n) {
        return stringTable[n];
    }

    /**
     * Every table is reallocated, so stored labels and ints are lost. Only mainEventNum keeps its
     * value.
     */
    public static void reloadConfig() {
        String[] stringArray = new String[]{"/config.ini"};
        byte[][] byArray = new byte[][]{new byte[0]};
        byte[][] byArray2 = Guard.loadFiles(stringArray);
        if (byArray2 != null) {
            byArray = byArray2;
        }
        IniFile iniFile = new IniFile(stringArray[0], byArray[0]);
        stringTable = new String[iniFile.getInt("STRING_SIZE", 10)];
        intTable = new int[iniFile.getInt("INT_SIZE", 100)];
        roleNames = new String[iniFile.getInt("ROLE_SIZE", 20)];
        roleNames[0] = "\u536b\u9053";
        mainLabels = new int[iniFile.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[iniFile.getInt("BOX_LABEL_SIZE", 1000)];
        colors = new int[8];
        GameConfig.colors[0] = Graphics2.PALETTE_0;
        GameConfig.colors[1] = Graphics2.PALETTE_1;
        GameConfig.colors[2] = Graphics2.PALETTE_2;
        GameConfig.colors[3] = Graphics2.PALETTE_3;
        GameConfig.colors[4] = Graphics2.PALETTE_4;
        GameConfig.colors[5] = Graphics2.PALETTE_5;
        GameConfig.colors[6] = Graphics2.PALETTE_6;
        GameConfig.colors[7] = Graphics2.PALETTE_7;
    }

    public static void setMainEventNum(int n) {
        mainEventNum = n;
    }
}
