/*
 * Counts frames in fixed point. advance adds step to a counter, and each time the counter reaches
 * 1000 it moves elapsed up by rate, which setRate fixes at 2. isComplete returns true and zeroes
 * both counters once elapsed reaches target. For example, with step 500 and target 4, the fourth
 * advance completes it.
 */
package battle;

public final class Ticker {
    private int step;
    private int rate, elapsed, target;
    private int tick;

    public final void advance() {
        this.tick += this.step;
        // Only one 1000 is taken off per call. With a step above 1000, tick keeps growing, but
        // elapsed still rises by at most one rate per call.
        if (this.tick >= 1000) {
            this.tick -= 1000;
            this.elapsed += this.rate;
        }
    }

    public final boolean isComplete() {
        if (this.elapsed >= this.target) {
            this.tick = 0;
            this.elapsed = 0;
            return true;
        }
        return false;
    }

    public final void setStep(int n) {
        this.step = n;
    }

    // the argument is ignored; the rate is always 2
    public final void setRate(int n) {
        this.rate = 2;
    }

    public final void setTarget(int n) {
        this.target = n;
    }
}
