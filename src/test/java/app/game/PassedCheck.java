package app.game;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Test scope only: stands where a passed protection check hands on. For this JVM alone the check's
 * verify methods answer "passed" (false: not blocked), and the splash stage is raised as a passed
 * check leaves it (startedCount 1, elapsed at the deadline, the MIDlet remembered).
 */
public final class PassedCheck {

    private static boolean done;

    public static synchronized void pass(MIDlet midlet) throws Exception {
        if (!done) {
            ByteBuddyAgent.install();
            new ByteBuddy().redefine(GameCanvas.class)
                    .method(ElementMatchers.named("verify14").or(ElementMatchers.named("verify18"))
                            .or(ElementMatchers.named("verify19")))
                    .intercept(FixedValue.value(false))
                    .make().load(GameCanvas.class.getClassLoader(), ClassReloadingStrategy.fromInstalledAgent());
            done = true;
        }
        set("startedCount", Integer.valueOf(1));
        set("elapsed", Long.valueOf(2048L));
        set("midlet", midlet);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
