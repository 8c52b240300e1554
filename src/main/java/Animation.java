/*
 * Plays one av file through a ResourceAnimation: load parses it and pre-cuts its images for the
 * current mirror state into the given image cache group, and paint draws the selected film and
 * frame at (x, y). action picks a film and frame an index inside it; setMode, setFrame, nextFrame
 * and playTo move frame within the count that getFrameCount reports. Because the cut images
 * already carry the mirror, paint cuts them again whenever mirror differs from cutMirror. getBoxes
 * reads the collision rectangles of the same film and frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * av动画播放器: 用ResourceAnimation解析出的数据在(x,y)处播放一个av文件.
 * 动作(action)即av中的片段集合(film), 帧(frame)即该片段集合中的第几帧.
 */
public class Animation extends UiElement {
	public ResourceAnimation sprite;   //解析后的av数据
	public int action;                 //当前动作(片段集合索引)
	public int frame;                  //当前动作中的帧
	public boolean mirror;             //是否水平镜像
	private boolean cutMirror;         //预切割图片时使用的镜像状态
	private int group = 1;             //图片缓存分组
	private int anchor;                //对齐方式,0表示以av原点对齐

	/**
	 * 加载av文件(默认图片分组)
	 */
	public void load(String path) {
		load(path, 1);
	}

	/**
	 * 加载av文件
	 * @param path av文件路径
	 * @param group 图片缓存分组(ImageLoader)
	 */
	public void load(String path, int group) {
		this.group = group;
		this.action = 0;
		this.frame = 0;
		this.sprite = new ResourceAnimation();
		// On a failed load no images are cut and cutMirror keeps its old value, but sprite stays
		// non-null.
		if (this.sprite.load(path)) {
			this.sprite.createImages(this.mirror, group);
			this.cutMirror = this.mirror;
		}
	}

	/**
	 * 换一个av文件(如换身形),保留位置、动作和镜像
	 */
	public void setSequence(String path) {
		// load resets action to 0, so it is saved and put back; frame is not restored and starts
		// again at 0, and mirror is untouched.
		int a = this.action;
		load(path, this.group);
		this.action = a;
	}

	/**
	 * 设置对齐方式(Graphics的锚点常量),绘制时按动画边界对齐到(x,y)
	 */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public void setDelay(short delay) {
		this.delay = delay;
	}

	/**
	 * 动作的帧数
	 */
	public int getFrameCount(int a) {
		return this.sprite == null ? 0 : this.sprite.getFrameTileCount(a);
	}

	/**
	 * 动作的数量
	 */
	public int getActionCount() {
		return this.sprite == null ? 0 : this.sprite.getFilmCount();
	}

	/**
	 * 设置动作(行走时即方向0下1上2左3右),动作不变时不重置帧
	 */
	public void setMode(int a) {
		// Only a real change resets frame, so calling this every tick with the same direction
		// keeps the cycle running.
		if (a != this.action) {
			this.action = a;
			this.frame = 0;
		}
	}

	public void setFrame(int f) {
		int n = getFrameCount(this.action);
		// Clamps into 0..n-1, e.g. n=5 and f=7 gives 4; with n=0 f first becomes -1, then 0.
		if (f >= n) {
			f = n - 1;
		}
		if (f < 0) {
			f = 0;
		}
		this.frame = f;
	}

	/**
	 * 播放下一帧
	 * @param loop 到末帧后是否从头循环,否则停在末帧
	 */
	public void nextFrame(boolean loop) {
		// With 4 frames, frame 3 goes to 0 when looping and stays at 3 otherwise.
		if (this.frame < getFrameCount(this.action) - 1) {
			this.frame++;
		} else if (loop) {
			this.frame = 0;
		}
	}

	/**
	 * 向目标帧播放(菜单转轮): 每次走step帧(正负为方向), 到目标帧停下
	 */
	public void playTo(int target, int step) {
		// Only the size of step counts; the direction comes from comparing frame with target. E.g.
		// frame 2, target 7, step -3: 5, then 7, because 8 is capped at the target.
		int n = step < 0 ? -step : step;
		if (n == 0) {
			n = 1;
		}
		if (this.frame < target) {
			setFrame(this.frame + n > target ? target : this.frame + n);
		} else if (this.frame > target) {
			setFrame(this.frame - n < target ? target : this.frame - n);
		}
	}

	public void paint(Graphics g) {
		if (!this.visible || this.sprite == null) {
			return;
		}
		//预切割的图片已带镜像,镜像改变时重新切割
		if (this.sprite.imagesCreated && this.cutMirror != this.mirror) {
			this.sprite.createImages(this.mirror, this.group);
			this.cutMirror = this.mirror;
		}
		int dx = 0;
		int dy = 0;
		// Anchor 0 puts the av origin at (x, y); otherwise the offset moves the chosen edge or
		// centre of the bounds there. E.g. bounds {-8,-30,16,32} with HCENTER|BOTTOM, unmirrored:
		// dx=0, dy=-2.
		if (this.anchor != 0) {
			short[] b = this.sprite.getBounds();
			//镜像时边界左右翻转
			int bx = this.mirror ? -(b[0] + b[2]) : b[0];
			if ((this.anchor & Graphics.HCENTER) != 0) {
				dx = -bx - b[2] / 2;
			} else if ((this.anchor & Graphics.RIGHT) != 0) {
				dx = -bx - b[2];
			} else if ((this.anchor & Graphics.LEFT) != 0) {
				dx = -bx;
			}
			if ((this.anchor & Graphics.VCENTER) != 0) {
				dy = -b[1] - b[3] / 2;
			} else if ((this.anchor & Graphics.BOTTOM) != 0) {
				dy = -b[1] - b[3];
			} else if ((this.anchor & Graphics.TOP) != 0) {
				dy = -b[1];
			}
		}
		this.sprite.drawFrame(g, this.action, this.frame, this.x + dx, this.y + dy, this.mirror);
	}

	/**
	 * 动画的边界{x,y,w,h},相对于原点
	 */
	public short[] getBounds() {
		if (this.sprite == null) {
			return new short[4];
		}
		return this.sprite.getBounds();
	}

	/**
	 * 当前帧的区块(每4个元素为x,y,w,h)
	 * @param unused 调用方总是传0
	 * @param type 区块类型,0表示全部
	 */
	public short[] getBoxes(int unused, int type) {
		// Only the film index is checked here, not frame.
		if (this.sprite == null || this.action >= this.sprite.getFilmCount()) {
			return null;
		}
		return this.sprite.getFrameBlocks(this.action, this.frame, this.x, this.y, type, this.mirror);
	}

	public short[] getFrameBounds(int type) {
		return getBoxes(0, type);
	}

	public void drawOverlay(Graphics g) {
		short[] boxes = getBoxes(0, 0);
		for (int i = 0; boxes != null && i < boxes.length; i += 4) {
			g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
		}
	}
}
