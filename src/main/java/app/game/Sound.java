package app.game;

public final class Sound {
	   
    /**
     * Only stored here; playIntro plays without checking it.
     */
    private static boolean enabled;

    public static boolean playIntro() {
        KGame.SoundClip sound;
        (sound = new KGame.SoundClip()).load("Fly",1);
        sound.play();
        return true;
    }

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		Sound.enabled = enabled;
	}
            
}
