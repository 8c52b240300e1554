/*
 * Draws an animation above a target UiElement on each paint and ages it, marking itself dead once
 * it has run its course.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 地图上跟随目标精灵播放的表情动画(脚本命令"显示表情").
 * 动画的delay为显示的时长(帧数),不大于0时只播放一遍.
 * 结束后置dead,由SpriteList.removeDead移除.
 */
public class Effect extends UiElement {
	public UiElement target;    //表情所属的精灵
	private Animation anim;     //表情动画
	private int ticks;          //已显示的帧数

	public Effect(UiElement target, Animation anim) {
		this.target = target;
		this.anim = anim;
	}

	public void paint(Graphics g) {
		if (this.dead || this.anim == null || this.target == null) {
			this.dead = true;
			return;
		}
		//显示在目标头顶
		this.anim.x = this.target.x;
		this.anim.y = (short) (this.target.y - this.target.height);
		this.x = this.anim.x;
		this.y = this.anim.y;
		this.anim.paint(g);
		this.ticks++;
		// A positive delay is a lifetime in paints: with delay 30 the effect dies on the 30th
		// paint, advancing a frame every second paint until then.
		if (this.anim.delay > 0) {
			if (this.ticks >= this.anim.delay) {
				this.dead = true;
			} else if (this.ticks % 2 == 0) {
				this.anim.nextFrame(true);
			}
		} else if (this.ticks % 2 == 0) {
			// Otherwise the current action plays once at half speed, and the effect dies on the
			// first even tick that finds the last frame.
			if (this.anim.frame >= this.anim.getFrameCount(this.anim.action) - 1) {
				this.dead = true;
			} else {
				this.anim.nextFrame(false);
			}
		}
	}

	public short[] getBounds() {
		return this.anim == null ? null : this.anim.getBounds();
	}

	public short[] getFrameBounds(int type) {
		return this.anim == null ? null : this.anim.getFrameBounds(type);
	}

	public void drawOverlay(Graphics g) {
		if (this.anim != null) {
			this.anim.drawOverlay(g);
		}
	}
}
