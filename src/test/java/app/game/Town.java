package app.game;

import java.lang.reflect.Field;

import KGame.GameView;

/** Test scope: a new game, then walking the town to a person and bumping into them (their touchScript runs). */
final class Town {

    static final String SHOP = "LLLUUUULU", DEPOT = "LUUUUU", RECRUIT = "RRUUUUU", HEALER = "RRRRRUUUUU", JOB = "LLLLU";

    static void newGame() throws Exception {
        Play.start();
        Play.untilState(GameWorld.MIDLET_STATE_TITLE, 400);
        Play.key(Play.RSK, 5);
        startFromTitle();
    }

    /** On the title menu: 新游戏, the intro text skipped, the arrival dialogue closed. */
    static void startFromTitle() throws Exception {
        Play.key(Play.FIRE, 30);
        Play.key('5', 20);
        Play.untilState(GameWorld.MIDLET_STATE_MAP, 100);
        for (int i = 0; i < 10 && ((Integer) get(GameWorld.map, "focusMode")).intValue() == 1; i++) {
            Play.key('5', 20);
        }
    }

    /** From the start tile up the road to row 8, then the path (L/R/U/D, one tile a letter); the last step bumps the person. */
    static void visit(String path) throws Exception {
        for (int i = 0; i < 12 && player().getMapY() > 8; i++) {
            Play.key(Play.UP, 20);
        }
        walk(path);
    }

    /** Steps on the town's gift tile (1000 gold, a 小还丹, a 铁剑), closes its message and steps back to the road. */
    static void gift() throws Exception {
        walk("UUUURRR");
        Play.frames(20);
        Play.key('5', 20);
        walk("LLL");
    }

    /**
     * Hires 可欣 at the inn: the recruit menu, her row, 确定; the duel is fought with attacks until won.
     */
    static void hireKexin() throws Exception {
        visit(RECRUIT);
        Play.frames(30);
        Play.key('5', 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 20);
        Play.key(Play.DOWN, 20);
        Play.key(Play.FIRE, 20);
        Play.untilState(GameWorld.MIDLET_STATE_BATTLE, 400);
        winDuel();
    }

    /** Attacks the duel's opponent round after round until the fight is over, then the map. */
    static void winDuel() throws Exception {
        FightPlay.dice(0);
        FightPlay.untilMenu();
        for (int i = 0; i < 40 && GameView.state == FightPlay.FIGHT; i++) {
            FightPlay.press("FF");
            FightPlay.untilMenu();
        }
        Play.untilState(GameWorld.MIDLET_STATE_MAP, 400);
    }

    /** Presses the keys of a path through the menus: L left soft key, R right soft key, F fire, U/D/&lt;/&gt; arrows, W 60 frames. */
    static void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == 'W') {
                Play.frames(60);
            } else {
                Play.key(c == 'L' ? Play.LSK : c == 'R' ? Play.RSK : c == 'F' ? Play.FIRE : c == 'U' ? Play.UP
                        : c == 'D' ? Play.DOWN : c == '<' ? Play.LEFT : c == '>' ? Play.RIGHT : c, 20);
            }
        }
    }

    /** Back key until the map shows again. */
    static void leave() throws Exception {
        for (int i = 0; i < 6 && KGame.GameView.state != GameWorld.MIDLET_STATE_MAP; i++) {
            Play.key(Play.RSK, 20);
        }
    }

    static void walk(String path) throws Exception {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            Play.key(c == 'L' ? Play.LEFT : c == 'R' ? Play.RIGHT : c == 'U' ? Play.UP : Play.DOWN, 20);
        }
    }

    static app.sprite.BaseSprite player() throws Exception {
        return (app.sprite.BaseSprite) get(GameWorld.map, "player");
    }

    static Object get(Object o, String name) throws Exception {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Field f = null;
        for (; f == null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                f = null;
            }
        }
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static int state() {
        return GameView.state;
    }
}
