/*
 * Draws one image that moves up and down by 1 and, while the static flashing flag is set, a filled
 * rectangle over the area; advanceAnimation sets the offset that draw then uses.
 */
package battle;

import KGame.Graphics2;
import KGame.Image2;

public final class BlinkOverlay {
	
	private int[] offsets = new int[] {-1, 1} ;
	private int offsetY ;
	private int frame ;
	public static boolean animating ;
	Image2 image ;
	public static boolean flashing ;
	private int x, y;
	
	public final void draw(Graphics2 g) {
		g.resetClip() ;
		g.drawImage(image, x, y+offsetY, 20);
		
		
		if (flashing) {
			g.setColor(0xffff0000) ;
			g.fillRect(0, 0, 0+239, 0+248+offsetY);
		}
	}
	
	public final void advanceAnimation() {
		if (animating){
			// Alternates offsetY -1, 1, -1 on each call; when animating is off, frame rewinds so
			// the next run starts at -1.
			offsetY = offsets[frame] ;
			frame++ ;
			if (frame > (offsets.length-1) )
				frame = 0 ;
		}
		else {
			offsetY = 0 ;
			frame= 0;
		}
	}
	
	//the arguments are ignored, the position always goes back to the origin
	public final void resetPosition(int x, int y) {
		 this.x = 0 ;
		 this.y = 0 ;
	}
	
	
	public final void setImage(Image2 image) {
		this.image = image ;
	}
}
