/**
 * Animation player: plays the animations of a Sprite at a position and draws them on the screen
 * graphics. A loop count of -1 loops for ever; n plays the animation n times and then holds its
 * last step as finished. Setting the playing animation again restarts it only once finished.
 */
public final class Sprite2 {
	private Sprite sprite;
	private int x;
	private int y;
	private int palette;
	private int animation = -1;
	private int step;
	private int time;
	private int loops;
	private boolean finished;

	Sprite2(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	Sprite getSprite() {
		return sprite;
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	int getPalette() {
		return palette;
	}

	void setAnimation(int animation, int loops) {
		if (animation != this.animation || finished) {
			this.animation = animation;
			step = 0;
			time = 0;
		}
		this.loops = loops;
		finished = false;
	}

	void setAnimation(int animation) {
		setAnimation(animation, loops);
	}

	int getAnimation() {
		return animation;
	}

	void setFrame(int step) {
		this.step = step;
		time = 0;
	}

	int getFrame() {
		return animation < 0 ? -1 : sprite.getAnimationFrame(animation, step);
	}

	boolean isFinished() {
		return finished;
	}

	void update(int ms) {
		if (animation < 0 || finished) {
			return;
		}
		time += ms;
		int duration;
		while (time >= (duration = Math.max(1, sprite.getStepDuration(animation, step)))) {
			time -= duration;
			if (++step == sprite.getAnimationLength(animation)) {
				if (loops > 0 && --loops == 0) {
					step--;
					finished = true;
					return;
				}
				step = 0;
			}
		}
	}

	void draw() {
		if (animation >= 0) {
			sprite.setPalette(palette);
			sprite.drawAnimFrame(GameCanvas.screenGraphics, animation, step, x, y, 0);
		}
	}

	void release() {
		sprite = null;
	}
}
