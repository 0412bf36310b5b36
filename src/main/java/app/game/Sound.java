package app.game;

public final class Sound {
	   
    /**
     * Whether the player is flying; only stored here, and playFlySound plays without checking it.
     */
    private static boolean flying;

    public static boolean playFlySound() {
        KGame.SoundClip sound;
        (sound = new KGame.SoundClip()).load("Fly",1);
        sound.play();
        return true;
    }

	public static boolean isFlying() {
		return flying;
	}

	public static void setFlying(boolean flying) {
		Sound.flying = flying;
	}
            
}
