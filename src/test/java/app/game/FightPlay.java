package app.game;

import java.lang.reflect.Field;
import java.util.Random;

import KGame.GameView;
import KGame.ImageLoader;
import battle.Actor;
import battle.CharacterData;
import battle.Progress;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Test scope only: a new game, then the walk from the town door into the field, where the chasing
 * bandit (wolf.s) touches the player and its script starts the fight. The dice are seeded so a run repeats,
 * or fixed for a whole test (dice).
 */
final class FightPlay {

    static final int MAP = GameWorld.MIDLET_STATE_MAP, FIGHT = GameWorld.MIDLET_STATE_BATTLE;

    /** New game from the title; the player stands in the town (begin.s). */
    static void newGame() throws Exception {
        Play.start();
        Play.untilState(GameWorld.MIDLET_STATE_TITLE, 300);
        Play.key(Play.RSK, 5);
        Play.key(Play.FIRE, 30);
        for (int i = 0; i < 5; i++) {
            Play.key('5', 20);
        }
        // The shared Random is reseeded after the new game has started, so every later roll
        // repeats from run to run.
        Field f = ImageLoader.class.getDeclaredField("random");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(1);
    }

    /** Every later roll of the dice gives its lowest (argument 0) or highest (argument 1) value. */
    static void dice(int argument) {
        // Redefines ImageLoader.random for the rest of the JVM, which needs an installed agent.
        // FixedValue.argument(n) returns the nth argument: 0 is lo, 1 is hi.
        new ByteBuddy().redefine(ImageLoader.class).method(ElementMatchers.named("random"))
                .intercept(FixedValue.argument(argument))
                .make().load(ImageLoader.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
    }

    /**
     * Every later roll gives its highest value, but a roll of 1 to 10 its lowest and a roll of 1 to 4
     * gives 2: the fight is against snakes, an enemy's turn uses its skill A, and the skill's status lands.
     */
    static void statusDice() {
        new ByteBuddy().redefine(ImageLoader.class).method(ElementMatchers.named("random"))
                .intercept(MethodDelegation.to(StatusRoll.class))
                .make().load(ImageLoader.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
    }

    /**
     * Public, so the ByteBuddy delegation can reach roll.
     */
    public static class StatusRoll {
        public static int roll(int lo, int hi) {
            // For example, roll(1, 4) gives 2, roll(1, 10) gives 1 and roll(0, 2) gives 2.
            return hi == 4 ? 2 : hi == 10 ? lo : hi;
        }
    }

    /** The town's gift tile (townGift.s: money, a 小还丹 and a sword), then back to the start tile. */
    static void takeGift() throws Exception {
        walk(Play.UP, 4);
        walk(Play.RIGHT, 3);
        for (int i = 0; i < 5; i++) {
            Play.key('5', 20);
        }
        walk(Play.LEFT, 3);
        walk(Play.DOWN, 4);
    }

    /** South through the town door into the field until the chasing enemy starts the fight; then its command menu. */
    static void walkIntoFight() throws Exception {
        // At most 40 steps south, stopping once the fight has begun.
        for (int i = 0; i < 40 && GameView.state != FIGHT; i++) {
            Play.key(Play.DOWN, 20);
        }
        untilMenu();
    }

    /** Every roll at its highest and the hero at 1 HP: the fight is lost and the revive offer (state 9) opens. */
    static void loseFight() throws Exception {
        // The dice are fixed first, so every roll of the walk and of the fight is at its highest.
        dice(1);
        hero().setHp(1);
        walkIntoFight();
        press("FF");
        untilMenu();
    }

    static void walk(int key, int tiles) throws Exception {
        for (int i = 0; i < tiles; i++) {
            Play.key(key, 20);
        }
    }

    /** Runs frames until the party's command menu waits for a key, or the fight is over. */
    static void untilMenu() {
        // Stops when the menu waits (fight, phase 2, menu state 0) or the fight is over. i > 0
        // makes at least one frame run before a non-fight state ends the wait. A fade counts as
        // still fighting, and the loop runs at most 800 frames.
        for (int i = 0; i < 800 && !(GameView.state == FIGHT && Progress.phase == 2 && GameWorld.battleView.menu.state == 0)
                && !(i > 0 && GameView.state != FIGHT && GameView.state != GameWorld.MIDLET_STATE_FADE); i++) {
            Play.frames(1);
        }
    }

    /** Presses keys in the fight: L R U D move the command cursor, F confirms. */
    static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            // Any character other than L, R, U or D counts as fire.
            Play.key(c == 'L' ? Play.LEFT : c == 'R' ? Play.RIGHT : c == 'U' ? Play.UP : c == 'D' ? Play.DOWN : Play.FIRE, 15);
        }
    }

    /** A field of the fight (BattleScene) as the fight holds it: the damage shown (damageAmount, perSlotDamage), the target, the step. */
    static Object shown(String name) throws Exception {
        // Reflection on a private field of the scene, so name must match the field exactly.
        Field f = GameWorld.battleView.scene.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameWorld.battleView.scene);
    }

    static CharacterData hero() {
        // Actor 0 is taken as the hero.
        return (CharacterData) GameWorld.actors.elementAt(0);
    }

    /** Each enemy's hit points. */
    static int[] enemyHps() {
        int[] hps = new int[GameWorld.battleView.scene.slots.size()];
        for (int i = 0; i < hps.length; i++) {
            hps[i] = ((Actor) GameWorld.battleView.scene.slots.elementAt(i)).getHp();
        }
        return hps;
    }
}
