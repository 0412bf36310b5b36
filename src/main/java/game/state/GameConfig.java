/*
 * Keeps the game-wide tables that scripts reach through handleCommand by command name: strings,
 * ints, role names, main labels, box labels and eight palette colours. Table sizes are read from
 * /config.ini when the class loads. If Guard.loadFiles returns null, an empty buffer is parsed and
 * the getInt defaults give sizes 10, 100, 20, 200 and 1000. reloadConfig builds every table anew,
 * which drops all stored values but keeps mainEventNum.
 */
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
        String[] fileNames = new String[]{"/config.ini"};
        byte[][] data = new byte[][]{new byte[0]};
        byte[][] loaded = Guard.loadFiles(fileNames);
        if (loaded != null) {
            data = loaded;
        }
        IniFile ini = new IniFile(fileNames[0], data[0]);
        stringTable = new String[ini.getInt("STRING_SIZE", 10)];
        intTable = new int[ini.getInt("INT_SIZE", 100)];
        roleNames = new String[ini.getInt("ROLE_SIZE", 20)];
        // Role 0 always starts with a fixed name, whatever the role table size is.
        roleNames[0] = "\u536b\u9053";
        mainLabels = new int[ini.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[ini.getInt("BOX_LABEL_SIZE", 1000)];
        colors = new int[8];
        GameConfig.colors[0] = Graphics2.PALETTE_0;
        GameConfig.colors[1] = Graphics2.PALETTE_1;
        GameConfig.colors[2] = Graphics2.PALETTE_2;
        GameConfig.colors[3] = Graphics2.PALETTE_3;
        GameConfig.colors[4] = Graphics2.PALETTE_4;
        GameConfig.colors[5] = Graphics2.PALETTE_5;
        GameConfig.colors[6] = Graphics2.PALETTE_6;
        GameConfig.colors[7] = Graphics2.PALETTE_7;
        mainEventNum = 0;
    }

    public final void handleCommand(MessageStream stream, String command) {
        if (command.equals("getMainEventNum")) {
            stream.writeInt(GameConfig.getMainEventNum());
        } else if (command.equals("setMainEventNum")) {
            GameConfig.setMainEventNum(stream.popInt());
        } else if (command.equals("getMainLabel")) {
            int index = stream.popInt();
            // Indexes come straight from the stream and are not checked. An index outside the
            // table throws ArrayIndexOutOfBoundsException.
            stream.writeInt(mainLabels[index]);
        } else if (command.equals("setMainLabel")) {
            // Each set command pops the value before the index, so the two must be in that order
            // on the stream.
            int value = stream.popInt();
            int index = stream.popInt();
            mainLabels[index] = value;
        } else if (command.equals("getMainLabel")) {
            int index = stream.popInt();
            stream.writeInt(mainLabels[index]);
        } else if (command.equals("getBoxLabel")) {
            int index = stream.popInt();
            stream.writeBoolean(boxLabels[index]);
        } else if (command.equals("setBoxLabel")) {
            boolean value = stream.popBoolean();
            int index = stream.popInt();
            boxLabels[index] = value;
        } else if (command.equals("getIntInformation")) {
            int index = stream.popInt();
            stream.writeInt(intTable[index]);
        } else if (command.equals("setIntInformation")) {
            int value = stream.popInt();
            int index = stream.popInt();
            // A command matching none of the names is ignored and leaves the stream untouched.
            intTable[index] = value;
        }
    }

    /**
     * index must be 0 to 7.
     */
    public static int getColor(int index) {
        return colors[index];
    }

    public static int getIntInfo(int index) {
        return intTable[index];
    }

    public static int getMainEventNum() {
        return mainEventNum;
    }

    public static String getRoleName(int index) {
        return roleNames[index];
    }

    public static String getString(int index) {
        return stringTable[index];
    }

    public static void reloadConfig() {
        String[] fileNames = new String[]{"/config.ini"};
        byte[][] data = new byte[][]{new byte[0]};
        byte[][] loaded = Guard.loadFiles(fileNames);
        if (loaded != null) {
            data = loaded;
        }
        IniFile ini = new IniFile(fileNames[0], data[0]);
        // Every table is replaced with a fresh, empty array, so labels and values set earlier
        // through handleCommand are lost.
        stringTable = new String[ini.getInt("STRING_SIZE", 10)];
        intTable = new int[ini.getInt("INT_SIZE", 100)];
        roleNames = new String[ini.getInt("ROLE_SIZE", 20)];
        roleNames[0] = "\u536b\u9053";
        mainLabels = new int[ini.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[ini.getInt("BOX_LABEL_SIZE", 1000)];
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

    public static void setMainEventNum(int num) {
        mainEventNum = num;
    }
}
